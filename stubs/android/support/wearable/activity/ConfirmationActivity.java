// Stand-in for the Android Wear support library's android.support.wearable.activity.ConfirmationActivity:
// shows a success, failure or open-on-phone sign with an optional message for a moment, then closes.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    private static final long DISPLAY_TIME_MS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The sign is a fixed system icon chosen by type, and any unknown type shows the success
        // icon, whereas the library's ConfirmationActivity plays an animation.
        ImageView sign = new ImageView(this);
        if (type == FAILURE_ANIMATION) {
            sign.setImageResource(android.R.drawable.ic_delete);
        } else if (type == OPEN_ON_PHONE_ANIMATION) {
            sign.setImageResource(android.R.drawable.ic_menu_send);
        } else {
            sign.setImageResource(android.R.drawable.checkbox_on_background);
        }
        layout.addView(sign);
        if (message != null) {
            TextView text = new TextView(this);
            text.setGravity(Gravity.CENTER);
            text.setText(message);
            layout.addView(text);
        }
        setContentView(layout);
        mHandler.postDelayed(mFinish, DISPLAY_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mFinish);
        super.onDestroy();
    }
}
