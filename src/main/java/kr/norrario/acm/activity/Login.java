package kr.norrario.acm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import app.manager.AccountDatabase;
import app.manager.SecurityAdvisor;
import app.util.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.norrario.acm.R;

/**
 * Unlocks the app when the user slides the seek bar to the end, or presses Enter, which animates
 * the bar there. Reaching 100 checks the typed password through SecurityAdvisor, and the outcome
 * goes back through LoginHandler after 100 ms: message 1 opens Main and finishes, and message 2
 * clears the field, resets the bar and shows a toast. Each time the screen resumes it resets the
 * field, the bar and passwordVerified; when SecurityAdvisor reports it is not active, it starts
 * SetPassword instead, and a result code of 100 from that screen finishes Login.
 */
public class Login extends Activity 
{
	/**
	 * Set on success so later progress events at 100 do not run the check or post another message;
	 * on failure it stays false, so the next slide checks again.
	 */
	private boolean passwordVerified = false;
	private SeekBar progressBar = null;
	private EditText passwordField = null;
	
	private static class LoginHandler extends Handler
	{
		/**
		 * The handler does not keep the activity reachable; a delayed message that arrives after
		 * it is gone is dropped.
		 */
		private final WeakReference<Login> loginRef;
		
		public LoginHandler(Login login){
			loginRef = new WeakReference<Login>(login);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			Login ref = loginRef.get();
			if(ref != null) {
				ref.handleResult(msg);
			}
			super.handleMessage(msg);
		}
	}
	
	private void handleResult(Message msg)
	{
		switch(msg.what)
		{
		case 1:
			startActivity(new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			break;
		case 2:
			passwordField.setText("");
			progressBar.setProgress(0);
			Toast.makeText(Login.this, getResources().getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show();
			// Delayed so the keyboard reopens after the field has been cleared and the toast has
			// appeared.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					UiUtils.showKeyboard(Login.this, passwordField);
				}
			}, 500L);
			break;
		default:
			break;
		}
	}
	
	private boolean checkPassword()
	{
		return SecurityAdvisor.getInstance().isEnabled(Login.this, passwordField.getText().toString()) == true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100 &&
				resultCode == 100) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		try {
			File directory = new File(AccountDatabase.getExternalDir(Login.this));
			if(!directory.exists()) {
				directory.mkdir();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		// Runs before any check or any isActive call that reads SecurityAdvisor state.
		SecurityAdvisor.getInstance().initSecurity(Login.this);
		passwordField = findViewById(R.id.et_appstart_password);
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// slide the bar to the end so the password gets checked
						Thread thread = new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									// Steps of 10 every 10 ms take an empty bar to 100 in ten
									// steps, about 100 ms, and reaching 100 fires the check in
									// onProgressChanged.
									while(progressBar.getProgress() < 100){
										Thread.sleep(10);
										progressBar.setProgress(progressBar.getProgress()+10);
									}
								} catch (Exception ex) {}
							}
						});
						thread.start();
					}
				}
				// Returning false lets the EditText handle the key as well.
				return false;
			}
		});
		
		progressBar = findViewById(R.id.sb_target);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 100 && passwordVerified == false){
					Handler handler;
					if(checkPassword() == true){
						passwordVerified = true;
						handler = new LoginHandler(Login.this);
						handler.sendEmptyMessageDelayed(1, 100L);
					} else {
						handler = new LoginHandler(Login.this);
						handler.sendEmptyMessageDelayed(2, 100L);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps the thumb on release: letting go at 95 sets 100 and triggers the password
				// check, while 90 or below returns it to 0.
				seekBar.setProgress(seekBar.getProgress() > 90 ? 100 : 0);
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		UiUtils.hideKeyboard(Login.this, passwordField);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(SecurityAdvisor.getInstance().isActive(this) == false){
			startActivityForResult(new Intent(this, SetPassword.class), 100);
		} else {
			passwordField.setText("");
			progressBar.setProgress(0);
			// Clearing the flag means a password is needed again after returning to this screen.
			passwordVerified = false;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					UiUtils.showKeyboard(Login.this, passwordField);
				}
			}, 800L);
		}
	}
}
