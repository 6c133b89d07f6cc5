package com.android.email.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A list row reads a grouped (18-column) row as a thread and a plain row as one message. */
@RunWith(RobolectricTestRunner.class)
public class MessageListItemMetadataTest {

    /** The row is read by index; only the column count tells a grouped row. */
    private static String[] columns(int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "c" + i;
        }
        return names;
    }

    @Test
    public void groupedRowIsThreadOfItsIds() {
        MatrixCursor cursor = new MatrixCursor(columns(18));
        cursor.addRow(new Object[] {7L, 2L, 1L, "Ann", "", "Plans", 1000L, 0, 1, 1, 0,
                "snippet", 0, 3, 1, 0, "7,8,9", 2});
        cursor.moveToFirst();
        GroupedMessagesAdapter$MessageListItemMetadata data =
                new GroupedMessagesAdapter$MessageListItemMetadata();
        data.readFromCursor(cursor, true);
        assertTrue(data.isThread());
        assertEquals(3, data.getMessageCount());
        assertEquals(2, data.getGroupingUnreadCount());
        assertArrayEquals(new long[] {7L, 8L, 9L}, data.getGroupedMessageIds());
        assertEquals(1, data.getFlagState());
        assertEquals(1, data.getAttachmentFlags());
    }

    @Test
    public void plainRowIsOneMessage() {
        MatrixCursor cursor = new MatrixCursor(columns(13));
        cursor.addRow(new Object[] {5L, 2L, 1L, "Bob", "", "Hello", 1000L, 1, 0, 0, 0,
                "snippet", 0});
        cursor.moveToFirst();
        GroupedMessagesAdapter$MessageListItemMetadata data =
                new GroupedMessagesAdapter$MessageListItemMetadata();
        data.readFromCursor(cursor, false);
        assertFalse(data.isThread());
        assertEquals(1, data.getMessageCount());
        assertArrayEquals(new long[] {5L}, data.getGroupedMessageIds());
        assertEquals(0, data.getFlagState());
    }
}
