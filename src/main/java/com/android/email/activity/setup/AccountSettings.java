/*
 * Restores the account given by the intent's id, builds the header list from the XML around it,
 * and records the fragment class of every header it keeps; isValidFragment admits only those
 * classes, so only sections actually listed can be opened. The title is the name passed in the
 * intent, else the account's display name, else the generic settings title.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.android.email.R;
import com.android.emailcommon.provider.Account;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The settings screen: the general settings, and for one account its incoming server, inbox
 * check frequency, folders to sync and (Exchange) out of office, each a section of
 * res/xml/account_settings_headers.xml given the account as its "account" argument.
 */
public class AccountSettings extends PreferenceActivity {
    private static final String EXTRA_ACCOUNT_ID = "AccountSettings.account_id";
    private static final String EXTRA_ACCOUNT_NAME = "AccountSettings.account_name";

    private Account mAccount;
    private final HashSet<String> mFragments = new HashSet<String>();

    public static Intent createAccountSettingsIntent(Context context, long accountId, String accountName) {
        return new Intent(context, AccountSettings.class)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_ACCOUNT_NAME, accountName);
    }

    public static void startAccountSettings(Activity activity, long accountId) {
        activity.startActivity(createAccountSettingsIntent(activity, accountId, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate, which builds the headers through onBuildHeaders and so needs
        // mAccount set by then.
        mAccount = Account.restoreAccountWithId(this,
                getIntent().getLongExtra(EXTRA_ACCOUNT_ID, Account.NO_ACCOUNT));
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null && mAccount != null) {
            name = mAccount.getDisplayName();
        }
        setTitle(name != null ? name : getString(R.string.account_settings_title));
    }

    /** The account's sections get the account; without one only the general sections stay. */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.account_settings_headers, target);
        for (Iterator<Header> i = target.iterator(); i.hasNext();) {
            Header header = i.next();
            // Headers without an id are the general ones and are kept whether or not there is an
            // account.
            if (header.id == HEADER_ID_UNDEFINED) {
                // general section
            } else if (mAccount == null || (header.id == R.id.account_settings_out_of_office_header
                    && !mAccount.isEasAccount(this))) {
                // With no account every account section goes; out of office also goes for an
                // account that isn't Exchange.
                i.remove();
                continue;
            } else if (header.id == R.id.account_settings_incoming_header) {
                // The incoming server section opens its own activity rather than a fragment, keyed
                // by the account id.
                header.intent = AccountSetupIncoming.createIntent(this, mAccount.mId);
            } else {
                Bundle args = new Bundle();
                args.putParcelable("account", mAccount);
                header.fragmentArguments = args;
            }
            // Reached only for kept headers, because removed ones hit continue, so a dropped
            // section's fragment never passes isValidFragment.
            if (header.fragment != null) {
                mFragments.add(header.fragment);
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return mFragments.contains(fragmentName);
    }
}
