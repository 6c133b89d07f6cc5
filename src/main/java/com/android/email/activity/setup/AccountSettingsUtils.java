package com.android.email.activity.setup;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helpers of account setup and settings: the known providers' server settings (res/xml/
 * providers.xml), the device's accounts, and the values an edited account is written back with.
 */
public class AccountSettingsUtils {
    private static final String TAG = "AccountSettingsUtils";

    /**
     * The provider whose domain is the given one, among those of the account type: "eas" takes
     * Exchange providers only, any other type the IMAP and POP3 ones. A domain "*.example.com"
     * matches example.com and every host under it. Null when none is known.
     */
    public static AccountSettingsUtils$Provider findProviderForDomain(Context context, String domain,
            String accountType) {
        if (domain == null) {
            return null;
        }
        domain = domain.toLowerCase(Locale.US);
        boolean eas = "eas".equals(accountType);
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(R.xml.providers);
            int next;
            while ((next = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (next != XmlPullParser.START_TAG || !"provider".equals(xml.getName())) {
                    continue;
                }
                String providerDomain = xml.getAttributeValue(null, "domain");
                String incoming = xml.getAttributeValue(null, "incoming");
                if (providerDomain == null || incoming == null
                        || incoming.startsWith("eas") != eas
                        || !matchesDomain(domain, providerDomain.toLowerCase(Locale.US))) {
                    continue;
                }
                AccountSettingsUtils$Provider provider = new AccountSettingsUtils$Provider();
                provider.id = xml.getAttributeValue(null, "id");
                provider.label = xml.getAttributeValue(null, "label");
                provider.domain = providerDomain;
                provider.incomingUriTemplate = incoming;
                provider.incomingUsernameTemplate = attributeOrEmail(xml, "incoming_username");
                provider.outgoingUriTemplate = xml.getAttributeValue(null, "outgoing");
                provider.outgoingUsernameTemplate = attributeOrEmail(xml, "outgoing_username");
                provider.note = xml.getAttributeValue(null, "note");
                return provider;
            }
        } catch (Exception e) {
            EmailLog.e(TAG, "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /** A user name template; the whole address when the provider gives none. */
    private static String attributeOrEmail(XmlResourceParser xml, String name) {
        String value = xml.getAttributeValue(null, name);
        return value != null ? value : "$email";
    }

    private static boolean matchesDomain(String domain, String providerDomain) {
        if (providerDomain.startsWith("*.")) {
            String base = providerDomain.substring(2);
            return domain.equals(base) || domain.endsWith("." + base);
        }
        return domain.equals(providerDomain);
    }

    /** The device's accounts of the given type. */
    public static ArrayList<android.accounts.Account> getAccountsByType(Context context, String type) {
        return new ArrayList<android.accounts.Account>(
                Arrays.asList(AccountManager.get(context).getAccountsByType(type)));
    }

    /** The device's accounts of the given type whose address is in the domain. */
    public static ArrayList<android.accounts.Account> getAccountsByTypeAndDomain(Context context,
            String type, String domain) {
        ArrayList<android.accounts.Account> accounts = new ArrayList<android.accounts.Account>();
        String suffix = "@" + domain.toLowerCase(Locale.US);
        for (android.accounts.Account account : getAccountsByType(context, type)) {
            if (account.name.toLowerCase(Locale.US).endsWith(suffix)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The values an account's settings are written back with: every setting the settings screens
     * change (names, signature, sync, peak times, out of office, flags), not its servers.
     */
    public static ContentValues getAccountContentValues(Account account) {
        ContentValues cv = account.toContentValues();
        cv.remove("hostAuthKeyRecv");
        cv.remove("hostAuthKeySend");
        cv.remove("policyKey");
        return cv;
    }
}
