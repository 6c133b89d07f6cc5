package com.android.email.activity.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

public class AutoCompleteEmailEdit
  extends AutoCompleteTextView
{
  private static ArrayList domains = new ArrayList();
  private Context mContext = null;
  private ArrayList suggestions;
  
  public AutoCompleteEmailEdit(Context paramContext)
  {
    this(paramContext, null);
  }
  
  public AutoCompleteEmailEdit(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    mContext = paramContext;
    init();
  }
  
  final void updateSuggestions(String paramString)
  {
    int i = 0;
    suggestions = new ArrayList();
    int j = paramString.indexOf("@");
    if (j > 0)
    {
      // Complete the partly typed domain
      String str = paramString.substring(j);
      for (String localObject : (ArrayList<String>)domains)
      {
        if (localObject.startsWith(str)) {
          suggestions.add(paramString.substring(0, j) + localObject);
        }
      }
    }
    else
    {
      // Append every known domain to the typed name
      while (i < domains.size())
      {
        suggestions.add(paramString + (String)domains.get(i));
        i += 1;
      }
    }
    ArrayAdapter localAdapter = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, suggestions);
    setAdapter(localAdapter);
    localAdapter.notifyDataSetChanged();
    invalidate();
  }
  
  private void init()
  {
    addTextChangedListener(new AutoCompleteEmailEdit$1(this));
    setThreshold(2);
  }
  
  public void setDomains(ArrayList paramArrayList)
  {
    domains = paramArrayList;
  }
  
  @Override
  public void onEditorAction(int paramInt)
  {
    // On the "next" action take the first suggestion
    if ((paramInt == 5) && (suggestions != null) && (suggestions.size() > 0)) {
      setText((CharSequence)suggestions.get(0));
    }
    super.onEditorAction(paramInt);
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    super.onMeasure(paramInt1, paramInt2);
  }
}
