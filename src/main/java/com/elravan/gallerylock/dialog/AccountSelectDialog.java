/*
 * Shows a title-less list of account names and reports the tapped Account to a listener before
 * closing. setLayout builds the names from whatever list is held at that moment, so setAccounts
 * has to come first. The click handler reads the listener and the accounts only when a row is
 * tapped, so setListener may safely follow setLayout.
 */
package com.elravan.gallerylock.dialog;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elravan.gallerylock.R;

import java.util.ArrayList;

/**
 * Lists the given accounts by name; a tap selects one and closes the dialog.
 * Call order: setAccounts, setLayout, setListener, show.
 */
public class AccountSelectDialog extends Dialog {

    /**
     * Starts as an empty list rather than null, so calling setLayout without setAccounts shows an
     * empty list instead of failing in the loop.
     */
    private ArrayList<Account> accounts = new ArrayList<>();
    private AccountSelectListener listener;

    public AccountSelectDialog(Context context) {
        super(context);
        // Must run before any content is set, because Android throws if a window feature is
        // requested after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public AccountSelectDialog setAccounts(ArrayList<Account> accounts) {
        this.accounts = accounts;
        return this;
    }

    /**
     * Sets the content (a layout holding the ListView R.id.accountList) and fills the list.
     */
    public AccountSelectDialog setLayout(int layoutId) {
        setContentView(layoutId);
        ArrayList<String> names = new ArrayList<>();
        for (Account account : accounts) {
            names.add(account.name);
        }
        ListView listView = findViewById(R.id.accountList);
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.layout_dialog_list_item, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes accounts directly because names was filled from accounts in
                    // the same order; giving a different list to setAccounts after setLayout
                    // breaks that match.
                    listener.onAccountSelected(accounts.get(position));
                }
                // Runs even when no listener is set, so a tap always closes the dialog.
                dismiss();
            }
        });
        return this;
    }

    public AccountSelectDialog setListener(AccountSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public interface AccountSelectListener {
        void onAccountSelected(Account account);
    }
}
