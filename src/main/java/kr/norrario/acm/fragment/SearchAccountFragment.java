/*
 * Searches stored accounts by keyword and lists the matches. Each edit of the keyword runs a
 * silent search, and the keyboard's search action runs a search that reports an empty result in a
 * dialog. Both paths reload AccountManager and replace the list's adapter. Tapping a result opens
 * AccountDetailFragment for that name, and the add button opens AddAccountFragment, both through
 * Main with this fragment's tag. Each resume schedules focus on the keyword field, and the next
 * pause cancels it if it has not run yet.
 */
package kr.norrario.acm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.CommonListAdapter;
import app.manager.AccountManager;
import app.model.Account;
import app.util.UiUtils;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;

public class SearchAccountFragment extends Fragment {

    private Button leftButton = null;
    private Button rightButton = null;
    private Button cancelButton = null;
    private EditText keywordField = null;
    private ListView resultList = null;
    private AccountManager accountStore = null;
    /** Holds the keyboard task that onResume posts, so onPause can cancel it. */
    private final Handler handler = new Handler();

    /**
     * Handles back, add and cancel. Clearing the keyword with cancel fires the text watcher, which
     * reruns the search with an empty keyword.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == leftButton) {
                ((Main) getActivity())
                        .pushFragment(SearchAccountFragment.this);
            } else if (v == rightButton) {
                AddAccountFragment fragment = new AddAccountFragment();
                ((Main) getActivity()).addFragment(fragment, "AddAccount", SearchAccountFragment.this.getTag());
            } else if (v == cancelButton) {
                keywordField.setText("");
            }
        }
    };

    /**
     * Reloads the store on every call, so results include changes made on other screens. The
     * trimmed keyword is passed to search, so "  mail " is searched as "mail". emptyAlert is true
     * only for the keyboard search action, which keeps typing from raising dialogs.
     */
    private void searchAccounts(boolean emptyAlert) {
        accountStore = AccountManager.getInstance(getActivity());
        accountStore.reload();
        String keyword = keywordField.getText().toString().trim();
        resultList.setAdapter(new CommonListAdapter(getActivity(), accountStore.search(keyword)));
        // The dialog appears only when the new adapter has zero rows and the caller asked for the
        // alert.
        if (resultList.getAdapter().getCount() == 0 && emptyAlert) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            AlertDialog dialog = new AlertDialog.Builder(ctw)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.check))
                    .setMessage(getResources().getString(R.string.search_result_empty))
                    .setNegativeButton(getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                // Confirming the empty-result dialog refocuses the keyword field
                                // after 300 ms so the user can type a new search. This runs on a
                                // fresh Handler, not the field handler that onPause clears.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    (new Handler()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            keywordField.requestFocus();
                                            UiUtils.showKeyboard(getActivity(), keywordField);
                                        }
                                    }, 300);
                                }
                            })
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_account,
                container, false);
        ((TextView) root.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.search));
        leftButton = root.findViewById(R.id.btn_titlebar_left);
        leftButton.setText(getResources().getString(R.string.back));
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton = root.findViewById(R.id.btn_titlebar_right);
        rightButton.setText(getResources().getString(R.string.add));
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(buttonClickListener);
        cancelButton = root.findViewById(R.id.btn_search_cancel);
        cancelButton.setOnClickListener(buttonClickListener);
        keywordField = root
                .findViewById(R.id.et_search_keyword);
        keywordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // For the search action, the keyboard is hidden before searching so the dialog is
                // not covered. Returning false keeps the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UiUtils.hideKeyboard(getActivity(), keywordField);
                    searchAccounts(true);
                }
                return false;
            }
        });
        // A silent search runs after every edit. The list has no adapter until the first edit or
        // search action, since nothing else calls searchAccounts.
        keywordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                searchAccounts(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        resultList = root.findViewById(R.id.lv_search_account_list);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read from the adapter now set, so the position matches the results
                // shown.
                CommonListAdapter adapter = (CommonListAdapter) resultList.getAdapter();
                Account account = (Account) adapter.getItem(position);
                Bundle b = new Bundle();
                b.putString("NAME", account.name);
                Fragment fragment = new AccountDetailFragment();
                fragment.setArguments(b);
                ((Main) getActivity()).addFragment(fragment, "AccountDetail", SearchAccountFragment.this.getTag());
            }
        });
        return root;
    }

    /**
     * Removes anything still queued on handler, which is the focus task from onResume if its 700
     * ms have not passed, so it cannot run while paused.
     */
    @Override
    public void onPause() {
        UiUtils.hideKeyboard(getActivity(), keywordField);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Schedules focus and keyboard 700 ms after every resume, not only the first. The task goes
     * through the field handler so onPause can cancel it.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keywordField.requestFocus();
                UiUtils.showKeyboard(getActivity(), keywordField);
            }
        }, 700);
    }
}
