/*
 * Binds the chooser's provider list to rows. Each row is inflated from the chooser item layout
 * when no recycled view is given, then filled from the AccountType at that position, and it shows
 * the icon instead of the label when an icon id is set.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.R;

import java.util.ArrayList;

class AccountSetupChooser$AccountTypeAdapter extends ArrayAdapter {

    private ArrayList types;
	final AccountSetupChooser chooser;

    public AccountSetupChooser$AccountTypeAdapter(AccountSetupChooser chooser, Context context, int textViewResourceId, ArrayList objects) {
        super(context, textViewResourceId, objects);
        this.chooser = chooser;
        types = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they come, so each field set below is set again on every
            // call, and the visibility is set on both branches.
            convertView = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.account_setup_chooser_item, null);
        }
        AccountSetupChooser$AccountType type = (AccountSetupChooser$AccountType) types.get(position);
        if (type != null) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            TextView textView = (TextView) convertView.findViewById(R.id.provider_text);
            if (textView != null) {
                textView.setText(type.getProviderName());
            }
            if (imageView != null) {
                int iconResId = type.getIconResId();
                if (iconResId != 0) {
                    imageView.setImageResource(iconResId);
                    imageView.setVisibility(0);
                    // With an icon visible the label is blanked, so the icon alone names the
                    // provider; a row with icon id 0 keeps its text and hides the image.
                    textView.setText("");
                } else {
                    imageView.setVisibility(8);
                }
            }
        }
        return convertView;
    }
}
