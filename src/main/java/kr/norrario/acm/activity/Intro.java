/*
 * Checks at start-up whether three runtime permissions (external storage write, external storage
 * read and phone state) are granted, and opens Login after half a second once they all are.
 * Otherwise it shows a dialog that cannot be dismissed, whose confirm button requests the
 * permissions under code 12345, and the result callback either proceeds or shows the dialog again,
 * so the user cannot pass until everything is granted. The permissionItems list is shared state:
 * initPermissionList must fill it before requestMissingPermissions, which does nothing while it is
 * null.
 */
package kr.norrario.acm.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

import app.model.AccountOption;
import kr.norrario.acm.R;

public class Intro extends Activity
{
	/**
	 * Each entry's label holds a permission name, enabled marks it as required, and visible
	 * records whether it is currently granted; the list stays null below API 23.
	 */
	private ArrayList<AccountOption> permissionItems = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		if(hasAllPermissions()) {
			launchLoginDelayed();
		} else {
			showPermissionDialog();
		}
	}
	
	/**
	 * Replaces the splash with Login, so Back does not return here, and suppresses the transition
	 * animation.
	 */
	private void launchLoginDelayed(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(Intro.this, Login.class));
				finish();
				overridePendingTransition(0,0);
			}
		}, 500L);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode) 
		{
			case 12345:
				boolean allGranted = grantResults.length > 0;
				for(int i = 0; i < grantResults.length; ++i) {
					if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
						allGranted = false;
						break;
					}
				}
				
				// The list is rebuilt so the granted flags reflect this result before any new
				// request reads the labels.
				initPermissionList();
				// An empty result array, as when the request is interrupted, counts as denied, so
				// the user is asked again.
				if(allGranted) {
					launchLoginDelayed();
				} else {
					showDeniedDialog();
				}
				
				break;
		}
	}
	
	private void showDeniedDialog(){
		showPermissionDialog();
	}
	
	/**
	 * Rebuilds the list from scratch each time, querying the current grant state of every
	 * permission.
	 */
	private void initPermissionList()
	{
		permissionItems = new ArrayList<AccountOption>();
		
		AccountOption item = new AccountOption();
		item.label = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		item.enabled = true;
		item.visible = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		permissionItems.add(item);
		
		item = new AccountOption();
		item.label = Manifest.permission.READ_EXTERNAL_STORAGE;
		item.enabled = true;
		item.visible = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
		 	== PackageManager.PERMISSION_GRANTED;
		permissionItems.add(item);
			
		item = new AccountOption();
		item.label = Manifest.permission.READ_PHONE_STATE;
		item.enabled = true;
		item.visible = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;
		permissionItems.add(item);
	}
	
	private boolean hasAllPermissions(){
		// Runtime permissions exist only from API 23, so older devices report everything granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			initPermissionList();
			for(int i = 0; i < permissionItems.size(); ++i){
				AccountOption item = permissionItems.get(i);
				if(item.enabled && !item.visible) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Requests every listed permission, granted or not, and the system reports them all back in
	 * onRequestPermissionsResult.
	 */
	private void requestMissingPermissions(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(permissionItems != null){
				String[] list = new String[permissionItems.size()];
				for(int i = 0; i < permissionItems.size(); ++i){
					list[i] = permissionItems.get(i).label;
				}
				requestPermissions(list, 12345);
			}
		}
	}
	
	private void showPermissionDialog()
	{
		new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getResources().getString(R.string.info))
		.setMessage(getResources().getString(R.string.req_nes_perm))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestMissingPermissions();
			}
		})
		.setCancelable(false)
		.show();
	}
	
}
