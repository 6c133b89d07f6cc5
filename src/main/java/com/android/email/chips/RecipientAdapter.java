/*
 * Backs the recipient dropdown of a chips edit view and recolours each row after the base adapter
 * builds it. Contact rows whose address, or else display name, ends with the sender's domain get
 * theme colours; all other contact rows turn red. Section header rows get white text and a
 * localized title. The domain comes from setAccount or resetDomain, so getView only highlights
 * after one of them has set a non-empty domain.
 */
package com.android.email.chips;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.utils.Utils;
import com.android.emailcommon.utility.Utility;

/**
 * A simple implementation for Email.
 */
public class RecipientAdapter extends AsusBaseRecipientAdapter {
	/**
	 * Null until setAccount gets a non-null account or resetDomain is called. While it is null or
	 * empty, every contact row takes the red branch in getView.
	 */
	private String mFromDomain;
	private Context mContext;

    public RecipientAdapter(Context context, final AsusChipsEditTextView list) {
    	super(context);
    	
    	// Kept so getView can read colours and strings from resources.
    	mContext = context;
    }

    /**
     * Set the account when known.
     */
    @Override
    public void setAccount(Account account) {
        if (account != null) {
       	   	// The domain is taken from the account name by Utility.getEmailAddressPart. A null
       	   	// account leaves both this field and the base adapter's account unchanged.
       	   	mFromDomain = Utility.getEmailAddressPart(account.name, true);
            // The base adapter gets a new Account with the same name and its type set to
            // "unknown".
            super.setAccount(new Account(
                    account.name, "unknown"));
        }
    }
    
    public void resetDomain(String domain){
    	mFromDomain = domain;
    }

	@Override
	protected int getItemLayout(int type) {
		// Row type 1 uses the frequent-contact layout. Every other type falls back to the normal
		// layout.
		switch(type){
			case 1:
		        return R.layout.asus_chips_recipient_dropdown_item_freq;
			
			default:
		    	return R.layout.asus_chips_recipient_dropdown_item_normal;
		}
					
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		Resources res = mContext.getResources();

		// An id of 0 marks a contact entry row. Any other id is treated as a section header with a
		// search_header view.
		if (view.getId() == 0) {
			// Contact entry row: highlight addresses outside the sender's domain
			TextView destination = (TextView) view.findViewById(super.getDestinationId());
			TextView display = (TextView) view.findViewById(super.getDisplayNameId());

			String destinationText = destination.getText().toString();
			String name = destinationText;
			// When the address is empty, the display name is matched against the domain instead.
			if (TextUtils.isEmpty(name)) {
				name = display.getText().toString();
			}

			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mFromDomain)
					&& name.toLowerCase().endsWith(mFromDomain.toLowerCase())) {
				destination.setTextColor(res.getColor(R.color.asus_thread_list_company_name_text_color));
				display.setTextColor(res.getColor(R.color.asus_thread_list_user_name_text_color));
			} else {
				destination.setTextColor(Color.RED);
				// The display name is turned red only when it was the text tested, that is, when
				// the address was empty.
				if (TextUtils.isEmpty(destinationText)) {
					display.setTextColor(Color.RED);
				}
			}

			Utils.disableAirView(destination);
			Utils.disableAirView(display);
		} else {
			// Section header row
			TextView sectionHeader = (TextView) view.findViewById(R.id.search_header);
			String sectionName = sectionHeader.getText().toString();
			String searchCompanyTitle = mContext.getResources().getString(R.string.search_company_title_label);
			sectionHeader.setTextColor(Color.WHITE);

			// "Local Contacts" and "RSProvider" are mapped to their own string resources. A header
			// already equal to the company title is kept. Any other name is replaced by the
			// generic search title.
			if (sectionName.equals("Local Contacts")) {
				sectionHeader.setText(res.getString(R.string.search_user_title_label));
			} else if (sectionName.equals("RSProvider")) {
				sectionHeader.setText(R.string.search_rs_title_label);
			} else if(!sectionName.equals(searchCompanyTitle)){
				sectionHeader.setText(R.string.search_title_label);
			}

			Utils.disableAirView(sectionHeader);
		}
		return view;
	}
}
