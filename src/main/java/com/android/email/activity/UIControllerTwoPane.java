/*
 * Drives the two-pane email screen by placing mailbox list, message list and message view
 * fragments inside a ThreePaneLayout and keeping their selection, command buttons and action bar
 * in step. initViews must run first, since it binds threePaneLayout and both command bars that
 * nearly every later method uses. Navigation builds one FragmentTransaction through
 * updateMailboxList, updateMessageList and updateMessageView and then commits it; attached
 * fragments call back through onMessageListAttached and onMessageViewAttached to sync selection
 * and pane visibility. The layout reports pane changes through onPaneStateChanged, and refreshes
 * run as TwoPaneRefreshTask instances.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.email.MessageListContext;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.Logging;
import com.android.emailcommon.service.MessageFilter;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Set;

class UIControllerTwoPane extends UIControllerBase implements
ThreePaneLayout$Callback{
    /**
     * In milliseconds; TwoPaneRefreshTask skips an inbox refreshed less than 10000 ms ago.
     */
    @VisibleForTesting
    static final int INBOX_AUTO_REFRESH_MIN_INTERVAL = 10 * 1000;
    /**
     * Null until initViews; the action bar callback reads it directly.
     */
    protected ThreePaneLayout threePaneLayout;
    private MessageCommandButtonView commandButtonTop, commandButtonBottom;

    public UIControllerTwoPane(EmailActivity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.two_pane;
    }

    @Override
    public void initViews() {
        super.initViews();

        // The banner container is looked up in the window's decor view rather than the layout.
        bannerController.attachToParent(activity.getWindow().getDecorView().findViewById(
                R.id.banner_container));
        threePaneLayout = (ThreePaneLayout) activity.findViewById(R.id.threePaneLayout);
        threePaneLayout.setCallback(this);
        View messageListContainer = UiUtilities.getViewOrNull(threePaneLayout,
                R.id.message_list_container);
        // The list container may be absent from the layout, so the dark-theme sizing is skipped
        // then.
        if (ThemeUtils.isDarkTheme() && messageListContainer != null) {
            // Dark theme: fixed list width and a solid background color.
            messageListContainer.getLayoutParams().width = activity.getResources()
                    .getDimensionPixelSize(R.dimen.message_list_width);
            messageListContainer.setBackgroundColor(
                    ThemeUtils.getColor2(activity, R.color.holo_dark_background));
        }
        // Each bar gets its own callback, and both forward previous and next to this controller.
        commandButtonTop = threePaneLayout.getTopCommandButtons();
        commandButtonTop.setCallback(new UIControllerTwoPane$CommandButtonCallback(this));
        commandButtonBottom = threePaneLayout.getBottomCommandButtons();
        commandButtonBottom.setCallback(new UIControllerTwoPane$CommandButtonCallback(this));
    }

    @Override
    protected ActionBarController createActionBarController(final Activity activity) {
        return new ActionBarController(activity,
                activity.getLoaderManager(), activity.getActionBar(),
                new UIControllerTwoPane$ActionBarControllerCallback(this));
    }

    @Override
    protected BannerController createBannerController(final Activity activity) {
        return new BannerController(activity);
    }

    @Override
    public long getCurrentMailboxId() {
        // -1 when no message list fragment is attached.
        return hasMessageList() ? getMessageList().getMailboxId() : -1;
    }

    @Override
    protected boolean isRefreshNeeded() {
        // True only when the list is ready and the refresh manager is currently refreshing any of
        // the refreshable mailboxes of the current account and mailbox.
        if (isMessageListReady()) {
            ArrayList<Long> refreshableMailboxIds =
                    UIControllerTwoPane$TwoPaneRefreshTask.getRefreshableMailboxIds(
                            activity, getAccountId(), getCurrentMailboxId());
            for (long id : refreshableMailboxIds) {
                if (mRefreshManager.isRefreshing(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isMessageListReady() {
        // Both the mailbox list's account and a list context are required.
        return getAccountId() != -1 && mListContext != null;
    }

    @Override
    protected void updateActionBarButtons() {
        final MessageOrderManager2 order = getMessageOrderManager();
        // Without an order manager or context, both bars get every flag false and zero counts.
        if (order == null || mListContext == null) {
            commandButtonTop.updateButtons(false, false, false, false, 0 , 0);
            commandButtonBottom.updateButtons(false, false, false, false, 0 , 0);
            return;
        }
        // Remote search is shown like grouping mode 1; in grouping modes 1 and 3 the
        // previous/next message buttons stay enabled.
        final int grouping = mListContext.isRemoteSearch()
            ? 1
            : Preferences.getInstance(activity).getGroupingDisplay();

        final boolean showPrev, showNext;

        switch (grouping) {
            case 1:
            case 3:
                int cursorPosition = order.getCursorPosition();
                // An unknown cursor position leaves both bars as they were.
                if (cursorPosition == -1) {
                    return;
                }
                int cursorCount = order.getCursorCount();
                boolean showPrevGroup, enablePrevGroup;

                showNext = hasMessageView() && getMessageView().hasNextMessage();

                showPrevGroup = hasMessageView() && getMessageView().hasPreviousMessage();
                final boolean enableNextGroup = order.hasNextGroup();
                enablePrevGroup = order.hasPreviousGroup();

                // In these modes the second and fourth arguments are always true; the first and
                // third are true when the message view or the order manager has a message or group
                // in that direction.
                commandButtonTop.updateButtons(showPrevGroup || enablePrevGroup,
                        true,
                        showNext || enableNextGroup,
                        true, cursorPosition, cursorCount);
                commandButtonBottom.updateButtons(showPrevGroup || enablePrevGroup,
                        true,
                        showNext || enableNextGroup,
                        true, cursorPosition, cursorCount);
                break;
            default:
                cursorPosition = order.getCursorPosition();
                if (cursorPosition == -1) {
                    return;
                }
                cursorCount = order.getCursorCount();

                showNext = hasMessageView() && getMessageView().hasNextMessage();
                showPrev = hasMessageView() && getMessageView().hasPreviousMessage();

                final boolean isLastGroupMessage = order.hasNextGroup();
                final boolean isFirstGroupMessage = order.hasPreviousGroup();

                // Here the second and fourth arguments follow only the message view. Example: at
                // the view's last message with a next group in the order, the third argument is
                // true and the fourth false.
                commandButtonTop.updateButtons(showPrev || isFirstGroupMessage, showPrev,
                        showNext || isLastGroupMessage, showNext, cursorPosition, cursorCount);
                commandButtonBottom.updateButtons(showPrev || isFirstGroupMessage, showPrev,
                        showNext || isLastGroupMessage, showNext, cursorPosition, cursorCount);
        }
    }

    @Override
    protected void syncMessageListSelection() {
        MessageOrderManager2 manager = getMessageOrderManager();
        // The list is reselected only while both the message pane and the search pane are visible.
        if (hasMessageList() && manager != null
                && threePaneLayout.isMessageVisible()
                && threePaneLayout.isSearchPaneVisible()) {
            getMessageList().selectMessage(manager.getCurrentGroupId(), "");
        }
    }

    @Override
    public boolean handleBackPressed(final boolean fromSystemKey) {
        final String TAG = UIControllerOnePane.class.getName() + "$onBackPressed";
        // A system back while readItLater is set is left to the system; any other press clears the
        // flag.
        if (readItLater && fromSystemKey) {
            EmailLog.d(TAG, "Read It Later triggered; return false");
            return false;
        }

        readItLater = false;

        // The base handling runs first, but its result is not used; the cases below decide the
        // return value.
        super.handleBackPressed(fromSystemKey);

        boolean isUsed = false;

        // A nested mailbox list pops one level; the press is consumed here only if the drawer is
        // still open, otherwise the cases below are tried.
        if (hasMailboxList()
                && getMailboxList().isNested()) {
            popMailboxList();
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                EmailLog.d(TAG, "User is viewing nested Mailbox List; go back to Parent "
                        + "List and return true");
                return true;
            }
        }
        // The first matching case wins: close the drawer, leave local search, leave remote search,
        // collapse the message pane, or open the drawer for Up.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            EmailLog.d(TAG, "Drawer is open; close and return true");
            isUsed = true;
        } else if (searchController.handleBackPressed(fromSystemKey)) {
            EmailLog.d(TAG, "User is in Local Search; exit and return true");
            isUsed = true;
        } else if (mListContext != null && mListContext.isRemoteSearch()
                && !threePaneLayout.isSearchPaneVisible()) {
            // User is in Remote Search mode.
            openListContext(MessageListContext.createMailbox(
                    mListContext.mAccountId,
                    mListContext.getSearchParams().mailboxId,
                    0,
                    mListContext.isUnreadOnly()));
            // The context is replaced first, so openMailbox reads the new context. It opens
            // the mailbox the search was started from (getSearchParams().mailboxId), with sort
            // order 0 and the old unread-only flag.
            EmailLog.d(TAG, "User is in Remote Search; exit and return true");
            openMailbox(mListContext.mAccountId, mListContext.getMailboxId());
            setFromListNavigation(false);
            isUsed = true;
        } else if (threePaneLayout.collapseMessagePane()) {
            popMailboxList();
            setFromListNavigation(false);
            isUsed = true;
        } else if (!fromSystemKey) {
            // The user has pressed the Up/Home button; open the Drawer.
            drawerLayout.openDrawer(Gravity.START);
            EmailLog.d(TAG, "Up Key pressed, no match cases: open Drawer and return true");
            isUsed = true;
        } else {
            EmailLog.d(TAG, "System Key pressed, no match cases: return false and let "
                    + "System take over");
        }
        return isUsed;
    }

    @Override
    public void onAccountUpdated(String accountDisplayName) {
    }

    @Override
    protected void onMessageListAttached(ExpandableMessageListFragment messageListFragment) {
        // The base attach runs before the mailbox list and layout are synced to the new list.
        super.onMessageListAttached(messageListFragment);
        // Update MLF states, if mailbox selection has already occurred.
        if (hasMailboxList()) {
            getMailboxList().setSelectedMailboxId(messageListFragment.getMailboxId());
        }
        // Give message list a ThreePaneLayout handle.
        getMessageList().setLayout(threePaneLayout);
        // The list pane is enabled only when the attached list shows a folder view.
        threePaneLayout.setListPaneEnabled(getMessageList().getListContext().isFolderView());
    }

    @Override
    protected void onMessageViewAttached(MessageViewFragment2 messageViewFragment) {
        super.onMessageViewAttached(messageViewFragment);
        // The action view may be absent, in which case no action callback is set.
        if (messageViewFragment.getMessageActionView() != null) {
            messageViewFragment.getMessageActionView().setCallback(
                    new UIControllerOnePane$MessageActionCallBack(this));
        }
        // Attaching a message view always reveals the message pane and marks that message in the
        // list.
        threePaneLayout.showMessagePane();
        if (hasMessageList()) {
            getMessageList().setSelectedMessageId(messageViewFragment.getMessageId());
        }
    }

    @Override
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        int menuId = -1;
        final boolean isHandled;
        // Pane modes 0 and 4 get a list menu, 1 and 2 the message menu; any other mode inflates
        // nothing and returns false.
        switch (threePaneLayout.getPaneMode()) {
            case 0:
            case 4:
                isHandled = true;
                // searchController is null-checked here, so the plain list menu is used without
                // one.
                boolean isLocalViewVisible = searchController != null && searchController.isSearchActive();
                if (isLocalViewVisible) {
                    menuId = R.menu.message_list_csb_option;
                } else {
                    menuId = R.menu.message_list_option;
                }
                break;
            case 1:
            case 2:
                menuId = R.menu.message_view_option;
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }

        if (menuId != -1) {
            inflater.inflate(menuId, menu);
        }

        return isHandled;
    }

    @Override
    public boolean updateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Always returns true; the dark theme swaps the grouping icon after the base menu update.
        super.updateOptionsMenu(inflater, menu);
        MenuItem item = menu.findItem(R.id.set_grouping);
        if (item != null && ThemeUtils.isDarkTheme()) {
            item.setIcon(activity.getResources().getDrawable(R.drawable.ic_action_sort));
        }
        return true;
    }

    @Override
    public boolean handleLink(final String link) {
        return ActivityHelper.handleLink(activity, link, getHelperSource());
    }

    @Override
    public void onComposeRequested(long messageId, long accountId, long draftId, int requestId) {
        // Request 1 opens the draft for editing; request 3 sends it if allowed,
        // otherwise the message is shown.
        if (requestId == 1
                || (requestId == 3 && super.isMailboxAccessible(accountId, messageId))) {
            // clearMessageSelection runs only for request 3. The flag passed to startDraft is true
            // exactly for request 3.
            if (requestId == 3) {
                super.clearMessageSelection(messageId);
            }
            MessageCompose.startDraft(activity, messageId, (requestId == 3));
        } else if (getMessageId() != messageId) {
            onMessageOpened(messageId);
            threePaneLayout.showMessagePane();
        }
    }

    @Override
    public void onSelectionChanged(Set<Long> selectedMessages) {
        // Nothing happens without a message view.
        if (!hasMessageView()) {
            return;
        }
        MessageOrderManager2 manager = getMessageOrderManager();
        final int autoAdvanceDirection = Preferences.getInstance(activity).getAutoAdvance();
        // With auto-advance 2 or no order manager, the message pane is collapsed only if the
        // current message is among the selected.
        if (autoAdvanceDirection == 2 || manager == null) {
            if (selectedMessages.contains(getMessageId())) {
                closeDrawerIfPossible();
            }
            return;
        }
        switch (autoAdvanceDirection) {
            case 0:
                // Unless the message view handles the selection itself, move to the first
                // group that is not selected, or collapse the message pane if there is none.
                if (selectedMessages.containsAll(manager.getGroupMessageIds())
                        || !getMessageView().handleSelectionByGroup(selectedMessages)) {
                    // The loop tests the current group before moving, so it opens the first
                    // unselected group found going backward; if every group is selected the pane
                    // collapses.
                    do {
                        if (!selectedMessages.contains(manager.getCurrentGroupId())) {
                            // A group is opened only if the message view cannot already show it.
                            if (!getMessageView().isMessageViewable(manager
                                    .getCurrentGroupId())) {
                                onMessageOpened(manager.getCurrentGroupId());
                            }
                            return;
                        }
                    } while (manager.moveToPreviousGroup());
                    closeDrawerIfPossible();
                }
                break;
            case 1:
                // Same as above, but moving forward. Example: groups A, B, C with B current and
                // {B} selected move to C and open it.
                if (selectedMessages.containsAll(manager.getGroupMessageIds())
                        || !getMessageView().handleSelectionByMessage(selectedMessages)) {
                    do {
                        if (!selectedMessages.contains(manager.getCurrentGroupId())) {
                            if (!getMessageView().isMessageViewable(manager
                                    .getCurrentGroupId())) {
                                onMessageOpened(manager.getCurrentGroupId());
                            }
                            return;
                        }
                    } while (manager.moveToNextGroup());
                    closeDrawerIfPossible();
                }
                break;
        }
    }

    /*
     * ThreePaneLayout$Callback
     */
    @Override
    public void onPaneStateChanged(int previousState) {
        // Bit 1 of the flags chooses opened or closed; the message view is reset only when bit 1
        // goes from set to clear.
        final int state = threePaneLayout.getPaneFlags();
        if ((state & 1) != 0) {
            onPaneOpened();
        } else {
            onPaneClosed();
        }
        if ((state & 1) == 0 && (previousState & 1) != 0) {
            resetMessageView();
        }
        if (hasMessageList()) {
            // Bit 2 of the flags locks selection in the message list.
            getMessageList().setSelectionLocked((state & 2) != 0);
        }
        updateActionBar();

        // Re-layout so the panes follow the new state.
        if (UiUtilities.isTablet(activity) && !UiUtilities.isPortrait(activity)) {
            threePaneLayout.requestLayout();
        }
        if (!UiUtilities.isLandscape(activity)) {
            if (mListContext != null && mListContext.isRemoteSearch()) {
                threePaneLayout.requestLayout();
            }
        }
    }

    /**
     * Refresh the currently-open mailbox.
     */
    @Override
    protected void refreshMailbox() {
        // A new task runs per call; when either id is -1 it finds no mailbox to refresh.
        new UIControllerTwoPane$TwoPaneRefreshTask(mAsyncTracker, activity, getAccountId(),
                getCurrentMailboxId()).execute(new Void[0]);
    }

    @Override
    public void toggleMessageSelected(long messageId) {
        MessageOrderManager2 manager = getMessageOrderManager();
        // Ignored when there is no order manager or the message is not in its order.
        if (manager != null && manager.containsMessage(messageId)) {
            manager.selectMessage(messageId);
        }
    }

    @Override
    public void moveMessage(long messageId) {
        // The move starts from the selected mailbox with a one-element id array.
        long mailboxId = getSelectedMailboxId();
        long[] msgId = new long[] {messageId};
        MoveMessageToActivity.start(activity, mailboxId, msgId, false);
    }

    @Override
    public void openCompose(long messageId, int requestId, boolean refresh) {
        MessageCompose.startInvitationReply(activity, messageId, requestId);
        if (refresh) {
            refreshMessageList();
        }
    }

    @Override
    protected void onMessageOpened(long messageId) {
        // updateMessageView throws on -1, so callers must pass a real message id.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        updateMessageView(ft, messageId);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        commitFragmentTransaction(ft);
    }

    @Override
    public void onAccountFolderChanged(long accountId, long folderId, boolean openDrawer) {
        // An active search is ended before the new folder's context replaces it.
        if (searchController != null && searchController.isSearchActive()) {
            searchController.exitSearch();
        }
        int defaultSortOrder = Preferences.getInstance(activity).getMessageSortMode();
        boolean defaultFilterSent = Preferences.getInstance(activity).isDefaultInboxSent();
        // Grouping modes 0, 2 and 3 use their own factories; mode 1 and any other value fall to
        // the plain mailbox context.
        switch (Preferences.getInstance(activity).getGroupingDisplay()) {
            case 0:
                openListContext(MessageListContext.createMailboxContext(accountId, folderId, null,
                        0, defaultSortOrder, defaultFilterSent));
                break;
            case 2:
                openListContext(MessageListContext.createGroupedMailboxContext(accountId, folderId,
                        null, 0, defaultSortOrder, defaultFilterSent));
                break;
            case 3:
                openListContext(MessageListContext.createMailboxGrouped(accountId, folderId, null,
                        defaultSortOrder, defaultFilterSent));
                break;
            default:
                openListContext(MessageListContext.createMailbox(accountId, folderId,
                        defaultSortOrder, defaultFilterSent));
                break;
        }
        // The attached list still shows the old mailbox here, so a different folder rebuilds the
        // list and drops the message view; with no list, -1 is compared.
        if (getCurrentMailboxId() != mListContext.getMailboxId()) {
            refreshMessageList(true);
        }

        popMailboxList();
        // The drawer is closed unless asked to stay, but never opened here.
        if (!openDrawer) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public boolean isMessageViewShown() {
        return hasMessageView();
    }

    @Override
    public void openListOrMessage(MessageListContext listContext, long messageId) {
        if (Logging.LOGS) {
            EmailLog.d("MailClient", this + " open " + listContext);
        }
        // mListContext must be non-null on entry, since updateMailboxList reads it; the message
        // list is always recreated and the message view removed in this transaction.
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        // Update the fragments.
        updateMailboxList(ft, true);
        // A message id opens that message and shows its pane; -1 chooses the search pane or a
        // collapsed message pane from the context and orientation.
        if (messageId != -1L) {
            updateMessageView(ft, messageId);
            threePaneLayout.showMessagePane();
         } else {
             if ((mListContext.isRemoteSearch() && UiUtilities.isLandscape(activity))
                     || (mListContext.isFolderView() && UiUtilities.isPortrait(activity))) {
                  threePaneLayout.showSearchPane();
              } else {
                  if (listContext.isRestorable()) {
                      threePaneLayout.setListPaneEnabled(false);
                  }
                  if (listContext.isRemoteSearch()) {
                      threePaneLayout.showSearchPane();
                  } else {
                      threePaneLayout.collapseMessagePane();
                  }
             }
        }
        if (listContext != null && listContext.isRemoteSearch()) {
            setFromListNavigation(true);
        }
        commitFragmentTransaction(ft);
    }

    @Override
    public void onViewStateChanged(boolean restore) {
        // Only a restore reloads the list, but the context is pushed to any attached list either
        // way.
        if (restore) {
            reloadMessageList();
        }
        // Refresh ListContext to MessageListFragment
        if (hasMessageList()) {
            getMessageList().setListContext(mListContext);
        }
    }

    /**
     * Clears the message view.
     */
    private void resetMessageView() {
        // The removal is committed in its own transaction before the list selection is cleared.
        commitFragmentTransaction(removeMessageFragment(fragmentManager.beginTransaction()));
        if (hasMessageList()) {
            getMessageList().setSelectedMessageId(-1L);
        }
        updateMessageInfo();
    }

    /**
     * Updates the message view fragment for the given message.  Creates the fragment if necessary.
     */
    private void updateMessageView(final FragmentTransaction ft, final long messageId) {
        if (Logging.LOGS) {
            EmailLog.d("MailClient", this + " updateMessageView messageId=" + messageId);
        }
        if (messageId == -1L) {
            throw new IllegalArgumentException();
        }
        // Asking for the current message changes nothing; another id replaces the fragment, built
        // from the current list context.
        if (messageId != getMessageId()) {
            removeMessageFragment(ft);
            final Fragment messageViewFragment = MessageViewFragment2.newInstance(mListContext,
                    messageId);
            ft.add(threePaneLayout.getMessageViewContainerId(), messageViewFragment);
            setFromListNavigation(true);
        }
    }

    /**
     * Updates the mailbox list fragment for the given parameters, creating the fragment
     * if necessary, and optionally replaces the message list.
     */
    private void updateMailboxList(final FragmentTransaction ft, final boolean createMessageList) {
        if (Logging.LOGS) {
            EmailLog.d("MailClient", this + " updateMailboxList " + mListContext);
        }
        final long accountId = mListContext.mAccountId;
        final long mailboxId = mListContext.getMailboxId();
        final boolean isUnreadOnly = mListContext.isUnreadOnly();
        // The mailbox list is recreated only when the account, mailbox or unread-only flag
        // differs. Example: moving from mailbox 5 to 7 in one account recreates it.
        if (getAccountId() != accountId || getSelectedMailboxId() != mailboxId
                || isMailboxListUnreadOnly() != isUnreadOnly) {
            removeMailboxListFragment(ft);
            final MailboxListFragment mailboxListFragment =
                    MailboxListFragment.newInstance(accountId,
                            mailboxId, !mListContext.isRemoteSearch(), isUnreadOnly);
            ft.add(R.id.mailbox_list_fragment_container, mailboxListFragment);
        }
        if (createMessageList) {
            // Replace the list fragment
            removeMessageListFragment(ft);
            ft.add(threePaneLayout.getMessageListContainerId(),
                    ExpandableMessageListFragment.newInstance(mListContext));

             // And, remove the message view pane
            removeMessageFragment(ft);
        }
    }

    /**
     * Updates the message list fragment for the given parameters, creating the fragment if
     * necessary.
     */
    private void updateMessageList(final FragmentTransaction ft, boolean createMessageView) {
        if (Logging.LOGS) {
            EmailLog.d("MailClient", this + " updateMessageList " + mListContext);
        }
        // Any of these seven attributes differing rebuilds the list; filter and query use
        // null-tolerant comparisons.
        if (mListContext.getMailboxId() != getCurrentMailboxId() ||
                mListContext.mAccountId != getActiveAccountId() ||
                mListContext.getSortField() != getActiveSortField() ||
                mListContext.getSortDirection() != getActiveSortDirection() ||
                mListContext.isUnreadOnly() != getActiveUnreadOnly() ||
                !MessageFilter.areEqual(mListContext.getMessageFilter(), getActiveFilter()) ||
                !TextUtils.equals(mListContext.getQueryText(), getActiveQuery())) {
            removeMessageListFragment(ft);
            ft.add(threePaneLayout.getMessageListContainerId(),
                    ExpandableMessageListFragment.newInstance(mListContext));
        }
        // A true flag removes the message view even when the list is kept.
        if (createMessageView) {
            removeMessageFragment(ft);
        }
    }

    /**
     * Refreshes the message list.
     */
    private void refreshMessageList(boolean createMessageView) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        updateMessageList(ft, createMessageView);
        commitFragmentTransaction(ft);
    }

    private void closeDrawerIfPossible() {
        // Collapses the message pane when a message view exists; the drawer itself is not touched.
        if (hasMessageView()) {
            threePaneLayout.collapseMessagePane();
        }
    }

    @Override
    public void onPrepareDrawer() {

    }

    @Override
    public void onMessageViewPaused() {

    }

    @Override
    public void onMessageViewResumed() {
        // Both the action bar and the command bars are refreshed when the message view resumes.
        updateActionBar();
        updateActionBarButtons();
    }

    @Override
    public void closeSearch() {
        searchController.exitSearch();
    }

    @Override
    public void openAccountSettings(long accountId, boolean isNameOnly) {
        ActivityHelper.openAccountSettings(activity, accountId, isNameOnly);
    }

    @Override
    public void openMailboxById(long mailboxId) {
        openMailbox(getAccountId(), mailboxId);
    }

    @Override
    public void refreshActionBar() {
        updateActionBar();
    }

    @Override
    public void forwardMessage() {
        MessageCompose.startForward(activity, getMessageId());
    }

    @Override
    public void replyMessage() {
        MessageCompose.startReply(activity, getMessageId(), false);
    }

    @Override
    public void replyAllMessage() {
        MessageCompose.startReply(activity, getMessageId(), true);
    }

    @Override
    public long getAccountId() {
        // -1 without a mailbox list; isMessageListReady and refreshes depend on this value.
        return hasMailboxList() ? getMailboxList().getAccountId() : -1;
    }

    @Override
    public void updateMessageActions() {
        updateActionBarButtons();
    }

    @Override
    public void composeWithText(CharSequence text) {
        MessageCompose.startWearableAutoReply(activity, getMessageId(), text);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
