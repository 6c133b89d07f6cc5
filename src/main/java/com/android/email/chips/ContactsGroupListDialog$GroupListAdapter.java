/*
 * List adapter for the group-picker dialog, holding a reference to the list the dialog refills, so
 * a notifyDataSetChanged call after a refill shows the new rows. Items with id -1 are account
 * header rows and get their own layout and view type. All other items are group rows.
 * getItemViewType and getViewTypeCount keep the two layouts apart, so a recycled view is reused
 * only for a row of the same kind.
 */
package com.android.email.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsGroupListDialog$GroupListAdapter extends ArrayAdapter {

    private ArrayList mItems;

    private Context mContext;

    final ContactsGroupListDialog dialog;

    public ContactsGroupListDialog$GroupListAdapter(ContactsGroupListDialog groupListDialog, Context context, int resource, ArrayList items) {
        super(context, resource, items);
        dialog = groupListDialog;
        mContext = context;
        mItems = items;
    }

    /**
     * Picks the layout to inflate: the header layout for id -1, and the group layout for every
     * other item, including a null one.
     */
    private int getItemLayout(ContactsGroupItem item) {
        int layout = 0x7f040028;
        if (item != null && item.getId() == -1L) {
            layout = 0x7f040027;
        }
        return layout;
    }

    public int getCount() {
        return mItems.size();
    }

    public ContactsGroupItem getGroupItem(int position) {
        return (ContactsGroupItem) mItems.get(position);
    }

    public Object getItem(int position) {
        return getGroupItem(position);
    }

    /**
     * Returns 0 for header rows and 1 for group rows, the same split getItemLayout uses, because
     * the list hands back a convertView only for a row of the same type.
     */
    public int getItemViewType(int position) {
        int type;
        if (((ContactsGroupItem) mItems.get(position)).getId() == -1L) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
        ContactsGroupItem item = (ContactsGroupItem) mItems.get(position);
        if (view == null) {
            view = inflater.inflate(getItemLayout(item), parent, false);
        }
        // Header rows put the item's title in their own text view. Group rows use the platform
        // title, text1 and icon ids, hide the second line and the icon, and show the account name.
        if (item.getId() == -1L) {
            ((TextView) view.findViewById(0x7f100087)).setText(item.getTitle());
        } else {
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
            textView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            titleView.setText(item.getAccountName());
        }
        return view;
    }

    /**
     * Matches the two values from getItemViewType, since each view type must be below this count.
     */
    public int getViewTypeCount() {
        return 2;
    }
}
