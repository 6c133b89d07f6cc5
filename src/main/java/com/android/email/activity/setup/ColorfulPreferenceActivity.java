/*
 * Preference activity base that places a status-bar header above whatever content is set. Each
 * setContentView variant makes sure one vertical ColorfulLinearLayout exists, empties it, and adds
 * the reused header and then the given view. It then installs that layout as the content. The
 * theme is swapped before creation when a translucent status bar is supported, and the tracker is
 * told of start and stop.
 */
package com.android.email.activity.setup;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.utils.ColorfulBarUtils;
import com.android.email.utils.ColorfulLinearLayout;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;

public class ColorfulPreferenceActivity
  extends PreferenceActivity
{
  private ColorfulLinearLayout contentLayout = null;
  private TextView headerView = null;
  
  private ViewGroup wrapWithHeader(View view)
  {
    // Clearing first means a later setContentView replaces the earlier content instead of stacking
    // it.
    contentLayout.removeAllViews();
    if (headerView == null)
    {
      headerView = new TextView(this);
      ColorfulBarUtils.setupStatusBarView(this, 2131492987, headerView);
    }
    contentLayout.addView(headerView);
    contentLayout.addView(view);
    return contentLayout;
  }
  
  private void ensureContentLayout()
  {
    if (contentLayout == null)
    {
      contentLayout = new ColorfulLinearLayout(this);
      contentLayout.setOrientation(LinearLayout.VERTICAL);
      contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }
  
  @Override
  protected boolean isValidFragment(String fragmentName)
  {
    return true;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
      setTheme(2131361875);
    }
    super.onCreate(savedInstanceState);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    TrackerManager.activityStart(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    TrackerManager.activityStop(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  public void setContentView(int layoutResID)
  {
    ensureContentLayout();
    // Inflating against contentLayout without attaching gives the view layout params for that
    // parent before wrapWithHeader adds it.
    super.setContentView(wrapWithHeader(getLayoutInflater().inflate(layoutResID, contentLayout, false)));
  }
  
  @Override
  public void setContentView(View view)
  {
    ensureContentLayout();
    super.setContentView(wrapWithHeader(view));
  }
  
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    ensureContentLayout();
    // params apply to the wrapping layout, not to the passed view.
    super.setContentView(wrapWithHeader(view), params);
  }
}
