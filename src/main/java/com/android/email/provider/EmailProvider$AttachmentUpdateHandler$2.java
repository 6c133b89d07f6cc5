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
         * Asks the handler to flush the batch; the handler nulls the timer, so later ticks send
         * nothing.
         */
        public void run() {
            if (updateHandler.timer != null) {
                updateHandler.sendMessage(1);
                try {
                    // Pauses this timer thread between ticks of the very short repeat period.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    EmailLog.e("EmailProvider", e.toString());
                }
            }
        }
    }
