/*
 * Drives the single-pane email screen. One main pane shows either a message list or a message
 * view, and a drawer holds the mailbox list. previousFragment acts as a one-entry back stack.
 * showFragment detaches the list being left and keeps it there, and restoreFromBackStack
 * reattaches it and reopens its list context. handleBackPressed chooses between the nested mailbox
 * lists, the drawer, search, that back stack and a return to the inbox. The action bar, menus and
 * the previous/next command buttons are updated from whichever fragment is active, and refreshes
 * run through OnePaneRefreshTask.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;

import com.android.email.MessageListContext;
import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.email.utils.ThemeUtils;
import com.android.email.view.MessageActionView;

import java.util.Iterator;
import java.util.Set;

/**
 * Controller for the one-pane UI.
 */
class UIControllerOnePane extends UIControllerBase
        implements PopupMenu.OnMenuItemClickListener {
    /**
     * One-slot back stack holding a detached list fragment, or null when empty. A message view
     * here makes canRestoreFromBackStack and restoreFromBackStack throw. It survives instance
     * state through the save and restore methods.
     */
    private Fragment previousFragment;
    private MessageCommandButtonView commandButtons;

    public UIControllerOnePane(EmailActivity activity) {
        super(activity);
    }

    @Override
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returns false and inflates nothing when neither a message list nor a message view is
        // shown; with a list, the menu chosen depends on whether search is active.
        boolean handled = false;
        if (hasMessageList()) {
            handled = true;
            inflater.inflate(searchController != null && searchController.isSearchActive() ?
                2131689479 : 2131689478, menu);
        } else if (hasMessageView()) {
            handled = true;
            inflater.inflate(2131689480, menu);
        }

        return handled;
    }

    /**
     * Initializes the views and attaches the banner to the message header.
     */
    @Override
    public void initViews() {
        super.initViews();
        // Must run before the next line so that bannerController exists when it is attached to the
        // message header.
        initBannerController();
        bannerController.attachToParent(activity.findViewById(R.id.message_header));
        commandButtons = (MessageCommandButtonView) activity.findViewById(
                R.id.message_command_buttons);
        commandButtons.setCallback(new UIControllerTwoPane$CommandButtonCallback(this));
    }

    /**
     * Handles the system back key and the up key. Returns true if the press was consumed.
     */
    @Override
    public boolean handleBackPressed(boolean systemKey) {
        final String className = UIControllerOnePane.class.getName() + "$onBackPressed";

        // While the read-it-later flag is set, a system key press is left to the system and the
        // flag stays set; any other press clears the flag before the checks below.
        if (readItLater && systemKey) {
            EmailLog.d(className, "Read It Later triggered; return false");
            return false;
        } else {
            readItLater = false;
        }

        super.handleBackPressed(systemKey);

        // With a nested mailbox list in an open drawer, the press goes up one level without
        // closing the drawer.
        if (hasMailboxList() && getMailboxList().isNested() &&
                        drawerLayout.isDrawerOpen(Gravity.START)) {
            popMailboxList();
            EmailLog.d(className, "User is viewing nested Mailbox List; go back to Parent List " +
                    "and return true");
            return true;
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            EmailLog.d(className, "Drawer is open; close and return true");
            return true;
        } else if (searchController.handleBackPressed(systemKey)) {
            EmailLog.d(className, "User is in Local Search; exit and return true");
            return true;
        } else if (canRestoreFromBackStack(systemKey)) {
            // After the stored fragment is reattached, a non-null list context reloads the mailbox
            // view; with no list context the banner is dismissed instead.
            restoreFromBackStack();
            if (mListContext != null) {
                restoreMailboxView();
            } else {
                bannerController.dismiss();
            }
            EmailLog.d(className, "Entry available in Back Stack; restore it and return true");
            return true;
        } else if (hasMessageView()) {
            EmailLog.d(className, "Backing from a deep Message link; open original Mailbox and " +
                    "return true");
            // Reached when a message view has no list behind it, so the mailbox of the current
            // list context is opened in its place.
            openMailbox(mListContext.mAccountId, mListContext.getMailboxId());
            setFromListNavigation(false);
            return true;
        } else if (hasMessageList() && mListContext.isRemoteSearch()) {
            // Leaving remote search switches to a list context on the search's own mailbox,
            // keeping the sort order with 0 as the third argument, and then opens that mailbox.
            openListContext(MessageListContext.create(mListContext.mAccountId,
                    mListContext.getSearchParams().mailboxId, 0, mListContext.getSortOrder()));
            EmailLog.d(className, "User is in Remote Search; exit and return true");
            openMailbox(mListContext.mAccountId, mListContext.getMailboxId());
            setFromListNavigation(false);
            return true;
        } else if (hasMessageList() && !isInboxMode() && systemKey) {
            EmailLog.d(className, "System Key pressed in non-Inbox Mailbox; return to Inbox and " +
                    "return true");
            // In any non-inbox list the system key returns to the account inbox instead of leaving
            // the activity.
            openAccountInbox(mListContext.mAccountId, true);
            setFromListNavigation(false);
            return true;
        } else if (!systemKey) {
            // The up key with nothing left to undo opens the drawer; the system key in the same
            // state falls to the final branch and returns false.
            drawerLayout.openDrawer(Gravity.START);
            EmailLog.d(className, "Up Key pressed, no match cases: open Drawer and return true");
            return true;
        } else {
            EmailLog.d(className, "System Key pressed, no match cases: return false and let " +
                    "System take over");
            return false;
        }
    }

    @Override
    protected void onMessageOpened(long messageId) {
        showMessage(messageId);
    }

    @Override
    public long getAccountId() {
        // Falls back from the list context to the mailbox list's account, and gives -1 when
        // neither exists.
        return mListContext != null ? mListContext.mAccountId :
                (hasMailboxList() ? getMailboxList().getAccountId() : -1);
    }

    @Override
    public int getLayoutId() {
        return 2130968649;
    }

    /**
     * Restores the back stack fragment and resets the drawer background after layout.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The listener runs once after the next layout pass, sets the drawer background colour and
        // then removes itself, so later layouts leave the drawer alone.
        if (drawerLayout != null && drawerLayout.getViewTreeObserver() != null &&
                drawerLayout.getViewTreeObserver().isAlive()) {
            drawerLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    drawerLayout.setBackgroundColor(
                            activity.getResources().getColor(2131492945));
                    drawerLayout.invalidate();
                    drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Reads back the fragment stored by onSaveInstanceState under the same key; nothing stored
        // leaves the slot empty.
        previousFragment = fragmentManager
                .getFragment(savedInstanceState, "UIControllerOnePane.PREVIOUS_FRAGMENT");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null back stack entry is stored, which matches the read in
        // onRestoreInstanceState.
        if (previousFragment != null) {
            fragmentManager.putFragment(outState, "UIControllerOnePane.PREVIOUS_FRAGMENT",
                    previousFragment);
        }
    }

    /**
     * Creates the action bar controller with a callback bound to this controller.
     */
    @Override
    protected ActionBarController
            createActionBarController(Activity activity) {
        return new ActionBarController(activity, activity.getLoaderManager(),
                activity.getActionBar(), new UIControllerOnePane$ActionBarControllerCallback(this));
    }

    @Override
    protected boolean isRefreshable() {
        // Refresh is offered only with a known account, no message view, and a message list or
        // mailbox list on screen.
        return getAccountId() != -1 && !hasMessageView() && (hasMessageList() || hasMailboxList());
    }

    @Override
    protected void updateActionBarButtons() {
        updateActionBar();
        final boolean messageView = hasMessageView();
        final MessageOrderManager2 orderManager = getMessageOrderManager();
        // The previous/next bar under the message shows with a message only.
        commandButtons.setVisibility(messageView ? View.VISIBLE : View.GONE);
        // Without an order manager, a list context or a shown message, only the visibility change
        // above applies.
        if (orderManager == null || mListContext == null || !messageView) {
            return;
        }
        // Remote search forces group mode 1; otherwise the user's grouping preference decides.
        final int groupMode = mListContext.isRemoteSearch() ? 1 :
                Preferences.getInstance(activity).getGroupingDisplay();
        boolean enablePrev = getMessageView().hasPreviousMessage()
                || orderManager.hasPreviousGroup();
        boolean enableNext = getMessageView().hasNextMessage()
                || orderManager.hasNextGroup();
        // In group modes 1 and 3 the second and fourth flags are fixed at true. The other modes
        // pass the message view's own previous and next availability in those places.
        if (groupMode == 1 ||
                groupMode == 3) {
            commandButtons.updateButtons(enablePrev, true, enableNext, true,
                    orderManager.getCursorPosition(), orderManager.getCursorCount());
        } else {
            commandButtons.updateButtons(enablePrev, getMessageView().hasPreviousMessage(),
                    enableNext, getMessageView().hasNextMessage(),
                    orderManager.getCursorPosition(), orderManager.getCursorCount());
        }
    }

    @Override
    public boolean isMessageViewShown() {
        return hasMessageView();
    }

    @Override
    public boolean handleLink(String link) {
        return ActivityHelper.handleLink(activity, link, getHelperSource());
    }

    @Override
    public void composeWithText(CharSequence text) {
        MessageCompose.startWearableAutoReply(activity, getMessageId(), text);
    }

    @Override
    public void moveMessage(long messageId) {
        long accountId = getMailboxId();

        long messageIds[] = new long[1];
        messageIds[0] = messageId;

        MoveMessageToActivity.start(activity, accountId, messageIds, false);
    }

    @Override
    public void openMailboxById(long mailboxId) {
        openMailbox(getAccountId(), mailboxId);
    }

    @Override
    public void onAccountUpdated(String account) {
        // Do nothing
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


    /**
     * Creates the BannerController for this pane.
     */
    @Override
    protected BannerController createBannerController(Activity activity) {
        return new BannerController(activity);
    }

    /**
     * Selects the given message if the order manager contains it.
     *
     * @param messageId ID of the message to select
     */
    @Override
    public void toggleMessageSelected(long messageId) {
        final MessageOrderManager2 orderManager = getMessageOrderManager();
        if (orderManager == null) {
            return;
        }
        if (orderManager.containsMessage(messageId)) {
            orderManager.selectMessage(messageId);
        }
    }

    @Override
    public void onFragmentAttached(Fragment f) {
        super.onFragmentAttached(f);
        // A newly attached message view gets its action buttons wired to this controller.
        // onFragmentDetached clears that callback before the base class runs.
        if (f instanceof MessageViewFragment2) {
            MessageActionView actionView =
                    getMessageView().getMessageActionView();
            if (actionView != null) {
                actionView.setCallback(new UIControllerOnePane$MessageActionCallBack(this));
            }
        }
    }

    @Override
    public void onFragmentDetached(Fragment f) {
        if (f instanceof MessageViewFragment2) {
            MessageViewFragment2 messageViewFragment =
                    (MessageViewFragment2) f;
            if (messageViewFragment != null) {
                MessageActionView actionView =
                        messageViewFragment.getMessageActionView();
                if (actionView != null) {
                    actionView.setCallback(null);
                }
            }
        }
        super.onFragmentDetached(f);
    }

    @Override
    protected void onMailboxListAttached(MailboxListFragment ignored) {
        // resetDrawer runs before the base class handles the attached mailbox list.
        resetDrawer();
        super.onMailboxListAttached(ignored);
    }

    @Override
    protected void onMessageListAttached(ExpandableMessageListFragment ignored) {
        resetDrawer();
        // A newly attached message list also closes the drawer, so the list is visible at once.
        drawerLayout.closeDrawer(Gravity.START);

        super.onMessageListAttached(ignored);
    }

    @Override
    public void onComposeRequested(long messageId, long mailboxId, long accountId, int type) {
        boolean handledUpdateSelection = true;
        // Type 1 always starts a draft. Type 3 starts one only when the mailbox is accessible for
        // that message, clearing its selection first. Every other case opens the message in the
        // current list context. The third draft argument is true for type 3 and false for type 1.
        if (type != 1 && (type != 3 || !super.isMailboxAccessible(mailboxId, messageId))) {
            openMessageInContext(mListContext, messageId);
        } else {
            if (type == 3) {
                super.clearMessageSelection(messageId);
            } else {
                handledUpdateSelection = false;
            }
            MessageCompose.startDraft(activity, messageId, handledUpdateSelection);
        }
    }

    @Override
    public void onMessagesMoved(long newMessageBoxId, long[] messageIds) {
        long currentBoxId = mListContext.getMailboxId();
        // Moved messages leave both the current list and a back-stack list when the target is -1
        // or a different mailbox; a move into the shown mailbox changes neither.
        if (newMessageBoxId == -1L || newMessageBoxId != currentBoxId) {
            if (previousFragment != null &&
                    previousFragment instanceof ExpandableMessageListFragment) {
                ((ExpandableMessageListFragment) previousFragment).removeMessageIds(messageIds);
            }
            if (getMessageList() != null) {
                getMessageList().removeMessageIds(messageIds);
            }
        }
    }

    @Override
    protected long getCurrentMailboxId() {
        return hasMessageList() ? getMessageList().getMailboxId() : -1;
    }

    @Override
    public void onPrepareDrawer() {
        // Do nothing
    }

    /**
     * The message shown is leaving: the auto-advance preference picks the newer message (0), the
     * older one (1) or the list (2), which also follows when there is no such message.
     */
    @Override
    public void onSelectionChanged(Set set) {
        final MessageOrderManager2 manager = getMessageOrderManager();
        // Acts only while a message view shows a message that is in the changed set.
        if (!hasMessageView() || !set.contains(getMessageId())) {
            return;
        }
        final int autoAdvance = Preferences.getInstance(activity).getAutoAdvance();
        // Mode 0 moves to the previous group and any other mode except 2 moves to the next. If the
        // move fails, or the mode is 2, handleBackPressed(false) takes the up-key path away from
        // the message.
        if (manager != null && autoAdvance != 2 && (autoAdvance == 0
                ? manager.moveToPreviousGroup() : manager.moveToNextGroup())) {
            onMessageOpened(manager.getCurrentGroupId());
        } else {
            handleBackPressed(false);
        }
    }

    @Override
    protected boolean isRefreshNeeded() {
        if (!isRefreshable()) {
            return false;
        }

        final long accountId = getAccountId();
        // With a message list, only the mailboxes returned by getRefreshableMailboxIds are checked,
        // and the account-level state is ignored. An empty set gives false.
        if (hasMessageList()) {
            Iterator iterator = UIControllerOnePane$OnePaneRefreshTask
                    .getRefreshableMailboxIds(activity, accountId, getMailboxId()).iterator();
            while (iterator.hasNext()) {
                if (mRefreshManager.isMailboxRefreshing((Long) iterator.next())) {
                    return true;
                }
            }
            return false;
        }

        // Without a message list the account-level state decides. The fixed large account id
        // always gives false here.
        return accountId != 1152921504606846976L &&
                mRefreshManager.isRefreshing(accountId);
    }

    @Override
    public void openListOrMessage(MessageListContext listContext, long messageId) {
        EmailLog.i("MailClient", this + " open " + listContext + " messageId=" + messageId);
        // A real message id opens the message view. -1 opens the list, and with a known account it
        // also replaces the drawer's mailbox list using the current list context's mailbox.
        if (messageId != -1L) {
            showMessage(messageId);
        } else {
            if (listContext != null && listContext.isRemoteSearch()) {
                // A remote search list is marked as coming from list navigation before it is
                // shown.
                setFromListNavigation(true);
            }
            showFragment(ExpandableMessageListFragment.newInstance(listContext));
            if (getAccountId() != -1L) {
                boolean inboxSent = Preferences.getInstance(activity).isDefaultInboxSent();
                MailboxListFragment mailboxList = MailboxListFragment.newInstance(getAccountId(),
                        mListContext.getMailboxId(), true, inboxSent);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(2131755266, mailboxList);
                commitFragmentTransaction(ft);
            }
        }
    }

    @Override
    public void onAccountFolderChanged(long accountId, long mailboxId, boolean isRestoring) {
        // During restore the mailbox is not reopened, so the restored fragments stay as they are.
        if (!isRestoring) {
            openMailbox(accountId, mailboxId);
        }
    }

    @Override
    public void openCompose(long accountId, int type, boolean needsRefresh) {
        MessageCompose.startInvitationReply(activity, accountId, type);
        if (needsRefresh) {
            refreshMessageList();
        }
    }

    @Override
    protected void refreshMailbox() {
        // The task starts only for a refreshable message list; its result step refreshes whatever
        // mailboxes the background step found.
        if (isRefreshable() && hasMessageList()) {
            new UIControllerOnePane$OnePaneRefreshTask(mAsyncTracker, activity, getAccountId(),
                    getMailboxId()).execute();
        }
    }

    @Override
    public void openAccountSettings(long accountId, boolean needsRefresh) {
        ActivityHelper.openAccountSettings(activity, accountId, needsRefresh);
    }

    @Override
    public boolean updateOptionsMenu(MenuInflater inflater, Menu menu) {
        super.updateOptionsMenu(inflater, menu);
        if (hasMessageList()) {
            searchController.setSortMenuVisible(getMessageList().canShowSortMenu());
            searchController
                        .setDisplayMenuVisible(getMessageList().canShowDisplayMenu());
        } else if (hasMessageView()) {
            searchController.setMoveEnabled(getMessageView().isMoveEnabled());
            searchController.setMarkedUnread(getMessageView().isMarkedUnread());
            searchController.setRead(getMessageView().isRead());
        }
        MenuItem menuItem = menu.findItem(R.id.search);
        // The search icon is swapped only under the dark theme, and the method always returns
        // true.
        if (menuItem != null && ThemeUtils.isDarkTheme()) {
            menuItem.setIcon(
                    activity.getResources().getDrawable(2130837636));
        }
        return true;
    }

    /**
     * Opens the message within the current list context through showFragment, so the back stack
     * rules there apply.
     */
    private void showMessage(long messageId) {
        showFragment(MessageViewFragment2.newInstance(mListContext, messageId));
    }

    /**
     * Puts f into the main pane. Unless a message view replaces another message view, the old
     * back-stack entry is removed first. Then an outgoing message view is removed outright, while
     * an outgoing list is detached and kept as previousFragment. Keeping a message list also sets
     * the restoring flag and clears the list's restore flags.
     */
    private void showFragment(Fragment f) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment activeFragment = getActiveFragment();
        // Replacing one message view with another leaves the back stack untouched
        if (!(activeFragment instanceof MessageViewFragment2) ||
                !(f instanceof MessageViewFragment2)) {
            if (previousFragment != null) {
                removeFragment(ft, previousFragment);
                previousFragment = null;
            }
            if (activeFragment != null) {
                if (activeFragment instanceof MessageViewFragment2) {
                    setRestoring(false);
                    ft.remove(activeFragment);
                } else {
                    previousFragment = activeFragment;
                    if (previousFragment instanceof ExpandableMessageListFragment) {
                        setRestoring(true);
                        final ExpandableMessageListFragment messageListFragment =
                                (ExpandableMessageListFragment) previousFragment;
                        messageListFragment.clearRestoreFlags();
                    }
                    ft.detach(previousFragment);
                }
            }
        }
        if (f instanceof MessageViewFragment2) {
            // Opening any message view marks navigation as coming from the list.
            setFromListNavigation(true);
        }
        ft.replace(R.id.main_pane, f);
        ft.setTransition(0);
        commitFragmentTransaction(ft);
    }

    /**
     * Removes the active fragment and reopens the list context matching the stored fragment, which
     * is null for a mailbox list. It then reattaches the stored fragment and empties the slot.
     * Search and remote search lists set from-list navigation to true, and other lists set it to
     * false.
     */
    private void restoreFromBackStack() {
        if (previousFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            removeFragment(ft, getActiveFragment());
            if (previousFragment instanceof MailboxListFragment) {
                openListContext((MessageListContext) null);
            } else if (previousFragment instanceof ExpandableMessageListFragment) {
                MessageListContext listContext = ((ExpandableMessageListFragment)
                        previousFragment).getListContext();
                setFromListNavigation(listContext != null && (listContext.isRemoteSearch() ||
                        listContext.isSearch()));
                openListContext(listContext);
            } else {
                throw new IllegalStateException("Message view should never be in backstack");
            }
            ft.attach(previousFragment);
            ft.setTransition(0);
            previousFragment = null;
            commitFragmentTransaction(ft);
        }
    }

    final long getMailboxId() {
        // Gives -1 without a list context; the action bar callback and the refresh task both use
        // this value.
        return mListContext != null ? mListContext.getMailboxId() : -1;
    }

    private boolean canRestoreFromBackStack(boolean systemKey) {
        // Refused when there is no entry, no active fragment or inbox mode is on. Also refused
        // when a mailbox list is active over a stored list that is not the default inbox. Also
        // refused whenever both fragments are message lists, which covers the search case.
        // Otherwise the answer is true.
        if (previousFragment == null) {
            return false;
        } else if (previousFragment instanceof MessageViewFragment2) {
            throw new IllegalStateException("Message view should never be in backstack");
        }
        Fragment activeFragment = getActiveFragment();
        if (activeFragment == null) {
            return false;
        } else if (isInboxMode()) {
            return false;
        } else if (previousFragment instanceof ExpandableMessageListFragment &&
                ((Preferences.getInstance(activity).isDefaultInboxSent() ?
                        !((ExpandableMessageListFragment) previousFragment).isFavoriteMailbox() :
                        !((ExpandableMessageListFragment) previousFragment).isShowingInbox())) &&
                activeFragment instanceof MailboxListFragment) {
            return false;
        } else if (previousFragment instanceof ExpandableMessageListFragment &&
                ((ExpandableMessageListFragment) previousFragment).isSearchMode() &&
                activeFragment instanceof ExpandableMessageListFragment) {
            return false;
        }
        return !(previousFragment instanceof ExpandableMessageListFragment) ||
                        !(activeFragment instanceof ExpandableMessageListFragment);
    }

    private boolean isInboxSimple() {
        return hasMessageList() ? getMessageList().isShowingInbox() : false;
    }

    private boolean isInboxConversation() {
        return hasMessageList() ? getMessageList().isFavoriteMailbox() : false;
    }

    final boolean isInboxMode() {
        // The default-inbox preference decides which mailbox counts as the inbox: the favorite
        // mailbox when set, the plain inbox otherwise. With no message list the result is false.
        return Preferences.getInstance(activity).isDefaultInboxSent() ?
                isInboxConversation() : isInboxSimple();
    }

    /**
     * Get the active MessageListFragment or MessageViewFragment.
     *
     * @return {@link ExpandableMessageListFragment}, {@link MessageViewFragment2},
     * or a null reference if neither exists
     */
    private Fragment getActiveFragment() {
        // Prefers the message list when both a list and a view could answer, and gives null when
        // neither exists.
        return hasMessageList()
                ? getMessageList()
                : hasMessageView()
                ? getMessageView()
                : null;
    }

    /**
     * Refreshes the action bar
     */
    @Override
    public void refreshActionBar() {
        updateActionBar();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void closeSearch() {
        searchController.exitSearch();
    }

    @Override
    public void onMessageViewResumed() {
        updateActionBar();
        updateActionBarButtons();
    }

    @Override
    public void updateMessageActions() {
        updateActionBarButtons();
    }

    @Override
    public void onUnreadCountChanged() {
        // Do nothing
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled;
        // List item ids go to the message list when one is shown, otherwise they fall through to
        // the message-view ids. Those go to a shown message view, otherwise they fall through to
        // the base-class handling. The first fragment that is present handles the item, and
        // unknown ids return false.
        switch (item.getItemId()) {
            case 2131755565:
            case 2131755591:
            case 2131755592:
                if (hasMessageList()) {
                    handled = getMessageList().onOptionsItemSelected(item);
                    break;
                }
                // Falls through when no message list is shown
            case 2131755387:
            case 2131755582:
            case 2131755584:
            case 2131755597:
            case 2131755598:
            case 2131755599:
            case 2131755600:
            case 2131755601:
                if (hasMessageView()) {
                    handled = getMessageView().onOptionsItemSelected(item);
                    break;
                }
                // Falls through when no message view is shown
            case 2131755570:
            case 2131755571:
            case 2131755590:
            case 2131755593:
            case 2131755594:
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The read and favorite toggles are handled here and always report true; any other id goes
        // to the base class.
        switch (item.getItemId()) {
            case 2131755574:
                toggleRead();
                break;
            case 2131755575:
                toggleFavorite();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;
    }
}
