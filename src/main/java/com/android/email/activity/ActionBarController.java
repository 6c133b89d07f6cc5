package com.android.email.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.provider.Account;

/**
 * Keeps the action bar in step with the screen: title, subtitle, up button, the search field of
 * the local search, and the state of the menu items that follow the shown list or message.
 */
public class ActionBarController implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener {
    private final Activity mActivity;
    final LoaderManager mLoaderManager;
    private final ActionBar mActionBar;
    private final ActionBarController$Callback mCallback;
    private SearchView mSearchView;
    private boolean mSearchActive;
    private Menu mMenu;

    public ActionBarController(Activity activity, LoaderManager loaderManager,
            ActionBar actionBar, ActionBarController$Callback callback) {
        mActivity = activity;
        mLoaderManager = loaderManager;
        mActionBar = actionBar;
        mCallback = callback;
    }

    /** Shows the controller's current title, subtitle and buttons. */
    public void refresh() {
        if (mCallback.getAccountId() != -1
                && Account.restoreAccountWithId(mActivity, mCallback.getAccountId()) == null) {
            mCallback.goToWelcomeAndFinish();
            return;
        }
        mCallback.checkAccountStatus();
        final String subject = mCallback.getSubject();
        final String title = subject != null ? subject : mCallback.getTitle();
        final int unread = mCallback.getUnreadMessageCount();
        mActivity.setTitle(title);
        if (mActionBar == null) {
            return;
        }
        final int options = mCallback.getNavigationMode();
        mActionBar.setDisplayOptions(options | (mSearchActive ? ActionBar.DISPLAY_SHOW_CUSTOM : 0));
        mActionBar.setDisplayHomeAsUpEnabled(mCallback.isUpEnabled());
        // The screens' display options show a custom view, not the bar's own title: the title
        // and the count (or the search's text) stand in its two lines, unless the search field
        // takes its place.
        if (!mSearchActive && (options & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
            if (mActionBar.getCustomView() == null
                    || mActionBar.getCustomView().findViewById(R.id.subtitle) == null) {
                mActionBar.setCustomView(R.layout.actionbar_custom_view_two_lines);
            }
            ((TextView) mActionBar.getCustomView().findViewById(R.id.title)).setText(title);
            ((TextView) mActionBar.getCustomView().findViewById(R.id.subtitle)).setText(
                    unread > 0 ? String.valueOf(unread) : mCallback.getQueryText());
        }
        mActivity.invalidateOptionsMenu();
    }

    // ---- local search ---------------------------------------------------------------------

    public boolean isSearchActive() {
        return mSearchActive;
    }

    /** Shows the search field in the action bar. */
    public void enterSearch() {
        if (mSearchView == null) {
            mSearchView = new SearchView(mActivity);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
        }
        mSearchView.setQuery(mCallback.getQueryText(), false);
        mSearchView.setIconified(false);
        mSearchActive = true;
        if (mActionBar != null) {
            mActionBar.setCustomView(mSearchView);
        }
        refresh();
    }

    /** Leaves the search: the list goes back to its whole mailbox. */
    public void exitSearch() {
        if (mSearchActive) {
            mSearchActive = false;
            if (mActionBar != null) {
                mActionBar.setCustomView(null);
            }
            if (!TextUtils.isEmpty(mCallback.getQueryText())) {
                mCallback.openMailboxById(mCallback.getMailboxId());
            }
            refresh();
        }
    }

    /** Back closes the search field first. */
    public boolean handleBackPressed(boolean systemKey) {
        if (mSearchActive) {
            exitSearch();
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query) || mCallback.getMailboxId() == -1) {
            return false;
        }
        mCallback.cancelRefresh();
        mActivity.startActivity(EmailActivity.createOpenMailboxIntent(mActivity,
                mCallback.getAccountId(), mCallback.getMailboxId(), query.trim()));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        exitSearch();
        return false;
    }

    // ---- menu items that follow the shown list or message ---------------------------------

    /** The menu the setters below change; given each time it is prepared. */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    private void setItem(int id, boolean visible, boolean enabled) {
        MenuItem item = mMenu == null ? null : mMenu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
            item.setEnabled(enabled);
        }
    }

    public void setSortMenuVisible(boolean visible) {
        setItem(R.id.show_list_mode_dialog, visible, visible);
    }

    public void setDisplayMenuVisible(boolean visible) {
        setItem(R.id.show_display_dialog, visible, visible);
    }

    public void setMoveEnabled(boolean enabled) {
        setItem(R.id.move, true, enabled);
    }

    public void setMarkedUnread(boolean markedUnread) {
        setItem(R.id.mark_as_unread, !markedUnread, true);
    }

    public void setRead(boolean read) {
        setItem(R.id.mark_as_read, !read, true);
    }
}
