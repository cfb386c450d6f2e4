/*
 * Builds a form for a new account: name, id, password, url, memo and a favorite choice, and stores
 * the result through AccountManager. A name is accepted only if it is not blank and AccountManager
 * does not already contain it. The check-name button runs this check in checkName and records a
 * pass in nameAvailable. Focusing or editing the name field clears that flag, and saving repeats
 * the check whenever the flag is false. Views and listeners are bound in onCreateView. Both the
 * back button and the confirm button of the success dialog hand this fragment to
 * Main.pushFragment.
 */
package kr.norrario.acm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.manager.AccountManager;
import app.model.Account;
import app.util.UiUtils;

import kr.norrario.acm.R;
import kr.norrario.acm.activity.Main;

public class AddAccountFragment extends Fragment {

    private Button leftButton = null;
    private Button rightButton = null;
    private Button checkNameButton = null;
    private EditText nameField = null;
    private EditText idField = null;
    private EditText passwordField = null;
    private EditText urlField = null;
    private EditText memoField = null;
    private SlidingDrawer favorDrawer = null;
    /**
     * True only after checkName() accepted the current name; focusing or editing the name field
     * resets it, so editing forces a recheck.
     */
    private boolean nameAvailable = false;

    /**
     * Shared by the back and save buttons. The soft keyboard is hidden for all five fields before
     * either action, so no keyboard stays over the dialogs shown below.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiUtils.hideKeyboard(getActivity(), nameField);
            UiUtils.hideKeyboard(getActivity(), idField);
            UiUtils.hideKeyboard(getActivity(), passwordField);
            UiUtils.hideKeyboard(getActivity(), urlField);
            UiUtils.hideKeyboard(getActivity(), memoField);
            if (v == leftButton) {
                ((Main) getActivity()).pushFragment(AddAccountFragment
                        .this);
            } else if (v == rightButton) { // 저장
                // When checkName has not accepted the current text, the same two checks run here.
                // The local name is reused to hold an error message, or null when the name passes.
                // For example, "   " trims to length 0 and gives enter_the_name. An existing name
                // gives duplicate_names.
                if (!nameAvailable) {
                    String name = nameField.getText().toString();
                    if (name == null || name.trim().length() <= 0) {
                        name = getResources().getString(R.string.enter_the_name);
                    } else if (isNameTaken(name)) {
                        name = getResources().getString(R.string.duplicate_names);
                    } else {
                        name = null;
                    }
                    if (name != null) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                        AlertDialog dialog = new AlertDialog.Builder(ctw)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.check))
                                .setMessage(name)
                                .setPositiveButton(getResources()
                                        .getString(R.string.confirm), null)
                                .show();
                        // Leaving here keeps the account unsaved until the user fixes the name.
                        return;
                    }
                }
                // The text is read again because the earlier local, which held a message, is
                // scoped to the block above. The name is stored exactly as typed, untrimmed.
                String name = nameField.getText().toString();
                String id = idField.getText().toString();
                String pw = passwordField.getText().toString();
                String url = urlField.getText().toString();
                String memo = memoField.getText().toString();
                // a closed drawer marks the account as a favorite
                boolean isFavor = !favorDrawer.isOpened();
                // With the drawer opened in onCreateView and left untouched, isFavor is false, so
                // new accounts are not favorites unless the user closes the drawer.
                Account account = new Account(name, id, pw, url, memo, isFavor);
                AccountManager accountStore = AccountManager.getInstance(getActivity());
                accountStore.add(account);
                // The store's public changed flag is raised right after the add. Readers of the
                // flag elsewhere can then tell the stored list was modified.
                accountStore.changed = true;
                String msg = getResources().getString(R.string.success_registered);
                ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                AlertDialog dialog = new AlertDialog.Builder(ctw)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.check))
                        .setMessage(msg)
                        .setPositiveButton(getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    // Navigation away waits for the user to confirm the success
                                    // message, instead of happening as soon as the account is
                                    // added.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Main) getActivity()).pushFragment(AddAccountFragment.this);
                                    }
                                })
                        .show();
            }
        }
    };

    /**
     * Passes the name as typed, untrimmed, to containsName. Matching rules are whatever
     * AccountManager.containsName applies.
     */
    private boolean isNameTaken(String name) {
        AccountManager accountStore = AccountManager.getInstance(getActivity());
        return accountStore.containsName(name);
    }

    /**
     * Picks one of three messages and always shows it in a dialog. Only the available case sets
     * nameAvailable. Blank names and taken names leave the flag as it was, and the field's
     * listeners have already cleared it.
     */
    private void checkName() {
        String name = nameField.getText().toString();
        String msg = null;
        if (name == null || name.trim().length() <= 0) {
            msg = getResources().getString(R.string.enter_the_name);
        } else {
            if (isNameTaken(name)) {
                msg = getResources().getString(R.string.duplicate_names);
            } else {
                msg = getResources().getString(R.string.available_name);
                // Nothing here sets the flag back to false; focusing or editing the name field
                // clears it.
                nameAvailable = true;
            }
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.check))
                .setMessage(msg)
                .setPositiveButton(getResources()
                        .getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On a pass, confirming moves focus on to the id field. On a failure,
                        // focus stays where it is so the name can be corrected.
                        if (nameAvailable) idField.requestFocus();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_account, container,
                false);
        ((TextView) root.findViewById(R.id.tv_title)).setText(getResources().getString(R.string.add));
        leftButton = root.findViewById(R.id.btn_titlebar_left);
        leftButton.setText(getResources().getString(R.string.back));
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton = root.findViewById(R.id.btn_titlebar_right);
        rightButton.setText(getResources().getString(R.string.save));
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(buttonClickListener);

        checkNameButton = root.findViewById(R.id.btn_cofirm_name);
        checkNameButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   checkName();
                                               }
                                           }
        );
        nameField = root.findViewById(R.id.et_name);
        // Gaining focus clears the flag even without an edit. Returning to the name field after a
        // successful check therefore forces the check again on save.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                               @Override
                                               public void onFocusChange(View v, boolean hasFocus) {
                                                   if (hasFocus) {
                                                       nameAvailable = false;
                                                   }
                                               }
                                           }
        );
        // Every text change clears the flag. This way a name accepted by checkName cannot be
        // edited into a duplicate and still skip the check on save.
        nameField.addTextChangedListener(new TextWatcher() {
                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                 nameAvailable = false;
                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {
                                             }
                                         }
        );
        idField = root.findViewById(R.id.et_id);
        passwordField = root.findViewById(R.id.et_passwd);
        urlField = root.findViewById(R.id.et_url);
        memoField = root.findViewById(R.id.et_memo);
        favorDrawer = root.findViewById(R.id.switch_favor);
        // Starting with the drawer open means not a favorite, because save stores the inverse of
        // isOpened().
        favorDrawer.open();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                nameField.requestFocus();
                UiUtils.showKeyboard(getActivity(), nameField);
            }
        }, 800);
        return root;
    }

    /**
     * Hides the keyboard for every input before the fragment pauses, so it does not remain over
     * the next screen.
     */
    @Override
    public void onPause() {
        UiUtils.hideKeyboard(getActivity(), nameField);
        UiUtils.hideKeyboard(getActivity(), idField);
        UiUtils.hideKeyboard(getActivity(), passwordField);
        UiUtils.hideKeyboard(getActivity(), urlField);
        UiUtils.hideKeyboard(getActivity(), memoField);
        super.onPause();
    }
}
