/*
 * Binds each row of a mailbox cursor to a one-line text item showing the folder's name. Both
 * static projections share the column layout _id, org_mailbox_id, name, type, which getFolderName
 * reads by index, so either projection works with it.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.email.FolderProperties;

class MailboxMoveToAdapter extends CursorAdapter {
    static final String[] serverIdProjection;
    static final String[] displayNameProjection;
    private LayoutInflater mInflater;


    private static String getFolderName(Context context, Cursor cursor) {
        String ret = null;
        // The char literals are column indexes 3, 1 and 2: type, org_mailbox_id, and the serverId
        // or displayName column.
        int type = cursor.getInt('\003');
        long mailboxId = cursor.getLong('\001');
        String mailboxName = cursor.getString('\002');
        FolderProperties props = FolderProperties.getInstance(context);
        ret = props.getDisplayNameOrDefault(type, mailboxId, mailboxName);
        return ret;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(getFolderName(context, cursor));
    }

    protected MailboxMoveToAdapter() {
        super(null, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        // The inflater is created on first use from the first context passed in.
        if (this.mInflater == null) {
            this.mInflater = LayoutInflater.from(context);
        }
        // The root of simple_list_item_1 is a TextView, which bindView relies on when it casts the
        // view.
        View view = this.mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        return view;
    }

    static {
        String[] projection = new String[4];
        projection[0] = "_id";
        projection[1] = "_id AS org_mailbox_id";
        projection[2] = "serverId";
        projection[3] = "type";
        serverIdProjection = projection;

        projection = new String[4];
        projection[0] = "_id";
        projection[1] = "_id AS org_mailbox_id";
        projection[2] = "displayName";
        projection[3] = "type";
        displayNameProjection = projection;

    }
}
