/*
 * Simulates the chat app being installed and then removed, and checks that
 * DependedPackageManager's cached version code follows each change. The broadcast helper hands
 * each package broadcast to the receivers registered for it. It then checks that
 * CheckApkExistenceService, and no other service, was started, and runs that service from the
 * captured intent. awaitVersion polls with a deadline instead of reading once, so the check does
 * not depend on when the refresh lands. The test calls refreshInfo first, so the starting version
 * is read while the app is absent.
 */
package com.android.email.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.android.email.dependedpackages.DependedPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's package broadcasts for an app this one depends on (the chat app) reach the
 * receiver the manifest declares; its service brings DependedPackageManager's view up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckApkExistenceReceiverTest {
    Application mApp = RuntimeEnvironment.getApplication();

    /** The package broadcast to the receivers that match it, then the service it started. */
    void broadcast(String action) throws InterruptedException {
        // The package: URI carries the package name as its scheme-specific part, which is how
        // receivers that filter on the package data scheme match the intent.
        Intent intent = new Intent(action, Uri.parse("package:mobisocial.omlet"));
        for (BroadcastReceiver receiver : shadowOf(mApp).getReceiversForIntent(intent)) {
            receiver.onReceive(mApp, intent);
        }
        // getNextStartedService gives null when no receiver started a service, so the next line
        // then fails with a NullPointerException instead of an assertion message.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(CheckApkExistenceService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, running the service as the system
        // would once a receiver started it.
        Robolectric.buildService(CheckApkExistenceService.class, started).create().startCommand(0, 1);
    }

    /**
     * Returns the last version read: the expected one, or whatever was cached when ten seconds ran
     * out, so the caller's assertEquals shows the stale value.
     */
    int awaitVersion(int version) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int now;
        // The cache is read before the clock is checked, so at least one read happens; the 20 ms
        // sleep keeps the loop from spinning.
        while ((now = DependedPackageManager.getInfo(mApp, "mobisocial.omlet").getVersionCode()) != version
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return now;
    }

    @Test
    public void installingAndRemovingTheChatAppRefreshesItsVersion() throws Exception {
        DependedPackageManager.refreshInfo(mApp, "mobisocial.omlet");
        assertEquals(0, DependedPackageManager.getInfo(mApp, "mobisocial.omlet").getVersionCode());

        PackageInfo chat = new PackageInfo();
        chat.packageName = "mobisocial.omlet";
        chat.versionCode = 7;
        // The package is installed before the broadcast, so the service finds it when it
        // refreshes.
        shadowOf(mApp.getPackageManager()).installPackage(chat);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(7, awaitVersion(7));

        shadowOf(mApp.getPackageManager()).removePackage("mobisocial.omlet");
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(0, awaitVersion(0));
    }
}
