package com.android.email.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

class AutoCompleteEmailEdit$1
  implements TextWatcher
{
  final AutoCompleteEmailEdit editor;
  
  AutoCompleteEmailEdit$1(AutoCompleteEmailEdit paramAutoCompleteEmailEdit)
  {
    editor = paramAutoCompleteEmailEdit;
  }
  
  @Override
  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  
  @Override
  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  
  @Override
  public void afterTextChanged(Editable paramEditable)
  {
    editor.clearListSelection();
    String str = paramEditable.toString();
    if (!editor.isPopupShowing()) {
      editor.post(new AutoCompleteEmailEdit$1$1(this));
    }
    editor.invalidate();
    editor.updateSuggestions(str);
  }
}
