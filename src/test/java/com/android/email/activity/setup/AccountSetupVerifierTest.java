package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import com.android.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The rules AccountSetupVerifier gives a new account (as the OAuth2 setup and the basics screen
 * use them): per protocol its delete policy, flags and sync interval, and its signature, on an
 * ordinary and on an AT&T build.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupVerifierTest {
    /** An AT&T build: its SKU property says so. */
    @Implements(value = SystemProperties.class, isInAndroidSdk = false)
    public static class ShadowAttBuild extends ShadowSystemProperties {
        @Implementation
        protected static String native_get(String key, String def) {
            return key.endsWith(".sku") ? "ATT" : ShadowSystemProperties.native_get(key, def);
        }
    }

    /** The account being set up, saved by the verifier with its receive protocol. */
    static Account save(String protocol) {
        Context context = RuntimeEnvironment.getApplication();
        SetupData.init(0);
        Account account = SetupData.getAccount();
        account.getRecvAuth(context).mProtocol = protocol;
        AccountSetupVerifier.saveAccount(context, "Me", "me@example.test", true);
        return account;
    }

    @Test
    public void eachProtocolGetsItsDeletePolicyAndSyncInterval() {
        Account imap = save("imap");
        assertEquals(2, imap.getDeletePolicy());
        assertTrue((imap.mFlags & 0x800) != 0);
        assertEquals(15, imap.getSyncInterval());
        assertEquals("Me", imap.mDisplayName);
        assertEquals("me@example.test", imap.getEmailAddress());
        assertTrue(SetupData.isDefault());
        assertEquals("Sent from my Android device", imap.mSignature);

        Account pop = save("pop3");
        assertEquals(0, pop.mFlags & 0x800);
        assertEquals(15, pop.getSyncInterval());

        Account eas = save("eas");
        assertEquals(2, eas.getDeletePolicy());
        assertEquals(-2, eas.getSyncInterval());
        assertEquals(-2, eas.getSyncLookback());
    }

    /** A build is AT&T from its start: a sandbox of its own loads the app's classes anew. */
    @Test
    @Config(shadows = ShadowAttBuild.class, instrumentedPackages = "com.teltario.att")
    public void anAttBuildChecksHourlyAndSignsAsItsModelSays() {
        Account imap = save("imap");
        assertEquals(60, imap.getSyncInterval());
        // res/xml/att_device_info.xml lists no model: the signature is the default one
        assertEquals("Sent from my Android device", imap.mSignature);
    }
}
