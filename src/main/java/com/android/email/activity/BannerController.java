/*
 * Shows a one-line status banner at the top of a content header and slides it out of view again.
 * The banner is inflated once in the constructor and inserted into a parent by attachToParent,
 * which starts it hidden above the top edge. show fills in text, time, icon and colours, snaps it
 * into view and may arm a delayed auto-dismiss. dismiss animates it back up. Vertical position is
 * the top margin of the banner's layout params, which setBannerYAnim writes and getBannerTopMargin
 * reads.
 */
package com.android.email.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.utility.Utility;

import java.text.DateFormat;

public class BannerController {
    /**
     * Shared by every banner animation so that each slide decelerates toward its end position.
     */
    private static final TimeInterpolator sInterpolator = new DecelerateInterpolator(1.5f);
    /**
     * Set by show for type 1 only; while true, a tap on the banner does not dismiss it.
     */
    boolean mBlocksDismiss;
    final Context mContext;
    private final int mBannerHeight;
    private final View mBannerView;
    private final TextView mSubjectView;
    private final TextView mTimeView;
    private final ImageView mIconView;
    private Animator mAnimator = null;
    private boolean mShowing = false;
    private Handler handler = new Handler();
    private final long mDismissDelay = 20000;
    /**
     * Posted on handler for the auto-dismiss; it hops to the UI thread, so mContext must be an
     * Activity or the cast fails.
     */
    private Runnable mDismissRunnable = new Runnable() {
        public void run() {
            ((Activity) BannerController.this.mContext).runOnUiThread(new Runnable() {
                public void run() {
                    BannerController.this.dismiss();
                }
            });
        }
    };

    /**
     * Public because ObjectAnimator sets the "bannerYAnim" property by calling this setter; the
     * view must already have margin layout params, which attachToParent provides.
     */
    public void setBannerYAnim(int value) {
        ((ViewGroup.MarginLayoutParams) this.mBannerView.getLayoutParams()).topMargin = value;
        this.mBannerView.requestLayout();
    }

    /**
     * Cancels any running slide first so two animators never write the margin at once, then
     * animates for 100 ms from the current margin to newTop.
     */
    private void animateBannerY(int newTop) {
        Animator animator = this.mAnimator;
        if (animator != null) {
            animator.cancel();
        }
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofInt("bannerYAnim", getBannerTopMargin(), newTop)).setDuration(100);
        anim.setInterpolator(sInterpolator);
        this.mAnimator = anim;
        this.mAnimator.start();
    }

    /**
     * Builds the time followed by a space and the date, both formatted with the device's locale
     * and 12/24-hour settings.
     */
    private String formatDateTime(long time) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.mContext);
        StringBuilder formatDateTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(this.mContext).format(Long.valueOf(time)));
        formatDateTime.append(" ");
        formatDateTime.append(dateFormat.format(Long.valueOf(time)));
        return formatDateTime.toString();
    }

    private int getBannerTopMargin() {
        return ((ViewGroup.MarginLayoutParams) this.mBannerView.getLayoutParams()).topMargin;
    }

    /**
     * Drops a pending auto-dismiss; removing one that was never posted has no effect.
     */
    private void cancelAutoDismiss() {
        this.handler.removeCallbacks(this.mDismissRunnable);
    }

    public BannerController(Context context) {
        this.mContext = context;
        this.mBannerView = ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.conversation_banner, (ViewGroup) null);
        this.mBannerView.setBackgroundColor(ThemeUtils.getBackgroundColor());
        this.mIconView = (ImageView) this.mBannerView.findViewById(R.id.banner_icon);
        if (ThemeUtils.isDarkTheme()) {
            this.mIconView.setColorFilter(ThemeUtils.getColor2(this.mContext, R.color.text_color_grey), PorterDuff.Mode.SRC_IN);
        }
        this.mSubjectView = (TextView) this.mBannerView.findViewById(R.id.banner_text);
        this.mSubjectView.setSelected(true);
        this.mTimeView = (TextView) this.mBannerView.findViewById(R.id.banner_time);
        // The banner is this many pixels tall, and a top margin of minus this height hides it
        // fully.
        this.mBannerHeight = this.mContext.getResources().getDimensionPixelSize(R.dimen.cabHeight);
        // When the banner is persistent, no tap listener is set and only dismiss() or a new show()
        // changes it.
        if (!Utility.isBannerPersistent()) {
            this.mBannerView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!BannerController.this.mBlocksDismiss) {
                        BannerController.this.dismiss();
                    }
                }
            });
        }
    }

    // Returns true if the banner content changed; type 2 without a timestamp dismisses the banner.
    public boolean show(long id, String text, long timeStamp, int type) {
        String lastSynced;
        // A type 2 banner has nothing to show without a sync time, so it hides the banner and
        // reports no change.
        if (timeStamp == 0 && type == 2) {
            dismiss();
            return false;
        }
        if (timeStamp == 0) {
            lastSynced = "none";
        } else {
            lastSynced = formatDateTime(timeStamp);
        }
        // The old timer is cleared and, for types 0 and 2, a new 20-second one is armed before the
        // unchanged-content check, so repeating the same banner still pushes back its
        // auto-dismiss.
        cancelAutoDismiss();
        if (!Utility.isBannerPersistent() && (type == 0 || type == 2)) {
            this.handler.postDelayed(this.mDismissRunnable, 20000);
        }
        // Only type 2 displays a time, so the comparison below uses an empty string for the
        // others.
        String shownTime = (type == 0 || type == 1) ? "" : lastSynced;
        // Content counts as unchanged only if the banner is showing, text and time match, the
        // dismiss-blocking flag matches type 1 and the icon is hidden exactly when type is 0.
        if (this.mShowing && text.equals(this.mSubjectView.getText().toString()) && shownTime.equals(this.mTimeView.getText().toString())
                && this.mBlocksDismiss == (type == 1) && (this.mIconView.getVisibility() == 8) == (type == 0)) {
            return false;
        }
        this.mShowing = true;
        switch (type) {
            case 0:
                this.mIconView.setVisibility(8);
                this.mTimeView.setText((CharSequence) null);
                this.mSubjectView.setTextColor(this.mContext.getResources().getColor(R.color.banner_text_color));
                this.mTimeView.setTextColor(this.mContext.getResources().getColor(R.color.banner_text_color));
                this.mBlocksDismiss = false;
                break;
            case 1:
                this.mIconView.setVisibility(0);
                this.mTimeView.setText((CharSequence) null);
                this.mSubjectView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getTextColor() : this.mContext.getResources().getColor(R.color.banner_error_text_color));
                this.mTimeView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getTextColor() : this.mContext.getResources().getColor(R.color.banner_error_text_color));
                this.mBlocksDismiss = true;
                break;
            case 2:
                this.mIconView.setVisibility(0);
                this.mTimeView.setText(lastSynced);
                this.mSubjectView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getTextColor() : this.mContext.getResources().getColor(R.color.banner_error_text_color));
                this.mTimeView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getTextColor() : this.mContext.getResources().getColor(R.color.banner_error_text_color));
                this.mBlocksDismiss = false;
                break;
        }
        this.mSubjectView.setText(text);
        Animator animator = this.mAnimator;
        if (animator != null) {
            animator.cancel();
        }
        // Shows the banner at once at its final position, with no slide in; dismiss is the only
        // animated move.
        setBannerYAnim(0);
        return true;
    }

    /**
     * Must run before show, dismiss or setBannerYAnim, since the banner only gets layout params
     * here. It is added as the parent's first child, full width and mBannerHeight tall, and starts
     * hidden.
     */
    protected void attachToParent(View contentHeaderParent) {
        ((ViewGroup) contentHeaderParent).addView(this.mBannerView, 0, new LinearLayout.LayoutParams(-1, this.mBannerHeight));
        this.mSubjectView.setGravity(16);
        this.mTimeView.setGravity(16);
        setBannerYAnim(-this.mBannerHeight);
    }

    public void dismiss() {
        // Repeated calls do nothing once hidden, so the slide out runs only once per show.
        if (this.mShowing) {
            this.mShowing = false;
            animateBannerY(-this.mBannerHeight);
            cancelAutoDismiss();
        }
    }
}
