/*
 * Feeds a two-dimensional pager with one row per message, newest first. Each row has seven
 * columns: list card, full message card, then five action pages. Every message seen so far is kept
 * in a map keyed by numeric id, so a new batch merges with earlier ones and a repeated id replaces
 * the old copy. Rows are rebuilt in the order of a sorted set derived from that map. getFragment
 * also has side effects: it asks the phone for the next sync at the last row, and it marks a
 * message read once its first action page is reached.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class MessageListAdapter extends FragmentGridPagerAdapter {

    private static final String TAG = "MessageListAdapter";

    /**
     * Index equals pager row. The list is rebuilt as a whole by updateRows and shrunk one row at a
     * time by removeOneMessageFragment.
     */
    private ArrayList<Row> mRows;
    /**
     * Keyed by Long.valueOf(mMessageId), so every message id must parse as a long.
     */
    private SortedMap<Long, WearController.WearMessage> mAllMessages;
    /**
     * Sorted copy of the map's entries used to order rows; it is rebuilt from the map on every
     * updateAllMessages.
     */
    private SortedSet<Map.Entry<Long, WearController.WearMessage>> mAllSortedMessages;

    private WearActivity mActivity;
    private boolean mIsDeleteMessage = false;

    private Resources mResource;

    /**
     * With the largest float as the expansion factor, the expanded message card has no practical
     * height cap.
     */
    private static final float CARDFRAGMENT_EXPANSION_FACTOR = Float.MAX_VALUE;

    /**
     * The activity must be a WearActivity, or the cast throws. The first batch of messages builds
     * the initial rows.
     */
    public MessageListAdapter(Activity activity, FragmentManager fm, ArrayList<WearController.WearMessage> messageList) {
        super(fm);

        mActivity = (WearActivity) activity;
        mRows = new ArrayList<>();
        mAllMessages = new TreeMap<>();
        mAllSortedMessages = new TreeSet<>(new MessageComparator());
        mResource = mActivity.getResources();

        updateRows(messageList);
    }

    @Override
    public Fragment getFragment(int row, int col) {
        // Reaching the first column of the last row asks the phone for the next batch and clears
        // the activity's message list. For example, with 5 rows this fires on row 4, column 0.
        if (row == getRowCount() - 1 && col == 0) {
            mActivity.sendCommandToMobile("/mails/command", "mail_command_next_sync");
            // Clear current messages.
            mActivity.clearMessageList();
        }

        Row adapterRow = mRows.get(row);
        Fragment fragment = adapterRow.getColumn(col);
        // Set as read immediately after user enter current message.
        if (col == 2) {
            int originReadState = mRows.get(row).getReadState();
            mRows.get(row).setReadState(MessageListItemCardFragment.MESSAGE_READ);
            // Column 0 always holds the list item card, as createRowWithActions builds it.
            MessageListItemCardFragment listItemFragment = ((MessageListItemCardFragment) (mRows.get(row).getColumn(0)));
            if (listItemFragment != null) {
                // If the message is unread previously, send command to mobile to inform phone give a response.
                if (originReadState == MessageListItemCardFragment.MESSAGE_UNREAD) {
                    Log.i(TAG, "set row[" + row + "] to READ");
                    listItemFragment.setReadFlag(MessageListItemCardFragment.MESSAGE_READ);
                    listItemFragment.setSubjectTextReadColor(mActivity, MessageListItemCardFragment.MESSAGE_READ);
                    PutDataMapRequest request = listItemFragment.createMessageReadRequest("mail_command_message_read_state");
                    mActivity.sendDataToMobile(request.asPutDataRequest());
                }
            }
        }
        return fragment;
    }

    @Override
    public int getRowCount() {
        return mRows.size();
    }

    @Override
    public int getColumnCount(int rowNum) {
        // A row number past the end reports the last row's column count. Every row built here has
        // seven columns.
        return rowNum >= mRows.size() ?
                mRows.get(mRows.size() - 1).getColumnCount() : mRows.get(rowNum).getColumnCount();
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int row, int column) {
        return super.instantiateItem(container, row, column);
    }


    /**
     * Clears only the message history. The rows stay until the next updateRows rebuilds them.
     */
    public void clearAllMessages() {
        if (mAllMessages != null) {
            mAllMessages.clear();
        }
        if (mAllSortedMessages != null) {
            mAllSortedMessages.clear();
        }
    }

    /*
     * Update all messages from inputting messages.
     */
    public void updateAllMessages(ArrayList<WearController.WearMessage> inputMessages) {
        // A null batch leaves the history unchanged; updateRows still rebuilds the rows from what
        // it already holds.
        if (inputMessages == null) {
            Log.w(TAG, "Input message is null");
        } else {
            if (mAllMessages != null) {
                for (WearController.WearMessage msg : inputMessages) {
                    // put replaces any earlier entry with the same id, so the latest copy of a
                    // message wins.
                    mAllMessages.put(Long.valueOf(msg.mMessageId), msg);
                }
                if (mAllSortedMessages != null) {
                    // The set is rebuilt from the map so each message is ordered by its current
                    // time stamp and id.
                    mAllSortedMessages.clear();
                    // The comparator returns 0 only for equal time stamp and equal id, so distinct
                    // messages never collapse into one set entry.
                    mAllSortedMessages.addAll(mAllMessages.entrySet());
                }
            }
        }
    }

    /*
     * All the rows will be destroyed when this function is called.
     * All the rows will be recreated from the history messages and current messages.
     */
    public void updateRows(ArrayList<WearController.WearMessage> messages) {

        // Merges the new batch, clears the rows, then rebuilds one row per stored message and
        // notifies the pager once at the end.
        updateAllMessages(messages);

        if (mRows == null) {
            Log.w(TAG, "mRows has not instantiated.");
        } else {
            resetRows();
            if (mAllSortedMessages != null) {
                Log.i(TAG, "updateRows(): Input messages size is " + (messages == null ? 0 : messages.size()) + ". All messages size is " + mAllSortedMessages.size());
                // Iteration follows MessageComparator: newest time stamp first, with ties broken
                // by larger id first.
                Iterator<Map.Entry<Long, WearController.WearMessage>> iterator = mAllSortedMessages.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, WearController.WearMessage> entry = iterator.next();
                    Row row = createRowWithActions(entry.getValue());
                    if (row != null) {
                        mRows.add(row);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void resetRows() {
        if (mRows != null) {
            mRows.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Matches rows by message id string and removes only the first match. The sorted set is not
     * touched here; it is rebuilt from the map on the next updateAllMessages, so the removal holds
     * there.
     */
    public synchronized void removeOneMessageFragment(String messageId) {
        for (int i = 0; i < mRows.size(); ++i) {
            Row actualRow = mRows.get(i);
            if (actualRow.mMessage.mMessageId.equals(messageId)) {

                // Remove the message from all messages.
                mAllMessages.remove(Long.valueOf(messageId));

                // Remove current message fragment.
                mRows.remove(i);

                mIsDeleteMessage = true;
                notifyDataSetChanged();

                // Locate position to next fragment.
                if (i < mRows.size()) {
                    mActivity.setCurrentItem(i, 0, true);
                } else {
                    if ((i-1) >= 0) {
                        mActivity.setCurrentItem(i-1, 0, true);
                    } else {
                        if (mRows.size() == 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.empty_mail), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                Log.i(TAG, "Remove message #" + messageId + " from list.");
                return;
            }
        }
    }

    /**
     * One pager row. Its read state starts from the message's mReadFlag and is updated by
     * getFragment.
     */
    private class Row {

        final List<Fragment> columns = new ArrayList<Fragment>();
        public int mReadState = MessageListItemCardFragment.MESSAGE_UNREAD;
        public WearController.WearMessage mMessage;

        public Row(WearController.WearMessage message) {
            mMessage = message;
            mReadState = message.mReadFlag;
        }

        public Row(Fragment... fragments) {
            for (Fragment f : fragments) {
                add(f);
            }
        }

        public void add(Fragment f) {
            columns.add(f);
        }

        Fragment getColumn(int i) {
            return columns.get(i);
        }

        public int getColumnCount() {
            return columns.size();
        }

        public int getReadState() {
            return mReadState;
        }

        public void setReadState(int readState) {
            this.mReadState = readState;
        }
    }

    /**
     * Column layout: 0 is the list card, 1 the expandable message card, and 2 to 6 the actions
     * reply, read later, delete, reply later and open on phone. A null message yields null, which
     * updateRows skips.
     */
    private Row createRowWithActions(WearController.WearMessage msg) {
        Row currentRow = null;

        if (msg == null) {
            currentRow = null;
        } else {
            currentRow = new Row(msg);
            MessageListItemCardFragment listItemFragment = new MessageListItemCardFragment(msg);
            listItemFragment.setExpansionEnabled(false);

            currentRow.add(listItemFragment);

            MessageViewCardFragment messageViewFragment = new MessageViewCardFragment(msg);
            messageViewFragment.setExpansionEnabled(true);
            messageViewFragment.setExpansionDirection(CardFragment.EXPAND_DOWN);
            messageViewFragment.setExpansionFactor(CARDFRAGMENT_EXPANSION_FACTOR);
            currentRow.add(messageViewFragment);

            currentRow.add(new ActionFragment(mActivity, ActionFragment.REPLY_BTN, msg));
            currentRow.add(new ActionFragment(mActivity, ActionFragment.READ_LATER_BTN, msg));
            currentRow.add(new ActionFragment(mActivity, ActionFragment.DELETE_BTN, msg));
            currentRow.add(new ActionFragment(mActivity, ActionFragment.REPLY_LATER_BTN, msg));
            currentRow.add(new ActionFragment(mActivity, ActionFragment.OPEN_ON_PHONE_BTN, msg));
        }
        return currentRow;
    }

    /**
     * Sorts in descending order of time stamp, then descending numeric id. For example, time stamp
     * 200 comes before 100; with equal time stamps, ids 9 and 7 order as 9 then 7.
     */
    private class MessageComparator implements Comparator<Map.Entry<Long, WearController.WearMessage>> {

        @Override
        public int compare(Map.Entry<Long, WearController.WearMessage> t1, Map.Entry<Long, WearController.WearMessage> t2) {
            Long t1TimeStamp = t1.getValue().mTimeStamp;
            Long t2TimeStamp = t2.getValue().mTimeStamp;

            Long t1MessageId = Long.valueOf(t1.getValue().mMessageId);
            Long t2MessageId = Long.valueOf(t2.getValue().mMessageId);

            if (t1TimeStamp.compareTo(t2TimeStamp) < 0) {
                return 1;
            } else if (t1TimeStamp.compareTo(t2TimeStamp) > 0) {
                return -1;
            } else {
                // Compare the messages with the same time stamp.
                if (t1MessageId.compareTo(t2MessageId) < 0) {
                    return 1;
                } else if (t1MessageId.compareTo(t2MessageId) > 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
