/*
 * Shows one stored account for viewing and editing, and writes changes or deletions back through
 * AccountManager. onCreateView binds the views, and onActivityCreated loads the account named by
 * the NAME argument and fills them. snapshotAccount then records the loaded values so hasChanges
 * can compare later edits against them. Back asks to save when anything differs, Modify always
 * asks to save, and Delete asks to confirm; confirmed writes set AccountManager.changed, and each
 * leaving path calls Main.pushFragment with this fragment. The favorite flag lives in the drawer's
 * state, where closed means favorite.
 */
package kr.norrario.acm.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.manager.AccountManager;
import app.model.Account;
import app.util.UiUtils;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;

public class AccountDetailFragment extends Fragment {
	/**
	 * Values as loaded, set by snapshotAccount; hasChanges calls equals on these fields, so they
	 * must be non-null.
	 */
	private String savedId = null;
	private String savedPasswd = null;
	private String savedUrl = null;
	private String savedMemo = null;
	private boolean savedFavorite = false;
	
	private Button backButton = null;
	private Button deleteButton = null;
	private Button modifyButton = null;
	private ImageButton copyIdButton = null;
	private ImageButton copyPasswdButton = null;
	private ImageButton goUrlButton = null;
	private TextView titleView = null;
	private EditText idEdit = null;
	private EditText passwdEdit = null;
	private EditText urlEdit = null;
	private EditText memoEdit = null;
	/**
	 * Used as a two-state favorite switch: closed means favorite, opened means not.
	 */
	private SlidingDrawer favorDrawer = null;
	private Account account = null;
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden for all four fields on any click, before the clicked action
			// runs.
			UiUtils.hideKeyboard(getActivity(), idEdit);
			UiUtils.hideKeyboard(getActivity(), passwdEdit);
			UiUtils.hideKeyboard(getActivity(), urlEdit);
			UiUtils.hideKeyboard(getActivity(), memoEdit);
			
			if (v == backButton) {				
				goBack();
			} else if (v == deleteButton) {
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_DeviceDefault_Dialog))                   
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.check))
				.setMessage(getResources().getString(R.string.is_delete_account))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the account, sets the manager's changed flag, then leaves
						// through pushFragment the same way goBack does.
						AccountManager mgr = AccountManager.getInstance(getActivity());
						mgr.remove(account);
			        	mgr.changed = true;
						((Main)getActivity()).pushFragment(AccountDetailFragment.this); 
					}     
				})   
				.setNegativeButton(getResources().getString(R.string.no), null)   
				.setCancelable(false)   
				.show();  
			} else if (v == copyIdButton) {
				// An empty field is not copied, and a toast reports that there is nothing to copy.
				if (idEdit.getText() != null && idEdit.getText().toString().length() > 0) {
					ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(idEdit.getText().toString());
					Toast.makeText(getActivity(), getResources().getString(R.string.clipboard_copy_id), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.is_not_exist_copy_want_id), Toast.LENGTH_SHORT).show();
				}				
			} else if (v == copyPasswdButton) {
				if (passwdEdit.getText() != null && passwdEdit.getText().toString().length() > 0) {
					ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(passwdEdit.getText().toString());
					Toast.makeText(getActivity(), getResources().getString(R.string.clipboard_copy_passwd), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.is_not_exist_copy_want_passwd), Toast.LENGTH_SHORT).show();
				}								
			} else if (v == goUrlButton) {	
				if (urlEdit.getText().toString() != null && urlEdit.getText().toString().length() > 0) {
					String url = urlEdit.getText().toString();
					if (!(urlEdit.getText().toString().startsWith("http://") || urlEdit.getText().toString().startsWith("https://"))) {
						url = "http://" + url;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					startActivity(browserIntent);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.is_not_exist_url), Toast.LENGTH_SHORT).show();
				}
			}
		}    	
	};
	
	
	private boolean hasChanges() {
		String id = this.idEdit.getText().toString();
		String passwd = this.passwdEdit.getText().toString();
		String url = this.urlEdit.getText().toString();
		String memo = this.memoEdit.getText().toString();
		// An open drawer means not favorite, which matches how onActivityCreated sets the drawer.
		boolean favor = !this.favorDrawer.isOpened();
		
		// A single differing text field or a flipped favorite state is enough to count as a
		// change.
		if (!this.savedId.equals(id) || !this.savedPasswd.equals(passwd) ||
				!this.savedUrl.equals(url) || !this.savedMemo.equals(memo) || this.savedFavorite != favor) {
			return true;
		}
		
		return false;
	}
	
	
	private void snapshotAccount(Account account) {
		this.savedId = account.id;
		this.savedPasswd = account.password;
		this.savedUrl = account.url;
		this.savedMemo = account.memo;
		this.savedFavorite = account.favorite;
	}
	
	
	/**
	 * returnOnCancel is true when called from goBack, so answering No still leaves the screen;
	 * from Modify it is false, so No only closes the dialog.
	 */
	private void showSaveDialog(final boolean returnOnCancel) {
		new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(),
                android.R.style.Theme_DeviceDefault_Dialog))                   
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(this.getResources().getString(R.string.check))
		.setMessage(this.getResources().getString(R.string.is_save_change))
		.setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String id = idEdit.getText().toString();
				String passwd = passwdEdit.getText().toString();
				String url = urlEdit.getText().toString();
				String memo = memoEdit.getText().toString();
				boolean favor = !favorDrawer.isOpened();
	        	
				// The form values are written into the same Account object that findByName
				// returned, and update then stores it.
				account.id = id;
				account.password = passwd;
				account.url = url;
				account.memo = memo;
				account.favorite = favor;
				
				AccountManager mgr = AccountManager.getInstance(getActivity());
				mgr.update(account);	        	
	        	mgr.changed = true;	        	
	        	((Main)getActivity()).pushFragment(AccountDetailFragment.this);                
			}     
		})   
		.setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (returnOnCancel) {
					((Main)getActivity()).pushFragment(AccountDetailFragment.this);
				}
			}   
		})   
		.setCancelable(false)   
		.show();
	}
	
	
	/**
	 * Leaves directly when nothing was edited; otherwise the save dialog decides, and both of its
	 * answers leave.
	 */
	public void goBack() {
		if (this.hasChanges()) {
			this.showSaveDialog(true);
		} else {		
			((Main)getActivity()).pushFragment(AccountDetailFragment.this);
		}
	}
	

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
        
        // account must be resolved here because the lines below dereference it;
        // AccountListFragment supplies NAME when it opens this screen.
        if (getArguments() != null) {
        	String name = getArguments().getString("NAME");
        	account = AccountManager.getInstance(getActivity()).findByName(name);
        }
        
        titleView.setText(account.name);
        idEdit.setText(account.id);
        passwdEdit.setText(account.password);
        urlEdit.setText(account.url);
        memoEdit.setText(account.memo);
        
        // Opened first so that, whatever its previous state, the drawer ends open for
        // non-favorites and closed for favorites.
        favorDrawer.open();
        if (account.favorite) {
        	favorDrawer.close();
        }
        
        // Taken after the views are filled with the same values, so hasChanges starts out false.
        this.snapshotAccount(account);
    }
 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_detail, container, false);
        
        this.titleView = view.findViewById(R.id.tv_title);
        
        this.backButton = view.findViewById(R.id.btn_titlebar_left);
        this.backButton.setText(this.getResources().getString(R.string.back));
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(buttonClickListener);
        
        this.deleteButton = view.findViewById(R.id.btn_titlebar_right);
        this.deleteButton.setText(this.getResources().getString(R.string.delete));
        this.deleteButton.setVisibility(View.VISIBLE);
        this.deleteButton.setOnClickListener(buttonClickListener);
        
        this.copyIdButton = view.findViewById(R.id.btn_copy_id);
        this.copyIdButton.setOnClickListener(this.buttonClickListener);
        this.copyPasswdButton = view.findViewById(R.id.btn_copy_passwd);
        this.copyPasswdButton.setOnClickListener(this.buttonClickListener);
        this.goUrlButton = view.findViewById(R.id.btn_go_url);        
        this.goUrlButton.setOnClickListener(this.buttonClickListener);
        
        this.idEdit = view.findViewById(R.id.et_id);
        this.passwdEdit = view.findViewById(R.id.et_passwd);
        this.urlEdit = view.findViewById(R.id.et_url);
        this.memoEdit = view.findViewById(R.id.et_memo);
        // Stops the parent from intercepting touches while the memo is pressed so the memo can
        // scroll, and hands touches back on ACTION_UP; returning false lets the EditText still
        // handle the event.
        this.memoEdit.setOnTouchListener(new View.OnTouchListener() {    
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.et_memo:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
			                case MotionEvent.ACTION_UP:
		                        v.getParent().requestDisallowInterceptTouchEvent(false);
		                        break;
                        }
                        break;                    
                }
                return false;
            }
        });
        
        this.favorDrawer = view.findViewById(R.id.switch_favor);
        
        this.modifyButton = view.findViewById(R.id.btn_modify);
        this.modifyButton.setOnClickListener(new View.OnClickListener() {        	
            @Override
            public void onClick(View v) {            	
                // Saving from here stays on the screen when the user answers No.
                showSaveDialog(false);                
            }
        });
        
        return view;
    }    
}
