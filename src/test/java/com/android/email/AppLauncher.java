package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.teltario.ieservice.IEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import com.teltario.contract.TaskContract;
import com.teltario.email.WearActivity;
import com.teltario.task.TaskProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher would: the activity that the manifest declares for MAIN/LAUNCHER,
 * run under Robolectric, then prints the visible views with their texts. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The device's providers that the host lacks, as a device has them.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        installTaskApp();
        installDetectionService();
        DeviceContacts.install();
        // The user has let the app read the contacts, which compose asks for before it sends.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("The manifest declares no launcher activity yet.");
            return;
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A start screen that hands on (and finishes) is followed to the screen it opened.
        Intent next;
        while (activity.isFinishing()
                && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /** The device's task app, with its provider (com.teltario.task), as a device would have it. */
    public static void installTaskApp() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = TaskContract.AUTHORITY;
        provider.packageName = TaskContract.AUTHORITY;
        provider.name = TaskProvider.class.getName();
        PackageInfo app = new PackageInfo();
        app.packageName = provider.packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = provider.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(TaskProvider.class).create(provider);
    }

    /** The maker's attachment-detection app, installed and bindable as on a device. */
    public static void installDetectionService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.teltario.ieservice", IEService.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name,
                new IntentFilter("com.teltario.intent.action.detectattachment"));
        IBinder binder = Robolectric.buildService(IEService.class).create().get()
                .onBind(new Intent().setComponent(name));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }

    /**
     * The watch app, started as the watch's launcher starts it; the phone's side comes up as the
     * wearable data layer starts it, and both run until the watch's list has settled.
     */
    @Test
    public void watch() throws Exception {
        List<ServiceController<? extends Service>> running = new ArrayList<>();
        ActivityController<WearActivity> watch = Robolectric.buildActivity(WearActivity.class).setup();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices(running);
        }
        System.out.println("Started " + WearActivity.class.getName() + " (" + watch.get().getTitle() + ")");
        print(watch.get().getWindow().getDecorView(), "  ");
        // Both ends leave the data layer, which outlives the run.
        watch.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> service : running) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services the app asked to start since the last call, as the device does: a new one
     * is created, and each is given its start command.
     */
    @SuppressWarnings("unchecked")
    public static void startServices(List<ServiceController<? extends Service>> running) throws Exception {
        Intent started;
        next:
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            for (ServiceController<? extends Service> service : running) {
                if (service.get().getClass().getName().equals(name)) {
                    service.withIntent(started).startCommand(0, 1);
                    continue next;
                }
            }
            running.add(Robolectric.buildService((Class<? extends Service>) Class.forName(name), started)
                    .create().startCommand(0, 1));
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
