package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Puts the contacts provider in place as a device has it: the package com.android.providers.contacts
 * under its own uid, its provider (the stand-in) under the authority com.android.contacts. The
 * provider's calls to a directory's provider run under that uid, as they would across processes.
 */
public final class DeviceContacts {
    public static final String PACKAGE = "com.android.providers.contacts";

    private DeviceContacts() {
    }

    public static ContactsProvider install() {
        Context context = RuntimeEnvironment.getApplication();
        int uid = uid();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        pkg.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, PACKAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        info.packageName = PACKAGE;
        info.applicationInfo = pkg.applicationInfo;
        return Robolectric.buildContentProvider(Provider.class).create(info).get();
    }

    /** The uid the device gives the contacts provider's package: one of its own. */
    static int uid() {
        return Process.myUid() + 1;
    }

    /** The stand-in, calling out under the contacts provider's uid. */
    public static class Provider extends ContactsProvider {
        @Override
        protected Cursor queryDirectoryProvider(Uri uri, String[] projection) {
            ShadowBinder.CallingIdentity previous = ShadowBinder.setCallingIdentityForCurrentThread(
                    ShadowBinder.CallingIdentity.newBuilder().setUid(uid())
                            .setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
            try {
                return super.queryDirectoryProvider(uri, projection);
            } finally {
                ShadowBinder.setCallingIdentityForCurrentThread(previous);
            }
        }
    }
}
