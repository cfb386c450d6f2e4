/*
 * Replaces the app's master password. The typed current password is verified through
 * SecurityAdvisor.isEnabled, and the new password and its repeat are validated. On success the new
 * password is saved with setEnabled, and every stored account is rewritten with
 * AccountManager.rewriteAll. The outcome appears in a dialog that cannot be dismissed without
 * pressing its button. That button leaves the screen through Main.pushFragment only when
 * passwordChanged was set. The change is triggered by the right title-bar button or by the Done
 * action on the repeat field.
 */
package kr.norrario.acm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.manager.AccountManager;
import app.manager.SecurityAdvisor;
import app.util.UiUtils;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;

public class ChangePasswordFragment extends Fragment {

    private Button leftButton = null;
    private Button rightButton = null;
    private EditText currentPasswordField = null;
    private EditText newPasswordField = null;
    private EditText repeatPasswordField = null;
    /**
     * Set only by a successful change and never reset. The result dialog reads it to decide
     * whether to leave the screen.
     */
    private boolean passwordChanged = false;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == leftButton) {
                ((Main) getActivity()).pushFragment(ChangePasswordFragment
                        .this);
            } else if (v == rightButton) { // 변경
                changePassword();
            }
        }
    };

    /**
     * Checks run in a fixed order: current password, new length of at least 4, repeat length of at
     * least 4, then equality. For example, a correct current password with new "abc" fails on
     * length before the repeat is looked at. New "abcd" with repeat "abce" passes both lengths and
     * fails on equality.
     */
    private void changePassword() {
        String currentPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String repeatedPassword = repeatPasswordField.getText().toString();
        String msg = null;
        if (SecurityAdvisor.getInstance().isEnabled(getActivity(), currentPassword)) {
            if (newPassword == null
                    || newPassword.length() < 4) {
                msg = "신규 비밀번호가 잘못되었습니다. 4자 이상 입력해주십시오.";
            } else if (repeatedPassword == null
                    || repeatedPassword.length() < 4) {
                msg = "비밀번호 확인이 잘못되었습니다. 4자 이상 입력해주십시오.";
            } else if (!newPassword.equals(repeatedPassword)) {
                msg = "신규 비밀번호가 동일하지 않습니다.";
            } else {
                // The new password is stored first, then all accounts are rewritten with it, and
                // only after both calls is the success flag set.
                SecurityAdvisor.getInstance().setEnabled(getActivity(), newPassword);
                AccountManager accountStore = AccountManager.getInstance(getActivity());
                accountStore.rewriteAll(newPassword);
                passwordChanged = true;
                msg = "비밀번호가 변경되었습니다.";
            }
        } else {
            msg = "현재 비밀번호가 동일하지 않습니다.";
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
        // setCancelable(false) makes the confirm button the only way out of the dialog. That
        // button is where a successful change navigates back.
        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.check))
                .setMessage(msg)
                .setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (passwordChanged) {
                                    ((Main) getActivity()).pushFragment(ChangePasswordFragment.this);
                                }
                            }
                        }).setCancelable(false)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_change_password,
                container, false);
        ((TextView) root.findViewById(R.id.tv_title)).setText("비밀번호 변경");
        leftButton = root.findViewById(R.id.btn_titlebar_left);
        leftButton.setText("뒤로");
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton = root.findViewById(R.id.btn_titlebar_right);
        rightButton.setText("변경");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(buttonClickListener);
        currentPasswordField = root
                .findViewById(R.id.et_current_password);
        newPasswordField = root.findViewById(R.id.et_set_new_password);
        repeatPasswordField = root.findViewById(R.id.et_repeat_password);
        // The Done key on the last field runs the same change as the title-bar button. Returning
        // false leaves the editor's default handling in place.
        repeatPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changePassword();
                }
                return false;
            }
        });
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 800 ms after the view is created, to focus the current password field and
                // raise the keyboard on the new layout.
                currentPasswordField.requestFocus();
                UiUtils.showKeyboard(getActivity(), currentPasswordField);
            }
        }, 800);
        return root;
    }

    /**
     * Hides the keyboard for all three password fields before the fragment pauses.
     */
    @Override
    public void onPause() {
        UiUtils.hideKeyboard(getActivity(), currentPasswordField);
        UiUtils.hideKeyboard(getActivity(), newPasswordField);
        UiUtils.hideKeyboard(getActivity(), repeatPasswordField);
        super.onPause();
    }
}
