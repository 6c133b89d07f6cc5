/*
 * Describes one provider row of the setup chooser: icon resource id, label, flow-mode index,
 * address suffixes and OAuth provider id, all set by the constructor. The adapter reads the icon
 * and label, and the chooser reads the rest when the row is clicked.
 */
package com.android.email.activity.setup;

import java.util.ArrayList;

public class AccountSetupChooser$AccountType {

    /**
     * Zero means no icon, and the adapter then hides the image.
     */
    private int iconResId = 0;
    String providerName = "";
    int flowMode;
    ArrayList suffixes = new ArrayList();
    private String oauthProviderId = "";
	final AccountSetupChooser chooser;

    public AccountSetupChooser$AccountType(AccountSetupChooser chooser, int iconResId, String providerName, int flowMode, ArrayList suffixes, String oauthProviderId) {
		this.chooser = chooser;
    	this.iconResId = iconResId;
        this.providerName = providerName;
        this.flowMode = flowMode;
        this.suffixes = suffixes;
        this.oauthProviderId = oauthProviderId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getOAuthProviderId() {
        return oauthProviderId;
    }
}
