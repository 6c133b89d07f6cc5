/*
 * Walks every Attachment row whose contentUri is not null and repairs each one that
 * AttachmentUtilities.isContentUriValid rejects. A repair clears the row's contentUri, flags and
 * AEfilePath, then sets flagAttachment to 1 on the owning Message row. An error on one row is
 * logged and the loop goes on to the next row. A failure in the cursor walk itself is caught by
 * the outer handler, and the finally block closes the cursor in every case. Both updates need a
 * writable database handle.
 */
package com.android.email.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.utility.AttachmentUtilities;

public class DBRearrangement {

    public static void rearrangeAttachments(Context context, SQLiteDatabase db) {
        // We get all the attachments that have the field "contentUri" set:
        Cursor attachmentsCursor = db.query("Attachment", EmailContent$Attachment.CONTENT_PROJECTION,
                "contentUri IS NOT NULL ", null, null, null, null);
        try {
            if (attachmentsCursor != null) {
                while (attachmentsCursor.moveToNext()) {
                    try {
                        // Columns 0, 5 and 6 of Attachment.CONTENT_PROJECTION are used as the row
                        // id, the value to validate and the owning message key.
                        long attachmentId = attachmentsCursor.getLong(0);
                        String firstPathSegments = attachmentsCursor.getString(5);
                        String messageKey = attachmentsCursor.getString(6);

                        // Rows judged valid are left untouched, so running this twice changes
                        // nothing the second time.
                        if (!AttachmentUtilities.isContentUriValid(context, firstPathSegments)) {
                            ContentValues values = new ContentValues();
                            // we clear contentUri
                            values.putNull("contentUri");
                            // Writing 0 clears every flag bit, not just one of them.
                            values.put("flags", 0x00);
                            values.putNull("AEfilePath");
                            db.update("Attachment", values,
                                    "_id=?",
                                    new String[] {
                                        Long.toString(attachmentId)
                                    });

                            // we set the MessageTable flag:
                            values.clear();
                            // values was cleared just before, so this update writes only
                            // flagAttachment; without the clear the Message update would also try
                            // to set the three attachment columns.
                            values.put("flagAttachment", 0x01);

                            // The message key is bound as a string; if no Message row has that
                            // _id, zero rows change and nothing is thrown.
                            db.update("Message", values,
                                    "_id=?",
                                    new String[] {
                                        messageKey
                                    });

                        }
                    } catch (SQLException e) {
                        EmailLog.w("MailClient", "DBRearrangement, process one attachment state SQLException: " + e);
                    } catch (Exception e) {
                        EmailLog.w("MailClient", "DBRearrangement, process one attachment state Exception: " + e);
                    }
                }
                // Logged whenever the cursor was non-null, even if some rows failed inside the
                // loop.
                EmailLog.i("MailClient", "Upgrading EmailProvider.db from 48 to 49 success.");
            }
        } catch (Exception e) {
            EmailLog.w("MailClient", "DBRearrangement, Exception: " + e);
        } finally {
            // Closing is skipped for an already closed cursor, and a failure while closing is only
            // logged.
            if (attachmentsCursor != null && !attachmentsCursor.isClosed()) {
                try {
                    attachmentsCursor.close();
                } catch (Exception e) {
                    EmailLog.w("MailClient", "DBRearrangement, cursor close Exception: " + e);
                }
            }
        }
    }

}
