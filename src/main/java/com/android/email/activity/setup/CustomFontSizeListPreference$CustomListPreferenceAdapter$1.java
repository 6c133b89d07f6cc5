package com.android.email.activity.setup;

import android.view.View;

class CustomFontSizeListPreference$CustomListPreferenceAdapter$1
  implements View.OnClickListener
{
  final CustomFontSizeListPreference$CustomListPreferenceAdapter adapter;
  final int position;
  
  CustomFontSizeListPreference$CustomListPreferenceAdapter$1(CustomFontSizeListPreference$CustomListPreferenceAdapter paramCustomListPreferenceAdapter, int paramInt)
  {
    adapter = paramCustomListPreferenceAdapter;
    position = paramInt;
  }
  
  @Override
  public void onClick(View paramView)
  {
    adapter.selectEntry(position);
  }
}
