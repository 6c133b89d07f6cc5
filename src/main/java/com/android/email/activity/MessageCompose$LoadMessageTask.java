/*
 * Loads a message, its body and its account in the background and reports them through an
 * OnMessageLoadHandler. If the id given is -1, it first waits for a pending save task and uses the
 * id that task returns. On the UI thread it selects the account, passes the message on, marks the
 * screen loaded and, for the auto-reply action, sends at once. For that action a wake lock is held
 * from the background load until the result or the cancellation is handled.
 */
package com.android.email.activity;

import android.content.Context;
import android.os.PowerManager;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.concurrent.ExecutionException;

class MessageCompose$LoadMessageTask extends EmailAsyncTask {
    final MessageCompose compose;
    private PowerManager.WakeLock wakeLock = null;
    private long messageId;
    private final MessageCompose$SendOrSaveMessageTask saveTask;
    private final MessageCompose$OnMessageLoadHandler handler;

    public MessageCompose$LoadMessageTask(MessageCompose compose, long messageId, MessageCompose$SendOrSaveMessageTask saveTask, MessageCompose$OnMessageLoadHandler handler) {
        super(compose.mAsyncTaskTracker);
        this.compose = compose;
        this.messageId = messageId;
        this.saveTask = saveTask;
        this.handler = handler;
        EmailLog.w("AsusEmail", "LoadMessageTask constructor");
    }

    /**
     * The first call with -1 blocks on saveTask.get(), and the returned id is cached in messageId
     * so later calls skip the wait. Failures in the save task surface as the two checked
     * exceptions.
     */
    private long getMessageId() throws InterruptedException, ExecutionException {
        if (this.messageId == -1) {
            this.messageId = ((Long) this.saveTask.get()).longValue();
        }
        return this.messageId;
    }

    protected void handleLoadResult(Object[] resultSet) {
        try {
            compose.logTiming("AsusEmail", "LoadMessageTask AsyncTask onSuccess:");
            // A null result means the background load gave up, e.g. after a failed save task or a
            // missing message.
            if (resultSet == null || resultSet.length != 3) {
                this.handler.onLoadFailed();
                return;
            }
            EmailContent$Message message = (EmailContent$Message) resultSet[0];
            EmailContent$Body body = (EmailContent$Body) resultSet[1];
            Account account = (Account) resultSet[2];
            // The body or account can still be null inside a full array, since the background load
            // does not check them.
            if (message == null || body == null || account == null) {
                this.handler.onLoadFailed();
                return;
            }
            // The account is selected before the handler sees the message, and the loaded flag is
            // set only after the handler returns.
            this.compose.selectAccount(account.mId);
            this.handler.onMessageLoaded(message, body);
            this.compose.setMessageLoaded(true);
            if ("com.teltario.email.intent.action.AUTO_REPLY".equals(this.compose.mAction)) {
                this.compose.onSend();
                EmailLog.d("AsusEmail", "Wearable reply and finish");
            }
        } finally {
            // Released here whether loading succeeded or failed.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    @Override
	protected void onSuccess(Object result) {
        handleLoadResult((Object[]) result);
    }

    @Override
	protected void onCancelled(Object result) {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
	protected Object doInBackground(Object[] objects) {
        return loadMessageInBackground((Void[]) objects);
    }

    protected Object[] loadMessageInBackground(Void... params) {
        compose.logTiming("AsusEmail", "LoadMessageTask AsyncTask doInBackground start:");
        // The lock keeps the device awake through the load and the automatic send, and it is
        // created at most once per task.
        if ("com.teltario.email.intent.action.AUTO_REPLY".equals(compose.mAction) && wakeLock == null) {
            wakeLock = ((PowerManager) compose.getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "wakelock");
            wakeLock.acquire();
        }

        long messageId;
        try {
            messageId = getMessageId();
            EmailLog.w("AsusEmail", "messageId:" + messageId);
        } catch (InterruptedException e) {
            EmailLog.e("AsusEmail", "Unable to load draft message since existing save task failed: " + e);
            return null;
        } catch (ExecutionException e2) {
            EmailLog.e("AsusEmail", "Unable to load draft message since existing save task failed: " + e2);
            return null;
        }
        EmailContent$Message message = EmailContent$Message.restoreMessageWithId(compose, messageId);
        if (message == null) {
            EmailLog.w("AsusEmail", "message is null");
            return null;
        }

        long accountId = message.mAccountKey;
        EmailLog.w("AsusEmail", "accountId:" + accountId);
        Account account = Account.restoreAccountWithId(compose, accountId);

        EmailContent$Body body;
        try {
            // A runtime failure while reading the body fails the whole load rather than yielding a
            // null body.
            body = EmailContent$Body.restoreBodyWithMessageId(compose, message.mId);
        } catch (RuntimeException e) {
            EmailLog.w("AsusEmail", "Exception while loading message body: " + e);
            return null;
        }

        compose.logTiming("AsusEmail", "LoadMessageTask AsyncTask doInBackground end:");
        if (account != null) {
            EmailLog.w("AsusEmail", "account=" + account.mEmailAddress);
        }
        if (body != null) {
            EmailLog.w("AsusEmail", "body length=" + (body.mTextContent != null ? body.mTextContent.length() : 0));
        }
        // The order message, body, account is the one handleLoadResult reads back by index.
        return new Object[]{message, body, account};
    }
}
