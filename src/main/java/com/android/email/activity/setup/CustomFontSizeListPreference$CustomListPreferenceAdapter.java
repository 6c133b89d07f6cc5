package com.android.email.activity.setup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.email.utils.BodyTextFontSize;

import java.util.Set;

class CustomFontSizeListPreference$CustomListPreferenceAdapter
  extends BaseAdapter
{
  final CustomFontSizeListPreference preference;
  
  public CustomFontSizeListPreference$CustomListPreferenceAdapter(CustomFontSizeListPreference paramCustomFontSizeListPreference, Context paramContext)
  {
    preference = paramCustomFontSizeListPreference;
  }
  
  private void bindRadioButton(View paramView, int paramInt, String paramString)
  {
    RadioButton localRadioButton = (RadioButton)paramView.findViewById(2131755251);
    localRadioButton.setId(paramInt);
    if (paramInt == preference.selectedIndex) {}
    for (boolean bool = true;; bool = false)
    {
      localRadioButton.setChecked(bool);
      preference.radioButtons.put(paramString, localRadioButton);
      localRadioButton.setOnCheckedChangeListener(new CustomFontSizeListPreference$CustomListPreferenceAdapter$2(this));
      return;
    }
  }
  
  final void selectEntry(int paramInt)
  {
    Object localObject = String.valueOf(preference.entries[paramInt]);
    String localValue = (String)preference.entryValues[paramInt];
    for (String str : (Set<String>)preference.radioButtons.keySet())
    {
      if (!str.equals(localObject)) {
        ((RadioButton)preference.radioButtons.get(str)).setChecked(false);
      }
    }
    preference.preferences.putString2("text_message_font_size", localValue);
    preference.setSummary((CharSequence)localObject);
    BodyTextFontSize.saveFontSize(preference.mContext, localValue);
    preference.getDialog().dismiss();
  }
  
  @Override
  public int getCount()
  {
    return preference.entries.length;
  }
  
  @Override
  public Object getItem(int paramInt)
  {
    return Integer.valueOf(paramInt);
  }
  
  @Override
  public long getItemId(int paramInt)
  {
    return paramInt;
  }
  
  @Override
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    int i = Integer.valueOf("20").intValue();
    paramView = preference.mInflater.inflate(2130968642, paramViewGroup, false);
    String str = String.valueOf(preference.entries[paramInt]);
    bindRadioButton(paramView, paramInt, str);
    i = Integer.parseInt(preference.entryValues[paramInt].toString());
    TextView localTextView = (TextView)paramView.findViewById(2131755250);
    if (localTextView != null)
    {
      localTextView.setTextSize(i);
      localTextView.setText(preference.entries[paramInt]);
    }
    paramView.setOnClickListener(new CustomFontSizeListPreference$CustomListPreferenceAdapter$1(this, paramInt));
    return paramView;
  }
}
