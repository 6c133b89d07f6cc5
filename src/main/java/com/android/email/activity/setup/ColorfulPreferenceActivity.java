package com.android.email.activity.setup;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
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
  
  private ViewGroup wrapWithHeader(View paramView)
  {
    contentLayout.removeAllViews();
    if (headerView == null)
    {
      headerView = new TextView(this);
      ColorfulBarUtils.setupStatusBarView(this, 2131492987, headerView);
    }
    contentLayout.addView(headerView);
    contentLayout.addView(paramView);
    return contentLayout;
  }
  
  private void ensureContentLayout()
  {
    if (contentLayout == null)
    {
      contentLayout = new ColorfulLinearLayout(this);
      contentLayout.setOrientation(1);
      contentLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    }
  }
  
  @Override
  protected boolean isValidFragment(String paramString)
  {
    return true;
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
      setTheme(2131361875);
    }
    super.onCreate(paramBundle);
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
  public void setContentView(int paramInt)
  {
    ensureContentLayout();
    View localView = getLayoutInflater().inflate(paramInt, contentLayout, false);
    super.setContentView(wrapWithHeader(localView));
  }
  
  @Override
  public void setContentView(View paramView)
  {
    ensureContentLayout();
    super.setContentView(wrapWithHeader(paramView));
  }
  
  @Override
  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    ensureContentLayout();
    super.setContentView(wrapWithHeader(paramView), paramLayoutParams);
  }
}
