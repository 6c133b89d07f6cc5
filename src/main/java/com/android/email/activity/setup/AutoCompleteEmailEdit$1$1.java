/*
 * Posted by the text watcher. It opens the suggestion drop-down through AMAXReflector only if the
 * field still has focus when the runnable runs.
 */
package com.android.email.activity.setup;

import com.teltario.pimcommon.AMAXReflector;

class AutoCompleteEmailEdit$1$1
  implements Runnable
{
  final AutoCompleteEmailEdit$1 watcher;
  
  AutoCompleteEmailEdit$1$1(AutoCompleteEmailEdit$1 textWatcher)
  {
    watcher = textWatcher;
  }
  
  @Override
  public void run()
  {
    if (watcher.editor.hasFocus()) {
      AMAXReflector.invokeMethod("showDropDownAfterLayout", watcher.editor);
    }
  }
}
