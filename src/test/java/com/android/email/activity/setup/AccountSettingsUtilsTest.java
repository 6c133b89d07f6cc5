package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The known providers of res/xml/providers.xml: a provider is found by its domain (not for an
 * Exchange account when it has IMAP servers) and its templates are filled for an address.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsUtilsTest {

    @Test
    public void providerFoundByDomainAndFilledForTheAddress() {
        Context context = RuntimeEnvironment.getApplication();
        AccountSettingsUtils$Provider provider =
                AccountSettingsUtils.findProviderForDomain(context, "Gmail.com", "normal");
        provider.expandTemplates("someone@gmail.com");
        assertEquals("imap://127.0.0.1:3143", provider.incomingUri);
        assertEquals("someone@gmail.com", provider.incomingUsername);
        assertEquals("smtp://127.0.0.1:3025", provider.outgoingUri);
        assertNull(AccountSettingsUtils.findProviderForDomain(context, "gmail.com", "eas"));
        assertNull(AccountSettingsUtils.findProviderForDomain(context, "nowhere.test", "normal"));
    }
}
