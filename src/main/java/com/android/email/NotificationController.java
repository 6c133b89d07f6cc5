/*
 * Posts, updates and cancels this mail app's status bar notifications: new mail, failed logins,
 * security and certificate prompts, finished attachment downloads, failed sends, account alerts
 * and Google sign-in requests. A single instance is built lazily by getInstance and kept in static
 * fields together with the notification manager and a worker thread with its handler, which
 * ensureThread creates once. The constructor registers broadcast receivers for the actions that
 * the notifications' PendingIntents send. registerNotifications attaches one content observer per
 * account to the message notifier URI, and createNewMessageNotification builds the mail
 * notification from a message, a cursor and the unseen counts. Most notification ids are fixed
 * small numbers or an account id added to a fixed offset, so a later post with the same id
 * replaces the earlier one and cancel calls can reach it.
 */
package com.android.email;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.android.email.activity.ActivityHelper;
import com.android.email.activity.ContactStatusLoader;
import com.android.email.activity.EmailActivity;
import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountOAuth2WebSetup;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.GoogleOAuth2SetupChooser;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.teltario.analytics.EventSender;
import com.teltario.laterhandle.DoItLaterHelper;
import com.teltario.pimcommon.AMAXReflector;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NotificationController {
    /**
     * Set once by getInstance. The static methods clearStoredNotifications and cancelNotifications
     * do nothing while it is still null.
     */
    static NotificationController instance = null;
    /**
     * Read from resources in the constructor. It bounds the inbox-style loop in
     * createNewMessageNotification, which stops only after the line count exceeds this value. With
     * a value of 5, that loop adds up to 6 lines.
     */
    static int maxInboxLines = 0;
    /**
     * Created together with notificationThread by ensureThread, and bound to that thread's looper.
     * It stays null until the first call that needs the worker.
     */
    static Handler handler = null;
    static NotificationController$NotificationThread notificationThread = null;
    /**
     * Reassigned from the context in every constructor call. Static methods such as
     * clearStoredNotifications and cancelNotifications use it directly.
     */
    static NotificationManagerCompat notificationManager = null;
    /**
     * Registered in the constructor for the cancel_delete action, which is the action the Undo
     * button from createUndoNotificationBuilder broadcasts.
     */
    BroadcastReceiver cancelDeleteReceiver = new NotificationController$3(this);
    private final AudioManager mAudioManager;
    final Context mContext;
    private final int COLOR_GREEN = -16711936;
    /**
     * Decoded once in the constructor. It is used as the large icon for a single message when
     * loadContactAvatar finds no contact photo.
     */
    private final Bitmap defaultLargeIcon;
    /**
     * Used as the large icon whenever more than one unseen message is grouped into one
     * notification.
     */
    private final Bitmap groupLargeIcon;
    private final int ledOffTime = 1975;
    private final int ledOnTime = 25;
    /**
     * Supplies every setWhen timestamp and the times for the 15 second alert window. The
     * constructor takes a Clock so that callers other than getInstance can pass their own.
     */
    private final Clock mClock;
    /**
     * Keyed by account id. registerNotifications sets an account's entry to 0,
     * unregisterNotifications removes it, and clearStoredNotifications lowers it by one only while
     * it is above 1.
     */
    final HashMap<Long, Integer> mLastAccountNotifications;
    /**
     * Time of the last new-message notification. createNewMessageNotification compares the current
     * time against it to decide whether sound and vibration play again.
     */
    private long mLastNotifyTime;
    /**
     * Holds one observer per registered account. registerNotifications skips any account that
     * already has a key here, so repeated registration never adds a second observer.
     */
    final HashMap<Long, ContentObserver> mObserverMap;
    /**
     * A value of -1 means no pending account. setPendingAccount resets it to -1 on every call
     * before it may set a new value.
     */
    long pendingAccountId = -1;
    ContentObserver settingsObserver;
    /**
     * Registered for the wearable delete action, which createReplyBuilder attaches to the
     * watch-only delete button.
     */
    BroadcastReceiver wearableDeleteReceiver = new NotificationController$4(this);

    @VisibleForTesting
    NotificationController(Context context, Clock clock) {
        // Keeps the application context rather than the caller's context, because the static
        // singleton outlives any single component. All receivers below are registered on it.
        this.mContext = context.getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);
        this.mAudioManager = (AudioManager) context.getSystemService("audio");
        this.defaultLargeIcon = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_contact_picture);
        // The _init group picture is used only when both the device and the app's target SDK are
        // 21 or higher. Otherwise the plain group picture is used.
        if (Build.VERSION.SDK_INT < 21 || context.getApplicationInfo().targetSdkVersion < 21) {
            this.groupLargeIcon = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_contact_picture_group);
        } else {
            this.groupLargeIcon = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_contact_picture_group_init);
        }
        this.mClock = clock;
        this.mObserverMap = new HashMap();
        this.mLastAccountNotifications = new HashMap();
        maxInboxLines = this.mContext.getResources().getInteger(R.integer.max_num_inbox_lines);
        registerReceiver(this.cancelDeleteReceiver, "com.android.email.NotificationController.cancel_delete");
        registerReceiver(this.wearableDeleteReceiver, "com.android.email.NotificationController.wearable_delete_filter");
        // A single receiver serves the four actions that carry message ids: delete, read later,
        // reply and read.
        registerReceiver(new NotificationController$ActionReceiver(this), "com.android.email.NotificationController.delete_filter", "read_later_filter", "reply_filter", "read_filter");
    }

    /** The notifications' actions are broadcasts from this app's own PendingIntents. */
    private void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Context.RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app, which
        // is where the notifications' PendingIntents come from.
        this.mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * For the all-accounts id, queries every account and calls itself once for each id. For a
     * single account it registers only when no observer exists yet. The watched mailbox set is
     * every mailbox of the account whose mType is 1, plus the mailbox of type 0. If no type 0
     * mailbox exists, it only logs and registers nothing, even when type 1 mailboxes were found.
     */
    final void registerNotifications(long accountId) {
        ContentResolver resolver = this.mContext.getContentResolver();
        // This id stands for all accounts
        if (accountId == 1152921504606846976L) {
            Cursor c = resolver.query(Account.CONTENT_URI, EmailContent.ID_PROJECTION, null, null, null);
            try {
                while (c.moveToNext()) {
                    registerNotifications(c.getLong(0));
                }
            } finally {
                c.close();
            }
        } else if (((ContentObserver) this.mObserverMap.get(Long.valueOf(accountId))) == null) {
            Set<Long> mailboxIds = new HashSet();
            long[] mailboxIdArray = Mailbox.getMailboxIds(this.mContext, accountId);
            for (long mailboxId : mailboxIdArray) {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(this.mContext, mailboxId);
                if (mailbox != null && mailbox.mType == 1) {
                    mailboxIds.add(Long.valueOf(mailboxId));
                }
            }
            // The log line adds its note only when mailboxIds is empty, so the note appears when
            // no type 1 mailbox was collected either.
            Mailbox mailbox = Mailbox.restoreMailboxOfType(this.mContext, accountId, 0);
            if (mailbox == null) {
                EmailLog.w("MailClient", "Could not load INBOX for account id: " + accountId + (mailboxIds.isEmpty() ? " (include checked folders)" : ""));
            } else {
                mailboxIds.add(Long.valueOf(mailbox.mId));
                EmailLog.i("MailClient", "Registering for notifications for account " + accountId);
                // Receives the static handler. That handler is null until ensureThread has run, so
                // any earlier registration gets a null handler.
                ContentObserver observer = new NotificationController$MessageContentObserver(handler, this.mContext, mailboxIds, accountId);
                // The true argument also delivers changes for URIs below NOTIFIER_URI to this
                // observer.
                resolver.registerContentObserver(EmailContent$Message.NOTIFIER_URI, true, observer);
                this.mObserverMap.put(Long.valueOf(accountId), observer);
                this.mLastAccountNotifications.put(Long.valueOf(accountId), Integer.valueOf(0));
                // Runs the observer once right away instead of waiting for the first change, after
                // its map entries exist.
                observer.onChange(true);
            }
        }
    }

    /**
     * For the all-accounts id, unregisters every stored observer and empties both maps. For one
     * account, removes that account's entries. An account that was never registered only loses its
     * counter entry.
     */
    final void unregisterNotifications(long accountId) {
        ContentResolver resolver = this.mContext.getContentResolver();
        // This id stands for all accounts
        if (accountId == 1152921504606846976L) {
            EmailLog.i("MailClient", "Unregistering notifications for all accounts");
            for (ContentObserver obs : this.mObserverMap.values()) {
                resolver.unregisterContentObserver(obs);
            }
            this.mObserverMap.clear();
            this.mLastAccountNotifications.clear();
            return;
        }
        EmailLog.i("MailClient", "Unregistering notifications for account " + accountId);
        ContentObserver obs2 = (ContentObserver) this.mObserverMap.remove(Long.valueOf(accountId));
        if (obs2 != null) {
            resolver.unregisterContentObserver(obs2);
        }
        this.mLastAccountNotifications.remove(Long.valueOf(accountId));
    }

    /**
     * 536870912 is 2^29. getNotificationId uses 2^28 and settingsNotificationId uses 2^30, which
     * keeps the three id families apart while account ids stay below 2^28. For account 7 the ids
     * are 268435463 for messages, 536870919 for login failures and 1073741831 for settings alerts.
     * The (int) cast drops the upper bits of larger ids.
     */
    private int accountNotificationId(long accountId) {
        return 536870912 + ((int) accountId);
    }

    private int settingsNotificationId(long accountId) {
        return 1073741824 + ((int) accountId);
    }

    /**
     * Only builds the notification; the caller posts it. The caller's intent travels inside a
     * cancel_delete broadcast under the undoDeleteIntent key. The account id is the request code,
     * so each account has its own Undo PendingIntent. The notification is neither ongoing nor
     * auto-cancelled.
     */
    static NotificationCompat.Builder createUndoNotificationBuilder(Context context, long accountId, Intent intent, String title, String text) {
        Intent deleteIntent = new Intent("com.android.email.NotificationController.cancel_delete");
        deleteIntent.putExtra("undoDeleteIntent", intent);
        PendingIntent deletePending = PendingIntent.getBroadcast(context, (int) accountId, deleteIntent, 134217728);
        String cancelFlag = context.getResources().getString(R.string.undo);
        return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notify_email_err).setContentTitle(title).setContentText((CharSequence) text).addAction(R.drawable.ic_undo_dark, cancelFlag, deletePending).setOngoing(false).setAutoCancel(false);
    }

    /**
     * A null intent leaves the notification without a content intent, and a null number becomes 0.
     * The enableAlert argument goes to setOngoing. When alertOnce is true, setupSoundAndVibration
     * adds sound, vibration defaults and lights.
     */
    private NotificationCompat.Builder createBaseBuilder(Account account, String tickerText, CharSequence title, String text, Intent intent, Bitmap largeIcon, Integer number, int smallIcon, boolean alertOnce, boolean enableAlert) {
        PendingIntent contentIntent = null;
        if (intent != null) {
            contentIntent = PendingIntent.getActivity(this.mContext, (int) account.mId, intent, 134217728);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setContentTitle(title).setContentText((CharSequence) text).setContentIntent(contentIntent).setLargeIcon(largeIcon).setNumber(number == null ? 0 : number.intValue()).setSmallIcon(smallIcon).setWhen(this.mClock.getTime()).setTicker(tickerText).setOngoing(enableAlert);
        if (alertOnce) {
            setupSoundAndVibration(builder, account);
        }
        return builder;
    }

    /**
     * Builds the same base fields as createBaseBuilder and adds four actions that exist only in
     * the WearableExtender: a reply with remote input and preset choices, read later, delete and
     * mark read. They therefore do not appear as phone buttons. Reply and read later carry the
     * account, mailbox and message ids; delete and read carry only the account and message ids.
     * The phone buttons come from addReadLaterAction and addDeleteAction.
     */
    private NotificationCompat.Builder createReplyBuilder(Account account, String tickerText, CharSequence title, String text, Intent intent, Bitmap largeIcon, Integer number, int smallIcon, boolean alertOnce, boolean enableAlert, long notifiedMailboxId, long notifiedMessageId) {
        PendingIntent contentIntent = null;
        if (intent != null) {
            contentIntent = PendingIntent.getActivity(this.mContext, (int) account.mId, intent, 134217728);
        }
        String replyLabel = this.mContext.getResources().getString(R.string.reply_voice_input);
        String readLabel = this.mContext.getResources().getString(R.string.mark_as_read_notification);
        String readLateLabel = this.mContext.getResources().getString(R.string.read_later_notification);
        String deleteLabel = this.mContext.getResources().getString(R.string.notifications_delete_action);
        String[] optionArray = this.mContext.getResources().getStringArray(R.array.preset_wearable_reply_array);
        // The reply text and the chosen preset come back under this RemoteInput key in the
        // reply_filter broadcast.
        RemoteInput remoteInput = new RemoteInput.Builder("com.teltario.email.NotificationController.voicereply").setLabel(replyLabel).setChoices(optionArray).build();
        Intent replyIntent = new Intent("reply_filter");
        replyIntent.putExtra("ACCOUNT_ID", account.mId);
        replyIntent.putExtra("MAILBOX_ID", notifiedMailboxId);
        replyIntent.putExtra("MESSAGE_ID", notifiedMessageId);
        Intent readLaterIntent = new Intent("read_later_filter");
        readLaterIntent.putExtra("ACCOUNT_ID", account.mId);
        readLaterIntent.putExtra("MAILBOX_ID", notifiedMailboxId);
        readLaterIntent.putExtra("MESSAGE_ID", notifiedMessageId);
        Intent readIntent = new Intent("read_filter");
        readIntent.putExtra("ACCOUNT_ID", account.mId);
        readIntent.putExtra("MESSAGE_ID", notifiedMessageId);
        Intent deleteIntent = new Intent("com.android.email.NotificationController.wearable_delete_filter");
        deleteIntent.putExtra("ACCOUNT_ID", account.mId);
        deleteIntent.putExtra("MESSAGE_ID", notifiedMessageId);
        // All four broadcasts use the message id as request code. Their different actions keep
        // them separate PendingIntents.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(this.mContext, (int) notifiedMessageId, replyIntent, 134217728);
        PendingIntent readLaterPendingIntent = PendingIntent.getBroadcast(this.mContext, (int) notifiedMessageId, readLaterIntent, 134217728);
        PendingIntent readPendingIntent = PendingIntent.getBroadcast(this.mContext, (int) notifiedMessageId, readIntent, 134217728);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this.mContext, (int) notifiedMessageId, deleteIntent, 134217728);
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_message_dark, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).build();
        NotificationCompat.Action readLaterAction = new NotificationCompat.Action.Builder(R.drawable.ic_later_outline_dark, readLateLabel, readLaterPendingIntent).build();
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(R.drawable.ic_read_dark, readLabel, readPendingIntent).build();
        NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(R.drawable.ic_delete_dark, deleteLabel, deletePendingIntent).build();
        this.mContext.getResources();
        // Actions are added in the order reply, read later, delete, read, and the wearable shows
        // them in that order.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(replyAction).addAction(readLaterAction).addAction(deleteAction).addAction(readAction);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setContentTitle(title).setContentText((CharSequence) text).setContentIntent(contentIntent).setLargeIcon(largeIcon).setNumber(number == null ? 0 : number.intValue()).setSmallIcon(smallIcon).setWhen(this.mClock.getTime()).setTicker(tickerText).setOngoing(enableAlert).extend(wearableExtender);
        if (alertOnce) {
            setupSoundAndVibration(builder, account);
        }
        return builder;
    }

    /**
     * Adds the phone read-later button. The account id is the request code here, while the
     * wearable version uses the message id. A PendingIntent is matched by request code and intent
     * action, not by extras, so every read-later button of one account shares a single
     * PendingIntent. The extra with value 0 is set only on this phone version.
     */
    private void addReadLaterAction(NotificationCompat.Builder builder, long accountId, long mailboxId, long messageId) {
        Intent readLaterIntent = new Intent("read_later_filter");
        readLaterIntent.putExtra("ACCOUNT_ID", accountId);
        readLaterIntent.putExtra("MAILBOX_ID", mailboxId);
        readLaterIntent.putExtra("MESSAGE_ID", messageId);
        readLaterIntent.putExtra("com.teltario.email.NotificationController.notificationcase", 0);
        PendingIntent contentIntent = PendingIntent.getBroadcast(this.mContext, (int) accountId, readLaterIntent, 134217728);
        String readLateLabel = this.mContext.getResources().getString(R.string.read_later_notification);
        builder.addAction(R.drawable.ic_later_outline, readLateLabel, contentIntent);
    }

    /**
     * Wraps the caller's intent under undoDeleteIntent inside a delete_filter broadcast, which the
     * ActionReceiver registered in the constructor handles. The request code is the account id, so
     * each account has one delete PendingIntent.
     */
    private void addDeleteAction(NotificationCompat.Builder builder, long accountId, Intent intent) {
        Intent deleteIntent = new Intent("com.android.email.NotificationController.delete_filter");
        deleteIntent.putExtra("undoDeleteIntent", intent);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this.mContext, (int) accountId, deleteIntent, 134217728);
        String deleteLabel = this.mContext.getResources().getString(R.string.notifications_delete_action);
        builder.addAction(R.drawable.ic_delete, deleteLabel, deletePendingIntent);
    }

    /**
     * The notificationcase value is also the notification id. alertOnce is always true, so every
     * notification posted here sets sound, vibration and lights. Only id 1 becomes ongoing,
     * through isNewMessageCase. notifyCertificateError posts under 1, so its notification is
     * ongoing.
     */
    private void postNotification(Account account, String tickerText, String title, String text, Intent intent, int notificationcase, int smallIcon) {
        NotificationCompat.Builder builder = createBaseBuilder(account, tickerText, title, text, intent, null, null, smallIcon, true, isNewMessageCase(notificationcase));
        notificationManager.notify(notificationcase, builder.build());
    }

    private boolean isNewMessageCase(int notificationcase) {
        return notificationcase == 1;
    }

    /**
     * The subject falls back to the snippet. With no sender, the plain subject is returned, and it
     * may be null. With a sender but no subject, only the sender is shown, styled. Otherwise
     * two_strings is formatted with the sender as %1$s and the subject as %2$s, and each part gets
     * its own span. Searching from opposite ends places the spans on the right copy when the
     * sender text also occurs in the subject.
     */
    private static CharSequence buildInboxLine(Context context, EmailContent$Message message) {
        String subject = message.mSubject;
        String snippet = message.mSnippet;
        String sender = Address.toFriendly(Address.unpack(message.mFrom));
        if (TextUtils.isEmpty(subject)) {
            subject = snippet;
        }
        TextAppearanceSpan notificationTextStyle = getNotificationTextStyle(context);
        CharSequence inboxText = subject;
        int indexForSubject;
        if (!TextUtils.isEmpty(sender)) {
            if (TextUtils.isEmpty(inboxText)) {
                inboxText = new SpannableString(sender);
                ((SpannableString) inboxText).setSpan(notificationTextStyle, 0, sender.length(), 0);
            } else {
                String string = context.getResources().getString(R.string.two_strings);
                TextAppearanceSpan subjectSpan = new TextAppearanceSpan(context, R.style.NotificationSnippetTextStyleM);
                String format = String.format(string, new Object[]{sender, inboxText});
                SpannableString str = new SpannableString(format);
                boolean subjectBeforeSender;
                // The pattern "%1$s %2$s" with sender "Ann" and subject "Ann's notes" gives "Ann
                // Ann's notes". subjectBeforeSender is false, the sender is found at 0, and
                // lastIndexOf finds the subject at 4.
                if (string.indexOf("%2$s") < string.indexOf("%1$s")) {
                    subjectBeforeSender = true;
                } else {
                    subjectBeforeSender = false;
                }
                int indexForSender = subjectBeforeSender ? format.lastIndexOf(sender) : format.indexOf(sender);
                if (subjectBeforeSender) {
                    indexForSubject = format.indexOf(subject);
                } else {
                    indexForSubject = format.lastIndexOf(subject);
                }
                str.setSpan(notificationTextStyle, indexForSender, sender.length() + indexForSender, 0);
                str.setSpan(subjectSpan, indexForSubject, subject.length() + indexForSubject, 0);
                inboxText = str;
            }
        }
        return inboxText;
    }

    /**
     * An empty subject returns the snippet unstyled, and it may be null. An empty snippet returns
     * the styled subject. When both exist, the resource pattern is formatted with the subject as
     * %1$s and the snippet as %2$s, and only the subject gets a span.
     */
    private static CharSequence buildBigTextBody(Context context, EmailContent$Message message) {
        TextAppearanceSpan notificationTextStyle = getNotificationTextStyle(context);
        String subject = message.mSubject;
        String snippet = message.mSnippet;
        CharSequence buildBigTextBody;
        if (TextUtils.isEmpty(subject)) {
            buildBigTextBody = snippet;
        } else if (TextUtils.isEmpty(snippet)) {
            SpannableString str = new SpannableString(subject);
            str.setSpan(notificationTextStyle, 0, subject.length(), 0);
            buildBigTextBody = str;
        } else {
            String string = context.getResources().getString(2131166032);
            boolean subjectFirst = string.indexOf("%2$s") > string.indexOf("%1$s");
            String format = String.format(string, new Object[]{subject, snippet});
            SpannableString str = new SpannableString(format);
            // With the pattern "%1$s %2$s", subject "Hi" and snippet "Hi there", the text is "Hi
            // Hi there". subjectFirst is true, so indexOf puts the span at 0 and not on the copy
            // inside the snippet.
            int indexForSubject = subjectFirst ? format.indexOf(subject) : format.lastIndexOf(subject);
            str.setSpan(notificationTextStyle, indexForSubject, subject.length() + indexForSubject, 0);
            buildBigTextBody = str;
        }
        return buildBigTextBody;
    }

    /**
     * API level 16 gates the inbox and big-text styles in createNewMessageNotification. Below it,
     * only the plain title and text are shown.
     */
    private static boolean supportsBigText() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * The synchronized static method and the inner block both lock the class, so the thread and
     * its handler are created at most once. The handler is built on the looper that
     * notificationThread.getLooper() returns.
     */
    private static synchronized void ensureThread() {
        synchronized (NotificationController.class) {
            if (notificationThread == null) {
                notificationThread = new NotificationController$NotificationThread();
                handler = new Handler(notificationThread.getLooper());
            }
        }
    }

    /**
     * Uses only the first From address. Returns null when there is no sender, no address or no
     * contact photo, and the caller then uses defaultLargeIcon. A photo shorter than the system
     * large-icon height is scaled to the large-icon width and height. Taller photos are returned
     * unchanged.
     */
    private Bitmap loadContactAvatar(EmailContent$Message message) {
        Bitmap avatarIcon = null;
        Address sender = Address.unpackFirst(message.mFrom);
        if (sender != null) {
            String senderEmail = sender.getAddress();
            if (!TextUtils.isEmpty(senderEmail)) {
                avatarIcon = ContactStatusLoader.getContactInfo(this.mContext, senderEmail).mPhoto;
                if (avatarIcon != null) {
                    Resources res = this.mContext.getResources();
                    int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    if (avatarIcon.getHeight() < height) {
                        avatarIcon = Bitmap.createScaledBitmap(avatarIcon, width, height, true);
                    }
                }
            }
        }
        return avatarIcon;
    }

    /**
     * Each stored entry reads "accountId_mailboxId". For "12_40", it cancels message notification
     * id 268435468, lowers account 12's counter when that counter is above 1, and updates mailbox
     * 40. Any exception, such as a malformed entry or an account without a counter, stops the loop
     * and clears all stored entries in Preferences. After a run with no exception, the stored
     * entries are left in place.
     */
    public static void clearStoredNotifications() {
        if (instance != null) {
            Set<String> accountIdSets = Preferences.getInstance(instance.mContext).getAccountIdSets();
            if (accountIdSets != null) {
                try {
                    for (String accountIdSet : accountIdSets) {
                        String[] idSource = accountIdSet.split("_");
                        long accountId = Long.valueOf(idSource[0]).longValue();
                        long mailboxId = Long.valueOf(idSource[1]).longValue();
                        notificationManager.cancel(getInstance(instance.mContext).getNotificationId(accountId));
                        int accountNotificationCount = ((Integer) getInstance(instance.mContext).mLastAccountNotifications.get(Long.valueOf(accountId))).intValue();
                        if (accountNotificationCount > 1) {
                            getInstance(instance.mContext).mLastAccountNotifications.put(Long.valueOf(accountId), Integer.valueOf(accountNotificationCount - 1));
                        }
                        ActivityHelper.updateMailbox(instance.mContext, mailboxId);
                    }
                } catch (Exception e) {
                    Preferences.getInstance(instance.mContext).clearAccountIdSets();
                }
            }
        }
    }

    /**
     * When isNowRead is true, only the given account's message notification is cancelled.
     * Otherwise accountId is ignored and the message notification of every account that has an
     * observer is cancelled.
     */
    public static void cancelNotifications(long accountId, boolean isNowRead) {
        if (instance != null) {
            if (isNowRead) {
                notificationManager.cancel(instance.getNotificationId(accountId));
                return;
            }
            for (Long accId : instance.mObserverMap.keySet()) {
                notificationManager.cancel(instance.getNotificationId(accId.longValue()));
            }
        }
    }

    /**
     * Puts one span over the whole string. A null input returns null, so setContentText receives
     * null.
     */
    private static CharSequence styleText(Context context, String str) {
        if (str == null) {
            return null;
        }
        TextAppearanceSpan notificationTextStyle = getNotificationTextStyle(context);
        SpannableString result = new SpannableString(str);
        result.setSpan(notificationTextStyle, 0, str.length(), 0);
        return result;
    }

    /**
     * The first caller's context fixes the application context for the whole process. Later
     * contexts are ignored.
     */
    public static synchronized NotificationController getInstance(Context context) {
        NotificationController notificationController;
        synchronized (NotificationController.class) {
            if (instance == null) {
                instance = new NotificationController(context, Clock.INSTANCE);
            }
            notificationController = instance;
        }
        return notificationController;
    }

    /**
     * An empty sound value returns false. A sound under the Settings.System content URI is
     * resolved by reading its name column, and that value is then checked as a media URI. Any
     * other value is checked directly. Query exceptions are logged and count as not available.
     */
    private boolean isSoundAvailable(Context context, String sound) {
        boolean isSystemSound = false;
        if (TextUtils.isEmpty(sound)) {
            return false;
        }
        if (sound.startsWith(Settings.System.CONTENT_URI.toString())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.parse(sound), new String[]{"name"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    isSystemSound = isMediaExist(context, cursor.getString(0));
                }
            } catch (Exception e) {
                EmailLog.e("MailClient", "Exception while query Settings.System table:  " + e);
            } finally {
                if (!(cursor == null || cursor.isClosed())) {
                    cursor.close();
                }
            }
        } else {
            isSystemSound = isMediaExist(context, sound);
        }
        return isSystemSound;
    }

    /**
     * The L text style is used only when both the app's target SDK and the device are at level 21
     * or higher.
     */
    private static TextAppearanceSpan getNotificationTextStyle(Context context) {
        if (context.getApplicationInfo().targetSdkVersion < 21) {
            return new TextAppearanceSpan(context, R.style.NotificationSnippetTextStyle);
        }
        if (Build.VERSION.SDK_INT < 21) {
            return new TextAppearanceSpan(context, R.style.NotificationSnippetTextStyle);
        }
        return new TextAppearanceSpan(context, R.style.NotificationSnippetTextStyleL);
    }

    /**
     * Returns true only when a query for the _data column of the URI yields at least one row. An
     * empty string, a null cursor, no rows or an exception all return false.
     */
    private boolean isMediaExist(Context context, String str) {
        boolean z = false;
        if (!TextUtils.isEmpty(str)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.parse(str), new String[]{"_data"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    z = true;
                }
            } catch (Exception e) {
                EmailLog.e("MailClient", "Exception in isMediaExist: " + e);
            } finally {
                if (!(cursor == null || cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return z;
    }

    /**
     * 268435456 is 2^28 plus the account id. This id is cancelled by cancelNotifications,
     * setPendingAccount and clearStoredNotifications.
     */
    public int getNotificationId(long accountId) {
        return 268435456 + ((int) accountId);
    }

    /**
     * A missing account posts nothing. OAuth accounts get a re-sign-in intent and all others get
     * account settings. The id is per account, which lets cancelLoginFailed remove it without
     * touching other accounts.
     */
    public void notifyLoginFailed(long accountId) {
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account != null) {
            Intent intent;
            if (account.getRecvAuth(this.mContext).isOAuth()) {
                intent = AccountOAuth2WebSetup.createReSignInIntent(this.mContext, accountId);
            } else {
                intent = AccountSettings.createAccountSettingsIntent(this.mContext, accountId, account.mDisplayName);
            }
            String ticker = this.mContext.getString(R.string.login_failed_ticker, new Object[]{account.mDisplayName});
            String title = this.mContext.getString(R.string.login_failed_title);
            postNotification(account, ticker, title, account.getDisplayName(), intent, accountNotificationId(accountId), R.drawable.stat_notify_email_generic);
        }
    }

    public void cancelLoginFailed(long accountId) {
        notificationManager.cancel(accountNotificationId(accountId));
    }

    /**
     * Uses the fixed id 4, which all accounts share, so a warning for one account replaces another
     * account's warning. cancelSecurityNotifications clears it together with id 5.
     */
    public void notifySecurityWarning(long accountId) {
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account != null) {
            Intent intent = AccountSecurity.createSecurityIntent(this.mContext, accountId, false);
            String displayName = account.getDisplayName();
            String tickerText = this.mContext.getString(R.string.security_notification_ticker, new Object[]{displayName});
            String notificationTitle = this.mContext.getString(R.string.security_notification_content_title);
            postNotification(account, tickerText, notificationTitle, displayName, intent, 4, R.drawable.stat_notify_email_generic);
        }
    }

    /**
     * Uses fixed id 5. The security intent is created with true here, where the warning passes
     * false.
     */
    public void notifySecuritySetup(long accountId) {
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account != null) {
            Intent intent = AccountSecurity.createSecurityIntent(this.mContext, accountId, true);
            String displayName = account.getDisplayName();
            String tickerText = this.mContext.getString(R.string.security_needed_ticker);
            String notificationTitle = this.mContext.getString(R.string.security_needed_title);
            postNotification(account, tickerText, notificationTitle, displayName, intent, 5, R.drawable.stat_notify_email_generic);
        }
    }

    /**
     * Posted under fixed id 3 with no content intent, so tapping it opens nothing. Its body is the
     * attachment's file name.
     */
    public void notifyAttachmentDownloaded(EmailContent$Attachment attach) {
        Account account = Account.restoreAccountWithId(this.mContext, attach.mAccountKey);
        if (account != null) {
            String title = this.mContext.getString(R.string.attachment_notification_download_complete_title);
            postNotification(account, this.mContext.getString(R.string.attachment_notification_download_complete_ticker), title, attach.mFileName, null, 3, R.drawable.stat_notify_email_generic);
        }
    }

    /**
     * Clears any earlier pending account first, so a call with isComePushMail false leaves none
     * pending. A new value is kept only for a positive id. The all-accounts id hands the work to
     * the worker thread and returns without cancelling. Any other id cancels that account's
     * message notification.
     */
    public void setPendingAccount(boolean isComePushMail, long accountId) {
        if (this.pendingAccountId != -1) {
            this.pendingAccountId = -1;
        }
        if (isComePushMail && accountId != -1 && accountId > 0) {
            this.pendingAccountId = accountId;
            // This id stands for all accounts
            if (this.pendingAccountId == 1152921504606846976L) {
                ensureThread();
                handler.post(new NotificationController$2(this));
                return;
            }
            notificationManager.cancel(getNotificationId(accountId));
        }
    }

    /**
     * An accountId of -1 is resolved through the message, and it returns when that message is
     * gone. The count covers this account's messages in its type 4 mailbox whose syncServerId is
     * -2 or -5. A count of 0 posts nothing. The tag is the account id with fixed id 7, so each
     * account keeps its own notification. For account 3 with 2 matches, the tag is "3" and the
     * body is the plural text followed by "(name)".
     */
    public synchronized void notifyMailboxSyncError(long accountId, long messageId, MessagingException exception) {
        if (accountId == -1) {
            EmailContent$Message message = EmailContent$Message.restoreMessageWithId(this.mContext, messageId);
            if (message == null) {
                return;
            }
            accountId = message.mAccountKey;
        }
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account != null) {
            long mailboxId = Mailbox.findMailboxOfType(this.mContext, accountId, 4);
            if (mailboxId != -1) {
                Intent intent = Welcome.createOutboxIntent(this.mContext, accountId);
                intent.setFlags(268484608);
                // Request code 0 is shared by all accounts, so later outbox notifications use the
                // same PendingIntent slot.
                PendingIntent pending = PendingIntent.getActivity(this.mContext, 0, intent, 134217728);
                String title = this.mContext.getResources().getString(R.string.send_notification);
                Cursor c = this.mContext.getContentResolver().query(EmailContent$Message.CONTENT_URI, EmailContent.ID_PROJECTION, "accountKey=? AND mailboxKey=? AND syncServerId in (-2,-5)", new String[]{Long.toString(accountId), Long.toString(mailboxId)}, null);
                int count = c.getCount();
                c.close();
                if (count != 0) {
                    String body = this.mContext.getResources().getQuantityString(R.plurals.send_failed_body, count, new Object[]{Integer.valueOf(count)}) + "(" + account.mDisplayName + ")";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setContentTitle(title).setContentText((CharSequence) body).setContentIntent(pending).setSmallIcon(R.drawable.stat_notify_email_generic_err).setWhen(this.mClock.getTime()).setTicker(title).setOngoing(false).setAutoCancel(true);
                    notificationManager.notify(String.valueOf(accountId), 7, builder.build());
                }
            }
        }
    }

    /**
     * Posts under id 1. postNotification treats 1 as the new-message case, so this notification is
     * ongoing, and cancelCertificateError removes it.
     */
    public void notifyCertificateError(Account account) {
        Intent pending = AccountSecurity.createCertificateIntent(this.mContext, account.mId, true);
        String displayName = account.getDisplayName();
        String tickerText = this.mContext.getString(R.string.security_notification_ticker_cert, new Object[]{displayName});
        String notificationTitle = this.mContext.getString(R.string.security_notification_content_title_cert);
        postNotification(account, tickerText, notificationTitle, displayName, pending, 1, R.drawable.stat_notify_email_generic);
    }

    public void cancelSecurityNotifications() {
        notificationManager.cancel(4);
        notificationManager.cancel(5);
    }

    public void cancelCertificateError() {
        notificationManager.cancel(1);
    }

    /**
     * Id 8 is the id that notifyGoogleAuthRequired posts under.
     */
    public void cancelGoogleAuthNotice() {
        notificationManager.cancel(8);
    }

    /**
     * Returns null after logging and reporting when the account or the message cannot be loaded.
     * An IllegalStateException from loading the message is reported again with the receive
     * protocol and part of the address. More than one unseen message, outside case 1, gives a
     * grouped summary that opens the mailbox in case 2 or the account in other cases. Anything
     * else gives a single-message notification that opens the message.
     */
    @VisibleForTesting
    NotificationCompat.Builder createNewMessageNotification(long accountId, long mailboxId, Cursor messageCursor, long notifiedMessageId, int unseenTotal, int messageTotal, int notificationcase, String messageCursor_where) {
        NotificationCompat.Builder builder = null;
        // The intent carries only extras, namely the ids, messageTotal under the unseen-count key
        // and the cursor's where clause. It is handed to addDeleteAction, which wraps it.
        Intent deletedintent = new Intent();
        deletedintent.putExtra("ACCOUNT_ID", accountId);
        deletedintent.putExtra("MESSAGE_ID", notifiedMessageId);
        deletedintent.putExtra("MAILBOX_ID", mailboxId);
        deletedintent.putExtra("com.teltario.email.NotificationController.unseencount", messageTotal);
        deletedintent.putExtra("messageCursor_where", messageCursor_where);
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account == null) {
            String error = "account is null, id=" + accountId;
            EmailLog.w("MailClient", "createNewMessageNotification() " + error);
            EventSender.sendExceptionReport(this.mContext, "Googleplay NPE", "createNewMessageNotification(),https://play.google.com/apps/publish/?dev_acc=DEV_ACCOUNT_ID#ErrorClusterDetailsPlace:p=com.teltario.email&et=CRASH&lr=LAST_90_DAYS&ecn=java.lang.NullPointerException&tf=NotificationController.java&tc=com.android.email.NotificationController$MessageContentObserver&tm=onChange&nid&an&c&s=new_status_desc", error);
        } else {
            EmailContent$Message message = null;
            try {
                message = EmailContent$Message.restoreMessageWithId(this.mContext, notifiedMessageId);
            } catch (IllegalStateException e) {
                account.mHostAuthRecv = HostAuth.restoreHostAuthWithId(this.mContext, account.mHostAuthKeyRecv);
                String accoutType = "";
                if (account.mHostAuthRecv != null) {
                    accoutType = account.mHostAuthRecv.mProtocol;
                }
                String mail = account.mEmailAddress;
                // Keeps the address from the first index of character code 64 onward. When that
                // character is absent, the substring starts at 0 and keeps the whole address.
                String domain = mail.substring(mail.indexOf(64) > -1 ? mail.indexOf(64) : 0);
                String message2 = e.toString() + ", protocol: " + accoutType + ", domain: " + domain;
                EventSender.sendIllegalStateException(this.mContext, EventSender.IllegalStateException.NOTIFICATION_CONTROLLER, message2);
                throw new IllegalStateException(message2);
            }
            if (message == null) {
                String error2 = "message is null, id=" + notifiedMessageId;
                EmailLog.w("MailClient", "createNewMessageNotification() " + error2);
                EventSender.sendExceptionReport(this.mContext, "Googleplay NPE", "createNewMessageNotification(),https://play.google.com/apps/publish/?dev_acc=DEV_ACCOUNT_ID#ErrorClusterDetailsPlace:p=com.teltario.email&et=CRASH&lr=LAST_90_DAYS&ecn=java.lang.NullPointerException&tf=NotificationController.java&tc=com.android.email.NotificationController$MessageContentObserver&tm=onChange&nid&an&c&s=new_status_desc", error2);
            } else {
                Bitmap avatar;
                String address = Address.toFriendly(Address.unpack(message.mFrom));
                String ticker = address == null ? "" : address;
                boolean isGrouped = unseenTotal > 1;
                if (isGrouped) {
                    avatar = this.groupLargeIcon;
                } else {
                    avatar = loadContactAvatar(message);
                }
                CharSequence newMessageTitle = getNewMessageTitle(ticker, unseenTotal, notificationcase);
                // A grouped summary shows the account name where a single message shows its
                // subject. The subject is also reused below as the inbox sub text.
                String subject = (isGrouped && notificationcase != 1) ? account.mDisplayName : message.mSubject;
                Bitmap largeIcon = avatar != null ? avatar : this.defaultLargeIcon;
                // The badge number is set only when messageTotal is above 1. Otherwise
                // createReplyBuilder turns null into 0.
                Integer number = messageTotal > 1 ? Integer.valueOf(messageTotal) : null;
                Intent intent;
                if (unseenTotal > 1 && notificationcase != 1) {
                    intent = notificationcase == 2 ? Welcome.createMailboxIntent(this.mContext, accountId, mailboxId) : Welcome.createAccountIntent(this.mContext, accountId);
                    intent.setFlags(268484608);
                } else {
                    intent = EmailActivity.createOpenMessageIntent(accountId, mailboxId, notifiedMessageId);
                }
                long now = this.mClock.getTime();
                // Sound and vibration return only after 15000 ms of quiet. mLastNotifyTime is
                // updated on every call, so with calls at 0, 10 and 20 seconds the second and
                // third calls do not alert, because each follows the previous one by only 10
                // seconds.
                boolean alertOnce = now - this.mLastNotifyTime > 15000;
                this.mLastNotifyTime = now;
                NotificationCompat.Builder builder2 = createReplyBuilder(account, newMessageTitle.toString(), newMessageTitle, subject, intent, largeIcon, number, R.drawable.stat_notify_email_generic_multiple, alertOnce, false, mailboxId, notifiedMessageId);
                // The phone buttons for read later and delete appear only for exactly one unseen
                // message. A grouped summary has no single message they could act on.
                if (DoItLaterHelper.isSupported(this.mContext) && unseenTotal == 1) {
                    addReadLaterAction(builder2, accountId, mailboxId, notifiedMessageId);
                }
                if (unseenTotal == 1) {
                    addDeleteAction(builder2, accountId, deletedintent);
                }
                if (supportsBigText()) {
                    if (isGrouped && notificationcase != 1) {
                        if (messageCursor != null) {
                            builder2.setSubText(subject);
                            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder2);
                            style.setBigContentTitle(newMessageTitle);
                            int lineNum = 0;
                            // The do-while reads the current row before calling moveToNext, so the
                            // caller must already have placed the cursor on a row. Messages that
                            // cannot be loaded add no line and do not count toward the limit.
                            do {
                                long messageId = messageCursor.getLong(0);
                                EmailContent$Message messageItem = EmailContent$Message.restoreMessageWithId(this.mContext, messageId);
                                if (messageItem != null) {
                                    style.addLine(buildInboxLine(this.mContext, messageItem));
                                    lineNum++;
                                }
                                if (lineNum > maxInboxLines) {
                                    break;
                                }
                            } while (messageCursor.moveToNext());
                            // The content text is cleared so that the collapsed view relies on the
                            // inbox lines and the sub text. When messageCursor is null, the
                            // account name stays as the content text.
                            builder2.setContentText((CharSequence) null);
                        }
                    } else {
                        // Single-message layout: the styled subject, the account name as sub text,
                        // and subject plus snippet when expanded.
                        builder2.setContentText(styleText(this.mContext, message.mSubject));
                        builder2.setSubText(account.mDisplayName);
                        new NotificationCompat.BigTextStyle(builder2).bigText(buildBigTextBody(this.mContext, message));
                    }
                }
                // Both branches pass the account id as a string. Only cases other than 1 also call
                // setGroupSummary(true).
                builder = notificationcase != 1 ? builder2.setGroup(String.valueOf(accountId)).setGroupSummary(true) : builder2.setGroup(String.valueOf(accountId));
            }
        }
        return builder;
    }

    /**
     * A missing account posts nothing. The notification goes out under fixed id 6 and is cancelled
     * under that same id right after notify returns.
     */
    public synchronized void notifyAccountError(long accountId, String errorMsg) {
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account != null) {
            String tickerText = this.mContext.getString(R.string.account_error, new Object[]{errorMsg});
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setContentTitle(account.getDisplayName()).setContentText((CharSequence) tickerText).setSmallIcon(R.drawable.ic_notify_email_err).setWhen(this.mClock.getTime()).setTicker(tickerText).setOngoing(false);
            notificationManager.notify(6, builder.build());
            notificationManager.cancel(6);
        }
    }

    /**
     * Posted under settingsNotificationId, so each account has its own alert. Tapping opens
     * account settings with ACCOUNT_ID set and dismisses the alert. setOnlyAlertOnce keeps a
     * repost under the same id from sounding again.
     */
    public synchronized void notifyAccountAlert(long accountId, String alertMsg) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setSmallIcon(R.drawable.stat_notify_email_generic_err).setColor(this.mContext.getResources().getColor(2131492984)).setContentTitle(alertMsg).setContentText((CharSequence) this.mContext.getString(2131165694)).setTicker(this.mContext.getString(2131165694)).setOnlyAlertOnce(true).setAutoCancel(true);
        Intent intent = AccountSettings.createAccountSettingsIntent(this.mContext, accountId, null);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.setFlags(268484608);
        builder.setContentIntent(PendingIntent.getActivity(this.mContext, 0, intent, 134217728));
        notificationManager.notify(settingsNotificationId(accountId), builder.build());
    }

    /**
     * The sender is used when there is at most one unseen message or in case 1, and it may be an
     * empty string. Otherwise the count goes into the multiple-sender pattern. For example, 3
     * unseen messages in case 2 format that pattern with 3.
     */
    @VisibleForTesting
    SpannableString getNewMessageTitle(String sender, int unseenTotal, int notificationcase) {
        String title;
        if (unseenTotal <= 1 || notificationcase == 1) {
            title = sender;
        } else {
            title = String.format(this.mContext.getString(R.string.message_list_notification_multiple_sender_title), new Object[]{Integer.valueOf(unseenTotal)});
        }
        return new SpannableString(title);
    }

    /**
     * setupSoundAndVibration reads the ringer mode through this method and not from AudioManager
     * directly.
     */
    @VisibleForTesting
    int getRingerMode() {
        return this.mAudioManager.getRingerMode();
    }

    /**
     * Posted under fixed id 8, and the intent extra carries the same 8. cancelGoogleAuthNotice
     * removes it. Unlike notifyAccountAlert, this notification is not auto-cancelled.
     */
    public void notifyGoogleAuthRequired(String email) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext).setSmallIcon(R.drawable.stat_notify_email_generic_multiple).setColor(this.mContext.getResources().getColor(2131492984)).setContentTitle(this.mContext.getResources().getString(R.string.account_request_oauth_authentication, new Object[]{email})).setContentText((CharSequence) this.mContext.getResources().getString(R.string.account_request_oauth_authentication_status)).setTicker(this.mContext.getResources().getString(R.string.account_request_oauth_authentication, new Object[]{email})).setOnlyAlertOnce(true);
        Intent intent = GoogleOAuth2SetupChooser.getLaunchIntent(this.mContext, "google");
        intent.setFlags(268484608);
        intent.putExtra("set_google_account_by_notification", 8);
        builder.setContentIntent(PendingIntent.getActivity(this.mContext, 0, intent, 134217728));
        notificationManager.notify(8, builder.build());
    }

    @VisibleForTesting
    void setupSoundAndVibration(NotificationCompat.Builder builder, Account account) {
        // Bit 0x2 of the account flags selects vibration. It also decides between 6 and 4 as the
        // value passed to setDefaults().
        boolean vibrate = (account.mFlags & 2) != 0;
        String ringtoneUri = account.mRingtoneUri;
        int storedPriority = vibrate ? 6 : 4;
        // Ringer mode 1 is vibrate only
        if (vibrate || getRingerMode() != 1) {
            if (!isSoundAvailable(this.mContext, ringtoneUri)) {
                if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                    builder.setSound(RingtoneManager.getDefaultUri(((Integer) AMAXReflector.getStaticField("TYPE_NEWMAIL", RingtoneManager.class, Integer.valueOf(2))).intValue())).setDefaults(storedPriority);
                } else {
                    builder.setSound((Uri) null).setDefaults(storedPriority);
                }
            } else {
                builder.setSound(Uri.parse(ringtoneUri)).setDefaults(storedPriority);
            }
        }
        // Lights are set on every path, green with 25 ms on and 1975 ms off, including when sound
        // was skipped.
        builder.setLights(-16711936, 25, 1975);
    }

    /**
     * Enabling always makes sure the worker thread exists. Disabling posts work only when a worker
     * already exists, so disabling before any worker was created does nothing. The toggle itself
     * runs later on the worker thread, not in the caller.
     */
    public void setNotificationsEnabled(boolean isEnabled) {
        EmailLog.i("MailClient", "Notifications being toggled: " + isEnabled);
        if (isEnabled || notificationThread != null) {
            ensureThread();
            handler.post(new NotificationController$1(this, isEnabled));
        }
    }
}
