/*
 * Lists the email providers the user can set up and routes each choice to its setup flow; the same
 * activity is also relaunched with a flow mode to finish or to open an account. onCreate loads
 * providers from XML into accountTypes, hands that list to the adapter, then handles the intent's
 * FLOW_MODE, which may finish or forward the activity at once. A list click dispatches on the
 * entry's flow-mode index to the default, basics, EWS or OAuth setup. State is shared through
 * SetupData and the static fromAuthenticator flag, which finish() reads to report a cancelled
 * authenticator request.
 */
package com.android.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.email.Email;
import com.android.email.R;
import com.android.email.activity.ActivityHelper;
import com.android.email.activity.Welcome;
import com.android.email.service.LauncherBadgeUpdateReceiver;
import com.android.email.utils.ColorfulBarUtils;
import com.android.email.utils.EmailLog;
import com.android.email.utils.PermissionUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class AccountSetupChooser extends ListActivity {

    /**
     * Extra carrying the account id for mode 6; prefixed with the class name to keep it apart from
     * other extras.
     */
    private static final String EXTRA_ACCOUNT_ID = AccountSetupChooser.class.getName() + ".EXTRA_ACCOUNT_ID";
    // Set when the setup was started through the account authenticator.
    private static boolean fromAuthenticator = false;
    private AccountSetupChooser$AccountTypeAdapter adapter = null;
    /**
     * Shared with the adapter, so positions in onListItemClick index straight into it; filled once
     * in onCreate.
     */
    private ArrayList accountTypes = null;

    /**
     * Create an intent to launch the Chooser.
     *
     * @param context the calling context
     */
    public static Intent newAccountIntent(Context context) {
        Intent intent = new Intent(context, AccountSetupChooser.class);
        // Mode 0 resets SetupData through init and leaves the chooser showing its provider list.
        intent.putExtra("FLOW_MODE", 0);
        return intent;
    }

    public static Intent basicsFlowIntent(Context context) {
        Intent intent = new Intent(context, AccountSetupChooser.class);
        // Mode 1 makes handleIntent forward straight to the AccountSetupBasics flow and close the
        // chooser.
        intent.putExtra("FLOW_MODE", 1);
        return intent;
    }

    /**
     * Returns the OAuth launch intent only when no permission request was needed. If the contacts
     * permissions had to be requested it returns null, and onRequestPermissionsResult only reports
     * denials, so the user picks the provider again after granting.
     */
    final Intent createAccountSetupIntent(AccountSetupChooser$AccountType accountType) {
    	String[] permissions = PermissionUtils.contactsPermissions;
        if (!PermissionUtils.requestPermissionsIfNeeded(this, null, permissions, 0)) {
            return GoogleOAuth2SetupChooser.getLaunchIntent(this, accountType.getOAuthProviderId());
        }
        return null;
    }

    private static String getXmlAttribute(Context context, XmlResourceParser parser, String attribute) {
        // A resource reference such as @string/name resolves through getString; otherwise the
        // literal attribute text is returned, or null when the attribute is absent.
        int resourceId = parser.getAttributeResourceValue(null, attribute, 0);
        return resourceId == 0 ? parser.getAttributeValue(null, attribute) : context.getString(resourceId);
    }

    /**
     * Walks the provider XML and appends one AccountType per provider element in document order,
     * which becomes the list order.
     */
    private void loadProviders(Context context, ArrayList accountTypes) {
        XmlResourceParser xml = null;
        try {
            xml = Utility.isAnyKnownSku()
                    ? context.getResources().getXml(R.xml.asus_providers)
                    : context.getResources().getXml(R.xml.providers);

            while (true) {
                int next = xml.next();
                if (next == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (next == XmlPullParser.START_TAG && "provider".equals(xml.getName())) {
                    try {
                        String oauthId = "";
                        ArrayList suffixes = new ArrayList();
                        String label = getXmlAttribute(context, xml, "label");
                        String iconName = getXmlAttribute(context, xml, "icon");
                        String flowMode = getXmlAttribute(context, xml, "flowMode");
                        String suffix = getXmlAttribute(context, xml, "suffix");
                        
                        // Entries with the OAuth flow mode must name an OAuth provider; an empty
                        // id throws, and the catch below logs it with the XML line and skips just
                        // that entry.
                        if (flowMode.equals(SetupData.accountTypes[7])) {
                            oauthId = getXmlAttribute(context, xml, "oauth_provider_id");
                            if (TextUtils.isEmpty(oauthId)) {
                                throw new IllegalArgumentException("oauth_provider_id is empty!");
                            }
                        }

                        // Entries with the eas flow mode are dropped unless Exchange support is
                        // enabled.
                        if (!"eas".equals(flowMode) || Email.exchangeEnabled) {
                            if (!TextUtils.isEmpty(suffix)) {
                                suffixes.add(suffix);
                            }
                            // The icon name maps to a drawable id, which is 0 when no drawable
                            // matches, and the flow-mode name maps to the index that
                            // onListItemClick switches on.
                            AccountSetupChooser$AccountType accountType = new AccountSetupChooser$AccountType(
                            		this, getResourceId(iconName, "drawable"), 
                            		label, SetupData.getAccountTypeIndex(flowMode), 
                            		suffixes, oauthId);
                            accountTypes.add(accountType);
                        }
                    } catch (IllegalArgumentException e) {
                    	EmailLog.w("AsusEmail", "providers line: " + xml.getLineNumber() + "; " + e.toString());
                    }
                }
            }
        } catch (Exception e2) {
        	EmailLog.e("AsusEmail", "Error while trying to load provider settings.", e2);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    private boolean isProviderAllowed(String providerName) {
        // Only the Gmail entry on a known SKU is refused: "Gmail" there gives false and leads to
        // the alert dialog, while any other name, or Gmail on other builds, gives true.
        return !isGmailProvider(providerName) || !Utility.isAnyKnownSku();
    }

    private boolean isGmailProvider(String providerName) {
        return "Gmail".equals(providerName);
    }

    
//    ---------------------------------------------------------------
//    handle data when chooser is created.
//    ---------------------------------------------------------------
    
    private static void startWithAccount(Activity activity, long accountId) {
        // Mode 6 relaunches the chooser so that it opens this account in a background task.
        Intent intent = new Intent(activity, AccountSetupChooser.class);
        intent.putExtra("FLOW_MODE", 6);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.setFlags(67108864);
        activity.startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        long accountId;
        // An intent without FLOW_MODE keeps the mode already in SetupData instead of resetting it.
        int mode = intent.getIntExtra("FLOW_MODE", -1);
        if (mode != -1) {
            SetupData.init(mode);
        } else {
            mode = SetupData.getMode();
        }
        // Mode 5 only closes the chooser, which lets finish() report a cancel to a pending
        // authenticator request; fromAuthenticator is not reset on this path.
        if (mode == 5) {
            finish();
            return;
        } else if (mode == 6) {
            // Without an id extra, the account held in SetupData is used; if that is absent too,
            // the task falls back to the default account.
            accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L);
            if (accountId == -1) {
                Account account = SetupData.getAccount();
                if (account != null) {
                    accountId = account.mId;
                }
            }
            new AccountSetupChooser$OpenMessageListTask(this, this, accountId).execute(new Void[0]);
            return;
        }
        AccountAuthenticatorResponse authResponse;
        // Reset on every other mode, so a flag left by an earlier authenticator launch does not
        // carry over to this one.
        fromAuthenticator = false;
        authResponse = (AccountAuthenticatorResponse) intent.getParcelableExtra("accountAuthenticatorResponse");
        SetupData.setAuthenticatorResponse(authResponse);
        if (authResponse != null) {
            fromAuthenticator = true;
        }
        // Mode 1 skips the list: the basics flow starts and the chooser closes.
        if (mode == 1) {
            startActivity(AccountSetupBasics.flowSetupIntent(this));
            finish();
        }
    }

    public static void startNewAccount(Activity activity) {
        Intent intent = new Intent(activity, AccountSetupChooser.class);
        intent.putExtra("FLOW_MODE", 0);
        activity.startActivity(intent);
    }

    /**
     * Chooses where to go next: an authenticator launch goes through mode 5, otherwise the
     * SetupData account is opened through mode 6, and with no account the welcome screen starts.
     */
    public static void launchSetup(Activity activity) {
        if (fromAuthenticator) {
            startFinishedFlow(activity);
        } else {
            Account account = SetupData.getAccount();
            if (account != null) {
                startWithAccount(activity, account.mId);
            } else {
                Welcome.launch(activity);
            }
        }
    }

    private int getResourceId(String name, String type) {
        // getIdentifier returns 0 for an unknown name, which the adapter treats as no icon.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private static void startFinishedFlow(Activity activity) {
        Intent intent = new Intent(activity, AccountSetupChooser.class);
        // Mode 5 relaunches the chooser only so that it finishes.
        intent.putExtra("FLOW_MODE", 5);
        intent.setFlags(67108864);
        activity.startActivity(intent);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(8);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

//    ---------------------------------------------------------------
//    end of handle data when chooser is created.
//    ---------------------------------------------------------------

    
//    ---------------------------------------------------------------
//    chooser overrides.
//    ---------------------------------------------------------------
    
    @Override
    public void finish() {
        // An authenticator launch that ends here with its response still stored reports a cancel
        // error and clears the response, so it is answered only once.
        if (fromAuthenticator) {
        	AccountAuthenticatorResponse response = SetupData.getAuthenticatorResponse();
            if (response != null) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, 
                		"canceled");
                SetupData.setAuthenticatorResponse(null);
            }
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to views created
        // afterwards.
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(R.style.Translucent_NoTitleBar);
        }
        super.onCreate(savedInstanceState);
        ActivityHelper.setupActivity(this);

        accountTypes = new ArrayList();
        // Providers load before the adapter is built, since the adapter holds this same list.
        loadProviders(this, accountTypes);
        
        setupActionBar();
        
        setContentView(R.layout.account_setup_chooser);
        ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_bg_color_always, R.id.status_bar);
        
        adapter = new AccountSetupChooser$AccountTypeAdapter(this, this, 2130968586, accountTypes);
        setListAdapter(adapter);
        
        // Runs last, once the list is in place, because some modes finish or forward the activity
        // at once.
        handleIntent(getIntent());
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Dispatches on the entry's flow-mode index: 0 starts the default setup, 1 the basics
        // flow, which adds the label only when suffixes exist, 2 the EWS setup, and 7 the OAuth
        // setup or the Gmail dialog; any other index starts nothing. Each path that starts a setup
        // stores the entry's suffixes in SetupData.
        try {
        	AccountSetupChooser$AccountType accountType = (AccountSetupChooser$AccountType) accountTypes.get(position);
        	String PROVIDER_NAME = accountType.providerName;
            Intent setupIntent = null;
            switch (accountType.flowMode) {
                case 0:
                    setupIntent = AccountSetupBasics.defaultSetupIntent(this);
                    setupIntent.putExtra("PROVIDER_NAME", accountType.providerName);
                    SetupData.setAccountList(accountType.suffixes);
                    break;
                case 1:
                    setupIntent = AccountSetupBasics.flowSetupIntent(this);
                    if (accountType.suffixes.size() != 0) {
                    	setupIntent.putExtra("PROVIDER_NAME", accountType.providerName);
                    }
                    SetupData.setAccountList(accountType.suffixes);
                    break;
                case 2:
                    setupIntent = AccountSetupBasics.ewsSetupIntent(this);
                    SetupData.setAccountList(accountType.suffixes);
                    break;
                case 7:
                    if (!isProviderAllowed(PROVIDER_NAME)) {
                        DialogFragment dialogFragment = new AccountSetupChooser$GmailAlertDialogFragment(this, accountType);
                        dialogFragment.show(getFragmentManager(), "gmail_alert_dialog_tag");
                    } else {
                        setupIntent = createAccountSetupIntent(accountType);
                        SetupData.setAccountList(accountType.suffixes);
                    }
                    break;
            }
            if (setupIntent != null) {
                startActivity(setupIntent);
            }
        } catch (ArrayIndexOutOfBoundsException unused) {
        } catch (ClassCastException unused2) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first so that later getIntent calls see this intent rather than the one
        // that created the activity.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume to clear the resumed flag in Utility; also asks the launcher badge
        // receiver to refresh.
        Utility.setActivityResumed(false);
        LauncherBadgeUpdateReceiver.notifyMessageListDatasetChanged(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied permissions are reported to the user; the setup itself is not restarted here.
        PermissionUtils.showPermissionDeniedMessage(getApplicationContext(), permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackerManager.activityStart(this, GATracker.TrackerName.DailyUse);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerManager.activityStop(this, GATracker.TrackerName.DailyUse);
    }

//    ---------------------------------------------------------------
//    end of chooser overrides.
//    ---------------------------------------------------------------

}
