/*
 * Lists the three compose actions (reply, reply all, forward) for a spinner. Positions 0, 1 and 2
 * map the same way in getAction, getActionLabel and the list given to the superclass, so an item's
 * position gives both its intent action string and its label. Any other position throws
 * IllegalArgumentException.
 */
package com.android.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.email.R;
import com.google.common.collect.Lists;

public class ComposeActionAdapter extends ArrayAdapter {
    private Context mContext;

    public String getAction(int position) {
        if (position == 0) {
            return "com.teltario.email.intent.action.REPLY";
        }
        if (position == 1) {
            return "com.teltario.email.intent.action.REPLY_ALL";
        }
        if (position == 2) {
            return "com.teltario.email.intent.action.FORWARD";
        }
        throw new IllegalArgumentException("Invalid action type for spinner");
    }

    public String getActionLabel(int position) {
        if (position == 0) {
            return getContext().getString(R.string.reply_action);
        }
        if (position == 1) {
            return getContext().getString(R.string.reply_all_action);
        }
        if (position == 2) {
            return getContext().getString(R.string.forward_action);
        }
        throw new IllegalArgumentException("Invalid action type for spinner");
    }

    public ComposeActionAdapter(Context context, int textViewResourceId) {
        // The item list holds the same three action strings in the same order as getAction, so the
        // adapter reports a count of 3.
        super(context, textViewResourceId, Lists.newArrayList("com.teltario.email.intent.action.REPLY", "com.teltario.email.intent.action.REPLY_ALL", "com.teltario.email.intent.action.FORWARD"));
        this.mContext = context;
    }

    @Override
    public View getView(int position, View ConvertView, ViewGroup parent) {
        View view = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.dialog_compose_actiontype_item, parent, false);
        TextView actionTextView = (TextView) view.findViewById(R.id.actionType);
        TextView actionTypeFromTextView = (TextView) view.findViewById(R.id.actionTypeFrom);
        TextView defaultIndicator = (TextView) view.findViewById(R.id.defaultIndicator);
        View divider = view.findViewById(R.id.divider);
        actionTextView.setText(getActionLabel(position));
        defaultIndicator.setVisibility(8);
        actionTypeFromTextView.setVisibility(4);
        divider.setVisibility(4);
        return view;
    }
}
