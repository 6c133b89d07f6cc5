/*
 * Handles two intent actions, one checking that a default email account exists and one sending a
 * mail built from intent extras, and reports each outcome as a broadcast whose result extra is 0
 * for success and 1 for failure. As an IntentService, it runs onHandleIntent on a worker thread,
 * one intent at a time. A check-account reply is sent at once. A send-mail failure (no default
 * account, or the draft could not be saved) is also reported at once. A send-mail success is
 * reported only later, when handleSendMailCallback receives the id that sendMail stored in the
 * shared static set before asking the Controller to send.
 */
package com.android.email;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.Utility;

import java.util.HashSet;
import java.util.Set;

public class EmailEchoService extends IntentService {
    private static final String TAG = "EmailEchoService";
    /**
     * Static so that the service instance and the static callback share it; it holds message ids
     * as decimal strings, each added after a successful save and removed when its callback
     * arrives.
     */
    private static Set sentMessageIds = new HashSet();

    public EmailEchoService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An action matching neither branch is only logged, so its sender gets no feedback
        // broadcast.
        String action = intent.getAction();
        if ("com.teltario.voiceagent.CHECK_ACCOUNT".equals(action)) {
            EmailLog.d(TAG, "handle check account request");
            checkAccount();
        } else if ("com.teltario.voiceagent.SEND_MAIL".equals(action)) {
            EmailLog.d(TAG, "handle send mail request");
            sendMail(intent);
        } else {
            EmailLog.w(TAG, "Unsupported action:" + action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches on the string form of the id, so id 42 is looked up as "42". The id is removed on
     * the first match, so a repeated callback for the same id only logs and sends no second
     * success broadcast.
     */
    protected static void handleSendMailCallback(Context context, long messageId) {
        String idStr = String.valueOf(messageId);
        if (sentMessageIds.contains(idStr)) {
            sentMessageIds.remove(idStr);
            sendSuccessBroadcast(context, "com.teltario.voiceagent.SEND_MAIL_FEEDBACK");
            EmailLog.d(TAG, "Send mail callback for message from echo message id:"
                    + idStr);
        } else {
            EmailLog.d(TAG, "Can not find message id:" + idStr);
        }
    }

    private void sendMail(Intent intent) {
        Account account = getDefaultAccount();
        if (account == null) {
            sendFailureBroadcast(this, "com.teltario.voiceagent.SEND_MAIL_FEEDBACK");
        } else {
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String[] receipientAddressArrays = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            // Recipients are joined into one comma-separated string for Address.parse; {"a@x",
            // "b@y"} becomes "a@x,b@y," with a trailing comma.
            StringBuffer receipients = new StringBuffer();
            for (String receipient : receipientAddressArrays) {
                receipients.append(receipient).append(",");
            }
            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            final EmailContent$Message draftMessage = new EmailContent$Message();
            // A message id is generated only when the new message has none.
            if (draftMessage.mMessageId == null || draftMessage.mMessageId.length() == 0) {
                draftMessage.mMessageId = Utility.generateMessageId();
            }
            draftMessage.mTimeStamp = System.currentTimeMillis();
            draftMessage.mFrom = new Address(account.getEmailAddress(), account.getSenderName())
                    .toHeader();
            draftMessage.mTo = Address.pack(Address.parse(receipients
                    .toString()));
            draftMessage.mSubject = subject;
            draftMessage.mText = content;
            draftMessage.mAccountKey = account.mId;
            draftMessage.mDisplayName = draftMessage.mTo;
            draftMessage.mFlags = 0;
            // When the snippet is empty, it is built from the subject, not from the body text.
            if (TextUtils.isEmpty(draftMessage.mSnippet)) {
                draftMessage.mSnippet = Utility.createSnippet(draftMessage.mSubject);
            }
            Controller controller = Controller.getInstance(getApplication());
            // Save into the drafts mailbox (type 3) before sending
            Uri uri = controller.saveToMailbox(draftMessage, 3);
            if (uri != null) {
                // The row id is taken from the saved message's uri. It goes into the set before
                // sendMessage is called, so a callback for this message can find it.
                long messageId = ContentUris.parseId(uri);
                sentMessageIds.add(String.valueOf(messageId));
                EmailLog.d(TAG, "Send mail message id:" + messageId);
                controller.sendMessage(draftMessage);
            } else {
                sendFailureBroadcast(this, "com.teltario.voiceagent.SEND_MAIL_FEEDBACK");
                EmailLog.d(TAG, "Fail to save message as draft to send");
            }
        }
    }

    private Account getDefaultAccount() {
        // -1 stands for no default account and yields null; otherwise whatever
        // restoreAccountWithId returns is passed on, and callers treat null as failure.
        long defaultAccountId = Account.getDefaultAccountId(this);
        if (defaultAccountId != -1) {
            Account account = Account.restoreAccountWithId(this, defaultAccountId);
            return account;
        } else {
            return null;
        }
    }

    private void checkAccount() {
        Account defaultAccount = getDefaultAccount();
        if (defaultAccount == null) {
            sendFailureBroadcast(this, "com.teltario.voiceagent.CHECK_ACCOUNT_FEEDBACK");
        } else {
            sendSuccessBroadcast(this, "com.teltario.voiceagent.CHECK_ACCOUNT_FEEDBACK");
        }
    }

    private static void sendSuccessBroadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // 0 marks success here; sendFailureBroadcast uses 1 under the same extra key.
        intent.putExtra("com.teltario.voiceagent.RESULT", 0);
        context.sendBroadcast(intent);
    }

    private static void sendFailureBroadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("com.teltario.voiceagent.RESULT", 1);
        context.sendBroadcast(intent);
    }
}
