/*
 * Lists the favorite accounts. reloadAccounts reloads AccountManager and installs a new adapter
 * over getFavorites() on the list bound in onCreateView. It runs from onActivityCreated, after the
 * view exists. Tapping an entry opens AccountDetailFragment with the account's name under "NAME",
 * added through Main with this fragment's tag.
 */
package kr.norrario.acm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.CommonListAdapter;
import app.manager.AccountManager;
import app.model.Account;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;

public class FavorFragment extends Fragment {

    private ListView accountList = null;
    private AccountManager accountStore = null;

    /**
     * Public so the list can be refreshed from outside. It needs accountList to be bound, so it
     * must not run before onCreateView.
     */
    public void reloadAccounts() {
        accountStore = AccountManager.getInstance(getActivity());
        accountStore.reload();
        accountList.setAdapter(new CommonListAdapter(getActivity(), accountStore.getFavorites()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadAccounts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_favor, container, false);
        ((TextView) root.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.fovor));
        accountList = root.findViewById(R.id.lv_favor_list);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped item is looked up in the adapter currently set. Positions therefore
                // match the list built by the latest reloadAccounts.
                CommonListAdapter adapter = (CommonListAdapter) accountList.getAdapter();
                Account account = (Account) adapter.getItem(position);
                Bundle b = new Bundle();
                b.putString("NAME", account.name);
                Fragment fragment = new AccountDetailFragment();
                fragment.setArguments(b);
                ((Main) getActivity()).addFragment(fragment, "AccountDetail", FavorFragment.this.getTag());
            }
        });
        return root;
    }
}
