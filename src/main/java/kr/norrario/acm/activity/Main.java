/*
 * Hosts the app's tabbed main screen. It has four bottom-bar buttons: three swap fragments in one
 * container, and one leaves for the login screen. Tab and sub-page fragments are tracked by tag
 * and by the breadcrumb title of their back-stack entry. canHandleBack and onBackPressed read that
 * title to decide whether back closes a page, is passed to a fragment, or starts the
 * press-twice-to-exit window. A static stack of progress dialogs is shared by showProgress and
 * dismissProgress, and an account-change flag is checked after navigation to refresh the list
 * fragments. A recreated instance does not restore its screen; it returns to the login screen.
 */
package kr.norrario.acm.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Stack;

import app.manager.AccountManager;
import kr.norrario.acm.R;
import kr.norrario.acm.fragment.AccountDetailFragment;
import kr.norrario.acm.fragment.AccountListFragment;
import kr.norrario.acm.fragment.FavorFragment;
import kr.norrario.acm.fragment.SettingFragment;

public class Main extends BaseActivity {

  /**
   * Tags of the tab fragments; switchTab queues one back-stack pop for each of these found in the
   * fragment manager.
   */
  private final String[] mainTabTags = {"AccountList", "Favor", "Setting"};
  /**
   * Tags that sub pages are added under; any of them being present makes back navigate within the
   * screen instead of arming exit.
   */
  private final String[] subPageTags = {"AddAccount", "AccountDetail", "SearchAccount", "ChangePassword"};
  /**
   * Static, so it is shared by every Main instance; showProgress pushes and dismissProgress pops,
   * so each dismiss closes the latest dialog still open.
   */
  public static Stack<ProgressDialog> progressDialogs = new Stack<>();
  /**
   * Set by a first back press that the screen does not handle, and cleared by the 7777 timeout or
   * a late second press; onDestroy ends the process if it is still set.
   */
  private boolean backPressPending = false;
  /**
   * Time, in milliseconds, of the press that armed backPressPending; a second press is measured
   * against it.
   */
  private long lastBackPressTime = 0L;
  /**
   * Set for about 300 ms by a background thread after each in-screen back navigation, so rapid
   * presses are ignored.
   */
  private boolean isNavigating = false;
  /**
   * Bottom-bar buttons, looked up in onCreate only on a fresh start; the click listener matches
   * the tapped view against these by identity.
   */
  private RelativeLayout bottomBarMain = null;
  private RelativeLayout bottomBarFavor = null;
  private RelativeLayout bottomBarSetting = null;
  private RelativeLayout bottomBarLock = null;

  // Highlights the tapped bottom bar button and shows its tab; the lock button returns to the login screen.
  private View.OnClickListener bottomBarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // A button whose highlight background is already visible is the current tab, so tapping it
      // again does nothing and no fragment is rebuilt.
      if (view == bottomBarMain && bottomBarMain.findViewById(R.id.iv_bottombar_btn_back).getVisibility() == View.VISIBLE
          || view == bottomBarFavor && bottomBarFavor.findViewById(R.id.iv_bottombar_btn_back).getVisibility() == View.VISIBLE
          || view == bottomBarSetting && bottomBarSetting.findViewById(R.id.iv_bottombar_btn_back).getVisibility() == View.VISIBLE
          || view == bottomBarLock && bottomBarLock.findViewById(R.id.iv_bottombar_btn_back).getVisibility() == View.VISIBLE) {
        return;
      }
      ((TextView) bottomBarMain.findViewById(R.id.tv_bottombar_btn)).setTextColor(0xFF8F8F8F);
      ((TextView) bottomBarFavor.findViewById(R.id.tv_bottombar_btn)).setTextColor(0xFF8F8F8F);
      ((TextView) bottomBarSetting.findViewById(R.id.tv_bottombar_btn)).setTextColor(0xFF8F8F8F);
      ((TextView) bottomBarLock.findViewById(R.id.tv_bottombar_btn)).setTextColor(0xFF8F8F8F);
      ((ImageView) bottomBarMain.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(clearTint(getResources().getDrawable(R.drawable.icon_main)));
      ((ImageView) bottomBarFavor.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(clearTint(getResources().getDrawable(R.drawable.icon_favor)));
      ((ImageView) bottomBarSetting.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(clearTint(getResources().getDrawable(R.drawable.icon_setting)));
      ((ImageView) bottomBarLock.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(clearTint(getResources().getDrawable(R.drawable.icon_lock)));
      // Every button is reset to grey, untinted and unhighlighted before the tapped one is marked
      // below, so at most one stays highlighted.
      bottomBarMain.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.INVISIBLE);
      bottomBarFavor.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.INVISIBLE);
      bottomBarSetting.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.INVISIBLE);
      bottomBarLock.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.INVISIBLE);
      Fragment fragment;
      String tag;
      if (view == bottomBarMain) {
        ((TextView) bottomBarMain.findViewById(R.id.tv_bottombar_btn)).setTextColor(Color.WHITE);
        ((ImageView) bottomBarMain.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(applyTint(getResources().getDrawable(R.drawable.icon_main)));
        bottomBarMain.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.VISIBLE);
        fragment = new AccountListFragment();
        tag = "AccountList";
      } else if (view == bottomBarFavor) {
        ((TextView) bottomBarFavor.findViewById(R.id.tv_bottombar_btn)).setTextColor(Color.WHITE);
        ((ImageView) bottomBarFavor.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(applyTint(getResources().getDrawable(R.drawable.icon_favor)));
        bottomBarFavor.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.VISIBLE);
        fragment = new FavorFragment();
        tag = "Favor";
      } else if (view == bottomBarSetting) {
        ((TextView) bottomBarSetting.findViewById(R.id.tv_bottombar_btn)).setTextColor(Color.WHITE);
        ((ImageView) bottomBarSetting.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(applyTint(getResources().getDrawable(R.drawable.icon_setting)));
        bottomBarSetting.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.VISIBLE);
        fragment = new SettingFragment();
        tag = "Setting";
      } else {
        // The lock button highlights itself, then starts the login screen and finishes this
        // activity; any view other than the four returns with every button left grey.
        if (view == bottomBarLock) {
          ((TextView) bottomBarLock.findViewById(R.id.tv_bottombar_btn)).setTextColor(Color.WHITE);
          ((ImageView) bottomBarLock.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(applyTint(getResources().getDrawable(R.drawable.icon_lock)));
          bottomBarLock.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.VISIBLE);
          startActivity(new Intent(Main.this, Login.class));
          finish();
        }
        return;
      }
      // Only the three tab buttons reach here, each with a new fragment that switchTab leaves
      // unused if one with the same tag already exists.
      switchTab(fragment, tag);
    }
  };

  
  /**
   * Reports whether a fragment with any sub-page tag is in the fragment manager; the first match
   * ends the search.
   */
  private boolean isSubPageShown() {
    boolean shown = false;
    for (int i = 0; i < subPageTags.length; i++) {
      if (getSupportFragmentManager().findFragmentByTag(subPageTags[i]) != null) {
        shown = true;
        break;
      }
    }
    return shown;
  }


  /**
   * When the top back-stack entry is the Setting tab and its fragment exists, the answer is only
   * whether its guide is visible, without checking sub pages. Otherwise the answer is whether any
   * sub page is present.
   */
  private boolean canHandleBack() {
    int count = getSupportFragmentManager().getBackStackEntryCount();
    FragmentManager.BackStackEntry entry = null;
    if (count > 0) {
      entry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
    }
    if (entry != null && entry.getBreadCrumbTitle().equals("Setting")) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("Setting");
      if (fragment != null) {
        return ((SettingFragment) fragment).isGuideVisible();
      }
    }
    if (isSubPageShown()) {
      return true;
    }
    return false;
  }


  /**
   * The changed flag is cleared before refreshing, so one change causes one refresh of whichever
   * AccountList and Favor fragments exist; if the flag is unset nothing happens.
   */
  private void refreshListsIfChanged() {
    AccountManager accountManager = AccountManager.getInstance(this);
    if (accountManager.changed) {
      accountManager.changed = false;
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("AccountList");
      if (fragment != null) {
        ((AccountListFragment) fragment).refreshList();
      }
      Fragment favorFragment = getSupportFragmentManager().findFragmentByTag("Favor");
      if (favorFragment != null) {
        ((FavorFragment) favorFragment).reloadAccounts();
      }
    }
  }


  /**
   * A LightingColorFilter that multiplies by 0 and adds the tint colour paints every pixel of the
   * icon in that one colour, keeping only its shape. The drawable is mutated first, so the tint
   * stays on this icon and not on the resource state that other copies, and onResume, share.
   */
  private Drawable applyTint(Drawable drawable) {
    drawable.mutate().setColorFilter(new LightingColorFilter(0, 0xFF5AB4FD));
    return drawable;
  }


  /**
   * Removes the colour filter and returns the same drawable, so the call can be nested inside
   * setImageDrawable.
   */
  private Drawable clearTint(Drawable drawable) {
    drawable.clearColorFilter();
    return drawable;
  }


  /**
   * Queues one pop per tab or sub-page fragment found. It then either shows the existing fragment
   * for the tag, or adds the given one in a new back-stack entry whose breadcrumb is the tag. For
   * example, with the AccountList tab and one sub page present, two pops are queued before the
   * transaction.
   */
  private void switchTab(Fragment fragment, String tag) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    for (int i = 0; i < mainTabTags.length; i++) {
      if (getSupportFragmentManager().findFragmentByTag(mainTabTags[i]) != null) {
        // popBackStack only queues the pop, so the lookups below still see fragments as they were
        // before any of these pops run.
        getSupportFragmentManager().popBackStack();
      }
    }
    for (int i = 0; i < subPageTags.length; i++) {
      if (getSupportFragmentManager().findFragmentByTag(subPageTags[i]) != null) {
        getSupportFragmentManager().popBackStack();
      }
    }
    Fragment existing = getSupportFragmentManager().findFragmentByTag(tag);
    // An existing fragment is shown in a transaction that is not added to the back stack, and the
    // lists are refreshed if accounts were flagged as changed.
    if (existing != null) {
      transaction.show(existing);
      transaction.setBreadCrumbTitle(tag);
      refreshListsIfChanged();
    } else {
      transaction.add(R.id.fragment_container, fragment, tag);
      // The entry carries the tag as breadcrumb, which canHandleBack and onBackPressed read from
      // the top entry.
      transaction.addToBackStack(null);
      transaction.setBreadCrumbTitle(tag);
    }
    transaction.commit();
  }


  /**
   * Posts message 7777 after 2000 ms to clear backPressPending; this is the same window that
   * onBackPressed checks for a second press.
   */
  private void scheduleBackReset() {
    new MainHandler(this).sendEmptyMessageDelayed(7777, 2000L);
  }


  /**
   * Only message 7777 clears the pending back press; other codes are ignored.
   */
  private void handleTimeout(Message message) {
    if (message.what == 7777) {
      backPressPending = false;
    }
  }


  /**
   * Called once the tabs of a fresh start are built: sets the screen's one ad banner going and
   * marks the session active, so the first resume does not measure against an earlier pause.
   */
  private void onMainReady() {
    markActive();
    showRandomBanner();
  }


  /**
   * Clears what a recreated instance must not carry over: the shared progress-dialog stack and
   * the back-press state.
   */
  private void resetState() {
    progressDialogs.clear();
    backPressPending = false;
    lastBackPressTime = 0L;
  }


  /**
   * Runs on the UI thread; with no dialog open it does nothing, otherwise it dismisses the most
   * recently shown one.
   */
  public void dismissProgress() {
    runOnUiThread(new Runnable() { 

      public void run() {
        if (Main.progressDialogs.empty()) {
          return;
        }
        Main.progressDialogs.pop().dismiss();
      }
    });
  }


  /**
   * Starts the login screen and finishes this activity, the same exit the lock button takes.
   */
  public void goToLogin() {
    startActivity(new Intent(this, Login.class));
    finish();
  }


  /**
   * Removes the given fragment with the reverse slide animations, pops the top back-stack entry,
   * then refreshes lists if accounts changed; the commit and the pop are both queued and run in
   * that order.
   */
  public void pushFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
    transaction.remove(fragment);
    transaction.commit();
    getSupportFragmentManager().popBackStack();
    refreshListsIfChanged();
  }


  /**
   * Shows an indeterminate, non-cancelable dialog whose content is a bare spinner on a transparent
   * window, and pushes it on the shared stack; each call needs one dismissProgress to close it.
   */
  public void showProgress() {
    runOnUiThread(new Runnable() {

      public void run() {
        ProgressDialog dialog = ProgressDialog.show(Main.this, null, null, true, false, null);
        dialog.setContentView(new ProgressBar(Main.this));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        Main.progressDialogs.push(dialog);
      }
    });
  }


  /**
   * Adds the fragment on top of the container without removing the one below, in a named
   * back-stack entry whose breadcrumb is the fragment tag. Using one of subPageTags, such as
   * AccountDetail, as the tag is what lets onBackPressed route back to it.
   */
  public void addFragment(Fragment fragment, String fragmentTag, String backStackName) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
    transaction.add(R.id.fragment_container, fragment, fragmentTag);
    transaction.addToBackStack(backStackName);
    transaction.setBreadCrumbTitle(fragmentTag);
    transaction.commit();
  }


  @Override
  public void onBackPressed() {
    // For back handled inside the screen, the top entry's breadcrumb picks the action. Setting
    // pops only when hideGuide returns false, AccountDetail is passed to the fragment's goBack,
    // and anything else takes the default pop.
    if (canHandleBack()) {
      if (isNavigating) {
        return;
      }
      int count = getSupportFragmentManager().getBackStackEntryCount();
      FragmentManager.BackStackEntry entry = null;
      if (count > 0) {
        entry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
      }
      if (entry != null && entry.getBreadCrumbTitle().equals("Setting")) {
        Fragment settingFragment = getSupportFragmentManager().findFragmentByTag("Setting");
        if (settingFragment != null && !((SettingFragment) settingFragment).hideGuide()) {
          super.onBackPressed();
        }
      } else if (entry != null && entry.getBreadCrumbTitle().equals("AccountDetail")) {
        Fragment detailFragment = getSupportFragmentManager().findFragmentByTag("AccountDetail");
        if (detailFragment != null) {
          ((AccountDetailFragment) detailFragment).goBack();
        }
      } else {
        super.onBackPressed();
      }
      refreshListsIfChanged();
      // Holds isNavigating true for about 300 ms after this press so that presses arriving in that
      // time are dropped; an interrupted sleep ends the window early.
      new Thread(new Runnable() {

        @Override
        public void run() {
          Main.this.isNavigating = true;
          try {
            Thread.sleep(300L);
          } catch (Exception e) {
          }
          Main.this.isNavigating = false;
        }
      }).start();
    } else if (!backPressPending) {
      backPressPending = true;
      lastBackPressTime = Calendar.getInstance().getTimeInMillis();
      Toast.makeText(this, getResources().getString(R.string.back_button_press_again), Toast.LENGTH_SHORT).show();
      scheduleBackReset();
    } else if (Calendar.getInstance().getTimeInMillis() <= lastBackPressTime + 2000) {
      finish();
    } else {
      backPressPending = false;
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // A fresh start wires the bottom bar, highlights the main button and opens the AccountList
    // tab. A non-null bundle means the activity is being recreated, so it clears state and returns
    // to the login screen instead.
    if (bundle == null) {
      setContentView(R.layout.activity_main);
      this.bottomBarMain = findViewById(R.id.layout_bottombar_btn_main);
      this.bottomBarMain.setOnClickListener(this.bottomBarClickListener);
      ((ImageView) this.bottomBarMain.findViewById(R.id.iv_bottombar_btn)).setImageResource(R.drawable.icon_main);
      ((TextView) this.bottomBarMain.findViewById(R.id.tv_bottombar_btn)).setText(getResources().getString(R.string.main));
      this.bottomBarFavor = findViewById(R.id.layout_bottombar_btn_favor);
      this.bottomBarFavor.setOnClickListener(this.bottomBarClickListener);
      ((ImageView) this.bottomBarFavor.findViewById(R.id.iv_bottombar_btn)).setImageResource(R.drawable.icon_favor);
      ((TextView) this.bottomBarFavor.findViewById(R.id.tv_bottombar_btn)).setText(getResources().getString(R.string.fovor));
      this.bottomBarSetting = findViewById(R.id.layout_bottombar_btn_setting);
      this.bottomBarSetting.setOnClickListener(this.bottomBarClickListener);
      ((ImageView) this.bottomBarSetting.findViewById(R.id.iv_bottombar_btn)).setImageResource(R.drawable.icon_setting);
      ((TextView) this.bottomBarSetting.findViewById(R.id.tv_bottombar_btn)).setText(getResources().getString(R.string.setting));
      this.bottomBarLock = findViewById(R.id.layout_bottombar_btn_lock);
      this.bottomBarLock.setOnClickListener(this.bottomBarClickListener);
      ((ImageView) this.bottomBarLock.findViewById(R.id.iv_bottombar_btn)).setImageResource(R.drawable.icon_lock);
      ((TextView) this.bottomBarLock.findViewById(R.id.tv_bottombar_btn)).setText(getResources().getString(R.string.lock));
      ((ImageView) this.bottomBarMain.findViewById(R.id.iv_bottombar_btn)).setImageDrawable(applyTint(getResources().getDrawable(R.drawable.icon_main)));
      ((TextView) this.bottomBarMain.findViewById(R.id.tv_bottombar_btn)).setTextColor(Color.WHITE);
      this.bottomBarMain.findViewById(R.id.iv_bottombar_btn_back).setVisibility(View.VISIBLE);
      switchTab(new AccountListFragment(), "AccountList");
      onMainReady();
      return;
    }
    resetState();
    startActivity(new Intent(this, Login.class));
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Exit through the double back press leaves backPressPending set, so that path ends the whole
    // process rather than only this activity.
    if (backPressPending) {
      System.exit(0);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    // finish is requested before the default restore runs, so a restored instance closes right
    // away.
    finish();
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clears colour filters on freshly loaded favor, setting and lock drawables; icon_main is not
    // in this list.
    clearTint(getResources().getDrawable(R.drawable.icon_favor));
    clearTint(getResources().getDrawable(R.drawable.icon_setting));
    clearTint(getResources().getDrawable(R.drawable.icon_lock));
  }

  
  /**
   * Holds the activity only through a weak reference, so a pending delayed message does not keep a
   * finished Main alive; if the activity is gone, the message is dropped.
   */
  private static class MainHandler extends Handler {

    private final WeakReference<Main> activityRef;

    public MainHandler(Main activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      Main act = activityRef.get();
      if (act != null) {
        act.handleTimeout(msg);
      }
      super.handleMessage(msg);
    }
  }

}
