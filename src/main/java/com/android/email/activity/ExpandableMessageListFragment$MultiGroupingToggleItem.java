/*
 * Plain holder pairing an array of labels with a checked flag, tied to the fragment that created
 * it; its fields are public and mutable.
 */
package com.android.email.activity;

public class ExpandableMessageListFragment$MultiGroupingToggleItem {
  public ExpandableMessageListFragment$MultiGroupingToggleItem(ExpandableMessageListFragment listFragment, String[] itemLabels, boolean isChecked) {
    this.fragment = listFragment;
    this.labels = itemLabels;
    this.checked = isChecked;
  }
  
  final ExpandableMessageListFragment fragment;
  
  public String[] labels;
  
  public boolean checked;
}
