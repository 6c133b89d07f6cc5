/*
 * Shows a titled list dialog of message actions and reports the chosen action to the target
 * fragment. newInstance stores the message ids, first message id, title text and an action bit
 * mask in the fragment arguments; the static withBit helpers build that mask. onCreateDialog turns
 * each set bit into a LongPressActionItem through buildActionItems and wraps the items in
 * LongPressActionAdapter. It also copies the ids into fields, which clickListener later passes to
 * Callback.onActionSelected together with the tapped item's action bit.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.email.utils.EmailLog;

import java.util.ArrayList;

/**
 * Message list item long press dialog fragment
 */
public class MessageLongPressDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "MessageLongPressDialogFragment";

    // Message IDs are treated as longs
    long[] messageIds = null;
    /**
     * Together with messageIds, set from the arguments only when onCreateDialog builds a dialog,
     * and forwarded unchanged by clickListener; -1 until then.
     */
    long firstMessageId = -1;

    /**
     * Created in onCreateDialog and used by clickListener to map a tapped position back to its
     * action; stays null when no dialog was built.
     */
    LongPressActionAdapter adapter = null;

    /**
     * Callback interface that the target fragment must implement
     */
    public interface Callback {
        /**
         * action is the bit value of the chosen item, for example 64 or 1024, not its position in
         * the list.
         */
        void onActionSelected(int action, long[] messageIds, long firstMsgId);
    }

    /**
     * 'action_flag' is an integer whose bits select the actions shown in this dialog
     * (@see the withBit methods).
     */
    public static MessageLongPressDialogFragment newInstance(long[] ids, long firstMsgId, String text, int actionFlag) {
        // All four values travel in the fragment arguments, and onCreateDialog reads them back
        // from getArguments.
        final MessageLongPressDialogFragment f = new MessageLongPressDialogFragment();
        final Bundle args = new Bundle();
        args.putLongArray("message_ids", ids);
        args.putLong("first_msg_id", firstMsgId);
        args.putString("subject", text);
        args.putInt("action_flag", actionFlag);
        f.setArguments(args);
        return f;
    }

    /**
     * Each withBit helper ORs one fixed bit into the given mask and returns the result, so calls
     * can be chained: withBit8(withBit4(0)) gives 4 | 8 = 12.
     */
    public static int withBit4(int bit) {
        return bit | (1 << 2);
    }

    public static int withBit8(int bit) {
        return bit | (1 << 3);
    }

    public static int withBit16(int bit) {
        return bit | (1 << 4);
    }

    public static int withBit32(int bit) {
        return bit | (1 << 5);
    }

    /**
     * Sets three bits at once: 64 | 128 | 256 = 448 is ORed into the mask, enabling the three
     * items that buildActionItems checks first.
     */
    public static int withBits64To256(int bit) {
        return bit | (1 << 6) | (1 << 7) | (1 << 8);
    }

    public static int withBit512(int bit) {
        return bit | (1 << 9);
    }

    public static int withBit1024(int bit) {
        return bit | (1 << 10);
    }

    public static int withBit2048(int bit) {
        return bit | (1 << 11);
    }

    /**
     * withBit1 and withBit2 OR in the low values 1 and 2 directly rather than as shifts.
     */
    public static int withBit1(int bit) {
        return bit | 1;
    }

    public static int withBit2(int bit) {
        return bit | 2;
    }

    /**
     * Tests twelve bits and adds one item per set bit, labelled from a string resource. List order
     * follows the order of the checks, not bit value: 64, 128 and 256 come first, then 1 through
     * 32, then 512 through 2048. For example, a mask of 0x41 yields action 64 followed by action
     * 1. Other bits are ignored, so a nonzero mask can still give an empty list.
     */
    private ArrayList buildActionItems(Context context, int actionFlag) {
        final ArrayList options = new ArrayList();
        final Resources r = context.getResources();
        if ((actionFlag & 0x40) != 0) {
            options.add(new LongPressActionItem(this, 64,
                    r.getString(2131165709)));
        }
        if ((actionFlag & 0x80) != 0) {
            options.add(new LongPressActionItem(this, 128,
                    r.getString(2131165710)));
        }
        if ((actionFlag & 0x100) != 0) {
            options.add(new LongPressActionItem(this, 256,
                    r.getString(2131165712)));
        }

        if ((actionFlag & 1) != 0) {
            options.add(new LongPressActionItem(this, 1,
                            r.getString(2131165711)));
        }
        if ((actionFlag & 2) != 0) {
            options.add(new LongPressActionItem(this, 2,
                            r.getString(2131165727)));
        }
        if ((actionFlag & 4) != 0) {
            options.add(new LongPressActionItem(this, 4,
                            r.getString(2131165719)));
        }
        if ((actionFlag & 8) != 0) {
            options.add(new LongPressActionItem(this, 8,
                            r.getString(2131165720)));
        }
        if ((actionFlag & 0x10) != 0) {
            options.add(new LongPressActionItem(this, 16,
                            r.getString(2131165526)));
        }
        if ((actionFlag & 0x20) != 0) {
            options.add(new LongPressActionItem(this, 32,
                            r.getString(2131165527)));
        }
        if ((actionFlag & 0x200) != 0) {
            options.add(new LongPressActionItem(this, 512,
                            r.getString(2131165581)));
        }
        if ((actionFlag & 0x400) != 0) {
            options.add(new LongPressActionItem(this, 1024,
                            r.getString(2131165594)));
        }
        if ((actionFlag & 0x800) != 0) {
            options.add(new LongPressActionItem(this, 2048,
                            r.getString(2131165604)));
        }
        return  options;
    }

    /**
     * Builds a list dialog with one item per action bit set in the "action_flag" argument.
     * The selected action is delivered to the target fragment through {@link Callback}.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = null;
        final Bundle args = getArguments();
        // Without arguments, dialog stays null, and setShowsDialog(false) below keeps any dialog
        // window from being shown.
        if (args != null) {
            // Check for actionFlag - if it is 0, do not even create or show the long press dialog.
            final int actionFlag = args.getInt("action_flag");
            // With a zero flag, no dialog is created and the fragment shows nothing.
            if (actionFlag != 0) {
                final ArrayList options = buildActionItems(getActivity(), actionFlag);
                // Reached when the mask holds only bits that buildActionItems does not test; no
                // dialog window is shown.
                if (options.size() == 0) {
                    setShowsDialog(false);
                    return null;
                }
                adapter = new LongPressActionAdapter(this, getActivity(),
                    android.R.layout.simple_list_item_1, options);
                final String text = args.getString("subject");
                // These fields are read only by clickListener, so they need a value only when a
                // dialog exists.
                messageIds = args.getLongArray("message_ids");
                firstMessageId = args.getLong("first_msg_id");
                // setAdapter makes the dialog call clickListener with the position of the tapped
                // row.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(text)
                        .setAdapter(adapter, clickListener)
                        .create();
            }
        }
        // Keeps showsDialog in step with the result, so a null dialog is never asked to show.
        setShowsDialog(dialog != null);
        return dialog;
    }

    /**
     * The actions' click listener.
     *
     * The Action ID will be used to match with the real item.
     */
    private final DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The adapter is set only when onCreateDialog built a dialog.
            if (adapter == null) {
                EmailLog.w(LOG_TAG, "Can adapter in dialog fragment is null");
                return;
            }

            // which is a list position; the item carries the action bit, so positions and bit
            // values need not match.
            final LongPressActionItem item = adapter.getItemAt(which);
            if (item == null) {
                EmailLog.w(LOG_TAG, "Can get click item action");
                return;
            }
            // The target fragment is cast to Callback, so a target that does not implement it
            // throws ClassCastException here.
            final Callback callback = (Callback) getTargetFragment();
            if (callback == null) {
                EmailLog.w(LOG_TAG,"Can get target fragment");
                return;
            }
            callback.onActionSelected(item.mAction, messageIds, firstMessageId);
        }
    };

    /**
     * Keeps its own reference to the item list, so getItemAt can return typed LongPressActionItem
     * entries and check the position bound.
     */
    static class LongPressActionAdapter extends ArrayAdapter {

        public LongPressActionAdapter(MessageLongPressDialogFragment fragment, Context context,
                int resourceId, ArrayList list) {
            super(context, resourceId, list);
            this.fragment = fragment;
            mContext = context;
            mItems = list;
        }

        final MessageLongPressDialogFragment fragment;
        private final Context mContext;
        private final ArrayList mItems;

        public LongPressActionItem getItemAt(int position) {
            // A position at or past the end returns null; a negative position reaches mItems.get
            // and throws.
            return mItems.size() > position ?
                    (LongPressActionItem) mItems.get(position) : null;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;

            // Reuses convertView when the list supplies one; otherwise it inflates the same
            // built-in one-line layout that was passed to the constructor.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            } else {
                view = convertView;
            }

            final LongPressActionItem item = (LongPressActionItem) mItems.get(position);
            if (item != null) {
                // android.R.id.text1 is the text view inside simple_list_item_1.
                final TextView label = (TextView) view.findViewById(android.R.id.text1);
                label.setText(item.getActionName());
            }
            return view;
        }
    }

    /**
     * Pairs one action bit with its display label.
     */
    static class LongPressActionItem {
        public LongPressActionItem(MessageLongPressDialogFragment fragment, int action_id,
                String action_name) {
            this.fragment = fragment;
            mAction = action_id;
            actionName = action_name;
        }
        final MessageLongPressDialogFragment fragment;
        final int mAction;
        private final String actionName;

        public String getActionName() {
            return actionName;
        }

    }
}
