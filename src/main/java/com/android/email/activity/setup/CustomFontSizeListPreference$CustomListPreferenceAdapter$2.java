/*
 * Radio-button listener that maps a newly checked button back to its entry. Only checking acts.
 * The setChecked(false) calls made in selectEntry arrive here with isChecked false and are
 * ignored, so they do not recurse.
 */
package com.android.email.activity.setup;

import android.widget.CompoundButton;

class CustomFontSizeListPreference$CustomListPreferenceAdapter$2
  implements CompoundButton.OnCheckedChangeListener
{
  final CustomFontSizeListPreference$CustomListPreferenceAdapter adapter;
  
  CustomFontSizeListPreference$CustomListPreferenceAdapter$2(CustomFontSizeListPreference$CustomListPreferenceAdapter listAdapter)
  {
    adapter = listAdapter;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (isChecked)
    {
      // The button id holds the entry position
      adapter.selectEntry(buttonView.getId());
    }
  }
}
