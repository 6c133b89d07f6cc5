package com.android.email.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.email.R;

/**
 * The two-pane screen's panes, side by side: the message list, and the message with a prev/next
 * bar above and below it. On a wide screen both show; on a narrow one the message covers the
 * list. Modes: 0 the list alone, 1 the message alone, 2 list and message, 4 search results.
 * The list pane is also the search pane: it shows a mailbox's list or a search's results, and
 * counts as visible whenever the message does not cover it.
 */
public class ThreePaneLayout extends LinearLayout {
    public static final int MODE_LIST = 0;
    public static final int MODE_MESSAGE = 1;
    public static final int MODE_LIST_AND_MESSAGE = 2;
    public static final int MODE_SEARCH = 4;

    /** Pane flags: the message pane shows; the list is hidden; the list (search) pane shows. */
    public static final int FLAG_MESSAGE_VISIBLE = 1;
    public static final int FLAG_LIST_HIDDEN = 2;
    public static final int FLAG_SEARCH_VISIBLE = 4;

    private View mListPane;
    private View mMessagePane;
    private MessageCommandButtonView mTopCommandButtons;
    private MessageCommandButtonView mBottomCommandButtons;
    private ThreePaneLayout$Callback mCallback;
    private int mPaneMode = MODE_LIST;

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mListPane = findViewById(R.id.message_list_container);
        mMessagePane = findViewById(R.id.message_pane);
        mTopCommandButtons = (MessageCommandButtonView) findViewById(R.id.message_command_buttons);
        mBottomCommandButtons =
                (MessageCommandButtonView) findViewById(R.id.message_command_buttons_bottom);
        applyMode();
    }

    public void setCallback(ThreePaneLayout$Callback callback) {
        mCallback = callback;
    }

    /** Both panes fit side by side in landscape. */
    public boolean isMultiPane() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public int getPaneMode() {
        return mPaneMode;
    }

    public int getPaneFlags() {
        int flags = 0;
        if (mPaneMode == MODE_MESSAGE || mPaneMode == MODE_LIST_AND_MESSAGE) {
            flags |= FLAG_MESSAGE_VISIBLE;
        }
        if (mPaneMode == MODE_MESSAGE) {
            flags |= FLAG_LIST_HIDDEN;
        } else {
            flags |= FLAG_SEARCH_VISIBLE;
        }
        return flags;
    }

    public boolean isMessageVisible() {
        return (getPaneFlags() & FLAG_MESSAGE_VISIBLE) != 0;
    }

    public boolean isSearchPaneVisible() {
        return (getPaneFlags() & FLAG_SEARCH_VISIBLE) != 0;
    }

    /** The message fills the screen, with no list beside it. */
    public boolean isSingleMessageView() {
        return mPaneMode == MODE_MESSAGE;
    }

    public void showMessagePane() {
        setPaneMode(isMultiPane() ? MODE_LIST_AND_MESSAGE : MODE_MESSAGE);
    }

    public void showSearchPane() {
        setPaneMode(MODE_SEARCH);
    }

    /** Closes the message pane; false when it was not open. */
    public boolean collapseMessagePane() {
        if (!isMessageVisible()) {
            return false;
        }
        setPaneMode(MODE_LIST);
        return true;
    }

    /** A list that can't be used (e.g. while its search is rebuilt) takes no touches. */
    public void setListPaneEnabled(boolean enabled) {
        mListPane.setEnabled(enabled);
        mListPane.setAlpha(enabled ? 1f : 0.5f);
    }

    public MessageCommandButtonView getTopCommandButtons() {
        return mTopCommandButtons;
    }

    public MessageCommandButtonView getBottomCommandButtons() {
        return mBottomCommandButtons;
    }

    public int getMessageListContainerId() {
        return R.id.message_list_container;
    }

    public int getMessageViewContainerId() {
        return R.id.message_view_container;
    }

    private void setPaneMode(int mode) {
        if (mode == mPaneMode) {
            return;
        }
        final int previousFlags = getPaneFlags();
        mPaneMode = mode;
        applyMode();
        if (mCallback != null) {
            mCallback.onPaneStateChanged(previousFlags);
        }
    }

    private void applyMode() {
        final boolean message = isMessageVisible();
        mListPane.setVisibility(mPaneMode == MODE_MESSAGE ? GONE : VISIBLE);
        mMessagePane.setVisibility(message ? VISIBLE : GONE);
        ((LayoutParams) mListPane.getLayoutParams()).weight = message ? 2 : 1;
        ((LayoutParams) mMessagePane.getLayoutParams()).weight = 3;
        requestLayout();
    }
}
