/*
 * ListPreference for body text size that swaps the stock list for CustomListPreferenceAdapter
 * rows. Each time the dialog is built, it reloads entries and values, finds the index of the
 * stored font size and creates a fresh adapter. That adapter shares these fields and writes the
 * choice back.
 */
package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.android.email.Preferences;

import java.util.HashMap;

public class CustomFontSizeListPreference
  extends ListPreference
{
  CharSequence[] entries;
  CharSequence[] entryValues;
  CustomFontSizeListPreference$CustomListPreferenceAdapter adapter = null;
  Context mContext;
  LayoutInflater mInflater;
  /**
   * Maps each entry label to the radio button last bound for it; filled by the adapter.
   */
  HashMap radioButtons;
  /**
   * findIndexOfValue gives -1 when the stored size is not among the entry values.
   */
  int selectedIndex = 0;
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  Preferences preferences;
  
  public CustomFontSizeListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mContext = context;
    mInflater = LayoutInflater.from(mContext);
    radioButtons = new HashMap();
    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    prefsEditor = prefs.edit();
    preferences = Preferences.getInstance(mContext);
  }
  
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    entries = getEntries();
    entryValues = getEntryValues();
    selectedIndex = findIndexOfValue(preferences.getPreferenceString("text_message_font_size"));
    // Entries and values are paired by index, so both must exist with equal length. This check
    // runs after the index lookup above.
    if ((entries == null) || (entryValues == null) || (entries.length != entryValues.length)) {
      throw new IllegalStateException("ListPreference requires an mEntries array and an mEntryValues array which are both the same length");
    }
    adapter = new CustomFontSizeListPreference$CustomListPreferenceAdapter(this, mContext);
    builder.setAdapter(adapter, new CustomFontSizeListPreference$1(this));
    super.onPrepareDialogBuilder(builder);
  }
}
