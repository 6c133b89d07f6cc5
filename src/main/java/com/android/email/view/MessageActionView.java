/*
 * Action bar of five image buttons (reply, reply all, forward, read toggle, favorite toggle) that
 * forwards each click to a replaceable callback and picks icons by the current theme.
 * onFinishInflate must run first: it finds the buttons, sets the starting icons and background,
 * and registers this view as their click listener. setButtonStates has effect only after that step
 * has found the read-toggle button. Until setCallback is given a non-null callback, clicks reach
 * the shared empty callback and do nothing.
 */
package com.android.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.email.utils.ThemeUtils;

public class MessageActionView extends LinearLayout implements View.OnClickListener {
    /**
     * False until onFinishInflate finds the read-toggle button; it stops setButtonStates from
     * touching buttons that were never looked up.
     */
    private boolean buttonsReady;
    private ImageButton readToggleButton;
    private ImageButton favoriteToggleButton;
    private ImageButton replyButton;
    private ImageButton replyAllButton;
    private ImageButton forwardButton;
    private LinearLayout mContainer;
    private MessageActionView$Callback mCallback = MessageActionView$EmptyCallback.EMPTY;

    public MessageActionView(Context context) {
        super(context);
    }

    public MessageActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallback(MessageActionView$Callback callback) {
        // null falls back to the shared empty callback, so onClick never needs a null check.
        this.mCallback = callback == null ? MessageActionView$EmptyCallback.EMPTY : callback;
    }

    /**
     * Sets each toggle's enabled state and icon. The icon depends on two things: the flag (read or
     * unread, favorite or not) and whether ThemeUtils.currentTheme is the default theme string.
     * Before inflation has found the buttons, the call does nothing.
     */
    public void setButtonStates(boolean readToggleEnabled, boolean isRead, boolean favoriteToggleEnabled, boolean isFavorite) {
        if (this.buttonsReady) {
            this.readToggleButton.setEnabled(readToggleEnabled);
            // The outer condition picks the read or unread icon pair; the inner one picks the
            // default-theme or other-theme member of that pair.
            this.readToggleButton.setImageResource(isRead ? "com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837548 : 2130837549 : "com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837552 : 2130837553);
            this.favoriteToggleButton.setEnabled(favoriteToggleEnabled);
            this.favoriteToggleButton.setImageResource(isFavorite ? "com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837538 : 2130837539 : "com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837542 : 2130837543);
        }
    }

    @Override
    public void onClick(View v) {
        // The ids match the ones used to find each button in onFinishInflate; any other view id is
        // ignored.
        switch (v.getId()) {
            case 2131755314:
                this.mCallback.onReplyClicked();
                return;
            case 2131755315:
                this.mCallback.onReplyAllClicked();
                return;
            case 2131755316:
                this.mCallback.onForwardClicked();
                return;
            case 2131755317:
                this.mCallback.onReadToggleClicked();
                return;
            case 2131755318:
                this.mCallback.onFavoriteToggleClicked();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.readToggleButton = (ImageButton) findViewById(2131755317);
        // A layout without the read-toggle button leaves buttonsReady false and registers no click
        // listeners at all.
        if (this.readToggleButton == null) {
            this.buttonsReady = false;
            return;
        }
        // The starting icons are the same ones setButtonStates uses for the read and favorite
        // states.
        this.readToggleButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837548 : 2130837549);
        this.mContainer = (LinearLayout) findViewById(2131755313);
        // The background color comes from the theme, not from the layout.
        this.mContainer.setBackgroundColor(ThemeUtils.getBackgroundColor());
        this.replyButton = (ImageButton) findViewById(2131755314);
        this.replyAllButton = (ImageButton) findViewById(2131755315);
        this.forwardButton = (ImageButton) findViewById(2131755316);
        // Only the dark theme replaces the reply, reply-all and forward icons; other themes keep
        // the layout's icons.
        if (ThemeUtils.isDarkTheme()) {
            this.replyButton.setImageResource(2130837660);
            this.replyAllButton.setImageResource(2130837663);
            this.forwardButton.setImageResource(2130837654);
        }
        this.buttonsReady = true;
        this.favoriteToggleButton = (ImageButton) findViewById(2131755318);
        this.favoriteToggleButton.setImageResource("com.android.email.utils.defaultTheme".equals(ThemeUtils.currentTheme) ? 2130837538 : 2130837539);
        // Listeners are registered last, after every button has been looked up and given its icon.
        this.replyButton.setOnClickListener(this);
        this.replyAllButton.setOnClickListener(this);
        this.forwardButton.setOnClickListener(this);
        this.readToggleButton.setOnClickListener(this);
        this.favoriteToggleButton.setOnClickListener(this);
    }
}
