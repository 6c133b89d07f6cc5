/*
 * Binds message rows from the loader's cursor into list items, showing a sender or recipient name,
 * a bold state for unread mail, a snippet and an optional position counter. The static helpers
 * build the SQL fragments that MessagesCursorLoader appends to its selection. The constructor
 * registers a MyContentObserver on the Mailbox URI, which empties mailboxTypeCache. bindView fills
 * that cache lazily through getMailboxType. destroy() must be called to unregister that observer.
 * getView chooses between a single-row layout and a multi-row layout from the cursor's count, and
 * it replaces recycled views built for the other case.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.email.MessageListContext;
import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;

import java.util.concurrent.ConcurrentHashMap;

class AirMessagesAdapter extends CursorAdapter {
    /* package */ final ConcurrentHashMap mailboxTypeCache = new ConcurrentHashMap();
    private Context context;
    private AirMessagesAdapter$MyContentObserver contentObserver;

    /**
     * Column order is fixed by bindView's numeric indexes: 1 mailboxKey, 3 displayName, 4 toList,
     * 7 snippet, 8 flagRead. Reordering this array changes what those reads return.
     */
    static final String[] messageProjection = new String[]{"_id", "mailboxKey", "accountKey", "displayName", "toList", "subject", "timeStamp", "snippet", "flagRead"};

    // Narrows the selection to a sender (mode 4), a thread topic (mode 1) or a single message id.
    static String buildSelectionClause(Context context, long messageId, final int searchMode, final String searchText) {
        // Returns an empty string when no branch applies, for example in mode 4 with no text and
        // an id of -1.
        StringBuilder where = new StringBuilder();
        switch (searchMode) {
            case 4:
                // Search text takes precedence over the id. Single quotes are doubled for the SQL
                // literal, so O'Brien becomes 'O''Brien'.
                if (searchText != null) {
                    where.append(" AND displayName=").append("'").append(searchText.replaceAll("'", "''")).append("'");
                } else if (messageId != -1L) {
                    where.append(" AND _id=").append(messageId);
                }
                break;
            case 1:
                if (searchText != null) {
                    where.append(" AND threadTopic=").append("'").append(searchText.replaceAll("'", "''")).append("'");
                } else if (messageId != -1L) {
                    where.append(" AND _id=").append(messageId);
                }
                break;
            // Other modes ignore searchText and filter only by id. An id of -1 means no id
            // restriction.
            default:
                if (messageId != -1L) {
                    where.append(" AND _id=").append(messageId);
                }
            }
        return where.toString();
    }

    public static String buildFilterSelection(MessageFilter messageFilter) {
        // For TYPE_ALL with keyword bob, the result is " AND (fromList LIKE '%bob%' OR toList LIKE
        // '%bob%' OR subject LIKE '%bob%')". TYPE_TO alone gives " AND (toList LIKE '%bob%')".
        StringBuilder s = new StringBuilder();
        int type = messageFilter.filterType;
        // The keyword must not be null, because replace is called on it directly.
        String keywords = messageFilter.keyword.replace("'", "''");

        if (type == MessageFilter.TYPE_FROM || type == MessageFilter.TYPE_ALL ) {
            s.append(" AND (").append("fromList").append(" LIKE ").append("'%").append(keywords).append("%'");
        }
        if (type == MessageFilter.TYPE_TO || type == MessageFilter.TYPE_ALL ) {
            // The separator depends on whether this is the first term. For TYPE_TO this term opens
            // the group. For TYPE_ALL the fromList term has already opened it, so this one joins
            // with OR.
            s.append(type == MessageFilter.TYPE_TO ? " AND (" : " OR ").append("toList").append(" LIKE ").append("'%").append(keywords).append("%'");
        }
        if (type == MessageFilter.TYPE_SUBJECT || type == MessageFilter.TYPE_ALL ) {
            s.append(type == MessageFilter.TYPE_SUBJECT ? " AND (" : " OR ").append("subject").append(" LIKE ").append("'%").append(keywords).append("%'");
        }
        // This closes the parenthesis opened by the first matching term.
        s.append(")");
        return s.toString();
    }

    public static Loader createLoader(Context context, MessageListContext listContext,
                                      long entityId, String query) {
        return new AirMessagesAdapter$MessagesCursorLoader(context, listContext, entityId, query);
    }

    /**
     * Flag 0 turns off automatic requery, so new data arrives only through swapped cursors. The
     * application context is kept so the adapter does not hold an Activity. `new Handler()` binds
     * to the constructing thread's Looper, and the observer's onChange runs there.
     */
    public AirMessagesAdapter(Context context) {
        super(context.getApplicationContext(), null, 0 /* no auto requery */);
        this.context = context.getApplicationContext();
        AirMessagesAdapter$MyContentObserver observer = new AirMessagesAdapter$MyContentObserver(new Handler(), this);
        this.context.getContentResolver().registerContentObserver(Mailbox.CONTENT_URI, true, observer);
        contentObserver = observer;
    }

    /**
     * On a hit, the cached type is returned. On a miss, the type is queried once through
     * Mailbox.getMailboxType and stored. The cache stays until the observer clears it.
     */
    private int getMailboxType(long mailboxId) {
        int mailboxType;
        if (mailboxTypeCache.containsKey(mailboxId)) {
            mailboxType = (Integer) mailboxTypeCache.get(mailboxId);
        } else {
            mailboxType = Mailbox.getMailboxType(this.context, mailboxId);
            mailboxTypeCache.put(mailboxId, mailboxType);
        }
        return mailboxType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView displayName = (TextView) UiUtilities.getView(
                view, R.id.senderNameTextView);
        final TextView snippet = (TextView) UiUtilities.getView(view, R.id.snippetTextView);
        final TextView messageCount = (TextView) UiUtilities
                .getViewOrNull(view, R.id.messageCountTextView);

        // Binding is skipped when a required view is missing or the cursor is closed, which leaves
        // the row's previous content in place.
        if (displayName != null && snippet != null && cursor != null && !cursor.isClosed()) {
            // A flagRead value of 0 means unread, and unread rows get a bold name.
            boolean unread = cursor.getInt(8) == 0;
            displayName.setTypeface(null, (unread) ? Typeface.BOLD : Typeface.NORMAL);
            int mailboxType = getMailboxType(cursor.getLong(1));
            switch (mailboxType) {
                // For these three mailbox types, the row shows the unpacked toList recipients in
                // friendly form. All other types show the stored displayName.
                case 3:
                case 4:
                case 5:
                    String s = cursor.getString(4);
                    Address[] addresses = Address.unpack(s);
                    displayName.setText(Address.toFriendly(addresses));
                    break;
                default:
                    displayName.setText(cursor.getString(3));
            }
            // The counter appears only when the cursor has more than one row. It is 1-based, so
            // cursor position 0 shows "1".
            if (messageCount != null && cursor.getCount() > 1) {
                int position = cursor.getPosition() + 1;
                messageCount.setText(String.valueOf(position));
            }
            snippet.setText(cursor.getString(7));
        }
    }

    /**
     * Safe to call more than once, because nulling the field makes later calls skip the
     * unregister.
     */
    public void destroy() {
        if (contentObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView requires an open cursor and moves it to the requested row, because bindView
        // reads whatever row the cursor currently sits on.
        if (getCursor() == null || getCursor().isClosed()) {
            throw new IllegalStateException(
                    "this should only be called when the cursor is valid");
        }
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(this.context, getCursor(), parent);
        } else {
            // The single and multi item layouts differ in snippet line count; rebuild on mismatch.
            int lines = getCursor().getCount() == 1 ? this.context.getResources().getInteger(2131427342)
                    : this.context.getResources().getInteger(2131427341);
            // A recycled view is kept only if it has a snippet view whose line count equals the
            // expected value. Otherwise a fresh view is inflated.
            TextView snippet = (TextView) UiUtilities.getView(convertView, R.id.snippetTextView);
            v = convertView;
            if (snippet == null || snippet.getLineCount() != lines) {
                v = newView(this.context, getCursor(), parent);
            }
        }
        bindView(v, this.context, getCursor());
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view;
        if (cursor.getCount() == 1) {
            view = inflater.inflate(R.layout.message_list_item_single, parent, false);
        } else {
            view = inflater.inflate(R.layout.message_list_item, parent, false);
        }
        return view;
    }
}
