/*
 * Shows a mailbox's messages as an expandable list. Each group row can open into child rows, which
 * loader 0 fetches through mChildLoaderCallback when the group is expanded; loader -1, run through
 * mLoaderCallbacks, drives the main list. The shared state is mListContext (read lazily from the
 * arguments), mAccount, mMailbox and mAdapter, plus mCurrentSubject, which holds the key of the
 * one expanded group. Around the list sit multi-select action mode, long-press actions, a footer
 * state machine (computeFooterState, updateFooterView, handleFooterClick), stylus hover previews
 * and a sync progress bar. onCreate builds the adapter and managers before onCreateView and
 * onActivityCreated wire the views and start loading. onDestroyView saves the scroll position that
 * restoreScrollPosition later uses once.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.email.Controller;
import com.android.email.MessageListContext;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.RefreshManager;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.MailboxSettings;
import com.android.email.floatingactionbutton.FloatingActionButton;
import com.android.email.utils.EmailLog;
import com.android.email.utils.FeatureHighlightUtilities;
import com.android.email.utils.PermissionUtils;
import com.android.email.utils.ThemeUtils;
import com.android.email.utils.Utils;
import com.android.email.view.GuildLinePopup;
import com.android.emailcommon.Logging;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.MessageFilter;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.EmailAsyncTask.Tracker;
import com.android.emailcommon.utility.Utility;
import com.teltario.analytics.EventSender;
import com.teltario.commonui.syncprogress.SyncProgressTracker;
import com.teltario.commonui.syncprogress.SyncProgressTracker$SyncProgressTrackerListener;
import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ExpandableMessageListFragment extends ExpandableListFragment implements View.OnHoverListener, View.OnTouchListener, AbsListView.OnScrollListener, EmailDialogFragment.Callback, GroupedMessagesAdapter$Callback, MessageLongPressDialogFragment.Callback, MoveMessageToDialog$Callback, SingleChildAdapterV2.Callback, SyncProgressTracker$SyncProgressTrackerListener {
    /**
     * Packed position of group -1, used as the "nothing to restore" marker for mRestoredPosition;
     * restoreScrollPosition does nothing while the field holds this value.
     */
    private static final long NO_GROUP_POSITION = ExpandableListView.getPackedPositionForGroup(-1);
    public static boolean sShowDebugInfo = false;
    /**
     * True only in touch-scroll state (1); while it is set, getSectionPosition returns group
     * indexes unconverted.
     */
    private boolean isScrolling;
    FloatingActionButton floatingActionButton;
    private boolean mFragmentReattached;
    private boolean mFabVisible;
    /**
     * Runs on the background HandlerThread built in onCreate; onScrollStateChanged reposts a
     * delayed task here on every state change, and onDestroy quits the looper and drops pending
     * callbacks.
     */
    private Handler mScrollHandler;
    private Looper mScrollLooper;
    private ExpandableMessageListFragment$VIPContentObserver mVipObserver;
    Activity mActivity;
    Controller mController;
    LoaderManager mLoaderManager;
    private RefreshManager mRefreshManager;
    /**
     * Resource id names of action-mode menu items that may carry a feature highlight;
     * applyActionModeIcons turns each name into an id with getIdentifier.
     */
    HashSet mActionMenuItemNames;
    private MenuItem mFlagMenuItem;
    Account mAccount;
    Mailbox mMailbox;
    private Mailbox mParentMailbox;
    /**
     * Read by computeFooterState: when neither more local rows nor a refresh is pending, a small
     * plain mailbox gets the refresh footer (state 2).
     */
    boolean mCanLoadMore;
    boolean mIsRefreshing;
    /**
     * Gates requestRefresh and setManualSyncRequested; while false, neither reaches the
     * RefreshManager.
     */
    boolean mRefreshEnabled;
    ExpandableMessageListFragment$HoverBuilder mHoverHelper;
    GuildLinePopup mGuideLinePopup;
    Context mAppContext;
    /**
     * Footer highlight names; any one still due makes the footer's highlight marker visible.
     */
    private HashSet mFooterFeatureNames;
    boolean mIsTablet;
    private SyncProgressTracker mSyncProgressTracker;
    private SyncProgressTracker$SyncProgressTrackerListener mSyncProgressListener;
    MessageListContext mListContext;
    GroupedMessagesAdapter mAdapter;
    View mRootView;
    ExpandableListView mListView;
    View mFooterView;
    private View mLoadingFooter;
    private TextView mFooterText;
    private TextView mLoadingText;
    private View mFooterIcon;
    private View mLoadingProgress;
    /**
     * 0 no footer, 1 offline load of more local rows, 2 ask the server for more, 3 open the remote
     * search in its account, 4 widen the sync window; the click handling in handleFooterClick
     * follows the same numbering.
     */
    private int mFooterState;
    private ViewGroup mEmptyViewContainer;
    private Drawable mFooterDrawable;
    /**
     * List view state saved in onPause and read back from the bundle in restoreInstanceState.
     */
    private Parcelable mListState;
    ActionMode mActionMode;
    private ExpandableMessageListFragment$SelectionModeCallback mSelectionCallback;
    /**
     * Never null: setCallback swaps a null argument for EMPTY, so callers invoke mCallback without
     * checks.
     */
    ExpandableMessageListFragment$Callback mCallback = ExpandableMessageListFragment$EmptyCallback.EMPTY;
    /**
     * Holds this fragment's async tasks so onStop can cancel them all at once.
     */
    final EmailAsyncTask.Tracker mAsyncTracker = new EmailAsyncTask.Tracker();
    private final ExpandableMessageListFragment$RefreshListener mRefreshListener = new ExpandableMessageListFragment$RefreshListener(this);
    private long mSelectedMessageId = -1L;
    /** The mailbox and message of an invitation waiting for the calendar permission. */
    private long[] mPendingOpen;
    /**
     * Packed position of the first visible row and its pixel top, taken in onDestroyView or from
     * the saved bundle, and used at most once by restoreScrollPosition.
     */
    private long mRestoredPosition = NO_GROUP_POSITION;
    private int mRestoredOffset = 0;
    /**
     * When it is false at onActivityCreated, the footer is rebuilt at once and the flag goes back
     * to true; readRestoreFlags defaults it to true.
     */
    boolean mresetListFlag = true;
    /**
     * isGroupSelected returns true when a count exceeds this; at -1 every non-negative count
     * passes (0 > -1).
     */
    float mCountThreshold = -1.0F;
    /**
     * Key (subject or display name) of the expanded group, or null when no group is expanded;
     * onItemClicked compares taps against it.
     */
    String mCurrentSubject = null;
    String mRestoredSubject = null;
    boolean mHasCreated = false;
    private boolean mViewCreated = false;
    private boolean mResumed = false;
    private boolean mSelectionLocked = false;
    private boolean mRefreshVisible = false;
    boolean mCanCompose = false;
    boolean mPendingScroll = false;
    private boolean mSyncBarVisible = false;
    boolean mFooterEnabled = false;
    boolean mIsConnected = true;
    boolean mLoadingMore = false;
    /**
     * Starts at 300 and grows by 300 on each offline footer tap; it is saved in the bundle and
     * read back in onCreateView.
     */
    int mNumMessagesToLoad = 300;
    /**
     * -1 keeps hasMessageLimit false; any positive value makes isShowingInbox check the loaded
     * mailbox's type instead of looking up the inbox.
     */
    int mNewMessageCount = -1;
    /**
     * Mirrors the AbsListView scroll state; hover previews run only while it is 0 (idle).
     */
    int mScrollState = 0;
    private boolean mIsStylusSupported = false;
    private boolean mIsHoverSupported = false;
    /**
     * In a local search, once this many rows are loaded and more can be loaded, the search footer
     * is dropped.
     */
    private int mMaxLoadCount = 100;
    private long mLastScrollTime = -1L;
    private final ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableMessageListFragment$6(this);
    private final ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableMessageListFragment$7(this);
    private final AdapterView.OnItemClickListener mItemClickListener = new ExpandableMessageListFragment$8(this);
    private final View.OnClickListener mFooterClickListener = new ExpandableMessageListFragment$9(this);
    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new ExpandableMessageListFragment$10(this);
    final LoaderManager.LoaderCallbacks mLoaderCallbacks = new ExpandableMessageListFragment$11(this);
    private final ExpandableMessageListFragment$ChildLoaderCallback mChildLoaderCallback = new ExpandableMessageListFragment$ChildLoaderCallback(this);

    /**
     * Stores the context under "listContext", the key ensureArguments reads, so a fragment the
     * framework recreates from its arguments gets the same context back.
     */
    public static ExpandableMessageListFragment newInstance(final MessageListContext messageListContext) {
        final ExpandableMessageListFragment expandableMessageListFragment = new ExpandableMessageListFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable("listContext", messageListContext);
        expandableMessageListFragment.setArguments(arguments);
        return expandableMessageListFragment;
    }

    /** Makes the overflow menu show its item icons through the hidden MenuBuilder API. */
    void showOptionalMenuIcons(final Menu obj) {
        if (obj != null) {
            // Only a menu whose runtime class is named MenuBuilder is changed; any other Menu is
            // left as it is.
            if (obj.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    final Method method = obj.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(obj, true);
                }
                catch (NoSuchMethodException ex) {
                    EmailLog.e("MailApp", "onPrepareActionMode", ex);
                }
                catch (Exception ex2) {
                    throw new RuntimeException(ex2);
                }
            }
        }
    }

    private void setSyncIntervalText(final TextView textView) {
        if (textView != null) {
            // Below the protocol default, the label names the next lookback step; at or above it,
            // it names -3, the value updateSyncInterval writes past the default. With a default of
            // 7, lookback 5 gives the label for 6 and lookback 7 gives the label for -3.
            final int interval = this.mAccount.getSyncLookback();
            String label;
            if (interval < this.getDefaultSyncInterval()) {
                label = MailboxSettings.getIntervalLabel(this.mActivity, interval + 1);
            }
            else {
                label = MailboxSettings.getIntervalLabel(this.mActivity, -3);
            }
            // The label is lowercased before it goes into the format string; showing the text also
            // reveals any due footer highlight.
            textView.setText(String.format(this.mActivity.getResources().getString(2131165650), label.toLowerCase()));
            this.showFeatureHighlights();
        }
    }

    /**
     * Collects the selected rows from the group cursor and the child cursor into id→item entries
     * and tracks whether every one is already set. It then starts one task with !allSet as the
     * target, so a fully set selection is cleared and a mixed one is set. For example, with three
     * selected rows of which two are set, allSet is false and true is passed.
     */
    private void toggleSelectedItems(final Set set, final ExpandableMessageListFragment$MultiToggleHelper helper) {
        final boolean threaded = this.getListContext().isThreaded();
        final Cursor cursor = this.mAdapter.getCursor();
        final Cursor childCursor = this.mAdapter.getChildCursor();
        if (cursor != null && !cursor.isClosed()) {
            final HashMap hashMap = new HashMap();
            boolean allSet = true;
            // When the adapter supplies group ids, index i in the array matches cursor position i,
            // so rows are reached directly instead of by scanning.
            final long[] groupIds = this.mAdapter.getGroupIds(false);
            final int sortColumnIndex = this.getSortColumnIndex();
            if (groupIds != null) {
                for (int i = 0; i < groupIds.length; ++i) {
                    final long id = groupIds[i];
                    // The expanded group's own row is skipped; its messages are covered by the
                    // child-cursor pass below.
                    if (set.contains(id) && cursor.moveToPosition(i) && i != this.mAdapter.getChildGroupPosition()) {
                        boolean value;
                        // In threaded mode a group row uses helper.isFlagged and column 16, split
                        // on commas, so the task covers every id in the row. Otherwise it uses
                        // helper.isRead and a one-element array holding the row id.
                        if (threaded) {
                            value = helper.isFlagged(cursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, cursor.getString(16).split(","), value));
                        }
                        else {
                            value = helper.isRead(cursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, String.valueOf(id).split(","), value));
                        }
                        allSet = allSet && value;
                    }
                }
            }
            else {
                // Without an id array, the whole cursor is scanned from before the first row; in
                // threaded mode the row whose sort column equals mCurrentSubject (the expanded
                // group) is skipped.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (threaded && cursor.getString(sortColumnIndex).equals(this.mCurrentSubject)) {
                        continue;
                    }
                    final long id = cursor.getInt(0);
                    if (set.contains(id)) {
                        boolean value;
                        if (threaded) {
                            value = helper.isFlagged(cursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, cursor.getString(16).split(","), value));
                        }
                        else {
                            value = helper.isRead(cursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, String.valueOf(id).split(","), value));
                        }
                        allSet = allSet && value;
                    }
                }
            }
            // Child rows count only when a sort column exists (sort field 1 or 4) and the child
            // cursor is open; they always use helper.isRead.
            if (sortColumnIndex >= 0 && childCursor != null && !childCursor.isClosed()) {
                final long[] childIds = this.mAdapter.getChildIds(false);
                if (childIds != null) {
                    for (int k = 0; k < childIds.length; ++k) {
                        final long id = childIds[k];
                        if (set.contains(id) && childCursor.moveToPosition(k)) {
                            final boolean value = helper.isRead(childCursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, String.valueOf(id).split(","), value));
                            allSet = allSet && value;
                        }
                    }
                }
                else {
                    childCursor.moveToPosition(-1);
                    while (childCursor.moveToNext()) {
                        final long id = childCursor.getInt(0);
                        if (set.contains(id)) {
                            final boolean value = helper.isRead(childCursor);
                            hashMap.put(id, new ExpandableMessageListFragment$MultiGroupingToggleItem(this, String.valueOf(id).split(","), value));
                            allSet = allSet && value;
                        }
                    }
                }
            }
            // When no selected id matched a row, no task is started.
            if (!hashMap.isEmpty()) {
                EmailAsyncTask.runAsyncParallel(new ExpandableMessageListFragment$3(this, hashMap, !allSet, helper));
            }
        }
    }

    /**
     * Targets this fragment so the dialog's choice comes back through the Callback methods; an
     * IllegalStateException from show (for example after state was saved) is printed and the
     * dialog is dropped.
     */
    void showLongPressDialog(final long[] array, final long n, final String s, final int n2) {
        final MessageLongPressDialogFragment instance = MessageLongPressDialogFragment.newInstance(array, n, s, n2);
        instance.setTargetFragment(this, 0);
        try {
            instance.show(this.getFragmentManager(), "dialog");
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the options menu only when the flag actually changes.
     */
    private void setOptionsMenuVisible(final boolean mRefreshVisible) {
        if (mRefreshVisible != this.mRefreshVisible) {
            this.mRefreshVisible = mRefreshVisible;
            this.mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * When b is true, clears the account's new-message count; mResumed tells the
     * NotificationController whether the account is on screen.
     */
    private void updateNotificationState(final boolean b) {
        final long accountId = this.getAccountId();
        this.getMailboxId();
        if (b) {
            Utility.clearNewMessageCount(this.mActivity, accountId);
        }
        NotificationController.getInstance(this.mActivity).setPendingAccount(this.mResumed, accountId);
    }

    /**
     * Finds id n among the group ids. If that row is itself unread it stops; otherwise it walks
     * forward to the first row whose column 7 is zero and scrolls that group to the top.
     */
    private void findNextUnreadMessage(final long n) {
        final Cursor cursor = this.mAdapter.getCursor();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        try {
            final long[] groupIds = this.mAdapter.getGroupIds(true);
            boolean found = false;
            for (int i = 0; i < groupIds.length; ++i) {
                if (groupIds[i] == n) {
                    found = cursor.moveToPosition(i);
                    // Column 7 is zero for messages that are still unread.
                    if (cursor.getInt(7) == 0) {
                        EmailLog.d("MailApp", "findNextUnread() called on unread Message");
                        return;
                    }
                    break;
                }
            }
            // found stays false when the id is absent or moveToPosition fails, and nothing
            // scrolls.
            if (!found) {
                EmailLog.w("MailApp", "Cannot found current Message during findNextUnread()");
                return;
            }
            boolean unreadFound = true;
            // Hitting the end of the cursor before finding an unread row leaves the list where it
            // is.
            do {
                if (!cursor.moveToNext()) {
                    unreadFound = false;
                    break;
                }
            } while (cursor.getInt(7) != 0);
            if (!unreadFound) {
                EmailLog.d("MailApp", "findNextUnread() called, but no unread Messages found");
                return;
            }
            this.scrollToPosition(cursor.getPosition(), -1, 0);
        }
        catch (StaleDataException ex) {
            EmailLog.w("MailApp", "Cursor closed during findNextUnread()");
        }
    }

    /**
     * Runs the sender lookup as a parallel async task.
     */
    private void findSender(final long n) {
        new ExpandableMessageListFragment$MessageFilterTask(this, n, this).executeParallel(new Void[0]);
    }

    /**
     * Keeps mFlagMenuItem for later use. Each named item that exists and is visible gets a
     * highlight icon while its highlight is still due. On tablets the flag item instead gets one
     * SDK-dependent icon pair while due and another pair once the highlight is used up.
     */
    void applyActionModeIcons(final Menu menu) {
        this.mFlagMenuItem = menu.findItem(2131755584);
        for (final String name : (HashSet<String>) this.mActionMenuItemNames) {
            final MenuItem item = menu.findItem(this.getResources().getIdentifier(name, "id", this.mActivity.getPackageName()));
            if (item == null || !item.isVisible()) {
                continue;
            }
            if (FeatureHighlightUtilities.shouldShowActionModeMenuItemName(this.mAppContext, name)) {
                if (item.equals(this.mFlagMenuItem) && this.mIsTablet) {
                    this.mFlagMenuItem.setIcon(Build.VERSION.SDK_INT >= 21 ? 2130837641 : 2130837643);
                    continue;
                }
                item.setIcon(2130837724);
                continue;
            }
            if (item.equals(this.mFlagMenuItem) && this.mIsTablet) {
                this.mFlagMenuItem.setIcon(Build.VERSION.SDK_INT >= 21 ? 2130837640 : 2130837642);
            }
        }
    }

    /**
     * Hands the ids and the current mailbox to MoveMessageToActivity; the move happens there.
     */
    private void moveMessages(final Set set) {
        final long mailboxId = this.getMailboxId();
        final long[] ids = Utility.toPrimitiveLongArray(set);
        MoveMessageToActivity.start(this.mActivity, mailboxId, ids, true);
    }

    /**
     * Order matters: collapse the row, forget the key, drop the child cursor, then destroy loader
     * 0 so the next startChildLoader finds no loader and calls initLoader fresh.
     */
    private void collapseGroupAndReset(final int n) {
        this.mListView.collapseGroup(n);
        this.mCurrentSubject = null;
        this.mAdapter.swapChildCursor(null, null, null);
        this.mLoaderManager.destroyLoader(0);
    }

    /**
     * Turns a mailbox type into the code passed to onMessageClicked: 3→1, 4→3, 6→2, and anything
     * else →0.
     */
    final int mapMailboxType(final int n) {
        switch (n) {
            case 3: {
                return 1;
            }
            case 4: {
                return 3;
            }
            case 6: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Read toggle: toggleSelectedItems decides the direction from the rows' current state.
     */
    private void toggleReadState(final Set set) {
        this.toggleSelectedItems(set, new ExpandableMessageListFragment$4(this));
    }

    void toggleFlagState(final Set set) {
        this.toggleSelectedItems(set, new ExpandableMessageListFragment$5(this));
    }

    /**
     * Runs only in mailboxes of type 4. For each message it reads the body's source key and the
     * message's flags and passes them to the controller; messages that can no longer be restored
     * are skipped.
     */
    private void updateMessageFlags(final long[] array) {
        if (this.mMailbox != null && this.mMailbox.mType == 4) {
            for (final long messageId : array) {
                final long restoreBodySourceKey = EmailContent$Body.restoreBodySourceKey(this.mActivity, messageId);
                final EmailContent$Message message = EmailContent$Message.restoreMessageWithId(this.mActivity, messageId);
                if (message != null) {
                    this.mController.updateSourceMessageFlags(restoreBodySourceKey, Utility.getTypeFromFlags(message.mFlags));
                }
            }
        }
    }

    final void deleteMessages(final Set set) {
        // updateMessageFlags is called before the controller delete, while the messages can still
        // be read back.
        final long[] ids = Utility.toPrimitiveLongArray(set);
        this.updateMessageFlags(ids);
        // A real account with a concrete mailbox uses the delete that also takes account and
        // mailbox ids; combined views pass only the message ids.
        if (this.isSingleAccountMailbox()) {
            this.mController.deleteMessages(this.mAccount.mId, this.mMailbox.mId, ids);
        }
        else {
            this.mController.deleteMessages(ids);
        }
        Utility.postToast(this.mActivity, this.mActivity.getResources().getQuantityString(2131230736, ids.length));
        // Clears the caller's set, so the caller must not reuse it afterwards.
        set.clear();
    }

    /**
     * Gets the LoaderManager lazily. A missing or reset loader 0 is created; an existing one is
     * restarted only when the callback reports a new subject, otherwise its current result stands.
     */
    final void startChildLoader() {
        if (this.mLoaderManager == null) {
            this.mLoaderManager = this.getLoaderManager();
        }
        final Loader loader = this.mLoaderManager.getLoader(0);
        if (loader == null || loader.isReset()) {
            this.mLoaderManager.initLoader(0, null, this.mChildLoaderCallback);
        }
        else if (this.mChildLoaderCallback.isSubjectChanged()) {
            this.mLoaderManager.restartLoader(0, null, this.mChildLoaderCallback);
        }
    }

    /**
     * This dialog reports back to this fragment, its target, under request code 1.
     */
    private void showSortOrderDialog() {
        final EmailDialogFragment messageListModeDialog = EmailDialogFragment.newMessageListModeDialog(Preferences.getInstance(this.mActivity).getGroupingDisplay());
        messageListModeDialog.setTargetFragment(this, 1);
        messageListModeDialog.show(this.mActivity.getFragmentManager(), "dialog");
    }

    /**
     * This dialog reports back to this fragment, its target, under request code 4, and starts from
     * the current grouping and sort mode.
     */
    private void showDisplayDialog() {
        final EmailDialogFragment messageListSortDialog = EmailDialogFragment.newMessageListSortDialog(Preferences.getInstance(this.mActivity).getGroupingDisplay(), Preferences.getInstance(this.mActivity).getMessageSortMode());
        messageListSortDialog.setTargetFragment(this, 4);
        messageListSortDialog.show(this.mActivity.getFragmentManager(), "dialog");
    }

    final void updateMenuState() {
        // Refresh shows only for mailbox id -6 or a type-4 mailbox, and only while the list has at
        // least one group.
        final boolean refreshable = this.getMailboxId() == -6L || (this.mMailbox != null && this.mMailbox.mType == 4);
        this.setOptionsMenuVisible(refreshable && this.mAdapter != null && this.mAdapter.getGroupCount() > 0);
        // Compose is allowed unless a loaded account or mailbox forbids it; a missing account or
        // mailbox counts as allowed, and the FAB follows this flag.
        this.mCanCompose = (this.mAccount == null || this.mAccount.allowsCompose(this.getActivity()))
                && (this.mMailbox == null || this.mMailbox.allowsCompose());
        this.floatingActionButton.setFabVisible(this.mCanCompose);
        this.mActivity.invalidateOptionsMenu();
    }

    /**
     * Selects the adapter's pending message among the expanded group's children; nothing happens
     * when there is no open child cursor or the id is not among them.
     */
    final void selectCurrentMessage() {
        final Cursor childCursor = this.mAdapter.getChildCursor();
        if (childCursor == null) {
            return;
        }
        if (childCursor.isClosed()) {
            return;
        }
        final long pendingId = this.mAdapter.getPendingId();
        final long[] childIds = this.mAdapter.getChildIds(true);
        for (int i = 0; i < childIds.length; ++i) {
            if (childIds[i] == pendingId) {
                this.mListView.setSelectedChild(this.mAdapter.getChildGroupPosition(), i, true);
                return;
            }
        }
    }

    private void requestRefresh() {
        if (this.mRefreshEnabled) {
            this.mRefreshManager.loadMoreMessages(this.getAccountId(), this.getMailboxId());
        }
    }

    /**
     * A negative child group position means no group is expanded.
     */
    final void collapseCurrentGroup() {
        final int childGroupPosition = this.mAdapter.getChildGroupPosition();
        if (childGroupPosition >= 0) {
            this.collapseGroupAndReset(childGroupPosition);
        }
    }

    /**
     * Clamps the saved group to the current group count. For a child position, it also clamps the
     * child index, falling back to the group header (-1) when the group now has no children. Saved
     * group 12, child 3, with only 10 groups and 2 children in group 9, scrolls to group 9 child
     * 1. Positions of any other type are ignored.
     */
    final synchronized void restoreScrollPosition() {
        if (this.mRestoredPosition != NO_GROUP_POSITION) {
            final int packedPositionType = ExpandableListView.getPackedPositionType(this.mRestoredPosition);
            final int packedPositionGroup = ExpandableListView.getPackedPositionGroup(this.mRestoredPosition);
            final int groupCount = this.mAdapter.getGroupCount();
            int n;
            if (groupCount > 0) {
                if ((n = packedPositionGroup) >= groupCount) {
                    n = groupCount - 1;
                }
            }
            else {
                n = -1;
            }
            if (n >= 0) {
                switch (packedPositionType) {
                    case 0: {
                        this.scrollToPosition(n, -1, this.mRestoredOffset);
                        break;
                    }
                    case 1: {
                        int packedPositionChild = ExpandableListView.getPackedPositionChild(this.mRestoredPosition);
                        final int childrenCount = this.mAdapter.getChildrenCount(n);
                        if (childrenCount <= 0) {
                            packedPositionChild = -1;
                        }
                        else if (packedPositionChild >= childrenCount) {
                            packedPositionChild = childrenCount - 1;
                        }
                        this.scrollToPosition(n, packedPositionChild, this.mRestoredOffset);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Cleared whether or not a scroll happened, so each saved position is used at most
            // once.
            this.mRestoredPosition = NO_GROUP_POSITION;
            this.mRestoredOffset = 0;
        }
    }

    /**
     * Inflates the empty view once and adds it at index 0 of the fragment root, so views added
     * earlier stay drawn above it; taps go to its own click listener.
     */
    private void showEmptyView() {
        if (this.mEmptyViewContainer == null) {
            final ViewGroup viewGroup = (ViewGroup)this.getView();
            this.mEmptyViewContainer = (ViewGroup)LayoutInflater.from(this.mActivity).inflate(2130968676, viewGroup, false);
            final TextView textView = (TextView)UiUtilities.getView(this.mEmptyViewContainer, 2131755352);
            if (ThemeUtils.isDarkTheme()) {
                this.mEmptyViewContainer.setBackgroundColor(ThemeUtils.getColor2(this.mActivity, 2131492989));
                textView.setTextColor(ThemeUtils.getTextColor());
            }
            viewGroup.addView(this.mEmptyViewContainer, 0);
            this.mEmptyViewContainer.setOnClickListener(new ExpandableMessageListFragment$2(this));
        }
    }

    /**
     * Only in a remote search: opens the searched mailbox in EmailActivity with the query text.
     */
    final void openAccountActivity() {
        final MessageListContext listContext = this.getListContext();
        if (listContext != null && listContext.isRemoteSearch()) {
            this.mActivity.startActivity(EmailActivity.createOpenMailboxIntent(this.mActivity, listContext.mAccountId, listContext.getMailboxId(), listContext.getQueryText()));
        }
    }

    /** Extends the account's sync window by one step, or to "all" once the default is reached. */
    final void updateSyncInterval() {
        // -3 stands for the step past the default. A non-positive current lookback, or one already
        // at the policy cap, leaves the account untouched. EAS (default 5) with lookback 3 becomes
        // 4, and with lookback 5 becomes -3. With a policy cap of 4 and lookback 4, nothing
        // happens.
        int interval = -3;
        if (this.mAccount != null) {
            final int current = this.mAccount.getSyncLookback();
            if (current > 0) {
                final int policyMaxInterval = this.getPolicyMaxInterval();
                if (policyMaxInterval == -3 || current < policyMaxInterval) {
                    if (current < this.getDefaultSyncInterval()) {
                        interval = current + 1;
                    }
                    // The new lookback is written to the provider before a manual sync is
                    // requested, so the sync sees the wider window.
                    this.mAccount.setSyncLookback(interval);
                    final ContentValues values = AccountSettingsUtils.getAccountContentValues(this.mAccount);
                    this.mAccount.update(this.mActivity, values);
                    final HostAuth hostAuth = HostAuth.restoreHostAuthWithId(this.getActivity().getApplicationContext(), this.mAccount.mHostAuthKeyRecv);
                    // The analytics event is sent only when the account has its receive HostAuth
                    // loaded.
                    if (this.mAccount.mHostAuthRecv != null) {
                        EventSender.sendTapToSetMoreSyncDays(this.mActivity.getApplicationContext(), this.mAccount.getProtocol(this.mActivity), interval);
                    }
                    this.setManualSyncRequested(true);
                }
            }
        }
    }

    /**
     * Checks run in order: no connection gives 1 before anything else. A remote search gives 3
     * only for a non-POP3 account whose mailbox can search and whose flags have bit 0x800 set.
     * Ordinary mailboxes other than types 4 and 3 then pick 2 or 0, and a 0 becomes 4 when
     * canLoadMore allows it. Everything else stays 0.
     */
    private int computeFooterState() {
        int state = 0;
        if (!this.mIsConnected) {
            state = 1;
        }
        else if (this.getListContext().isRemoteSearch()) {
            if (this.mAccount != null && this.mAccount.mId > 0L) {
                final String protocol = this.mAccount.getProtocol(this.mActivity);
                if (!"pop3".equals(protocol) && this.mMailbox != null && this.mMailbox.canSearch(protocol) && (this.mAccount.mFlags & 0x800) != 0) {
                    state = 3;
                }
            }
        }
        else if (this.mMailbox != null && this.mMailbox.mType != 4 && this.mMailbox.mType != 3) {
            int footer;
            if (this.mListContext.isSearch()) {
                final Cursor cursor = this.mAdapter.getCursor();
                // Without an open cursor yet, the search case returns 0 and shows no footer.
                if (cursor == null || cursor.isClosed()) {
                    return state;
                }
                // In search mode the adapter's cursor is its search-results cursor, which reports
                // the server-side match count. For example, 40 loaded out of 120 matches gives 2.
                final int searchCount = ((GroupedMessagesAdapter$SearchResultsCursor)cursor).getSearchCount();
                final int count = cursor.getCount();
                if (count < searchCount) {
                    footer = 2;
                }
                else {
                    footer = 0;
                }
                if (count >= this.mMaxLoadCount && this.mCanLoadMore) {
                    footer = 0;
                }
            }
            else if (!this.mCanLoadMore && !this.mIsRefreshing && this.mMailbox.mMessageCount < 1000 && !this.getListContext().hasFilter()) {
                footer = 2;
            }
            else {
                footer = 0;
            }
            state = footer == 0 && this.canLoadMore() ? 4 : footer;
        }
        return state;
    }

    /**
     * The loading footer is refreshed on every call, but the list footer is rebuilt only when the
     * computed state changes.
     */
    final void updateFooterView() {
        this.updateLoadingFooter();
        final int computeFooterState = this.computeFooterState();
        if (this.mFooterState != computeFooterState) {
            this.mFooterState = computeFooterState;
            this.mListView = this.getListView();
            if (this.mFooterState != 0) {
                try {
                    // The footer is removed first so it is never added twice; a failed removal is
                    // printed and the add goes ahead.
                    this.mListView.removeFooterView(this.mFooterView);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.mListView.addFooterView(this.mFooterView);
                if (this.mAdapter != null) {
                    // Setting the adapter again after addFooterView makes the list pick up the new
                    // footer; saving and restoring the list state around it keeps the scroll
                    // position.
                    final Parcelable onSaveInstanceState = this.mListView.onSaveInstanceState();
                    this.setListAdapter(this.mAdapter);
                    this.mListView.onRestoreInstanceState(onSaveInstanceState);
                }
                // The footer's child views are looked up again after each re-add.
                this.mFooterIcon = this.mFooterView.findViewById(2131755355);
                this.mFooterText = (TextView)this.mFooterView.findViewById(2131755357);
                if (this.mFooterText != null) {
                    this.mFooterText.setTextColor(ThemeUtils.getTextColor());
                }
            }
            else {
                this.mListView.removeFooterView(this.mFooterView);
            }
            this.updateFooterText();
        }
    }

    /**
     * The loading footer sits in the list container rather than in the list. It shows only when
     * footers are enabled and more can be loaded, with a spinner and refreshing text during a
     * refresh and the sync-interval label otherwise.
     */
    final void updateLoadingFooter() {
        if (this.mFooterEnabled && this.canLoadMore()) {
            final boolean refreshing = this.mRefreshManager.isMessageListRefreshing(this.getMailboxId());
            if (refreshing) {
                this.mLoadingText.setText(2131165732);
            }
            else {
                this.setSyncIntervalText(this.mLoadingText);
            }
            this.mLoadingProgress.setVisibility(refreshing ? 0 : 8);
            this.mLoadingText.setCompoundDrawables(null, null, null, null);
            this.mLoadingFooter.setVisibility(0);
        }
        else {
            this.mLoadingFooter.setVisibility(8);
        }
    }

    /**
     * Picks the text and spinner for the current footer state. States 1, 2 and 4 show the spinner
     * only while loading or refreshing, and state 3 adds the search drawable. When no text was
     * picked, the sync-interval label is used if more can be loaded, or else the footer is
     * removed.
     */
    final void updateFooterText() {
        int n = 0;
        if (this.mFooterState != 0) {
            final boolean refreshing = this.mRefreshManager.isMessageListRefreshing(this.getMailboxId());
            switch (this.mFooterState) {
                case 1: {
                    n = this.mLoadingMore ? 2131165732 : 2131165778;
                    this.mFooterIcon.setVisibility(this.mLoadingMore ? 0 : 8);
                    this.mFooterText.setCompoundDrawables(null, null, null, null);
                    break;
                }
                case 2: {
                    n = refreshing ? 2131165732 : 2131165778;
                    this.mFooterIcon.setVisibility(refreshing ? 0 : 8);
                    this.mFooterText.setCompoundDrawables(null, null, null, null);
                    break;
                }
                case 3: {
                    n = 2131165468;
                    this.mFooterIcon.setVisibility(8);
                    this.mFooterText.setCompoundDrawables(this.mFooterDrawable, null, null, null);
                    break;
                }
                case 4: {
                    n = refreshing ? 2131165732 : 0;
                    this.mFooterIcon.setVisibility(refreshing ? 0 : 8);
                    this.mFooterText.setCompoundDrawables(null, null, null, null);
                    break;
                }
                default: {
                    n = 0;
                    break;
                }
            }
            // Fixed text hides any footer highlight marker; only the sync-interval label (through
            // setSyncIntervalText) shows it.
            if (n != 0) {
                this.mFooterText.setText(n);
                this.hideFeatureHighlights();
            }
            else if (this.canLoadMore()) {
                this.setSyncIntervalText(this.mFooterText);
            }
            else {
                this.mListView.removeFooterView(this.mFooterView);
            }
        }
    }

    /**
     * State 1 is ignored while a load is running. Otherwise it grows the limit by 300 (300 to 600
     * on the first tap), shows the loading text, and restarts loader -1, or creates it if missing
     * or reset.
     */
    final void handleFooterClick() {
        switch (this.mFooterState) {
            case 1: {
                if (!this.mLoadingMore) {
                    this.mNumMessagesToLoad += 300;
                    this.mLoadingMore = true;
                    this.updateFooterText();
                    final Loader loader = this.mLoaderManager.getLoader(-1);
                    if (loader != null && !loader.isReset()) {
                        this.mLoaderManager.restartLoader(-1, null, this.mLoaderCallbacks);
                        break;
                    }
                    this.mLoaderManager.initLoader(-1, null, this.mLoaderCallbacks);
                }
                break;
            }
            case 2: {
                this.requestRefresh();
                break;
            }
            case 3: {
                this.openAccountActivity();
                break;
            }
            case 4: {
                // After widening the window, the highlight marker is hidden and every footer
                // highlight is marked as used, so it does not come back.
                this.updateSyncInterval();
                for (final String s : (HashSet<String>) this.mFooterFeatureNames) {
                    this.mFooterView.findViewById(2131755358).setVisibility(4);
                    FeatureHighlightUtilities.setFooterViewNameHighlighted(this.mAppContext, s, false);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * True only for a real account (id > 0), a type-0 mailbox, a non-search context, a positive
     * lookback, a non-POP3 protocol and a lookback below any policy cap. For example, EAS with a
     * cap of 3 and lookback 3 gives false.
     */
    private boolean canLoadMore() {
        boolean b = false;
        if (this.mAccount != null && this.mAccount.mId > 0L && this.mMailbox != null && this.mMailbox.mType == 0) {
            final MessageListContext listContext = this.getListContext();
            if (listContext != null && !listContext.isRemoteSearch() && !listContext.isSearch()) {
                final String protocol = this.mAccount.getProtocol(this.mActivity);
                final int interval = this.mAccount.getSyncLookback();
                if (interval > 0 && !"pop3".equals(protocol)) {
                    final int policyMaxInterval = this.getPolicyMaxInterval();
                    if (policyMaxInterval == -3 || interval < policyMaxInterval) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    /**
     * EAS accounts default to lookback step 5, all other protocols to 7.
     */
    private int getDefaultSyncInterval() {
        return "eas".equals(this.mAccount.getProtocol(this.mActivity)) ? 5 : 7;
    }

    /**
     * -3 means no cap; only EAS accounts with a non-zero policy lookback get a cap.
     */
    private int getPolicyMaxInterval() {
        final String protocol = this.mAccount.getProtocol(this.mActivity);
        int n = -3;
        if ("eas".equals(protocol)) {
            final Policy policy = this.mAccount.mPolicy;
            if (policy != null && policy.mMaxEmailLookback != 0) {
                n = policy.mMaxEmailLookback;
            }
        }
        return n;
    }

    private void invalidateActionMode() {
        this.mActionMode.invalidate();
    }

    /**
     * Does nothing when no action mode is running.
     */
    private void finishActionMode() {
        if (this.isActionModeActive()) {
            this.mSelectionCallback.finishOnDestroy = false;
            this.mActionMode.finish();
        }
    }

    private static boolean isKitKatOrNewer() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Every getter funnels through here, so the context is read from the arguments on first use
     * even before onCreate runs.
     */
    private void ensureArguments() {
        if (this.mListContext == null) {
            this.mListContext = (MessageListContext)this.getArguments().getParcelable("listContext");
        }
    }

    /**
     * Sort field 1 uses column 5 and sort field 4 uses column 3 as the group key; -1 means no key
     * column, which makes toggleSelectedItems skip child rows.
     */
    final int getSortColumnIndex() {
        switch (this.getSortField()) {
            case 1: {
                return 5;
            }
            case 4: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }

    private boolean isViewCreated() {
        return this.mViewCreated;
    }

    /**
     * The loading footer's clicks go to the same listener as the list footer; handleFooterClick
     * then acts on mFooterState.
     */
    private void setupEmptyView() {
        this.setEmptyText(this.getString(2131165779));
        this.mLoadingFooter = this.mListContainer.findViewById(2131755281);
        this.mLoadingProgress = this.mLoadingFooter.findViewById(2131755355);
        this.mLoadingText = (TextView)this.mLoadingFooter.findViewById(2131755357);
        if (this.mLoadingText != null) {
            this.mLoadingText.setTextColor(ThemeUtils.getTextColor());
        }
        this.mLoadingFooter.setOnClickListener(this.mFooterClickListener);
    }

    final int getSelectedCount() {
        return this.mAdapter.getSelectedIds().size();
    }

    /**
     * updateSelectionMode then starts or refreshes the action mode for the new count.
     */
    final void selectAllMessages() {
        this.mAdapter.selectAll();
        this.updateSelectionMode();
    }

    final void clearSelection() {
        this.mAdapter.clearSelection();
        if (this.isActionModeActive()) {
            this.finishActionMode();
        }
    }

    private boolean isSingleAccountMailbox() {
        // Excludes the combined account (the id isCombinedAccount tests) and mailbox id -1.
        return this.mAccount != null && this.mAccount.mId != 1152921504606846976L && this.mMailbox != null && this.mMailbox.mId != -1L;
    }

    /**
     * The marker becomes visible if any footer highlight name is still due.
     */
    private void showFeatureHighlights() {
        for (final String s : (HashSet<String>) this.mFooterFeatureNames) {
            if (FeatureHighlightUtilities.shouldShowFooterViewName(this.mAppContext, s)) {
                this.mFooterView.findViewById(2131755358).setVisibility(0);
            }
        }
    }

    private void hideFeatureHighlights() {
        for (final String s : (HashSet<String>) this.mFooterFeatureNames) {
            this.mFooterView.findViewById(2131755358).setVisibility(4);
        }
    }

    /**
     * n is the mailbox id and n2 the message id. When the message has either bit of 0xC set and
     * calendar permission must still be asked for, the open is deferred. For the current mailbox
     * the callback is told directly; otherwise an async task opens it.
     */
    final void openMessage(final long n, final long n2) {
        final EmailContent$Message message = EmailContent$Message.restoreMessageWithId(this.mActivity, n2);
        if (message != null && (message.mFlags & 0xC) != 0x0 && PermissionUtils.requestPermissionsIfNeeded(this.mActivity, this, PermissionUtils.calendarPermissions, 0)) {
            // Opened once the user has allowed it (onRequestPermissionsResult).
            this.mPendingOpen = new long[] { n, n2 };
            return;
        }
        if (this.mMailbox != null && this.mMailbox.mId == n) {
            this.mCallback.onMessageClicked(n2, n, this.getMailboxId(), this.mapMailboxType(this.mMailbox.mType));
            return;
        }
        new ExpandableMessageListFragment$MessageOpenTask(this, n, n2).executeParallel(new Void[0]);
    }

    /**
     * A negative group is ignored and a negative child targets the group header. The packed
     * position is turned into a flat list index, which counts headers and expanded children, and
     * n2 is the pixel offset from the top.
     */
    private void scrollToPosition(final int n, int packedPositionChild, final int n2) {
        if (n >= 0) {
            long n3;
            if (packedPositionChild < 0) {
                n3 = ExpandableListView.getPackedPositionForGroup(n);
            }
            else {
                n3 = ExpandableListView.getPackedPositionForChild(n, packedPositionChild);
            }
            packedPositionChild = this.mListView.getFlatListPosition(n3);
            this.mListView.setSelectionFromTop(packedPositionChild, n2);
        }
    }

    /**
     * The empty view is shown only for an empty remote search in footer state 3; otherwise it is
     * hidden if it exists.
     */
    final void updateEmptyState(final Cursor cursor) {
        final MessageListContext listContext = this.getListContext();
        if (this.mFooterState == 3 && listContext.isRemoteSearch() && cursor != null && cursor.getCount() == 0) {
            this.showEmptyView();
            this.mEmptyViewContainer.setVisibility(0);
        }
        else {
            UiUtilities.setVisibilitySafe(this.mEmptyViewContainer, 8);
        }
    }

    /**
     * n is a single action code; most actions work on the last id in the array, and a null or
     * empty array only logs a warning.
     */
    @Override
    public void onActionSelected(final int n, final long[] array, final long n2) {
        final HashSet set = new HashSet();
        if (array != null && array.length != 0) {
            for (final long n3 : array) {
                set.add(n3);
            }
            switch (n) {
                case 1: {
                    // Deselects the ids before deleting, so the selection does not keep rows that
                    // are about to disappear.
                    this.removeMessageIds(array);
                    this.deleteMessages(set);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_delete");
                    break;
                }
                case 2: {
                    this.moveMessages(set);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_move");
                    break;
                }
                // Codes 4 and 8 both call the read toggle, which picks its direction from the
                // rows' current state.
                case 4: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_markasread");
                    this.toggleReadState(set);
                    break;
                }
                case 8: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_markasunread");
                    this.toggleReadState(set);
                    break;
                }
                case 16: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_addflag");
                    // Add-flag works on n2 alone, while remove-flag below works on the whole
                    // array.
                    this.mController.setMessageFavorite(new long[] { n2 }, true);
                    break;
                }
                case 32: {
                    this.mController.setMessageFavorite(array, false);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_removeflag");
                    break;
                }
                case 64: {
                    MessageCompose.startReply(this.mActivity, array[array.length - 1], false);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_reply");
                    break;
                }
                case 128: {
                    MessageCompose.startReply(this.mActivity, array[array.length - 1], true);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_replyall");
                    break;
                }
                case 256: {
                    MessageCompose.startForward(this.mActivity, array[array.length - 1]);
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_forward");
                    break;
                }
                case 512: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_findsneder");
                    if (array.length > 1) {
                        this.findSender(array[array.length - 1]);
                        break;
                    }
                    this.findSender(array[0]);
                    break;
                }
                case 1024: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_readlater");
                    final Activity activity = this.getActivity();
                    Utils.openMessageInDoItLater(activity, EmailContent$Message.restoreMessageWithId(activity, array[array.length - 1]), this.mListContext.getMailboxId(), this.mListContext.mAccountId);
                    break;
                }
                case 2048: {
                    Preferences.getInstance(this.getActivity().getApplicationContext()).incrementNamedCount("longpress_nextunread");
                    this.findNextUnreadMessage(array[array.length - 1]);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        EmailLog.w("MailApp", "Empty Message Ids");
    }

    @Override
    public void onMessagesMoved(final long n, final long[] source) {
        // Does nothing once the fragment is detached; otherwise the moved ids go to the callback
        // before the selection is cleared.
        final Activity activity = this.getActivity();
        if (activity != null) {
            this.mCallback.setSelectedIds(Utility.toLongSet(source));
            ActivityHelper.moveMessages(activity, n, source);
            this.clearSelection();
        }
    }

    public void setCallback(final ExpandableMessageListFragment$Callback callback) {
        this.mCallback = callback == null ? ExpandableMessageListFragment$EmptyCallback.EMPTY : callback;
    }

    /**
     * Grouping mode 2 keys groups by display name; all other modes key them by subject, and null
     * becomes "" so equals works. Tapping the expanded group only collapses it. Tapping another
     * group collapses the current one, then records the new key, selects it and starts the child
     * loader.
     */
    @Override
    public void onItemClicked(final MessageListItemV2 item) {
        this.mListView = this.getListView();
        String s;
        switch (Preferences.getInstance(this.mActivity).getGroupingDisplay()) {
            case 0: {
                s = item.getSubject();
                break;
            }
            case 2: {
                s = item.getDisplayName();
                break;
            }
            default: {
                s = item.getSubject();
                break;
            }
        }
        if (s == null) {
            s = "";
        }
        final boolean equals = s.equals(this.mCurrentSubject);
        if (this.mCurrentSubject != null) {
            this.collapseCurrentGroup();
        }
        if (!equals) {
            final int keywordPosition = this.mAdapter.getKeywordPosition(s);
            // A negative position is logged, and the expansion still goes ahead with that value.
            if (keywordPosition < 0) {
                EmailLog.e("MailApp", "Error in ExpandableMessageListFragment: onAdapterExpandedChanged called on invalid group position " + keywordPosition);
            }
            this.mCurrentSubject = s;
            this.mListView.setSelectedGroup(keywordPosition);
            this.startChildLoader();
        }
    }

    @Override
    public void onSelectionCountChanged(final MessageListItemV2 item, final boolean b, final int n) {
        this.updateSelectionMode();
    }

    /**
     * With b false and b2 true, flags the single message; with b true and b2 false, unflags all
     * child ids. The other combinations do nothing.
     */
    @Override
    public void onItemChecked(final MessageListItemV2 item, final boolean b, final boolean b2) {
        if (!b && b2) {
            this.mController.setMessageFavorite(new long[] { item.getMessageId() }, b2);
        }
        else if (b && !b2) {
            this.mController.setMessageFavorite(item.getChildIds(), b2);
        }
    }

    /**
     * The layout is handed to the adapter only in two-pane mode.
     */
    public void setLayout(final ThreePaneLayout layout) {
        if (UiUtilities.useTwoPane(this.mActivity)) {
            this.mAdapter.setLayout(layout);
        }
    }

    /**
     * Picking a different mode resets the sort mode to 0 and clears the selection; picking the
     * same mode does nothing.
     */
    @Override
    public void onMessageListModeSelected(final int groupingDisplay) {
        if (groupingDisplay != Preferences.getInstance(this.mActivity).getGroupingDisplay()) {
            Preferences.getInstance(this.mActivity).setGroupingDisplay(groupingDisplay);
            Preferences.getInstance(this.mActivity).setMessageSortMode(0);
            this.mActivity.invalidateOptionsMenu();
            this.mCallback.clearSelection();
        }
    }

    @Override
    public void onImportanceSelected(final int n) {
    }

    public void setResetList(final boolean reset) {
        if (reset) {
            this.mListView.setSelection(0);
        }
    }

    public void setSelectionLocked(final boolean mSelectionLocked) {
        if (mSelectionLocked != this.mSelectionLocked) {
            this.mSelectionLocked = mSelectionLocked;
            this.updateSelectionMode();
        }
    }

    /**
     * The argument goes to refreshMessageList as its manual flag, and only while refresh is
     * enabled.
     */
    public void setManualSyncRequested(final boolean b) {
        if (this.mRefreshEnabled) {
            this.mRefreshManager.refreshMessageList(this.getAccountId(), this.getMailboxId(), b);
        }
    }

    public void setSelectedMessageId(final long mSelectedMessageId) {
        if (this.mSelectedMessageId != mSelectedMessageId) {
            this.mSelectedMessageId = mSelectedMessageId;
            if (this.mResumed) {
            }
        }
    }

    /**
     * The new context also replaces the one in the arguments, so a recreated fragment reloads it.
     * Loader -1 is restarted only if it already exists; without arguments only the field changes.
     */
    public void setListContext(final MessageListContext listContext) {
        this.mListContext = listContext;
        if (this.getArguments() != null) {
            this.getArguments().remove("listContext");
            this.getArguments().putParcelable("listContext", this.mListContext);
            this.mLoaderManager = this.getLoaderManager();
            if (this.mLoaderManager.getLoader(-1) != null) {
                this.mLoaderManager.restartLoader(-1, null, this.mLoaderCallbacks);
            }
        }
    }

    /** A tap on the row's sender zone opens the same dialog as a long press on the row. */
    @Override
    public void onItemLongClicked(final MessageListItemV2 item) {
        this.mItemLongClickListener.onItemLongClick(this.mListView, item, -1, item.getMessageId());
    }

    /**
     * After collapsing, a header more than half a page above the view is first jumped to half a
     * page away, so the smooth scroll stays short. With rows 40 to 49 visible (half = 5) and the
     * header at 20, 25 < 40, so it jumps to 25 and then smooth-scrolls to 20.
     */
    public void onItemCollapsed(final MessageListItemV2 item) {
        final int childGroupPosition = this.mAdapter.getChildGroupPosition();
        if (childGroupPosition >= 0) {
            this.collapseGroupAndReset(childGroupPosition);
            final long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(childGroupPosition);
            final int flatListPosition = this.mListView.getFlatListPosition(packedPositionForGroup);
            final int firstVisiblePosition = this.mListView.getFirstVisiblePosition();
            final int halfPage = (int)((this.mListView.getLastVisiblePosition() - firstVisiblePosition + 1) * 0.5F);
            if (flatListPosition + halfPage < firstVisiblePosition) {
                this.mListView.setSelection(halfPage + flatListPosition);
            }
            this.mListView.smoothScrollToPosition(flatListPosition);
        }
    }

    public void removeMessageIds(final long[] ids) {
        if (this.mAdapter != null) {
            this.mAdapter.deselectIds(ids);
        }
    }

    /**
     * A new sort mode is saved and the callback's onRefresh reloads the list; the same mode is
     * ignored.
     */
    @Override
    public void onMessageSortModeSelected(final int messageSortMode) {
        if (messageSortMode != Preferences.getInstance(this.mActivity).getMessageSortMode()) {
            Preferences.getInstance(this.mActivity).setMessageSortMode(messageSortMode);
            this.mActivity.invalidateOptionsMenu();
            this.mCallback.onRefresh();
        }
    }

    /**
     * Collapses only; the key, the child cursor and loader 0 stay in place, unlike onChildRemoved.
     */
    @Override
    public void onChildReplaced(final int n) {
        this.mListView.collapseGroup(n);
    }

    @Override
    public void onChildAdded(final int groupPosition) {
        this.mListView.expandGroup(groupPosition);
    }

    @Override
    public void onChildRemoved(final int n) {
        this.collapseGroupAndReset(n);
    }

    /**
     * True when i exceeds mCountThreshold, and false when the list or adapter is missing.
     */
    @Override
    public boolean isGroupSelected(final int i) {
        boolean b = false;
        if (this.mListView != null && this.mAdapter != null) {
            EmailLog.d("MailApp", "Last child collapse: childrenCount = " + i + "; countThreshold = " + this.mCountThreshold);
            if (i > this.mCountThreshold) {
                b = true;
            }
        }
        else {
            EmailLog.w("MailApp", "Attempt to call isChildListTooLong() on a null list View and/or Adapter");
        }
        return b;
    }

    /**
     * During a touch scroll the group index is returned unconverted; otherwise it becomes the
     * group header's flat position.
     */
    @Override
    public int getSectionPosition(final int n) {
        if (this.isScrolling || this.mListView == null) {
            return n;
        }
        return this.mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(n));
    }

    /**
     * Turns a flat position back into its group index, or returns it unchanged before the list
     * exists.
     */
    @Override
    public int getSectionIndex(final int n) {
        if (this.mListView != null) {
            return ExpandableListView.getPackedPositionGroup(this.mListView.getExpandableListPosition(n));
        }
        return n;
    }

    public String getQueryText() {
        this.ensureArguments();
        return this.mListContext.getQueryText();
    }

    public int getSortField() {
        this.ensureArguments();
        return this.mListContext.getSortField();
    }

    public MessageFilter getMessageFilter() {
        this.ensureArguments();
        return this.mListContext.getMessageFilter();
    }

    public boolean isFilterEnabled() {
        this.ensureArguments();
        return this.mListContext.hasFilter();
    }

    public int getSortDirection() {
        this.ensureArguments();
        return this.mListContext.getSortDirection();
    }

    public long getAccountId() {
        this.ensureArguments();
        return this.mListContext.mAccountId;
    }

    public boolean canShowSortMenu() {
        final MessageListContext listContext = this.getListContext();
        return listContext != null && !listContext.isSearch();
    }

    public boolean canShowDisplayMenu() {
        final MessageListContext listContext = this.getListContext();
        return listContext != null && !listContext.isSearch();
    }

    /**
     * Mailbox id -6 refreshes every mailbox; otherwise the loaded mailbox's account is refreshed,
     * and nothing happens before the mailbox is loaded.
     */
    public void onRefreshClicked() {
        final RefreshManager refreshManager = RefreshManager.getInstance(this.mActivity);
        if (this.getMailboxId() == -6L) {
            refreshManager.refreshAllMailboxes();
        }
        else if (this.mMailbox != null) {
            refreshManager.refreshAccount(this.mMailbox.mAccountKey);
        }
    }

    /**
     * No selection, a locked selection or no view finishes the action mode. A running mode is
     * invalidated to redraw, and otherwise a new SelectionModeCallback starts one.
     */
    public void updateSelectionMode() {
        if (this.getSelectedCount() == 0 || this.mSelectionLocked || !this.isViewCreated()) {
            this.finishActionMode();
        }
        else if (this.isActionModeActive()) {
            this.invalidateActionMode();
        }
        else {
            this.mSelectionCallback = new ExpandableMessageListFragment$SelectionModeCallback(this);
            this.getActivity().startActionMode(this.mSelectionCallback);
            this.invalidateActionMode();
        }
    }

    public boolean isActionModeActive() {
        return this.mActionMode != null;
    }

    public MessageListContext getListContext() {
        this.ensureArguments();
        return this.mListContext;
    }

    public boolean isCombinedAccount() {
        return this.getAccountId() == 1152921504606846976L;
    }

    public boolean hasMessageLimit() {
        return this.mNewMessageCount > 0;
    }

    public Account getAccount() {
        return this.mAccount;
    }

    public Mailbox getMailbox() {
        return this.mMailbox;
    }

    public Mailbox getParentMailbox() {
        return this.mParentMailbox;
    }

    /**
     * The combined account checks for mailbox id -2. Without a message limit it compares against
     * the account's type-0 mailbox looked up in the provider. With a limit it checks the loaded
     * mailbox's type.
     */
    public boolean isShowingInbox() {
        final MessageListContext listContext = this.getListContext();
        final long mAccountId = listContext.mAccountId;
        boolean b;
        if (mAccountId == 1152921504606846976L) {
            b = listContext.getMailboxId() == -2L;
        }
        else if (!this.hasMessageLimit()) {
            b = listContext.getMailboxId() == Mailbox.findMailboxOfType(this.mActivity, mAccountId, 0);
        }
        else {
            b = this.mMailbox != null && this.mMailbox.mType == 0;
        }
        return b;
    }

    public boolean isSearchMode() {
        return this.getListContext().isSearch();
    }

    public boolean isFavoriteMailbox() {
        return this.getListContext().getMailboxId() == -10L;
    }

    /**
     * The FAB color follows the theme; taps go to the listener set here.
     */
    protected void setupFab() {
        this.floatingActionButton.setColor(ThemeUtils.isDarkTheme() ? this.getResources().getColor(2131493013) : this.getResources().getColor(2131492987));
        this.mFabVisible = false;
        if (this.floatingActionButton != null) {
            this.floatingActionButton.setOnClickListener(new ExpandableMessageListFragment$1(this));
        }
    }

    /**
     * Writing false into the arguments makes the next readRestoreFlags see false, which triggers
     * the immediate footer rebuild in onActivityCreated.
     */
    protected void clearRestoreFlags() {
        this.getArguments().putBoolean("ExpandableMessageListFragment.resetListFalg", false);
        this.getArguments().putBoolean("ExpandableMessageListFragment.fragmentReattachFlag", false);
    }

    /**
     * Both flags default to true when the keys are absent.
     */
    protected void readRestoreFlags() {
        this.mresetListFlag = this.getArguments().getBoolean("ExpandableMessageListFragment.resetListFalg", true);
        this.mFragmentReattached = this.getArguments().getBoolean("ExpandableMessageListFragment.fragmentReattachFlag", true);
    }

    /**
     * Returns 0 before the list view exists.
     */
    protected int getFirstVisibleGroup() {
        if (this.mListView != null) {
            return ExpandableListView.getPackedPositionGroup(this.mListView.getExpandableListPosition(this.mListView.getFirstVisiblePosition()));
        }
        return 0;
    }

    /**
     * Does nothing when the same id and name are already pending. It first looks among visible,
     * non-expanded rows. A visible threaded row is expanded through the adapter, and a visible
     * plain row is scrolled to and redrawn. The previously pending plain row is redrawn so its
     * highlight clears.
     */
    public void selectMessage(final long n, final String s) {
        final long pendingId = this.mAdapter.getPendingId();
        final String pendingName = this.mAdapter.getPendingName();
        if (n != pendingId || !s.equals(pendingName)) {
            this.mAdapter.setPending(n, s);
            MessageListItemV2 previousItem = null;
            MessageListItemV2 selectedItem = null;
            int n2 = 0;
            for (int i = 0; i < this.mListView.getChildCount(); ++i) {
                final View child = this.mListView.getChildAt(i);
                if (child instanceof MessageListItemV2) {
                    final MessageListItemV2 item = (MessageListItemV2)child;
                    if (!item.isExpanded()) {
                        final long messageId = item.getMessageId();
                        if (messageId == n) {
                            selectedItem = item;
                            n2 = i;
                        }
                        else if (messageId == pendingId) {
                            previousItem = item;
                        }
                    }
                }
            }
            if (previousItem != null && !previousItem.hasThread()) {
                previousItem.invalidate();
            }
            if (selectedItem != null) {
                if (selectedItem.hasThread()) {
                    this.mPendingScroll = true;
                    this.mAdapter.onItemClicked(selectedItem);
                }
                else {
                    this.mListView.smoothScrollToPosition(this.mListView.getFirstVisiblePosition() + n2);
                    selectedItem.invalidate();
                }
            }
            else {
                // An off-screen target is found by group index. An expanded group scrolls to its
                // first child, and a collapsed thread (18 columns, column 13 above 1) loads its
                // children keyed by the sort column. Any other group jumps to within half a page
                // and then smooth-scrolls.
                final Cursor cursor = this.mAdapter.getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    final long[] groupIds = this.mAdapter.getGroupIds(true);
                    for (int n3 = 0; n3 < groupIds.length; ++n3) {
                        if (groupIds[n3] == n) {
                            if (this.mListView.isGroupExpanded(n3)) {
                                this.mListView.smoothScrollToPosition(this.mListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(n3, 0)));
                                return;
                            }
                            if (cursor.moveToPosition(n3) && cursor.getColumnCount() == 18 && cursor.getInt(13) > 1) {
                                final String string = cursor.getString(this.getSortColumnIndex());
                                if (this.mCurrentSubject != null) {
                                    this.collapseCurrentGroup();
                                }
                                this.mCurrentSubject = string;
                                this.mPendingScroll = true;
                                this.startChildLoader();
                                return;
                            }
                            final int flatListPosition = this.mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(n3));
                            final int firstVisiblePosition = this.mListView.getFirstVisiblePosition();
                            final int lastVisiblePosition = this.mListView.getLastVisiblePosition();
                            final int n4 = (int)(0.5f * (lastVisiblePosition - firstVisiblePosition + 1));
                            // With rows 30 to 39 visible (half = 5) and the target at 10, 15 < 30,
                            // so it jumps to 15 before the smooth scroll.
                            if (flatListPosition + n4 < firstVisiblePosition) {
                                this.mListView.setSelection(flatListPosition + n4);
                            }
                            else if (flatListPosition - n4 > lastVisiblePosition) {
                                this.mListView.setSelection(flatListPosition - n4);
                            }
                            this.mListView.smoothScrollToPosition(flatListPosition);
                            return;
                        }
                    }
                    // An id found in no group is looked for among the expanded group's children.
                    this.selectCurrentMessage();
                }
            }
        }
    }

    public long getMailboxId() {
        this.ensureArguments();
        return this.mListContext.getMailboxId();
    }

    /**
     * Allowed only when the callback has a selection and the bar is hidden. An empty list allows
     * it; otherwise the top visible row must be the cursor's first message, meaning the list is at
     * its top.
     */
    @Override
    public boolean canStartSync() {
        if (this.mCallback.hasSelection() && !this.mSyncBarVisible) {
            if (this.mListView.getChildCount() == 0) {
                return true;
            }
            final View child = this.mListView.getChildAt(0);
            final Cursor cursor = this.mAdapter.getCursor();
            if (child instanceof MessageListItemV2 && cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                final MessageListItemV2 item = (MessageListItemV2)child;
                return item.getMessageId() == cursor.getLong(0);
            }
        }
        return false;
    }

    @Override
    public void onSyncRelease() {
    }

    /**
     * The tracker is reset before the callback runs.
     */
    @Override
    public void onSyncComplete() {
        this.mSyncProgressTracker.resetProgress();
        this.mCallback.selectAll();
    }

    /**
     * The bar counts as visible only if the view exists; without it the call is logged and
     * ignored.
     */
    public void showSyncBar() {
        if (this.mSyncProgressTracker != null && !this.mSyncBarVisible) {
            this.mSyncBarVisible = this.mViewCreated;
            if (this.mSyncBarVisible) {
                this.mSyncProgressTracker.showButteryBar();
            }
            else {
                EmailLog.w("MailApp", "ExpandableMessageListFragment.showSyncStatusBar()called when the View was not available; ignoring call");
            }
        }
    }

    public void hideSyncBar() {
        if (this.mSyncProgressTracker != null && this.mSyncBarVisible) {
            this.mSyncProgressTracker.hideButteryBar();
            this.mSyncBarVisible = false;
        }
    }

    protected void hideFab() {
        if (this.floatingActionButton != null && this.floatingActionButton.isFabShown()) {
            this.floatingActionButton.hide();
        }
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onActivityCreated");
        }
        // Listener wiring needs the list view, which exists only after super.onActivityCreated.
        super.onActivityCreated(bundle);
        this.mListView = this.getListView();
        this.mListView.setGroupIndicator(null);
        this.mListView.setItemsCanFocus(false);
        // Choice mode 1 is single choice; the group indicator and dividers are removed.
        this.mListView.setChoiceMode(1);
        this.mListView.setOnGroupClickListener(this.mGroupClickListener);
        this.mListView.setOnChildClickListener(this.mChildClickListener);
        this.mListView.setOnItemClickListener(this.mItemClickListener);
        this.mListView.setDividerHeight(0);
        this.mListView.setDivider(null);
        this.mListView.setOnItemLongClickListener(this.mItemLongClickListener);
        this.mListView.setOnHoverListener(this);
        this.mListView.setOnScrollListener(this);
        if (isKitKatOrNewer()) {
            this.mListView.setFastScrollEnabled(false);
            this.mListView.setSmoothScrollbarEnabled(true);
            this.mListView.setScrollingCacheEnabled(false);
            this.mListView.setAnimationCacheEnabled(false);
            this.mListView.setVerticalScrollBarEnabled(false);
            this.mListView.setHorizontalScrollBarEnabled(false);
        }
        // The footer is inflated here, before updateFooterView can add it; the touch listener on
        // the list and on that root child forwards events to the sync tracker.
        this.mFooterView = this.getActivity().getLayoutInflater().inflate(2130968679, this.mListView, false);
        this.mListView.setOnTouchListener(this);
        this.mRootView.findViewById(2131755277).setOnTouchListener(this);
        this.mSyncProgressListener = this;
        this.mSyncProgressTracker = new SyncProgressTracker(this.mActivity, (ViewGroup)this.mRootView, this.mSyncProgressListener, this.mActivity.getWindow());
        this.mSyncProgressTracker.setHintText(this.getString(2131166033));
        if (ThemeUtils.isDarkTheme()) {
            this.mSyncProgressTracker.setHintTextColor(ThemeUtils.getTextColor());
            this.mSyncProgressTracker.setBackgroundColor(ThemeUtils.getBackgroundColor());
        }
        else {
            this.mSyncProgressTracker.setHintTextColor(this.getResources().getColor(2131492949));
            this.mSyncProgressTracker.setBackgroundColor(this.getResources().getColor(2131492938));
        }
        this.setupEmptyView();
        // Saved fields are restored before loader -1 starts, so the first load sees them.
        if (bundle != null) {
            this.restoreInstanceState(bundle);
        }
        this.setOptionsMenuVisible(false);
        this.updateEmptyState(null);
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " startLoading");
        }
        this.mLoaderManager = this.getLoaderManager();
        this.mLoaderManager.initLoader(-1, null, this.mLoaderCallbacks);
        UiUtilities.installFragment(this);
        // A false reset flag (written by clearRestoreFlags) rebuilds the footer at once, without
        // waiting for data.
        if (!this.mresetListFlag) {
            this.updateFooterView();
            this.mresetListFlag = true;
        }
        this.setupFab();
    }

    @Override
    public void onAttach(final Activity activity) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onAttach");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onCreate");
        }
        super.onCreate(bundle);
        // The adapter, controller and refresh manager are created here, before the view exists, so
        // onCreateView and onActivityCreated can rely on them.
        this.mActivity = this.getActivity();
        this.setHasOptionsMenu(true);
        this.mController = Controller.getInstance(this.mActivity);
        this.mRefreshManager = RefreshManager.getInstance(this.mActivity);
        final MessageListContext listContext = this.getListContext();
        this.mAdapter = new GroupedMessagesAdapter(this.mActivity, this, listContext.isSearch(), listContext.getMailboxId());
        this.mAdapter.setCallback(this);
        this.mAdapter.setSectionMode(Preferences.getInstance(this.mActivity).getGroupingDisplay());
        this.mHasCreated = true;
        this.mVipObserver = new ExpandableMessageListFragment$VIPContentObserver(new Handler(), this);
        // Watches contact groups and their descendants; onDestroy unregisters the observer.
        this.mActivity.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_GROUP_URI, true, this.mVipObserver);
        this.mHoverHelper = new ExpandableMessageListFragment$HoverBuilder(this, this.mActivity);
        this.mGuideLinePopup = new GuildLinePopup(this.mActivity);
        this.mIsStylusSupported = Utility.hasStylusSupport(this.mActivity);
        this.mIsHoverSupported = Utility.isAirViewEnabled(this.mActivity);
        this.mAppContext = this.mActivity.getApplicationContext();
        this.mActionMenuItemNames = FeatureHighlightUtilities.getActiveElementIds(this.mAppContext, "action_mode_menu_item_name");
        this.mIsTablet = this.getResources().getBoolean(2131623944);
        this.mFooterFeatureNames = FeatureHighlightUtilities.getActiveElementIds(this.mAppContext, "footer_view_name");
        // Priority 10 is the platform's background thread priority; the thread's looper backs
        // mScrollHandler.
        final HandlerThread handlerThread = new HandlerThread("DetectScrollThread", 10);
        handlerThread.start();
        this.mScrollLooper = handlerThread.getLooper();
        this.mScrollHandler = new Handler(this.mScrollLooper);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onCreateView");
        }
        final View inflate = layoutInflater.inflate(2130968653, null);
        this.mRootView = UiUtilities.getView(inflate, 2131755283);
        this.floatingActionButton = (FloatingActionButton)this.mRootView.findViewById(2131755282);
        this.mViewCreated = true;
        this.mFooterDrawable = this.getResources().getDrawable(2130837736);
        // setCompoundDrawables needs bounds on the drawable, so they are set once here from its
        // minimum size.
        this.mFooterDrawable.setBounds(0, 0, this.mFooterDrawable.getMinimumWidth(), this.mFooterDrawable.getMinimumHeight());
        if (bundle != null) {
            // The load limit is restored before loader -1 may restart, so a reload keeps the
            // larger window.
            this.mNumMessagesToLoad = bundle.getInt("ExpandableMessageListFragment.numMessageToLoad", 300);
        }
        this.mLoaderManager = this.getLoaderManager();
        // mListContext was already filled by getListContext in onCreate; an existing loader is
        // restarted outside search so the new view gets fresh data.
        if (this.mLoaderManager.getLoader(-1) != null && !this.mListContext.isSearch()) {
            this.mLoaderManager.restartLoader(-1, null, this.mLoaderCallbacks);
        }
        this.readRestoreFlags();
        return inflate;
    }

    @Override
    public void onDestroy() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onDestroy");
        }
        this.finishActionMode();
        this.mAdapter.destroy();
        this.mActivity.getContentResolver().unregisterContentObserver(this.mVipObserver);
        // quitSafely is available from API 18.
        if (Build.VERSION.SDK_INT >= 18 && this.mScrollLooper != null) {
            this.mScrollLooper.quitSafely();
        }
        this.mScrollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onDestroyView");
        }
        // The position and offset are captured while the list still exists; onSaveInstanceState
        // and restoreScrollPosition use them after the view is gone.
        this.mRestoredPosition = this.mListView.getExpandableListPosition(this.mListView.getFirstVisiblePosition());
        final View childAt = this.mListView.getChildAt(0);
        int mRestoredOffset = 0;
        if (childAt != null) {
            mRestoredOffset = childAt.getTop();
        }
        this.mRestoredOffset = mRestoredOffset;
        this.hideSyncBar();
        this.mViewCreated = false;
        UiUtilities.uninstallFragment(this);
        // Called after mViewCreated is cleared, so any action mode finishes with the view.
        this.updateSelectionMode();
        // Resetting to 0 makes the next view's updateFooterView see a change and add its footer
        // again.
        this.mFooterState = 0;
        this.mHoverHelper.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onDetach");
        }
        super.onDetach();
    }

    @Override
    public boolean onHover(final View view, final MotionEvent motionEvent) {
        // Previews need an idle loader, hover support and stylus support; otherwise only the plain
        // hover icon is set.
        if (!this.mCallback.isLoading() && this.mIsHoverSupported && this.mIsStylusSupported) {
            switch (motionEvent.getAction()) {
                case 7: {
                    // Hover move from a stylus while the list is idle.
                    if (motionEvent.getToolType(0) == 2 && this.mScrollState == 0) {
                        final ExpandableListView listView = this.getListView();
                        final int pointToPosition = listView.pointToPosition((int)motionEvent.getX(), (int)motionEvent.getY());
                        if (pointToPosition == -1) {
                            Utility.setStylusIcon("STYLE_STYLUS_HOVER", view);
                            break;
                        }
                        final View child = listView.getChildAt(pointToPosition - listView.getFirstVisiblePosition());
                        if (child != this.mFooterView && (!((MessageListItemV2)child).hasThread() || !((MessageListItemV2)child).isExpanded())) {
                            this.mHoverHelper.showForItem(motionEvent, (MessageListItemV2)child);
                            Utility.setStylusIcon("STYLE_STYLUS_FOCUS", view);
                            break;
                        }
                        this.mHoverHelper.onHoverEnded(motionEvent);
                        Utility.setStylusIcon("STYLE_STYLUS_HOVER", view);
                    }
                    break;
                }
                // Hover enter (9) resets the helper; hover exit (10) ends the preview and
                // dismisses the guideline.
                case 9: {
                    this.mHoverHelper.resetHover(motionEvent);
                    break;
                }
                case 10: {
                    this.mHoverHelper.onHoverEnded(motionEvent);
                    this.mHoverHelper.dismissGuideline();
                    Utility.setStylusIcon("STYLE_STYLUS_HOVER", view);
                    break;
                }
                default: {
                    Utility.setStylusIcon("STYLE_STYLUS_HOVER", view);
                    break;
                }
            }
        }
        else {
            Utility.setStylusIcon("STYLE_STYLUS_HOVER", view);
        }
        // Returns false so hover events still reach the list.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case 2131755565: {
                this.selectAllMessages();
                Preferences.getInstance(this.getActivity()).incrementNamedCount("SelectAll");
                break;
            }
            case 2131755576: {
                this.onRefreshClicked();
                break;
            }
            case 2131755591: {
                this.showDisplayDialog();
                break;
            }
            case 2131755592: {
                this.showSortOrderDialog();
                break;
            }
            // Unknown ids return false so other handlers may take them.
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onPause");
        }
        // Cleared before updateNotificationState, so the controller learns the account is no
        // longer on screen.
        this.mResumed = false;
        this.mListState = this.getListView().onSaveInstanceState();
        this.updateNotificationState(true);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(2131755576);
        if (item != null) {
            item.setVisible(this.mRefreshVisible);
        }
        final MenuItem item2 = menu.findItem(2131755592);
        if (item2 != null) {
            item2.setVisible(this.canShowSortMenu());
        }
        final MenuItem item3 = menu.findItem(2131755591);
        if (item3 != null) {
            item3.setVisible(this.canShowDisplayMenu());
        }
        final MenuItem item4 = menu.findItem(2131755565);
        if (item4 != null) {
            item4.setVisible(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        super.onRequestPermissionsResult(n, array, array2);
        PermissionUtils.showPermissionDeniedMessage(this.mAppContext, array, array2);
        // The pending open is cleared before anything else, so one result can reopen at most once;
        // granted needs a non-empty result list with every entry granted.
        final long[] pendingOpen = this.mPendingOpen;
        this.mPendingOpen = null;
        boolean granted = array2.length > 0;
        for (final int result : array2) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (pendingOpen != null && granted) {
            // openMessage checks the permission again before opening.
            this.openMessage(pendingOpen[0], pendingOpen[1]);
        }
    }

    @Override
    public void onResume() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onResume");
        }
        super.onResume();
        // Resumed before the notification controller hears of it, so the account on screen has
        // its new-mail notification taken down and gets none while it stays on screen.
        this.mResumed = true;
        this.updateNotificationState(true);
        this.mRefreshManager.registerListener(this.mRefreshListener);
        // The lookback is reread from the provider; if it differs from the cached account, the
        // cache is updated and the footer rebuilt and relabelled.
        if (this.mAccount != null) {
            final Account account = Account.restoreAccountWithId(this.mActivity, this.getAccountId());
            if (account != null) {
                final int interval = account.getSyncLookback();
                if (this.mAccount.getSyncLookback() != interval) {
                    this.mAccount.setSyncLookback(interval);
                    this.updateFooterView();
                    if (this.mFooterState == 4 && this.mFooterText != null) {
                        this.setSyncIntervalText(this.mFooterText);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onSaveInstanceState");
        }
        super.onSaveInstanceState(bundle);
        this.mAdapter.onSaveInstanceState(bundle);
        // With a live view, the position comes from the list; otherwise the values cached in
        // onDestroyView are saved.
        if (this.isViewCreated()) {
            bundle.putParcelable("ExpandableMessageListFragment.savedListState", this.getListView().onSaveInstanceState());
            bundle.putLong("ExpandableMessageListFragment.restoredPosition", this.getListView().getExpandableListPosition(this.getListView().getFirstVisiblePosition()));
            final View child = this.getListView().getChildAt(0);
            int top;
            if (child != null) {
                top = child.getTop();
            }
            else {
                top = 0;
            }
            bundle.putInt("ExpandableMessageListFragment.restoredOffset", top);
        }
        else {
            bundle.putLong("ExpandableMessageListFragment.restoredPosition", this.mRestoredPosition);
            bundle.putInt("ExpandableMessageListFragment.restoredOffset", this.mRestoredOffset);
        }
        bundle.putLong("ExpandableMessageListFragment.selectedMessageId", this.mSelectedMessageId);
        bundle.putString("ExpandableMessageListFragment.restoredSubject", this.mCurrentSubject);
        bundle.putInt("ExpandableMessageListFragment.numMessageToLoad", this.mNumMessagesToLoad);
    }

    @Override
    public void onScroll(final AbsListView absListView, final int n, final int n2, final int n3) {
    }

    /**
     * State 1 is touch scroll and 2 is fling; any non-idle state dismisses the hover popup.
     */
    @Override
    public void onScrollStateChanged(final AbsListView absListView, final int mScrollState) {
        this.isScrolling = (mScrollState == 1);
        this.mScrollState = mScrollState;
        if (this.mScrollState != 0) {
            this.mHoverHelper.dismissPopup();
        }
        // On KitKat and later, the first touch scroll turns on fast scroll, which
        // onActivityCreated had turned off.
        if (isKitKatOrNewer() && this.mScrollState == 1 && !this.mListView.isFastScrollAlwaysVisible()) {
            this.mListView.setFastScrollEnabled(true);
            this.mListView.invalidateViews();
        }
        if (this.mScrollState == 2 || this.mScrollState == 1) {
            this.floatingActionButton.hideOnScroll();
        }
        // Each state change replaces the pending task with one due 300 ms later, so it runs only
        // after the state stays unchanged for 300 ms.
        if (this.mListView != null && this.mScrollHandler != null) {
            this.mScrollHandler.removeCallbacksAndMessages(null);
            this.mScrollHandler.postDelayed(new ExpandableMessageListFragment$12(this), 300L);
        }
    }

    @Override
    public void onStart() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onStart");
        }
        // The FAB starts hidden on each start; updateMenuState shows it again when compose is
        // allowed.
        this.floatingActionButton.setFabVisible(false);
        super.onStart();
    }

    @Override
    public void onStop() {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " onStop");
        }
        // Cancels tasks started since onStart, and drops the refresh listener that onResume
        // registered.
        this.mAsyncTracker.cancelAllInterrupt();
        this.mRefreshManager.unregisterListener(this.mRefreshListener);
        super.onStop();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Every touch closes the group while the adapter is searching, then goes to the sync
        // tracker.
        if (this.mAdapter.isSearching()) {
            this.mCallback.closeGroup();
        }
        if (this.mSyncProgressTracker != null) {
            this.mSyncProgressTracker.dispatchTouchEvent(motionEvent);
        }
        // The touch is consumed only when the list has no rows.
        return this.mListView.getChildCount() == 0;
    }

    @Override
    public void onProgress(final float n) {
    }

    @Override
    public void onMeetingResponseSelected(final int n, final int n2) {
    }

    /**
     * Called from onActivityCreated before loading starts. Each key falls back to its "nothing
     * saved" default: -1, null, NO_GROUP_POSITION or 0.
     */
    @VisibleForTesting
    void restoreInstanceState(final Bundle bundle) {
        if (Logging.LOGD) {
            EmailLog.d("MailApp", this + " restoreInstanceState");
        }
        this.mAdapter.restoreState(bundle);
        this.mListState = bundle.getParcelable("ExpandableMessageListFragment.savedListState");
        this.mSelectedMessageId = bundle.getLong("ExpandableMessageListFragment.selectedMessageId", -1L);
        this.mRestoredSubject = bundle.getString("ExpandableMessageListFragment.restoredSubject", null);
        this.mRestoredPosition = bundle.getLong("ExpandableMessageListFragment.restoredPosition", NO_GROUP_POSITION);
        this.mRestoredOffset = bundle.getInt("ExpandableMessageListFragment.restoredOffset", 0);
    }
}
