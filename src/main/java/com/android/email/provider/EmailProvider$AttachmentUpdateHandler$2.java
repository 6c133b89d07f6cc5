package com.android.email.provider;

import com.android.email.utils.EmailLog;

import java.util.TimerTask;

class EmailProvider$AttachmentUpdateHandler$2 extends TimerTask {
        final EmailProvider$AttachmentUpdateHandler updateHandler;

        EmailProvider$AttachmentUpdateHandler$2(EmailProvider$AttachmentUpdateHandler attachmentupdatehandler) {
            super();
            updateHandler = attachmentupdatehandler;
        }

        /**
         * Asks the handler to flush the batch. The timer runs this once; the handler nulls it.
         */
        public void run() {
            if (updateHandler.timer != null) {
                updateHandler.sendMessage(1);
                try {
                    // Pauses this timer thread after its one tick.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    EmailLog.e("EmailProvider", e.toString());
                }
            }
        }
    }
