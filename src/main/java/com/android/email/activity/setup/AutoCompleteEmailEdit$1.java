/*
 * Text watcher that rebuilds the field's suggestions after every edit.
 */
package com.android.email.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

class AutoCompleteEmailEdit$1
  implements TextWatcher
{
  final AutoCompleteEmailEdit editor;
  
  AutoCompleteEmailEdit$1(AutoCompleteEmailEdit emailEdit)
  {
    editor = emailEdit;
  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public void afterTextChanged(Editable s)
  {
    editor.clearListSelection();
    String text = s.toString();
    // When the popup is closed, showing it is posted to run later rather than now. The suggestions
    // are rebuilt from the full current text either way.
    if (!editor.isPopupShowing()) {
      editor.post(new AutoCompleteEmailEdit$1$1(this));
    }
    editor.invalidate();
    editor.updateSuggestions(text);
  }
}
