/*
 * Adapter for the recipient rows of whichever tab is current; it reads the activity's live list on
 * every call instead of holding its own copy. getView reuses rows through a ViewHolder stored in
 * the row tag. It fills in the name and address, colours the row by domain and hides redundant
 * text. It also sets the checkbox from the checked list and attaches a listener that writes
 * changes back to that list.
 */
package com.android.email.chips;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;

import java.util.ArrayList;

public class EditChipsActivity$ChipsListAdapter extends BaseAdapter {
    final EditChipsActivity activity;

    public EditChipsActivity$ChipsListAdapter(EditChipsActivity editChipsActivity) {
        this.activity = editChipsActivity;
    }

    /**
     * Returns just the address string, and getItem relies on it, so items are strings rather than
     * Address objects.
     */
    public String getAddressAt(int position) {
        return ((Address) this.activity.getCurrentRecipients().get(position)).getAddress();
    }

    @Override
    public int getCount() {
        return this.activity.getCurrentRecipients().size();
    }

    @Override
    public Object getItem(int position) {
        return getAddressAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditChipsActivity$ViewHolder holder;
        // Child views are inflated and looked up only for a new row; a recycled row already
        // carries its holder in its tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(2130968636, parent, false);
            holder = new EditChipsActivity$ViewHolder(this.activity);
            holder.checkBox = (CheckBox) convertView.findViewById(2131755237);
            holder.recipientName = (TextView) convertView.findViewById(2131755238);
            holder.recipientAddress = (TextView) convertView.findViewById(2131755239);
            convertView.setTag(holder);
        } else {
            holder = (EditChipsActivity$ViewHolder) convertView.getTag();
        }
        Address entry = (Address) this.activity.getCurrentRecipients().get(position);
        if (entry != null) {
            String name = entry.getDisplayName();
            String address = entry.getAddress();
            holder.recipientName.setText(name);
            holder.recipientAddress.setText(address);
            // The tag tells the checkbox listener which Address this row now shows, because the
            // same CheckBox is reused for other positions.
            holder.checkBox.setTag(entry);
            // Recipients outside the sender's domain are highlighted in red.
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(this.activity.fromDomain) || !address.toLowerCase().endsWith(this.activity.fromDomain.toLowerCase())) {
                holder.recipientName.setTextColor(Color.RED);
                holder.recipientAddress.setTextColor(Color.RED);
            } else {
                holder.recipientName.setTextColor(Color.DKGRAY);
                holder.recipientAddress.setTextColor(Color.DKGRAY);
            }
            // Only the address line shows when the name is empty or equal to the address, only the
            // name when the address is empty, and both otherwise.
            if (TextUtils.isEmpty(name) || name.equals(address)) {
                holder.recipientName.setVisibility(View.GONE);
                holder.recipientAddress.setVisibility(View.VISIBLE);
            } else if (TextUtils.isEmpty(address)) {
                holder.recipientName.setVisibility(View.VISIBLE);
                holder.recipientAddress.setVisibility(View.GONE);
            } else {
                holder.recipientName.setVisibility(View.VISIBLE);
                holder.recipientAddress.setVisibility(View.VISIBLE);
            }
            ArrayList list = this.activity.getCurrentCheckedList();
            // The tick comes from the checked list, not from the recycled view, so a row reused
            // for another entry does not keep a stale tick.
            if (list == null || !list.contains(entry)) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
            }
            // Each bind attaches a fresh listener, which reads the entry from the tag rather than
            // holding a position.
            holder.checkBox.setOnCheckedChangeListener(new EditChipsActivity$ChipsListAdapter$1(this));
        }
        return convertView;
    }
}
