/*
 * Action-mode callback for multi-selection in the message list. onCreateActionMode inflates the
 * menu and keeps references to its items, and onPrepareActionMode shows them and titles the mode
 * with the selected count. onActionItemClicked applies the chosen action to the ids selected in
 * the fragment's adapter. Read and flag changes run asynchronously through the numbered runnables,
 * while delete, select-all and star toggling go straight to the fragment. onDestroyActionMode
 * clears the fragment's mode reference and, when finishOnDestroy is set, the selection.
 */
package com.android.email.activity;

import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.android.email.utils.FeatureHighlightUtilities;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;

import java.util.HashSet;
import java.util.Set;

class ExpandableMessageListFragment$SelectionModeCallback implements ActionMode.Callback {
  /**
   * True from construction; when false, closing the action mode keeps the current selection.
   */
  boolean finishOnDestroy;
  
  ExpandableMessageListFragment$SelectionModeCallback(ExpandableMessageListFragment listFragment) {
    this.fragment = listFragment;
    this.finishOnDestroy = true;
  }
  
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    Set<Long> set = this.fragment.mAdapter.getSelectedIds();
    long[] selectedIds = Utility.toPrimitiveLongArray(set);
    // With nothing selected no action runs, but true is still returned so the click counts as
    // handled.
    if (!set.isEmpty()) {
      // b of 0 means the selection is cleared after the action. The select-all and star ids set 1
      // to keep it, and unrecognised ids fall to default and clear it.
      byte b;
      switch (item.getItemId()) {
        default:
          b = 0;
          break;
        case 2131755565:
          this.fragment.selectAllMessages();
          b = 1;
          break;
        case 2131755584:
          this.fragment.toggleFlagState(set);
          b = 1;
          break;
        case 2131755585:
          // The ids were copied into a primitive array above, so the async update still sees the
          // selection as it was at click time after clearSelection runs.
          EmailAsyncTask.runAsync(new ExpandableMessageListFragment$SelectionModeCallback$1(this, selectedIds));
          b = 0;
          break;
        case 2131755586:
          EmailAsyncTask.runAsync(new ExpandableMessageListFragment$SelectionModeCallback$2(this, selectedIds));
          b = 0;
          break;
        case 2131755587:
          EmailAsyncTask.runAsync(new ExpandableMessageListFragment$SelectionModeCallback$3(this, selectedIds));
          b = 0;
          break;
        case 2131755588:
          EmailAsyncTask.runAsync(new ExpandableMessageListFragment$SelectionModeCallback$4(this, selectedIds));
          b = 0;
          break;
        case 2131755569:
          // The callback hears of the deletion before the fragment deletes the messages.
          this.fragment.mCallback.onDeleteMessages(set);
          this.fragment.deleteMessages(set);
          b = 0;
          break;
      } 
      if (b == 0)
        this.fragment.clearSelection(); 
      // Each name in mActionMenuItemNames that resolves to the clicked id gets its icon reset and
      // its feature highlight switched off. On tablets the star item instead gets an icon chosen
      // by platform version.
      for (String itemName : (HashSet<String>)this.fragment.mActionMenuItemNames) {
        int i = this.fragment.getResources().getIdentifier(itemName, "id", this.fragment.mAppContext.getPackageName());
        if (item.getItemId() == i) {
          if (item.equals(this.starItem) && this.fragment.mIsTablet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              item.setIcon(2130837640);
            } else {
              item.setIcon(2130837642);
            } 
          } else {
            item.setIcon(2130837725);
          } 
          FeatureHighlightUtilities.setActionModeMenuItemHighlighted(this.fragment.mAppContext, itemName, false);
        } 
      } 
    } 
    return true;
  }
  
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // The stored mode is what onPrepareActionMode titles; the menu items are looked up once here
    // and reused.
    this.fragment.mActionMode = mode;
    this.fragment.mActivity.getTheme().applyStyle(2131361889, true);
    this.fragment.getActivity().getMenuInflater().inflate(2131689477, menu);
    this.markReadItem = menu.findItem(2131755585);
    this.markUnreadItem = menu.findItem(2131755586);
    this.flagItem = menu.findItem(2131755587);
    this.unflagItem = menu.findItem(2131755588);
    this.starItem = menu.findItem(2131755584);
    this.selectAllItem = menu.findItem(2131755565);
    this.moreItem = menu.findItem(2131755589);
    // sShowDebugInfo is static, true while a mode is open and reset to false in
    // onDestroyActionMode.
    ExpandableMessageListFragment.sShowDebugInfo = true;
    return true;
  }
  
  public void onDestroyActionMode(ActionMode mode) {
    this.fragment.mActionMode = null;
    if (this.finishOnDestroy)
      this.fragment.clearSelection(); 
    ExpandableMessageListFragment.sShowDebugInfo = false;
    // Rebuilds the options menu now that the action mode has closed.
    this.fragment.mActivity.invalidateOptionsMenu();
  }
  
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    this.fragment.showOptionalMenuIcons(menu);
    this.fragment.applyActionModeIcons(menu);
    int i = this.fragment.getSelectedCount();
    // getQuantityString picks the plural form from the selected count, which is also passed as the
    // format argument.
    this.fragment.mActionMode.setTitle(this.fragment.getActivity().getResources().getQuantityString(2131230733, i, new Object[] { Integer.valueOf(i) }));
    this.markReadItem.setVisible(true);
    this.markUnreadItem.setVisible(true);
    this.flagItem.setVisible(true);
    this.unflagItem.setVisible(true);
    // Only the star item depends on a condition, the fragment's mCanCompose; the other items are
    // always made visible.
    this.starItem.setVisible(this.fragment.mCanCompose);
    this.selectAllItem.setVisible(true);
    this.moreItem.setVisible(true);
    return true;
  }
  
  private MenuItem markReadItem;
  
  private MenuItem markUnreadItem;
  
  private MenuItem flagItem;
  
  private MenuItem unflagItem;
  
  private MenuItem selectAllItem;
  
  private MenuItem moreItem;
  
  private MenuItem starItem;
  
  final ExpandableMessageListFragment fragment;
}
