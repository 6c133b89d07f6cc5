/*
 * Item listener handed to the dialog builder together with the adapter. Its onClick does nothing,
 * because rows and radio buttons handle selection through their own listeners.
 */
package com.android.email.activity.setup;

import android.content.DialogInterface;

class CustomFontSizeListPreference$1
  implements DialogInterface.OnClickListener
{
  final CustomFontSizeListPreference preference;
  
  CustomFontSizeListPreference$1(CustomFontSizeListPreference listPreference)
  {
    preference = listPreference;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
