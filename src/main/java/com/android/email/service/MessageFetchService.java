/*
 * Bound Android service that downloads full message bodies one at a time through the Controller,
 * with at most one message in progress and one waiting. fetchMessage either fills the fetching
 * slot and calls startFetch, or puts the request in the buffered slot, replacing any earlier
 * waiting message. Completion comes back through ControllerResults, delivered by a
 * ControllerResultUiThreadWrapper built on a Handler created in onCreate. That callback clears
 * slots, notifies the static listener list and chains the next fetch. The service stops itself
 * through stopIfIdle once no client is bound and both slots are empty.
 */
package com.android.email.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.email.Controller;
import com.android.email.ControllerResultUiThreadWrapper;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent$Message;

import java.util.Iterator;
import java.util.LinkedList;

public class MessageFetchService extends Service {
    /**
     * Static, so registered listeners stay in the list across service instances until
     * removeResultListener is called.
     */
    private static LinkedList<MessageFetchService$Result> resultListeners = new LinkedList<MessageFetchService$Result>();

    private Controller mController;
    private ControllerResultUiThreadWrapper resultWrapper;

    /**
     * Message whose download is in progress; null means no download is running for this service.
     */
    EmailContent$Message fetchingMessage = null;
    /**
     * Holds at most one waiting request; a newer fetchMessage call overwrites it instead of
     * queuing.
     */
    EmailContent$Message bufferedMessage = null;
    private final IBinder binder = new MessageFetchService$MyBinder(this);
    /**
     * Count of bound clients; stopIfIdle stops the service only when this is zero.
     */
    private int bindCount = 0;

    /**
     * Maps a one-letter level to EmailLog; 'v' logs at debug level and any unknown letter at info.
     */
    final void log(char level, String message) {
        switch (level) {
            case 'd':
                EmailLog.d("MessageFetchService", message);
                break;
            case 'w':
                EmailLog.w("MessageFetchService", message);
                break;
            case 'e':
                EmailLog.e("MessageFetchService", message);
                break;
            case 'v':
                EmailLog.d("MessageFetchService", message);
                break;
            default:
                EmailLog.i("MessageFetchService", message);
        }
    }

    final Object mLock = new Object();

    /**
     * ControllerResults calls this while holding mLock, so every listener runs inside the lock.
     */
    final void notifyResults(MessagingException result, long mailboxId, long messageId) {
        Iterator<MessageFetchService$Result> cursor = resultListeners.iterator();
        while (cursor.hasNext()) {
            MessageFetchService$Result r = cursor.next();
            r.onFetchComplete(result, mailboxId, messageId);
        }
    }

    private void dump() {
        if (fetchingMessage != null)
            log('d', "Message: " + fetchingMessage.mId  + " is in fetching.");
        else
            log('d', "No message in fetching");

        if (bufferedMessage != null)
            log('d', "Message: " + bufferedMessage.mId + " is bufferred.");
        else
            log('d', "No message is bufferred");
    }

    /* package */final void startFetch() {
        // The Controller and the callback registration are set up lazily on the first fetch, which
        // is why onDestroy checks for null before unregistering.
        if (mController == null) {
            mController = Controller.getInstance(this);
            mController.addResultCallback(resultWrapper);
        }

        // Precondition: fetchingMessage is non-null; both callers assign it just before calling.
        log('d', "tryStartFetch message: " + fetchingMessage.mId);
        mController.downloadFullMessage(fetchingMessage.mId);
        dump();
    }

    /**
     * Called from onUnbind and after each completion, so the service stops on whichever path first
     * sees all three conditions.
     */
    final void stopIfIdle() {
        if (bindCount == 0 && fetchingMessage == null && bufferedMessage == null) {
            //stop service;
            MessageFetchService.this.stopSelf();
        }
    }

    public void addResultListener(MessageFetchService$Result listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(MessageFetchService$Result listener) {
        resultListeners.remove(listener);
    }

    /**
     * Returns true when the id matches either slot; the state dump is logged only on a match.
     */
    public boolean hasMessage(long messageId) {
        synchronized (mLock) {
            if ((fetchingMessage != null && messageId == fetchingMessage.mId)
                || (bufferedMessage != null && messageId == bufferedMessage.mId)) {
                dump();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Do nothing, if message is in fetching or buffered; else start a fetch,
     * or buffer the message while another one is fetching.
     */
    public void fetchMessage(EmailContent$Message message) {
        synchronized (mLock) {
            // A repeated request for a message already in a slot is dropped, so the two slots
            // never hold the same id.
            if ((fetchingMessage != null && message.mId == fetchingMessage.mId)
                || (bufferedMessage != null && message.mId == bufferedMessage.mId)) {
                // Message has been scheduled.
                return;
            }

            // Example: fetch(5) with empty slots starts 5; fetch(7) buffers 7; fetch(9) then
            // replaces 7, which is not downloaded unless it is requested again.
            if (fetchingMessage == null) {
                fetchingMessage = message;
                startFetch();
            } else {
                bufferedMessage = message;
            }

            dump();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Incremented on each onBind call and decremented in onUnbind.
        bindCount++;
        log('d', "onBind:" + bindCount);
        return binder;
    }

    @Override
    public void onCreate() {
        log('d', "onCreate");
        // The wrapper must exist before any fetch, because startFetch registers it with the
        // Controller.
        resultWrapper = new ControllerResultUiThreadWrapper(new Handler(), new MessageFetchService$ControllerResults(this));
    }

    @Override
    public void onDestroy() {
        log('d', "onDestroy");
        fetchingMessage = null;
        bufferedMessage = null;
        // The callback is removed only if startFetch ever registered it.
        if (mController != null)
            mController.removeResultCallback(resultWrapper);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        log('d', "onUnBind:" + bindCount);
        stopIfIdle();
        // Returning false means onRebind is not delivered for later bindings.
        return false;
    }
}
