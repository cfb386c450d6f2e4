/*
 * Sends the user back to Login when more than ten minutes pass between pausing and resuming any
 * activity that extends it. The static lastActiveTime is shared by all such activities: onPause
 * stamps it, onResume compares against it, and the instance-state methods carry it through saved
 * state.
 */
package kr.norrario.acm.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class SessionTimeoutActivity extends FragmentActivity {
	private static long lastActiveTime = 0;
	
	private boolean isTimedOut(long timestamp) {
		long now = System.currentTimeMillis();
		// 10 * 60 * 1000 ms is ten minutes; since the test is diff > timeout, exactly ten minutes
		// still counts as active.
		long timeout = 10 * 60 * 1000;
		long diff = now - timestamp;	
		
		return (diff > timeout);
	}
	
	private void checkTimeout() {
		// Zero means no activity has paused yet, so the first resume only starts the clock.
		if (lastActiveTime == 0) {
			lastActiveTime = System.currentTimeMillis();
		}
		else {
			if (this.isTimedOut(lastActiveTime)) {			
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				this.finish();
			}			
		}		
	}
	
	
	protected void markActive() {
		lastActiveTime = System.currentTimeMillis();
	}
	
	
	@Override
	protected void onPause() {
		this.markActive();
		super.onPause();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			lastActiveTime = state.getLong("LAST_TIMESTAMP");
		}
		super.onRestoreInstanceState(state);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		this.checkTimeout();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		if (state != null) {
			state.putLong("LAST_TIMESTAMP", lastActiveTime);
		}
		super.onSaveInstanceState(state);
	}
}
