/*
 * Shows all stored accounts in a list with an index bar and opens the other screens from it.
 * refreshList reloads AccountManager and rebuilds the adapter, and it runs once the activity
 * exists. The title buttons open the search or add screens, and a tapped row opens
 * AccountDetailFragment for that account's name. Each of these goes through Main.addFragment, with
 * this fragment's tag as the back-stack name.
 */
package kr.norrario.acm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.AccountListAdapter;
import app.manager.AccountManager;
import app.model.Account;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;
import kr.norrario.acm.widget.ListIndexView;

public class AccountListFragment extends Fragment {
	private Button searchButton = null;
	private Button addButton = null;
	private ListView accountList = null;
	private ListIndexView indexView = null;
	private AccountManager accountStore = null;
	
	/**
	 * Both title buttons share this listener; clicks from any other view return without
	 * navigating.
	 */
	private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Fragment fragment = null;
        	Main activity = null;
        	String backStackName = null;
        	String fragmentTag = null;
        	
        	if (v == searchButton) {
        		fragment = new SearchAccountFragment();
        		activity = ((Main)getActivity());
        		backStackName = getTag();
        		fragmentTag = "SearchAccount";        		
        	} else if (v == addButton) {
        		fragment = new AddAccountFragment();
        		activity = ((Main)getActivity());
        		backStackName = getTag();
        		fragmentTag = "AddAccount";
        	} else {
        		return;
        	}
        	activity.addFragment(fragment, fragmentTag, backStackName);
        }
    };
	
    
    /**
     * Reloads the store first so the adapter gets current accounts, then points the index view at
     * the list after setAdapter so it reads the new adapter.
     */
    public void refreshList() {
    	this.accountStore = AccountManager.getInstance(getActivity());
    	this.accountStore.reload();
    	this.accountList.setAdapter(new AccountListAdapter(getActivity(),
                this.accountStore.getAccounts()));
		this.indexView.setListView(this.accountList);
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the list and index views, which onCreateView has already bound by this point.
        this.refreshList();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_list, container, false);
        
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.main));

        this.searchButton = view.findViewById(R.id.btn_titlebar_left);
        this.searchButton.setText(this.getResources().getString(R.string.search));
        this.searchButton.setVisibility(View.VISIBLE);
        this.searchButton.setOnClickListener(navClickListener);
        
        this.addButton = view.findViewById(R.id.btn_titlebar_right);
        this.addButton.setText(this.getResources().getString(R.string.add));
        this.addButton.setVisibility(View.VISIBLE);
        this.addButton.setOnClickListener(navClickListener);
        
        this.accountList = view.findViewById(R.id.lv_account_list);
        this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				AccountListAdapter adapter = (AccountListAdapter)accountList.getAdapter();
				Account account = (Account)adapter.getItem(position);
				Bundle arg = new Bundle();
				// Only the name is passed; AccountDetailFragment looks the account up again with
				// findByName, so the name serves as the lookup key.
				arg.putString("NAME", account.name);
				
				Fragment fragment = new AccountDetailFragment();
				fragment.setArguments(arg);
				((Main)getActivity()).addFragment(fragment, "AccountDetail", getTag());					
			}
		});
        
        // Bound here but given its list only in refreshList.
        this.indexView = view.findViewById(R.id.custvw_listindex);
        
        return view;
    }
}
