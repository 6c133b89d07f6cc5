/*
 * Provides a previous/next command bar for message viewing that forwards button taps to a
 * Callback, and on request updates the buttons and a position label. onFinishInflate looks up the
 * child views after inflation; if the prev button is absent, hasButtons stays false and
 * updateButtons does nothing. Each icon is chosen by comparing the current theme name with the
 * default theme's name, which selects one of two drawable variants. The callback defaults to a
 * no-op, so taps before setCallback are ignored.
 */
package com.android.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.utils.ThemeUtils;

public class MessageCommandButtonView extends LinearLayout implements View.OnClickListener {

    private LinearLayout buttonBar;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView pageLabel;

    /**
     * Never null: setCallback replaces null with the shared no-op instance.
     */
    private Callback callback = EmptyCallback.EMPTY;
    private boolean hasButtons;

    public interface Callback {
        void onPrevious();

        void onNext();
    }

    public MessageCommandButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageCommandButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageCommandButtonView(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback == null ? EmptyCallback.EMPTY : callback;
    }

    /**
     * Enables each button from its flag, and each arrow flag selects one of two icons for its
     * button. The label shows a 1-based position: curItem 0 with itemsSize 5 formats the string
     * with 1 and 5. When itemsSize is 0 the label is set to empty.
     */
    public void updateButtons(boolean hasPrevious, boolean backArrow, boolean hasNext, boolean forwardArrow, int curItem, int itemsSize) {
        if (hasButtons) {
            prevButton.setEnabled(hasPrevious);
            if (backArrow) {
                prevButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_up_np : R.drawable.asus_ic_msg_up_np_default);
            } else {
                prevButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_left_np : R.drawable.asus_ic_msg_left_np_default);
            }

            nextButton.setEnabled(hasNext);
            if (forwardArrow) {
                nextButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_down : R.drawable.asus_ic_msg_down_default);
            } else {
                nextButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_right : R.drawable.asus_ic_msg_right_default);
            }

            String indicate = "";
            if (itemsSize != 0) {
                indicate = getContext().getResources().getString(R.string.message_index_above_msg__indicate, curItem + 1, itemsSize);
            }
            pageLabel.setText(indicate);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.prev:
                callback.onPrevious();
                break;
            case R.id.next:
                callback.onNext();
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        prevButton = (ImageButton) findViewById(R.id.prev);
        // With no prev button the bar stays inert, and the other views and listeners are never set
        // up.
        if (prevButton == null) {
            hasButtons = false;
            return;
        }
        prevButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_up_np : R.drawable.asus_ic_msg_up_np_default);
        buttonBar = (LinearLayout) findViewById(R.id.bottom_bar);
        buttonBar.setBackgroundColor(ThemeUtils.getBackgroundColor());
        hasButtons = true;

        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? R.drawable.asus_ic_msg_down : R.drawable.asus_ic_msg_down_default);
        pageLabel = (TextView) findViewById(R.id.file_have_read);
        pageLabel.setTextColor(ThemeUtils.getTextColor());

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Shared no-op callback used as the default.
     */
    static class EmptyCallback implements Callback {
        public static final Callback EMPTY = new EmptyCallback();

        private EmptyCallback() {
        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onNext() {

        }
    }
}
