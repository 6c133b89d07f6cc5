package com.android.email.activity.setup;

import android.widget.CompoundButton;

class CustomFontSizeListPreference$CustomListPreferenceAdapter$2
  implements CompoundButton.OnCheckedChangeListener
{
  final CustomFontSizeListPreference$CustomListPreferenceAdapter adapter;
  
  CustomFontSizeListPreference$CustomListPreferenceAdapter$2(CustomFontSizeListPreference$CustomListPreferenceAdapter paramCustomListPreferenceAdapter)
  {
    adapter = paramCustomListPreferenceAdapter;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      // The button id holds the entry position
      adapter.selectEntry(paramCompoundButton.getId());
    }
  }
}
