/*
 * Adapter behind the font size dialog, with one row per entry: a radio button and a label drawn at
 * the size its entry value names. It reads entries, values and the selected index from the owning
 * preference. Each row's radio button is recorded in the preference's radioButtons map. Choosing a
 * row saves the value, updates the summary and dismisses the dialog.
 */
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
  
  public CustomFontSizeListPreference$CustomListPreferenceAdapter(CustomFontSizeListPreference listPreference, Context context)
  {
    preference = listPreference;
  }
  
  /**
   * The button id is set to the position so the check listener can recover it. The map is keyed by
   * entry label, so two equal labels would share one slot.
   */
  private void bindRadioButton(View view, int position, String entry)
  {
    RadioButton radioButton = (RadioButton)view.findViewById(2131755251);
    radioButton.setId(position);
    if (position == preference.selectedIndex) {}
    for (boolean checked = true;; checked = false)
    {
      radioButton.setChecked(checked);
      preference.radioButtons.put(entry, radioButton);
      radioButton.setOnCheckedChangeListener(new CustomFontSizeListPreference$CustomListPreferenceAdapter$2(this));
      return;
    }
  }
  
  /**
   * Unchecks every recorded button except the chosen label's, then stores the value under
   * text_message_font_size in app preferences and through BodyTextFontSize. It sets the label as
   * the summary and closes the dialog.
   */
  final void selectEntry(int position)
  {
    Object entry = String.valueOf(preference.entries[position]);
    String value = (String)preference.entryValues[position];
    for (String key : (Set<String>)preference.radioButtons.keySet())
    {
      if (!key.equals(entry)) {
        ((RadioButton)preference.radioButtons.get(key)).setChecked(false);
      }
    }
    preference.preferences.putString2("text_message_font_size", value);
    preference.setSummary((CharSequence)entry);
    BodyTextFontSize.saveFontSize(preference.mContext, value);
    preference.getDialog().dismiss();
  }
  
  @Override
  public int getCount()
  {
    return preference.entries.length;
  }
  
  @Override
  public Object getItem(int position)
  {
    return Integer.valueOf(position);
  }
  
  @Override
  public long getItemId(int position)
  {
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    int textSize = Integer.valueOf("20").intValue();
    // convertView is never reused. A fresh row is inflated each time, so every bind puts a new
    // button in the map under its label.
    convertView = preference.mInflater.inflate(2130968642, parent, false);
    bindRadioButton(convertView, position, String.valueOf(preference.entries[position]));
    // Entry values must be integer strings, or parseInt throws NumberFormatException. The value
    // '18' draws its label at 18 sp, replacing the initial 20.
    textSize = Integer.parseInt(preference.entryValues[position].toString());
    TextView textView = (TextView)convertView.findViewById(2131755250);
    if (textView != null)
    {
      textView.setTextSize(textSize);
      textView.setText(preference.entries[position]);
    }
    convertView.setOnClickListener(new CustomFontSizeListPreference$CustomListPreferenceAdapter$1(this, position));
    return convertView;
  }
}
