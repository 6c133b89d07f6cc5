package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.android.email.NotificationController;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The policy service as the sync side calls it through its binder: a policy the device doesn't
 * meet (no device administrator) puts the account on security hold and asks the user to set the
 * device up; a hold can be lifted.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyServiceTest {
    static final String DESCRIPTOR = "com.android.emailcommon.service.IPolicyService";

    @Test
    public void policyNotMetHoldsTheAccountUntilReleased() throws Exception {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Field notifications = NotificationController.class.getDeclaredField("instance");
        notifications.setAccessible(true);
        notifications.set(null, null);
        Account account = new Account();
        account.mEmailAddress = "me@example.test";
        account.save(context);
        IBinder binder = Robolectric.buildService(PolicyService.class).create().get()
                .onBind(new Intent());

        Policy policy = new Policy();
        policy.mPasswordMode = Policy.PASSWORD_MODE_STRONG;
        policy.mPasswordMinLength = 6;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeLong(account.mId);
        data.writeInt(1);
        policy.writeToParcel(data, 0);
        data.writeString("key-1");
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
        reply.readException();

        Account held = Account.restoreAccountWithId(context, account.mId);
        assertTrue((held.mFlags & Account.FLAGS_SECURITY_HOLD) != 0);
        assertEquals("key-1", held.mSecuritySyncKey);
        assertEquals(6, Policy.restorePolicyWithId(context, held.mPolicyKey).mPasswordMinLength);
        // The user is told, and the notification opens the security setup
        Notification needed = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals(AccountSecurity.class.getName(), shadowOf(needed.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        data = Parcel.obtain();
        reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeLong(account.mId);
        data.writeInt(0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0);
        reply.readException();
        assertEquals(0, Account.restoreAccountWithId(context, account.mId).mFlags
                & Account.FLAGS_SECURITY_HOLD);
    }
}
