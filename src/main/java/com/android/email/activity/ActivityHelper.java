package com.android.email.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.android.email.Controller;
import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSettings;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;

/**
 * What the screens share: setting a screen up, and the message commands they hand to the
 * Controller.
 */
public class ActivityHelper {

    /** Applies the debug settings (graphics acceleration, strict mode) to a screen being made. */
    public static void setupActivity(Activity activity) {
        Preferences prefs = Preferences.getInstance(activity);
        if (!prefs.isInhibitGraphicsAcceleration()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        Utility.setStrictMode(prefs.isStrictModeEnabled());
    }

    /** Attachment detection needs the IE service app installed. */
    public static boolean isIeDetectionEnabled(Context context) {
        Intent intent = new Intent("com.teltario.intent.action.detectattachment")
                .setClassName("com.teltario.ieservice", "com.teltario.ieservice.IEService");
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    public static void deleteMessage(Context context, long messageId) {
        Controller.getInstance(context).deleteMessage(messageId);
    }

    public static void moveMessages(Context context, long newMailboxId, long[] messageIds) {
        Controller.getInstance(context).moveMessages(messageIds, newMailboxId);
    }

    /** Synchronizes the mailbox with its server folder. */
    public static void updateMailbox(Context context, long mailboxId) {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mailbox != null) {
            Controller.getInstance(context).updateMailbox(mailbox.mAccountKey, mailboxId, false);
        }
    }

    /**
     * A mailto: link opens compose from the account of the mailbox it was tapped in; any other
     * link opens in the app that shows it. False when nothing can open it.
     */
    public static boolean handleLink(Activity activity, String url, Mailbox source) {
        if (url == null) {
            return false;
        }
        if (url.toLowerCase().startsWith("mailto:")) {
            return MessageCompose.startWithMailto(activity, url,
                    source == null ? -1 : source.mAccountKey);
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openAccountSettings(Activity activity, long accountId,
            boolean fromMessageList) {
        AccountSettings.startAccountSettings(activity, accountId);
    }
}
