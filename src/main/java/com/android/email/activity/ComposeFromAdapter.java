/*
 * Adapts a list of sender identities (MessageCompose$FromInfo) for a spinner, giving each
 * position's account id and address and drawing each as a single label row. The same list backs
 * both the superclass and the lookups here, so positions line up.
 */
package com.android.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.email.R;

import java.util.ArrayList;

public class ComposeFromAdapter extends ArrayAdapter {
    /**
     * Every element must be a MessageCompose$FromInfo, or the casts below throw
     * ClassCastException.
     */
    private ArrayList mFromInfos;
    private Context mContext;

    public String getAccountIdAt(int position) {
        return ((MessageCompose$FromInfo) this.mFromInfos.get(position)).getAccountId();
    }

    public String getAddressAt(int position) {
        return ((MessageCompose$FromInfo) this.mFromInfos.get(position)).getEmailAddress();
    }

    public ComposeFromAdapter(Context context, int textViewResourceId, ArrayList fromInfos) {
        super(context, textViewResourceId, fromInfos);
        this.mFromInfos = fromInfos;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View ConvertView, ViewGroup parent) {
        View view = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.dialog_compose_actiontype_item, parent, false);
        TextView actionTextView = (TextView) view.findViewById(R.id.actionType);
        TextView actionTypeFromTextView = (TextView) view.findViewById(R.id.actionTypeFrom);
        TextView defaultIndicator = (TextView) view.findViewById(R.id.defaultIndicator);
        View divider = view.findViewById(R.id.divider);
        String address = ((MessageCompose$FromInfo) this.mFromInfos.get(position)).getEmailAddress();
        String displayName = ((MessageCompose$FromInfo) this.mFromInfos.get(position)).getDisplayName();
        // The address must not be null since equals is called on it. With display name D and
        // address A the label is "D (A)"; when the two are equal only the address is shown.
        if (!address.equals(displayName)) {
            displayName = displayName + " (" + address + ")";
        }
        actionTextView.setText(displayName);
        defaultIndicator.setVisibility(8);
        actionTypeFromTextView.setVisibility(4);
        divider.setVisibility(4);
        return view;
    }
}
