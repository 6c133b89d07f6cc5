/*
 * Shows a countdown confirmation screen with a title, content and action name taken from intent
 * extras, and reports the outcome to its caller. When the 2000 ms timer runs out it finishes with
 * RESULT_OK. If the user taps the view during the countdown, it finishes with RESULT_CANCELED
 * instead. Callers should build the intent with CreateAutoConfirmAcitivtyIntent so the extra keys
 * match what onCreate reads.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.widget.TextView;

public class AutomaticConfirmationActivity extends Activity
        implements DelayedConfirmationView.DelayedConfirmationListener {

    /**
     * Countdown length in milliseconds, so the user has two seconds to cancel.
     */
    private static final int DELAYED_TIME = 2000;
    public  static final String EXTRA_CONFIRM_TITLE = "extra_confirm_title";
    public  static final String EXTRA_CONFIRM_CONTENT = "extra_confirm_content";
    public  static final String EXTRA_CONFIRM_ACTION_NAME = "extra_confirm_action_name";

    private DelayedConfirmationView mDelayedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_confirm_activity);
        mDelayedView = (DelayedConfirmationView) findViewById(R.id.delayed_confirm);
        // The listener is set before the timer starts so neither callback can be missed.
        mDelayedView.setListener(this);

        Intent intent = getIntent();
        String action_title = intent.getStringExtra(EXTRA_CONFIRM_TITLE);
        String action_content = intent.getStringExtra(EXTRA_CONFIRM_CONTENT);
        String action_name = intent.getStringExtra(EXTRA_CONFIRM_ACTION_NAME);
        TextView titleView = (TextView)findViewById(R.id.delayed_action_title);
        TextView contentView = (TextView)findViewById(R.id.delayed_action_content);
        TextView actionView = (TextView)findViewById(R.id.delayed_action_name);
        titleView.setText(action_title);
        contentView.setText(action_content);
        actionView.setText(action_name);

        mDelayedView.setTotalTimeMs(DELAYED_TIME);
        mDelayedView.start();
    }

    @Override
    public void onTimerFinished(View view) {
        // Set result to OK to delegate activity set the action successfully.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onTimerSelected(View view) {
        // A tap during the countdown counts as cancelling the action.
        mDelayedView.reset();
        // Return to the list view.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Arguments go in the order title, content, action name. ActionFragment passes the delete
     * label, the message subject and the deleting-mail text.
     */
    public static Intent CreateAutoConfirmAcitivtyIntent(Context context,
                                                         String actionTitle, String actionContent, String actionName) {
        Intent intent = new Intent(context, AutomaticConfirmationActivity.class);
        intent.putExtra(EXTRA_CONFIRM_TITLE, actionTitle);
        intent.putExtra(EXTRA_CONFIRM_CONTENT, actionContent);
        intent.putExtra(EXTRA_CONFIRM_ACTION_NAME, actionName);
        return intent;
    }
}
