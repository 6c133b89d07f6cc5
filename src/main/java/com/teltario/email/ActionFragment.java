/*
 * Shows one action page of a message row, with its icon and label, and carries out that action
 * when the page is tapped. Most actions go to the phone as a Wearable data item sent through the
 * hosting WearActivity. Read later, reply later and open on phone send at once and then play a
 * ConfirmationActivity animation. Reply first opens ReplyListActivity and sends the chosen text
 * when that activity returns. Delete first runs a timed confirmation and sends only if it
 * completes; the success animation that follows then removes the message from the list on its
 * return.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.ActionPage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.Date;

public class ActionFragment extends Fragment {

    /**
     * Action types, stored as the "action_type" argument. Both switches send any value other than
     * 0 to 3 down the open-on-phone path.
     */
    public static final int REPLY_BTN = 0;
    public static final int READ_LATER_BTN = 1;
    public static final int DELETE_BTN = 2;
    public static final int REPLY_LATER_BTN = 3;
    public static final int OPEN_ON_PHONE_BTN = 4;

    /**
     * Request codes matched in onActivityResult; the reply screen uses the literal 1, which must
     * stay distinct from 10 and 11.
     */
    public static final int REQUEST_CODE_DELETE_AUTO_CONFIRM_ACTIVITY = 10;
    public static final int REQUEST_CODE_ANIMATION_ACTIVITY = 11;

    /**
     * Marks a confirmation with no message text: showConfirmAnimation adds EXTRA_MESSAGE only when
     * the id differs from this value.
     */
    private static final int CONFIRM_STRING_NONE = -1;

    /**
     * Set in onCreate from the host activity and the arguments, so they are valid only after
     * onCreate has run.
     */
    private WearActivity mWearActivity;
    private int mActionType;
    private WearController.WearMessage mWearMessage;

    public ActionFragment() {

    }

    /**
     * The page acts for the WearActivity it is attached to (onCreate's cast throws for any other
     * activity). msg supplies the ids sent with every action.
     */
    public ActionFragment(Activity activity, int actionType, WearController.WearMessage msg) {
        // These keys must match the ones onCreate reads back; the message travels as a
        // Serializable.
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putSerializable("wear_message", msg);
        setArguments(args);
    }

    /**
     * The page takes its action and message from the arguments and the activity it is in, so one
     * the system recreates through the empty constructor acts as well.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWearActivity = (WearActivity) getActivity();
        mActionType = getArguments().getInt("action_type");
        mWearMessage = (WearController.WearMessage) getArguments().getSerializable("wear_message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.action_fragment, container, false);
        ActionPage action = (ActionPage)v.findViewById(R.id.action);

        int imgResId, textResId;
        // Picks the icon and label from the action type. For example, REPLY_LATER_BTN (3) gets the
        // reply-later icon and text, while 4 or any unknown value falls to open on phone.
        switch(mActionType) {
            case REPLY_BTN :
                imgResId = R.drawable.watch_notification_reply;
                textResId = R.string.reply;
                break;
            case READ_LATER_BTN :
                imgResId = R.drawable.watch_notification_read_later;
                textResId = R.string.read_later;
                break;
            case DELETE_BTN :
                imgResId = R.drawable.watch_notification_delete;
                textResId = R.string.delete;
                break;
            case REPLY_LATER_BTN :
                imgResId = R.drawable.watch_notification_reply_later;
                textResId = R.string.reply_later;
                break;
            default :
                imgResId = R.drawable.open_on_phone;
                textResId = R.string.open_on_phone;
                break;
        }
        action.setImageResource(imgResId);
        action.setText(getResources().getString(textResId));
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickActionPage();
            }
        });
        return v;
    }

    /**
     * The flags defer the confirmation for reply and delete, which show theirs later from
     * onActivityResult. Open on phone plays its own animation without text. For example,
     * READ_LATER_BTN sends "action_read_later_message" and shows the success animation with the
     * action_success text.
     */
    private void onClickActionPage() {
        int confirmType = ConfirmationActivity.SUCCESS_ANIMATION;
        int confirmStringId = R.string.action_success;
        boolean bDefaultType = false;
        boolean bShowConfirmation = true;
        switch(mActionType) {
            case REPLY_BTN :
                bShowConfirmation = false;
                // Request code 1 is the one onActivityResult treats as the reply screen's return.
                startActivityForResult(new Intent(mWearActivity, ReplyListActivity.class), 1);
                break;
            case READ_LATER_BTN :
                mWearActivity.sendDataToMobile(createMessageActionExtra("action_read_later_message",
                        mWearMessage.mMessageId, mWearMessage.mMailboxKey, mWearMessage.mAccountKey).asPutDataRequest());
                break;
            case REPLY_LATER_BTN :
                mWearActivity.sendDataToMobile(createMessageActionExtra("action_reply_later_message",
                        mWearMessage.mMessageId, mWearMessage.mMailboxKey, mWearMessage.mAccountKey).asPutDataRequest());
                break;
            case DELETE_BTN :
                bShowConfirmation = false;
                showDeleteAutoConfirmAcitivty();
                break;
            case OPEN_ON_PHONE_BTN :
            default :
                bDefaultType = true;
                mWearActivity.sendDataToMobile(createMessageActionExtra("action_open_on_phone_message",
                        mWearMessage.mMessageId, mWearMessage.mMailboxKey, mWearMessage.mAccountKey).asPutDataRequest());
                confirmType = ConfirmationActivity.OPEN_ON_PHONE_ANIMATION;
                break;
        }
        if (bShowConfirmation) {
            if (!bDefaultType) {
                showConfirmAnimation(confirmType, confirmStringId);
            } else {
                showConfirmAnimation(confirmType, CONFIRM_STRING_NONE);
            }
        }
    }

    /**
     * Started for a result so the return from the animation reaches onActivityResult, which is
     * where a delete page removes its message.
     */
    private void showConfirmAnimation(int confirmType, int confirmStringResId) {
        Intent intent = new Intent(mWearActivity, ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, confirmType);
        if (confirmStringResId != CONFIRM_STRING_NONE) {
            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(confirmStringResId));
        }
        startActivityForResult(intent, REQUEST_CODE_ANIMATION_ACTIVITY);
    }


    private void showDeleteAutoConfirmAcitivty() {
        // Title is the delete label, content is the message subject and the action name is the
        // deleting text. A result of OK means the countdown ran out without being cancelled.
        Intent intent = AutomaticConfirmationActivity.CreateAutoConfirmAcitivtyIntent(mWearActivity, getResources().getString(R.string.delete),
                mWearMessage.mSubject, getResources().getString(R.string.deleting_mail));
        startActivityForResult(intent, REQUEST_CODE_DELETE_AUTO_CONFIRM_ACTIVITY);
    }

    /**
     * Builds the shared command item on path "/action". The caller may add more keys before
     * calling asPutDataRequest, as the reply path does with the reply text.
     */
    public PutDataMapRequest createMessageActionExtra(String action, String messageId, long mailboxKey, long accountKey) {

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/action");
        // A fresh time on each request makes every put differ from the last one, even when the
        // action and ids repeat.
        Long currentTime = new Date().getTime();
        putDataMapReq.getDataMap().putLong("data_long_time", currentTime);
        putDataMapReq.getDataMap().putString("mail_command_string_key", action);
        putDataMapReq.getDataMap().putString("wear_message_id", messageId);
        putDataMapReq.getDataMap().putLong("wear_mailbox_key", mailboxKey);
        putDataMapReq.getDataMap().putLong("wear_account_key", accountKey);
        return putDataMapReq;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the reply screen finishes without a result intent, and then nothing is
        // sent. The result code is not looked at here.
        if (requestCode == 1 && data != null) {
            String replyString = data.getStringExtra("extra_list_item_reply_content");
            PutDataMapRequest putDataMapReq = createMessageActionExtra("action_reply_message",
                                                mWearMessage.mMessageId,
                                                mWearMessage.mMailboxKey,
                                                mWearMessage.mAccountKey);
            putDataMapReq.getDataMap().putString("extra_reply_content", replyString);
            mWearActivity.sendDataToMobile(putDataMapReq.asPutDataRequest());

            showConfirmAnimation(ConfirmationActivity.SUCCESS_ANIMATION, R.string.action_success);
        } else if (requestCode == REQUEST_CODE_DELETE_AUTO_CONFIRM_ACTIVITY && resultCode == Activity.RESULT_OK) {
            showConfirmAnimation(ConfirmationActivity.SUCCESS_ANIMATION, R.string.action_success);
            mWearActivity.sendDataToMobile(createMessageActionExtra("action_delete_message",
                    mWearMessage.mMessageId, mWearMessage.mMailboxKey, mWearMessage.mAccountKey).asPutDataRequest());
        } else if (requestCode == REQUEST_CODE_ANIMATION_ACTIVITY && mActionType == DELETE_BTN) {
            // After the delete confirmation animation, remove the message from the list.
            mWearActivity.removeOneMessage(mWearMessage.mMessageId);
        }
    }
}
