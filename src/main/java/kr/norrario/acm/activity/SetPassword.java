/*
 * Lets the user choose an app password: a welcome dialog opens first, then two fields are checked
 * for length and equality before SecurityAdvisor stores the first one. The keyboard's Next action
 * checks the first field and moves focus on, while Done or the confirm button runs the full check.
 * Leaving by back needs confirmation and finishes with result code 100; success finishes without
 * setting a result.
 */
package kr.norrario.acm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.manager.SecurityAdvisor;
import app.util.UiUtils;

import kr.norrario.acm.R;

public class SetPassword extends Activity {

  private EditText passwordInput = null;
  private EditText repeatPasswordInput = null;

  
  /**
   * Both values must be longer than three characters and equal; for example, "123" is rejected and
   * "1234" accepted. On a match, the password is saved only when the non-cancelable success dialog
   * is confirmed, after which the activity finishes. A mismatch or short value only shows a
   * message and keeps the fields as typed.
   */
  private void checkPasswords() {
    String firstPwd = passwordInput.getText().toString();
    String secondPwd = repeatPasswordInput.getText().toString();
    if (firstPwd == null || secondPwd == null) {
      return;
    }
    if (firstPwd.length() > 3 && secondPwd.length() > 3) {
      if (firstPwd.equals(secondPwd)) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(getResources().getString(R.string.success_to_registered_password)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SetPassword.this.savePassword();
            SetPassword.this.finish();
          }
        }).setCancelable(false).show();
      } else {
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(getResources().getString(R.string.not_match_password)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
      }
    } else {
      new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(getResources().getString(R.string.set_password_four_more_digits)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
    }
  }

  
  /**
   * Reads the first field again at save time; checkPasswords has already confirmed it equals the
   * second.
   */
  private void savePassword() {
    SecurityAdvisor.getInstance().setEnabled(this, passwordInput.getText().toString());
  }

  
  /**
   * Runs on the first field's Next action: a value of three or fewer characters shows a message
   * whose button returns focus to that field, otherwise focus moves to the repeat field.
   */
  private void validateFirstPassword() {
    String pwd = passwordInput.getText().toString();
    if (pwd.length() <= 3) {
      new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(getResources().getString(R.string.set_password_four_more_digits)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlgInterface, int i) {
          SetPassword.this.passwordInput.requestFocus();
        }
      }).show();
    } else {
      repeatPasswordInput.requestFocus();
    }
  }


  @Override
  public void onBackPressed() {
    // Yes finishes with result code 100 without saving, and No keeps the user on the screen;
    // setCancelable(false) means one of the two buttons must be chosen.
    new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog)).setIcon(android.R.drawable.ic_dialog_info).setTitle(getResources().getString(R.string.check)).setMessage(getResources().getString(R.string.not_set_password)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dlgInterface, int i) {
        SetPassword.this.setResult(100);
        SetPassword.this.finish();
      }
    }).setNegativeButton(getResources().getString(R.string.no), null).setCancelable(false).show();
  }

  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_password);

    passwordInput = findViewById(R.id.et_set_password);
    passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        // Returning false, here and after the check, leaves the editor's default handling of the
        // action in place.
        if (action != EditorInfo.IME_ACTION_NEXT) {
          return false;
        }
        SetPassword.this.validateFirstPassword();
        return false;
      }
    });

    repeatPasswordInput = findViewById(R.id.et_repeat_password);
    repeatPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        if (action != EditorInfo.IME_ACTION_DONE) {
          return false;
        }
        SetPassword.this.checkPasswords();
        return false;
      }
    });

    findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        checkPasswords();
      }
    });

    // Shown on every create; once it is confirmed, the keyboard is opened on the first field after
    // a 500 ms delay.
    new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getResources().getString(R.string.welcome))
            .setMessage(getResources().getString(R.string.set_password_info))
            .setPositiveButton(getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dlgInterface, int i) {
                        new Handler().postDelayed(new Runnable() {
                          @Override
                          public void run() {
                            UiUtils.showKeyboard(SetPassword.this, SetPassword.this.passwordInput);
                          }
                        }, 500);
                      }
                    }).setCancelable(false).show();
  }

  
  @Override
  protected void onPause() {
    // The keyboard is hidden for both fields before the activity pauses.
    UiUtils.hideKeyboard(this, passwordInput);
    UiUtils.hideKeyboard(this, repeatPasswordInput);
    super.onPause();
  }

}
