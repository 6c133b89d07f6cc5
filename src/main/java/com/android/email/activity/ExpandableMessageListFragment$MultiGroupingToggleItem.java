package com.android.email.activity;

/**
 * Holds the labels and checked state for one grouping toggle. The labels array is stored as
 * passed, without a copy.
 */
public class ExpandableMessageListFragment$MultiGroupingToggleItem {
  public ExpandableMessageListFragment$MultiGroupingToggleItem(ExpandableMessageListFragment paramExpandableMessageListFragment, String[] paramArrayOfString, boolean paramBoolean) {
    this.fragment = paramExpandableMessageListFragment;
    this.labels = paramArrayOfString;
    this.checked = paramBoolean;
  }
  
  final ExpandableMessageListFragment fragment;
  
  public String[] labels;
  
  public boolean checked;
}
