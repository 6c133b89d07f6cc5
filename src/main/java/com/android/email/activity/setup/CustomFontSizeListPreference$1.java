package com.android.email.activity.setup;

import android.content.DialogInterface;

class CustomFontSizeListPreference$1
  implements DialogInterface.OnClickListener
{
  final CustomFontSizeListPreference preference;
  
  CustomFontSizeListPreference$1(CustomFontSizeListPreference paramCustomFontSizeListPreference)
  {
    preference = paramCustomFontSizeListPreference;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
