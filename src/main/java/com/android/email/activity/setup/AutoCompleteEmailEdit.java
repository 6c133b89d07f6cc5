/*
 * Email address field that suggests completions from a list of domain suffixes shared by all
 * instances. Its text watcher calls updateSuggestions after each edit, which installs a new
 * adapter, and the IME next action takes the first suggestion.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

public class AutoCompleteEmailEdit
  extends AutoCompleteTextView
{
  /**
   * Static, so setDomains on one field changes the suggestions of every field.
   */
  private static ArrayList domains = new ArrayList();
  private Context mContext = null;
  private ArrayList suggestions;
  
  public AutoCompleteEmailEdit(Context context)
  {
    this(context, null);
  }
  
  public AutoCompleteEmailEdit(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mContext = context;
    init();
  }
  
  final void updateSuggestions(String text)
  {
    int i = 0;
    suggestions = new ArrayList();
    int atIndex = text.indexOf("@");
    if (atIndex > 0)
    {
      // Complete the partly typed domain
      String domainPart = text.substring(atIndex);
      for (String domain : (ArrayList<String>)domains)
      {
        if (domain.startsWith(domainPart)) {
          suggestions.add(text.substring(0, atIndex) + domain);
        }
      }
    }
    else
    {
      // Append every known domain to the typed name
      while (i < domains.size())
      {
        suggestions.add(text + (String)domains.get(i));
        i += 1;
      }
    }
    ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, suggestions);
    setAdapter(adapter);
    adapter.notifyDataSetChanged();
    invalidate();
  }
  
  private void init()
  {
    addTextChangedListener(new AutoCompleteEmailEdit$1(this));
    // Suggestions start after two typed characters.
    setThreshold(2);
  }
  
  public void setDomains(ArrayList domainList)
  {
    domains = domainList;
  }
  
  @Override
  public void onEditorAction(int actionCode)
  {
    // On the "next" action take the first suggestion
    if ((actionCode == EditorInfo.IME_ACTION_NEXT) && (suggestions != null) && (suggestions.size() > 0)) {
      // suggestions stays null until the first edit, so a field never typed in skips this
      // replacement.
      setText((CharSequence)suggestions.get(0));
    }
    super.onEditorAction(actionCode);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
