/*
 * Holds the screen state that the one-pane and two-pane controllers share, and routes callbacks
 * between fragments, the refresh manager and the subclass. Fragments are tracked as they attach
 * and detach, and each tracked fragment gets this controller as its callback. Each navigation step
 * builds a MessageListContext, stores it in mListContext and passes it to the subclass's
 * openListOrMessage. A MessageOrderManager2 exists only while a message view is attached to a list
 * with a mailbox, and it drives previous and next. The refresh listener is registered in
 * onActivityCreated and removed in onActivityDestroy; initViews must run before the options menu
 * is built.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.email.Clock;
import com.android.email.Controller;
import com.android.email.FolderProperties;
import com.android.email.MessageListContext;
import com.android.email.MessagingExceptionStrings;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.RefreshManager;
import com.android.email.RefreshManager$Listener;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.MessageFilter;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the one-pane and two-pane controllers. EmailActivity hands it its lifecycle, menu, back
 * key and intents; it keeps the shown fragments (mailbox list in the drawer, message list,
 * message view), the current list context, the action bar, the banner and the drawer, and answers
 * the fragments' callbacks.
 */
abstract class UIControllerBase implements ExpandableMessageListFragment$Callback,
        MessageViewFragment2$Callback, MailboxListFragment$Callback, MessageOrderManager2.Callback,
        RefreshManager$Listener {
    /**
     * Keys under which onSaveInstanceState stores the list context and the from-list flag;
     * onRestoreInstanceState reads both back.
     */
    private static final String BUNDLE_KEY_LIST_CONTEXT = "UIControllerBase.listContext";
    private static final String BUNDLE_KEY_FROM_LIST = "UIControllerBase.fromListNavigation";

    final EmailActivity activity;
    final FragmentManager fragmentManager;
    final RefreshManager mRefreshManager;
    /**
     * onActivityDestroy cancels every task in this tracker, with interrupt.
     */
    final EmailAsyncTask.Tracker mAsyncTracker = new EmailAsyncTask.Tracker();
    /**
     * Records the account that refreshAccountStatus last found stored. It compares that id with
     * getAccountId, so after a switch of account it reports the account as unchecked until the
     * next check.
     */
    final UIControllerBase$AccountChecker accountChecker = new UIControllerBase$AccountChecker(this);

    /**
     * The list the screen shows or last showed. openListContext, an attaching list fragment that
     * carries a context, or a restore sets it. It may be null before any list opens.
     */
    MessageListContext mListContext;
    DrawerLayout drawerLayout;
    ActionBarController searchController;
    BannerController bannerController;
    /** Set while a "read it later" action left the screen; the next system back goes out. */
    boolean readItLater;

    private MailboxListFragment mMailboxList;
    private ExpandableMessageListFragment mMessageList;
    private MessageViewFragment2 mMessageView;
    /**
     * Present only while a message view is attached and mListContext has a mailbox id other than
     * -1; closeOrderManager closes it and sets it to null.
     */
    private MessageOrderManager2 mOrderManager;
    private boolean mFromListNavigation;
    private boolean mRestoring;
    private boolean mResumed;
    /**
     * Mirrors the list's selection. setSelectedIds replaces it wholesale, and clearSelection and
     * onDeleteMessages empty it.
     */
    private final Set<Long> mSelectedIds = new HashSet<Long>();
    private boolean mLoading;
    /** An account whose inbox opens once its folder list has come from the server. */
    private long mPendingInboxAccountId = -1;

    UIControllerBase(EmailActivity activity) {
        this.activity = activity;
        // A null activity leaves both the fragment manager and the refresh manager null.
        fragmentManager = activity == null ? null : activity.getFragmentManager();
        mRefreshManager = activity == null ? null : RefreshManager.getInstance(activity);
    }

    // ---- what each controller gives -------------------------------------------------------

    public abstract int getLayoutId();

    public abstract long getAccountId();

    protected abstract long getCurrentMailboxId();

    protected abstract ActionBarController createActionBarController(Activity activity);

    protected abstract BannerController createBannerController(Activity activity);

    protected abstract void onMessageOpened(long messageId);

    protected abstract void refreshMailbox();

    protected abstract boolean isRefreshNeeded();

    public abstract boolean isMessageViewShown();

    public abstract void openListOrMessage(MessageListContext listContext, long messageId);

    public abstract void onAccountFolderChanged(long accountId, long mailboxId, boolean isRestoring);

    public abstract boolean handleLink(String link);

    public abstract void composeWithText(CharSequence text);

    public abstract void moveMessage(long messageId);

    public abstract void openMailboxById(long mailboxId);

    public abstract void onAccountUpdated(String account);

    public abstract void forwardMessage();

    public abstract void replyMessage();

    public abstract void replyAllMessage();

    public abstract void toggleMessageSelected(long messageId);

    public abstract void onComposeRequested(long messageId, long mailboxId, long accountId, int type);

    public abstract void onPrepareDrawer();

    public abstract void onSelectionChanged(Set<Long> selectedMessages);

    public abstract void openCompose(long messageId, int type, boolean needsRefresh);

    public abstract void openAccountSettings(long accountId, boolean needsRefresh);

    public abstract void refreshActionBar();

    public abstract void closeSearch();

    public abstract void onMessageViewResumed();

    public abstract void updateMessageActions();

    public abstract boolean createOptionsMenu(MenuInflater inflater, Menu menu);

    /** The one-pane controller keeps its message buttons in the message view's action bar. */
    protected void updateActionBarButtons() {
    }

    protected boolean isRefreshable() {
        // Refreshing needs an account (id other than -1) and a message list that is added to the
        // activity and not being removed.
        return getAccountId() != -1 && hasMessageList();
    }

    protected boolean isMessageListReady() {
        return getAccountId() != -1 && mListContext != null;
    }

    /** Lets the list highlight the shown message's group. */
    protected void syncMessageListSelection() {
        if (hasMessageList() && mOrderManager != null) {
            // The list highlights the order manager's current group id, not the message view's own
            // id.
            getMessageList().setSelectedMessageId(mOrderManager.getCurrentGroupId());
        }
    }

    // ---- lifecycle, handed on by EmailActivity --------------------------------------------

    public void onActivityViewReady() {
        initViews();
    }

    public void initViews() {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // updateActionBar checks this for null, but updateOptionsMenu uses it directly, so
        // initViews must run before the menu is prepared.
        searchController = createActionBarController(activity);
        initBannerController();
    }

    protected void initBannerController() {
        // Runs only when no banner exists yet, so calling initViews again keeps an existing
        // banner.
        if (bannerController == null) {
            bannerController = createBannerController(activity);
        }
    }

    public void onActivityCreated() {
        // The controller receives refresh status and errors only between this call and
        // onActivityDestroy.
        mRefreshManager.registerListener(this);
        updateActionBar();
    }

    public void onActivityResume() {
        // onRefreshError reads this flag, so error banners appear only while the activity is
        // resumed.
        mResumed = true;
        // The account is checked again on every resume, so an account deleted elsewhere sends the
        // user to Welcome.
        refreshAccountStatus();
        updateActionBar();
    }

    public void onActivityPause() {
        mResumed = false;
    }

    public void onActivityDestroy() {
        mRefreshManager.unregisterListener(this);
        mAsyncTracker.cancelAllInterrupt();
        // Any order manager still open is closed with the activity.
        closeOrderManager();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BUNDLE_KEY_LIST_CONTEXT, mListContext);
        outState.putBoolean(BUNDLE_KEY_FROM_LIST, mFromListNavigation);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mListContext = savedInstanceState.getParcelable(BUNDLE_KEY_LIST_CONTEXT);
        mFromListNavigation = savedInstanceState.getBoolean(BUNDLE_KEY_FROM_LIST);
    }

    /** Menu handling: the controller inflates, then the items follow the shown fragments. */
    public boolean updateOptionsMenu(MenuInflater inflater, Menu menu) {
        searchController.setMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null) {
            // The refresh item shows only when isRefreshable holds; an inflated menu without that
            // item is left as it is.
            refresh.setVisible(isRefreshable());
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button acts as a back press that did not come from the system key.
            return handleBackPressed(false);
        } else if (id == R.id.compose) {
            MessageCompose.startNewMessage(activity, getAccountId());
            return true;
        } else if (id == R.id.search) {
            searchController.enterSearch();
            return true;
        } else if (id == R.id.refresh) {
            onRefreshRequested();
            return true;
        } else if (id == R.id.account_settings) {
            openAccountSettings(getAccountId(), false);
            return true;
        } else if (id == R.id.toggle_read) {
            toggleRead();
            return true;
        } else if (id == R.id.toggle_favorite) {
            toggleFavorite();
            return true;
        }
        return false;
    }

    /** The controllers decide what the press does; here it is left unconsumed. */
    public boolean handleBackPressed(boolean systemKey) {
        return false;
    }

    public void onNavigateUp() {
        handleBackPressed(false);
    }

    // ---- fragments ------------------------------------------------------------------------

    public void onFragmentAttached(Fragment f) {
        // Fragments of any other type are ignored and get no callback.
        if (f instanceof MailboxListFragment) {
            onMailboxListAttached((MailboxListFragment) f);
        } else if (f instanceof ExpandableMessageListFragment) {
            onMessageListAttached((ExpandableMessageListFragment) f);
        } else if (f instanceof MessageViewFragment2) {
            onMessageViewAttached((MessageViewFragment2) f);
        }
    }

    public void onFragmentDetached(Fragment f) {
        // Matching is by identity, so a detaching fragment that is not the tracked one changes
        // nothing. Clearing the callback stops the detached fragment from calling this controller.
        if (f == mMailboxList) {
            mMailboxList.setCallback(null);
            mMailboxList = null;
        } else if (f == mMessageList) {
            mMessageList.setCallback(null);
            mMessageList = null;
        } else if (f == mMessageView) {
            mMessageView.setCallback(null);
            mMessageView = null;
            // The order manager belongs to the message view and closes with it.
            closeOrderManager();
        }
        updateActionBar();
    }

    protected void onMailboxListAttached(MailboxListFragment fragment) {
        mMailboxList = fragment;
        fragment.setCallback(this);
    }

    protected void onMessageListAttached(ExpandableMessageListFragment fragment) {
        mMessageList = fragment;
        fragment.setCallback(this);
        // A list fragment without a context of its own keeps the controller's existing
        // mListContext.
        if (fragment.getListContext() != null) {
            mListContext = fragment.getListContext();
        }
        updateActionBar();
        // A mailbox that is opened is brought up to date with its server, unless it just was.
        if (isRefreshable() && mListContext != null && Clock.INSTANCE.getTime()
                - mRefreshManager.getLastMessageListRefreshTime(mListContext.getMailboxId())
                >= UIControllerTwoPane.INBOX_AUTO_REFRESH_MIN_INTERVAL) {
            // The mailbox is refreshed only when the time since its last list refresh reaches the
            // two-pane controller's minimum interval; a shorter gap skips it.
            refreshMailbox();
        }
    }

    protected void onMessageViewAttached(MessageViewFragment2 fragment) {
        mMessageView = fragment;
        fragment.setCallback(this);
        onMessageViewResumed();
        // Any earlier order manager is closed before a new one is made, so only one stays open.
        closeOrderManager();
        // A context whose mailbox id is -1 gets no order manager, and previous and next then do
        // nothing.
        if (mListContext != null && mListContext.getMailboxId() != -1) {
            mOrderManager = new MessageOrderManager2(activity, mListContext, this);
            mOrderManager.selectMessage(fragment.getMessageId());
        }
        updateActionBar();
    }

    private void closeOrderManager() {
        if (mOrderManager != null) {
            mOrderManager.close();
            mOrderManager = null;
        }
    }

    /** A fragment counts while it is in the activity and not on its way out. */
    private static boolean isShown(Fragment f) {
        return f != null && f.isAdded() && !f.isRemoving();
    }

    public boolean hasMailboxList() {
        return isShown(mMailboxList);
    }

    public MailboxListFragment getMailboxList() {
        return mMailboxList;
    }

    public boolean hasMessageList() {
        return isShown(mMessageList);
    }

    public ExpandableMessageListFragment getMessageList() {
        return mMessageList;
    }

    public boolean hasMessageView() {
        return isShown(mMessageView);
    }

    public MessageViewFragment2 getMessageView() {
        return mMessageView;
    }

    public long getMessageId() {
        // Returns -1 when no message view is shown.
        return hasMessageView() ? mMessageView.getMessageId() : -1;
    }

    public long getSelectedMailboxId() {
        return hasMailboxList() ? mMailboxList.getSelectedMailboxId() : -1;
    }

    public boolean isMailboxListUnreadOnly() {
        return hasMailboxList() && mMailboxList.isUnreadOnly();
    }

    MessageOrderManager2 getMessageOrderManager() {
        return mOrderManager;
    }

    void commitFragmentTransaction(FragmentTransaction ft) {
        // An empty transaction is not committed. After a commit, executePendingTransactions runs
        // it at once, so the attach callbacks and the has* checks see the new fragments before
        // this method returns.
        if (!ft.isEmpty()) {
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    void removeFragment(FragmentTransaction ft, Fragment f) {
        if (f != null) {
            ft.remove(f);
        }
    }

    FragmentTransaction removeMessageFragment(FragmentTransaction ft) {
        removeFragment(ft, mMessageView);
        return ft;
    }

    void removeMessageListFragment(FragmentTransaction ft) {
        removeFragment(ft, mMessageList);
    }

    void removeMailboxListFragment(FragmentTransaction ft) {
        removeFragment(ft, mMailboxList);
    }

    /** Up one level of subfolders in the drawer's mailbox list. */
    void popMailboxList() {
        if (hasMailboxList()) {
            mMailboxList.popMailboxList();
        }
    }

    /** A message pane opened: the drawer stays shut over it. */
    void onPaneOpened() {
        resetDrawer();
        updateMessageInfo();
    }

    /** The message pane closed: back to the list. */
    void onPaneClosed() {
        setFromListNavigation(false);
        resetDrawer();
        updateMessageInfo();
    }

    void updateMessageInfo() {
        updateActionBar();
        updateActionBarButtons();
    }

    /** Moved messages leave the shown list. */
    public void onMessagesMoved(long newMailboxId, long[] messageIds) {
        if (hasMessageList()) {
            mMessageList.removeMessageIds(messageIds);
        }
    }

    public void onUnreadCountChanged() {
        updateActionBar();
    }

    /** After the screen is rebuilt (restore true) or first shown. */
    public void onViewStateChanged(boolean restore) {
        updateMessageInfo();
    }

    public void onMessageViewPaused() {
        updateActionBar();
    }

    void setRestoring(boolean restoring) {
        mRestoring = restoring;
    }

    void setFromListNavigation(boolean fromList) {
        mFromListNavigation = fromList;
    }

    /** The mailbox list (in the drawer) follows a list brought back from the back stack. */
    void restoreMailboxView() {
        if (hasMailboxList()) {
            mMailboxList.setSelectedMailboxId(mListContext.getMailboxId());
        }
        resetDrawer();
        updateActionBar();
    }

    /** The drawer can be pulled open on a list, not over a message. */
    void resetDrawer() {
        if (drawerLayout != null) {
            // Locked shut only when a message view shows without a list; with both shown, or with
            // the list alone, the drawer can be pulled open.
            drawerLayout.setDrawerLockMode(hasMessageView() && !hasMessageList()
                    ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    // ---- navigation -----------------------------------------------------------------------

    void openListContext(MessageListContext listContext) {
        mListContext = listContext;
        updateActionBar();
    }

    /** The list context for a mailbox, grouped as the preferences say. */
    MessageListContext createListContext(long accountId, long mailboxId) {
        Preferences prefs = Preferences.getInstance(activity);
        int sortOrder = prefs.getMessageSortMode();
        boolean inboxSent = prefs.isDefaultInboxSent();
        // Picks the factory by grouping display: 0 gives a plain mailbox context, 2 a grouped one,
        // 3 mailbox-grouped; 1 or any other value falls to createMailbox. Sort order and the
        // inbox-sent flag come from the preferences in every case.
        switch (prefs.getGroupingDisplay()) {
            case 0:
                return MessageListContext.createMailboxContext(accountId, mailboxId, null, 0,
                        sortOrder, inboxSent);
            case 2:
                return MessageListContext.createGroupedMailboxContext(accountId, mailboxId, null,
                        0, sortOrder, inboxSent);
            case 3:
                return MessageListContext.createMailboxGrouped(accountId, mailboxId, null,
                        sortOrder, inboxSent);
            default:
                return MessageListContext.createMailbox(accountId, mailboxId, sortOrder,
                        inboxSent);
        }
    }

    public void openMailbox(long accountId, long mailboxId) {
        MessageListContext listContext = createListContext(accountId, mailboxId);
        openListContext(listContext);
        // A message id of -1 opens the list with no message.
        openListOrMessage(listContext, -1);
    }

    public void openAccountInbox(long accountId, boolean closeDrawer) {
        long inboxId = Mailbox.findMailboxOfType(activity, accountId, Mailbox.TYPE_INBOX);
        // No inbox of that account is stored yet.
        if (inboxId == -1) {
            // The folders aren't there yet: fetch them; the inbox opens when they have come.
            mPendingInboxAccountId = accountId;
            mRefreshManager.refreshMailboxList(accountId);
            return;
        }
        openMailbox(accountId, inboxId);
        // The drawer closes only after an inbox has opened, never on the pending path.
        if (closeDrawer && drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /** Opens a message in the list context it was found in. */
    void openMessageInContext(MessageListContext listContext, long messageId) {
        openListContext(listContext);
        openListOrMessage(listContext, messageId);
    }

    void moveToPreviousMessage() {
        // When no order manager exists or there is no earlier group, the current message stays.
        if (mOrderManager != null && mOrderManager.moveToPreviousGroup()) {
            onMessageOpened(mOrderManager.getCurrentGroupId());
        }
    }

    void moveToNextMessage() {
        if (mOrderManager != null && mOrderManager.moveToNextGroup()) {
            onMessageOpened(mOrderManager.getCurrentGroupId());
        }
    }

    void refreshMessageList() {
        if (mListContext != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            removeMessageListFragment(ft);
            // The new list goes into the container the old list occupies, or into main_pane when
            // no list shows or its id is 0. hasMessageList runs before the commit, so the old list
            // still counts here.
            ft.add(hasMessageList() && mMessageList.getId() != 0 ? mMessageList.getId()
                    : R.id.main_pane, ExpandableMessageListFragment.newInstance(mListContext));
            commitFragmentTransaction(ft);
        }
    }

    // ---- the state of the shown list ------------------------------------------------------

    private MessageListContext getActiveListContext() {
        return hasMessageList() ? mMessageList.getListContext() : null;
    }

    long getActiveAccountId() {
        // These getters read the list fragment's own context, not mListContext. With no list
        // shown, they return -1, false or null.
        return getActiveListContext() == null ? -1 : getActiveListContext().mAccountId;
    }

    int getActiveSortField() {
        return getActiveListContext() == null ? -1 : getActiveListContext().getSortField();
    }

    int getActiveSortDirection() {
        return getActiveListContext() == null ? -1 : getActiveListContext().getSortDirection();
    }

    boolean getActiveUnreadOnly() {
        return getActiveListContext() != null && getActiveListContext().isUnreadOnly();
    }

    MessageFilter getActiveFilter() {
        return getActiveListContext() == null ? null : getActiveListContext().getMessageFilter();
    }

    String getActiveQuery() {
        return getActiveListContext() == null ? null : getActiveListContext().getQueryText();
    }

    /** The mailbox the screen shows; links open from its account. */
    Mailbox getHelperSource() {
        // Without a list context, the subclass's current mailbox is used; a negative id gives
        // null.
        long mailboxId = mListContext != null ? mListContext.getMailboxId() : getCurrentMailboxId();
        return mailboxId < 0 ? null : Mailbox.restoreMailboxWithId(activity, mailboxId);
    }

    // ---- action bar -----------------------------------------------------------------------

    void updateActionBar() {
        if (searchController != null) {
            searchController.refresh();
        }
    }

    String getTitle() {
        long mailboxId = mListContext != null ? mListContext.getMailboxId() : getCurrentMailboxId();
        // Falls back to the app name when no mailbox id is set, the mailbox is not stored, or it
        // has no display name.
        Mailbox mailbox = mailboxId < 0 ? null : Mailbox.restoreMailboxWithId(activity, mailboxId);
        // Named as the folder list names it.
        String name = mailbox == null ? null
                : FolderProperties.getInstance(activity).getMailboxDisplayName(mailbox);
        return name != null ? name : activity.getString(R.string.app_name);
    }

    String getMailboxName() {
        Account account = getAccountId() < 0 ? null
                : Account.restoreAccountWithId(activity, getAccountId());
        // Returns the current account's email address, or null when no account is set or it is not
        // stored.
        return account == null ? null : account.mEmailAddress;
    }

    String getQueryText() {
        return mListContext == null ? null : mListContext.getQueryText();
    }

    void onRefreshRequested() {
        // The subclass refresh runs first. The refresh manager then gets a message-list refresh
        // for the current mailbox, but only when the context has a non-negative mailbox id.
        refreshMailbox();
        if (mListContext != null && mListContext.getMailboxId() >= 0) {
            mRefreshManager.refreshMessageList(getAccountId(), mListContext.getMailboxId(), true);
        }
        updateActionBar();
    }

    void cancelRefresh() {
        // bannerController is created in initViews, which must have run first.
        bannerController.dismiss();
        updateActionBar();
    }

    void showError(String error, int type) {
        // The banner shows the message for the current account, with the caller's type.
        bannerController.show(getAccountId(), error, 0, type);
    }

    /** An account that is gone sends the user back to the start. */
    void refreshAccountStatus() {
        long accountId = getAccountId();
        // With no account, nothing is checked and accountChecker keeps its previous value.
        if (accountId == -1) {
            return;
        }
        if (Account.restoreAccountWithId(activity, accountId) == null) {
            Welcome.launch(activity);
            // The activity finishes after launching Welcome, so the account is not recorded as
            // checked.
            activity.finish();
            return;
        }
        accountChecker.setChecked(accountId);
    }

    // ---- message actions ------------------------------------------------------------------

    void toggleRead() {
        if (hasMessageView()) {
            // Flips the view's current read state.
            mMessageView.setMessageReadState(!mMessageView.isRead(), true);
        }
    }

    void toggleFavorite() {
        // The message is read again from storage, so the favorite flip starts from the stored
        // flag. The stored flag is changed through Controller and the view is told the same new
        // value.
        EmailContent$Message message = hasMessageView()
                ? EmailContent$Message.restoreMessageWithId(activity, getMessageId()) : null;
        if (message != null) {
            Controller.getInstance(activity).setMessageFavorite(new long[] { message.mId },
                    !message.mFlagFavorite);
            mMessageView.applyFlagChange(message.mId, !message.mFlagFavorite, true);
        }
    }

    /** A draft can be opened from an existing mailbox of an existing account. */
    boolean isMailboxAccessible(long mailboxId, long messageId) {
        Mailbox mailbox = Mailbox.getMailboxForMessageId(activity, messageId);
        // A mailbox id of -1, or any other negative value, accepts whatever mailbox holds the
        // message; otherwise the ids must match. With mailboxId 5 and the message in mailbox 7,
        // the result is false. The owning account must also still be stored.
        return mailbox != null && (mailboxId == -1 || mailbox.mId == mailboxId || mailboxId < 0)
                && Account.restoreAccountWithId(activity, mailbox.mAccountKey) != null;
    }

    /** A message that goes to compose leaves the selection. */
    void clearMessageSelection(long messageId) {
        mSelectedIds.remove(messageId);
        // The list's selection is cleared only once the set becomes empty; other selected messages
        // keep it.
        if (hasMessageList() && mSelectedIds.isEmpty()) {
            mMessageList.clearSelection();
        }
    }

    // ---- ExpandableMessageListFragment$Callback ---------------------------------------------

    @Override
    public boolean isExpandable() {
        // Grouping display 0 is the same value that makes createListContext build an ungrouped
        // context.
        return Preferences.getInstance(activity).getGroupingDisplay() != 0;
    }

    @Override
    public void onMessageClicked(long messageId, long mailboxId, long listMailboxId, int listType) {
        // The list maps its mailbox type: drafts 1, outbox 3 (ExpandableMessageListFragment.mapMailboxType).
        if (listType == 1 || listType == 3) {
            onComposeRequested(messageId, mailboxId, getAccountId(), listType);
        } else {
            onMessageOpened(messageId);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        mLoading = isLoading;
        updateActionBar();
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public void setTitle(int selectedCount, String title) {
        // With 3 messages selected the title reads "3"; with none it shows the given title.
        activity.setTitle(selectedCount > 0 ? String.valueOf(selectedCount) : title);
    }

    @Override
    public void setSelectedIds(Set selectedMessages) {
        // The new set replaces the old one, and the subclass sees the stored set.
        mSelectedIds.clear();
        mSelectedIds.addAll(selectedMessages);
        onSelectionChanged(mSelectedIds);
    }

    /** The list mode changed (ExpandableMessageListFragment.onMessageListModeSelected). */
    @Override
    public void clearSelection() {
        mSelectedIds.clear();
        // The reload builds a fresh context from the preferences.
        reloadMessageList();
    }

    /** The sort order changed (ExpandableMessageListFragment.onMessageSortModeSelected). */
    @Override
    public void onRefresh() {
        reloadMessageList();
    }

    /** The shown list again, grouped and sorted as the preferences now say. */
    void reloadMessageList() {
        if (mListContext != null && hasMessageList()) {
            // The rebuilt context keeps only the account and mailbox, so a filter or query on the
            // old context is dropped.
            mListContext = createListContext(mListContext.mAccountId, mListContext.getMailboxId());
            refreshMessageList();
        }
    }

    /** Whether the list may be pulled down to sync its mailbox. */
    @Override
    public boolean hasSelection() {
        return isRefreshable();
    }

    /** A pull on the list went far enough: the mailbox syncs. */
    @Override
    public void selectAll() {
        onRefreshRequested();
    }

    @Override
    public void closeGroup() {
        if (hasMessageList()) {
            mMessageList.collapseCurrentGroup();
        }
        updateActionBar();
    }

    /** Deleted messages: the shown one among them gives way to the next. */
    public void onDeleteMessages(Set selectedMessages) {
        // Only the shown message triggers removal handling, reported with mailbox -1. Other
        // deleted ids just leave the selection.
        if (hasMessageView() && selectedMessages.contains(getMessageId())) {
            onMessagesRemoved(-1, new long[] { getMessageId() });
        }
        mSelectedIds.clear();
    }

    /** The list narrowed to the messages matching the text (of a sender, a subject...). */
    public void onFilterMessages(int filterType, String filterText) {
        if (mListContext == null) {
            return;
        }
        // The filtered context copies grouping, sort, unread-only and account from the current
        // one. It adds a MessageFilter on the same mailbox and has no query text.
        MessageListContext listContext = new MessageListContext(mListContext.mAccountId,
                mListContext.getMailboxId(), mListContext.getGroupingMode(),
                mListContext.getGroupingType(), null, mListContext.getSortOrder(),
                mListContext.isUnreadOnly(), Preferences.getInstance(activity).isDefaultInboxSent(),
                new MessageFilter(mListContext.getMailboxId(), filterText, filterType, null),
                null, false, -1);
        openListContext(listContext);
        openListOrMessage(listContext, -1);
    }

    @Override
    public long getSelectedPosition() {
        // Returns -1 when no order manager is open.
        return mOrderManager == null ? -1 : mOrderManager.getCursorPosition();
    }

    @Override
    public boolean hasSelectedPosition() {
        return mOrderManager != null && mOrderManager.getCursorPosition() != -1;
    }

    // ---- MessageViewFragment2$Callback ------------------------------------------------------

    @Override
    public void setNextEnabled(boolean isNextUnread) {
        updateMessageActions();
    }

    @Override
    public void openMoveDialog(long messageId) {
        moveMessage(messageId);
    }

    @Override
    public void setUnreadState(boolean needUnreadState) {
        updateActionBar();
    }

    /** Messages deleted or moved from the view: the controller advances as the user chose. */
    @Override
    public void onMessagesRemoved(long mailboxId, long[] messageIds) {
        if (hasMessageList()) {
            mMessageList.removeMessageIds(messageIds);
        }
        // The removed ids are turned into a set and handed to the subclass's onSelectionChanged,
        // which decides where the screen goes next.
        HashSet<Long> removed = new HashSet<Long>();
        for (long id : messageIds) {
            removed.add(id);
        }
        onSelectionChanged(removed);
    }

    @Override
    public void onFlagAdded(long lastMessageId, int currentFlagState, boolean isUnread) {
        // The viewer's "edit the response before sending": the answer opens in compose
        openCompose(lastMessageId, currentFlagState, isUnread);
        updateMessageActions();
    }

    @Override
    public void onFlagStateChanged(int currentFlagState, boolean isUnread) {
        updateMessageActions();
    }

    /** The view's header buttons 1, 2, 3 (Reply, Reply all, Forward) call Two, Three, One. */
    @Override
    public void onHeaderActionOne() {
        forwardMessage();
    }

    @Override
    public void onHeaderActionTwo() {
        replyMessage();
    }

    @Override
    public void onHeaderActionThree() {
        replyAllMessage();
    }

    @Override
    public void onTitleChanged(CharSequence subject) {
        updateActionBar();
    }

    @Override
    public void onMeetingInfo(long meetingStartTime, boolean isAllDayEvent) {
        // The calendar opens on the meeting's day.
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        // The start time is appended as a path segment after "time" on the calendar content URI,
        // and that URI is viewed.
        ContentUris.appendId(uri, meetingStartTime);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }

    // ---- MailboxListFragment$Callback -------------------------------------------------------

    @Override
    public void onMailboxSelected(long accountId, long mailboxId) {
        // A pick in the drawer is no restore, and the drawer closes after it.
        onAccountFolderChanged(accountId, mailboxId, false);
        if (drawerLayout != null) {
            // The drawer is closed only if the layout has one.
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    // ---- MessageOrderManager2.Callback ------------------------------------------------------

    @Override
    public void onGroupChanged() {
        updateMessageActions();
        syncMessageListSelection();
    }

    @Override
    public void onNoMoreGroups() {
        updateMessageActions();
    }

    // ---- RefreshManager$Listener ------------------------------------------------------------

    @Override
    public void onRefreshStatus(long accountId, long mailboxId, String status) {
        // A pending inbox is handled only on an account-level status (mailbox -1) for the pending
        // account whose status equals "100". The pending id is cleared first, so if the inbox is
        // still missing, openAccountInbox sets it again and requests another folder refresh.
        if (mailboxId == -1 && accountId == mPendingInboxAccountId && "100".equals(status)) {
            mPendingInboxAccountId = -1;
            openAccountInbox(accountId, false);
        }
        updateActionBar();
    }

    @Override
    public void onRefreshError(long accountId, long mailboxId, MessagingException error) {
        // Errors for another account, or arriving while the activity is paused, are not shown; the
        // action bar still updates.
        if (accountId == getAccountId() && mResumed) {
            showError(MessagingExceptionStrings.getErrorString(activity, error), 1);
        }
        updateActionBar();
    }
}
