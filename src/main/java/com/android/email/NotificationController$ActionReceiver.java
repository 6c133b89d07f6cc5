package com.android.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.android.email.activity.ActivityHelper;
import com.android.email.activity.EmailActivity;
import com.android.email.utils.Utils;
import com.android.emailcommon.provider.EmailContent$Message;

/**
 * The actions of a new-mail notification, on the phone and on the watch: "Delete" moves the
 * message to the Trash and puts up the undo notification; "Read later" hands the message to the
 * do-it-later task; "Mark as read" marks it read; "Reply" sends the text spoken or picked on the
 * watch. Each takes the account's new-mail notification down.
 */
class NotificationController$ActionReceiver extends BroadcastReceiver {
    final NotificationController this$0;

    NotificationController$ActionReceiver(NotificationController notificationController) {
        this.this$0 = notificationController;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent undoDeleteIntent = (Intent) intent.getParcelableExtra("undoDeleteIntent");
        // The delete action carries its ids in the intent that an undo hands back.
        Intent ids = undoDeleteIntent != null ? undoDeleteIntent : intent;
        long accountId = ids.getLongExtra("ACCOUNT_ID", -1);
        long mailboxId = ids.getLongExtra("MAILBOX_ID", -1);
        long messageId = ids.getLongExtra("MESSAGE_ID", -1);
        EmailContent$Message message = EmailContent$Message.restoreMessageWithId(context, messageId);
        if (message == null) {
            return;
        }
        NotificationController.cancelNotifications(accountId, true);
        if ("com.android.email.NotificationController.delete_filter".equals(action)) {
            ActivityHelper.deleteMessage(context, messageId);
            NotificationController.notificationManager.notify("undo", this.this$0.getNotificationId(accountId),
                    NotificationController.createUndoNotificationBuilder(context, accountId, undoDeleteIntent,
                            context.getString(R.string.notification_message_deleted), message.mSubject).build());
        } else if ("read_later_filter".equals(action)) {
            Utils.openMessageInDoItLater(context, message, mailboxId, accountId);
        } else if ("read_filter".equals(action)) {
            Controller.getInstance(context).setMessageRead(messageId, true);
        } else if ("reply_filter".equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = results == null ? null
                    : results.getCharSequence("com.teltario.email.NotificationController.voicereply");
            if (text != null) {
                EmailActivity.replyToMessage(context, accountId, mailboxId, messageId, text.toString());
            }
        }
    }
}
