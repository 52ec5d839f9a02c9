/*
 * Adapts a list of Android accounts to one-line list rows that show only each account's name.
 */
package com.galnevel.asfedash;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each account by its name.
 */
class AccountAdapter extends ArrayAdapter<Account> {

    AccountAdapter(Context context, ChooseAccount activity) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform's one-line layout is a TextView, so the cast holds. ArrayAdapter would show
        // the item's toString text, and setText replaces it with the bare account name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }
}
