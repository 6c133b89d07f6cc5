/*
 * Row click listener bound to one entry position. A click anywhere on the row selects that entry
 * through the adapter, the same as checking its radio button.
 */
package com.android.email.activity.setup;

import android.view.View;

class CustomFontSizeListPreference$CustomListPreferenceAdapter$1
  implements View.OnClickListener
{
  final CustomFontSizeListPreference$CustomListPreferenceAdapter adapter;
  final int position;
  
  CustomFontSizeListPreference$CustomListPreferenceAdapter$1(CustomFontSizeListPreference$CustomListPreferenceAdapter listAdapter, int entryPosition)
  {
    adapter = listAdapter;
    position = entryPosition;
  }
  
  @Override
  public void onClick(View view)
  {
    adapter.selectEntry(position);
  }
}
