package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.view.View;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;

import java.util.Arrays;

/**
 * Activity that hosts MailboxSettingsFragment for one mailbox. It also has helpers that fill
 * interval and lookback lists within the account's policy limits.
 */
public class MailboxSettings
  extends ColorfulPreferenceActivity
{
  /**
   * With no policy, or a maxLookback of 0, the full list is shown. Otherwise only the first
   * maxLookback + 1 entries are kept, so 5 keeps 6. A value past the array's end pads the list
   * with nulls.
   */
  public static void setSyncLookbackEntries(Context paramContext, ListPreference paramListPreference, Account paramAccount)
  {
    Resources localResources = paramContext.getResources();
    CharSequence[] arrayOfCharSequence1 = localResources.getTextArray(2131558415);
    CharSequence[] arrayOfCharSequence2 = localResources.getTextArray(2131558416);
    
    Policy localPolicy = Policy.restorePolicyWithId(paramContext, paramAccount.mPolicyKey);
    if ((localPolicy == null) || (localPolicy.mMaxEmailLookback == 0))
    {
      paramListPreference.setEntries(arrayOfCharSequence1);
      paramListPreference.setEntryValues(arrayOfCharSequence2);
    }
    else
    {
      int i = localPolicy.mMaxEmailLookback + 1;
      paramListPreference.setEntries(Arrays.copyOf(arrayOfCharSequence1, i));
      paramListPreference.setEntryValues(Arrays.copyOf(arrayOfCharSequence2, i));
    }
  }
  
  /**
   * A null protocol is read from the account. EAS lists may be cut by policy, and IMAP uses its
   * own lists. For any other protocol, the preference is left untouched.
   */
  public static void setSyncIntervalEntries(Context paramContext, ListPreference paramListPreference, Account paramAccount, String paramString)
  {
    Resources localResources = paramContext.getResources();
    CharSequence[] arrayOfCharSequence1 = null;
    CharSequence[] arrayOfCharSequence2 = null;
    

    if (paramString == null) {
      paramString = paramAccount.getProtocol(paramContext);
    }
    if ("eas".equals(paramString))
    {
      arrayOfCharSequence1 = localResources.getTextArray(2131558411);
      arrayOfCharSequence2 = localResources.getTextArray(2131558412);
      
      if (paramAccount.mPolicyKey > 0L)
      {
        Policy localPolicy = Policy.restorePolicyWithId(paramContext, paramAccount.mPolicyKey);
        // The policy limits how many entries are offered
        if ((localPolicy != null) && (localPolicy.maxSyncInterval != 0)) {
          // The first maxSyncInterval + 1 entries are kept, so 3 keeps 4. The limit must stay
          // below the resource array length or the copy throws.
          int j = localPolicy.maxSyncInterval;
          CharSequence[] arrayOfCharSequence3 = new CharSequence[j + 1];
          CharSequence[] arrayOfCharSequence4 = new CharSequence[j + 1];
          for (int k = 0; k < j + 1; k++)
          {
            arrayOfCharSequence3[k] = arrayOfCharSequence1[k];
            arrayOfCharSequence4[k] = arrayOfCharSequence2[k];
          }
          arrayOfCharSequence1 = arrayOfCharSequence3;
          arrayOfCharSequence2 = arrayOfCharSequence4;
        }
      }
    }
    else if ("imap".equals(paramString))
    {
      arrayOfCharSequence1 = localResources.getTextArray(2131558413);
      arrayOfCharSequence2 = localResources.getTextArray(2131558414);
    }
    if ((arrayOfCharSequence1 != null) && (arrayOfCharSequence2 != null))
    {
      paramListPreference.setEntries(arrayOfCharSequence1);
      paramListPreference.setEntryValues(arrayOfCharSequence2);
    }
  }
  
  /**
   * onCreate reads MAILBOX_ID. The two ":android:" extras are the PreferenceActivity keys that
   * open the fragment directly, without the header list.
   */
  public static void launchForMailbox(Activity paramActivity, long paramLong)
  {
    Intent localIntent = new Intent(paramActivity, MailboxSettings.class);
    localIntent.putExtra("MAILBOX_ID", paramLong);
    localIntent.putExtra(":android:no_headers", true);
    localIntent.putExtra(":android:show_fragment", MailboxSettingsFragment.class.getName());
    paramActivity.startActivity(localIntent);
  }
  
  /**
   * Any code not listed here gives an empty string.
   */
  public static String getIntervalLabel(Context paramContext, int paramInt)
  {
    Resources localResources = paramContext.getResources();
    switch (paramInt)
    {
    case -2: 
      return localResources.getString(2131165902);
    case 1: 
      return localResources.getString(2131165903);
    case 2: 
      return localResources.getString(2131165904);
    case 3: 
      return localResources.getString(2131165905);
    case 4: 
      return localResources.getString(2131165906);
    case 5: 
      return localResources.getString(2131165907);
    case -3: 
      return localResources.getString(2131165908);
    case 6: 
      return localResources.getString(2131165552);
    case 7: 
      return localResources.getString(2131165553);
    }
    return "";
  }
  
  protected boolean isValidFragment(String paramString)
  {
    return super.isValidFragment(paramString);
  }
  
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    View localView = findViewById(16908310);
    if (localView != null) {
      localView.setVisibility(8);
    }
    // Without a mailbox id there is nothing to edit, so the activity closes.
    if (getIntent().getLongExtra("MAILBOX_ID", -1L) == -1L) {
      finish();
    }
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() == 16908332)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  protected void onPause()
  {
    super.onPause();
    // Cleared on pause and set again on resume, so the flag tracks whether this screen is visible.
    Utility.setActivityResumed(false);
  }
  
  protected void onResume()
  {
    super.onResume();
    Utility.setActivityResumed(true);
  }
}
