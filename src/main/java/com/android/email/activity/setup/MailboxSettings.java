/*
 * Hosts the mailbox settings screen and offers static helpers that fill sync list preferences for
 * an account. launchForMailbox starts this activity with the mailbox id and the PreferenceActivity
 * extras that open MailboxSettingsFragment directly, and onCreate finishes at once when no id was
 * passed. The two entry helpers load their arrays from resources and shorten them when the
 * account's Policy sets a limit, while getIntervalLabel maps an interval code to its display
 * string. Pause and resume report the activity's resumed state to Utility.
 */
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
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;

import java.util.Arrays;

public class MailboxSettings
  extends ColorfulPreferenceActivity
{
  /**
   * With no policy, or a maxLookback of 0, the full list is shown. Otherwise only the first
   * maxLookback + 1 entries are kept, so 5 keeps 6. A value past the array's end pads the list
   * with nulls.
   */
  public static void setSyncLookbackEntries(Context context, ListPreference preference, Account account)
  {
    Resources resources = context.getResources();
    CharSequence[] entries = resources.getTextArray(2131558415);
    CharSequence[] entryValues = resources.getTextArray(2131558416);
    
    // The account's policy key selects the Policy; when no policy is found, the full list is used.
    Policy policy = Policy.restorePolicyWithId(context, account.mPolicyKey);
    if ((policy == null) || (policy.mMaxEmailLookback == 0))
    {
      preference.setEntries(entries);
      preference.setEntryValues(entryValues);
    }
    else
    {
      int count = policy.mMaxEmailLookback + 1;
      preference.setEntries(Arrays.copyOf(entries, count));
      preference.setEntryValues(Arrays.copyOf(entryValues, count));
    }
  }
  
  public static void setSyncIntervalEntries(Context context, ListPreference preference, Account account, String protocol)
  {
    Resources resources = context.getResources();
    CharSequence[] entries = null;
    CharSequence[] entryValues = null;
    

    // A null protocol is looked up from the account, so a caller that already knows the protocol
    // can pass it and skip that lookup.
    if (protocol == null) {
      protocol = account.getProtocol(context);
    }
    if ("eas".equals(protocol))
    {
      entries = resources.getTextArray(2131558411);
      entryValues = resources.getTextArray(2131558412);
      
      // Only accounts with a positive policy key can be limited. The limit keeps entries 0 through
      // maxSyncInterval, so a limit of 2 keeps three entries, and maxSyncInterval + 1 must not
      // exceed the array length.
      if (account.mPolicyKey > 0L)
      {
        Policy policy = Policy.restorePolicyWithId(context, account.mPolicyKey);
        // The policy limits how many entries are offered
        if ((policy != null) && (policy.maxSyncInterval != 0)) {
          int maxInterval = policy.maxSyncInterval;
          CharSequence[] limitedEntries = new CharSequence[maxInterval + 1];
          CharSequence[] limitedEntryValues = new CharSequence[maxInterval + 1];
          for (int k = 0; k < maxInterval + 1; k++)
          {
            limitedEntries[k] = entries[k];
            limitedEntryValues[k] = entryValues[k];
          }
          entries = limitedEntries;
          entryValues = limitedEntryValues;
        }
      }
    }
    else if ("imap".equals(protocol))
    {
      entries = resources.getTextArray(2131558413);
      entryValues = resources.getTextArray(2131558414);
    }
    // Protocols other than eas and imap leave both arrays null, so the preference keeps whatever
    // entries it already had.
    if ((entries != null) && (entryValues != null))
    {
      preference.setEntries(entries);
      preference.setEntryValues(entryValues);
    }
  }
  
  public static void launchForMailbox(Activity fromActivity, long mailboxId)
  {
    Intent intent = new Intent(fromActivity, MailboxSettings.class);
    intent.putExtra("MAILBOX_ID", mailboxId);
    // These are the PreferenceActivity extras that hide the header list and show a single
    // fragment.
    intent.putExtra(":android:no_headers", true);
    intent.putExtra(":android:show_fragment", MailboxSettingsFragment.class.getName());
    fromActivity.startActivity(intent);
  }
  
  public static String getIntervalLabel(Context context, int interval)
  {
    Resources resources = context.getResources();
    // Each known interval code maps to its own string resource; any other code returns an empty
    // label.
    switch (interval)
    {
    case Account.CHECK_INTERVAL_PUSH: 
      return resources.getString(2131165902);
    case 1: 
      return resources.getString(2131165903);
    case 2: 
      return resources.getString(2131165904);
    case 3: 
      return resources.getString(2131165905);
    case 4: 
      return resources.getString(2131165906);
    case 5: 
      return resources.getString(2131165907);
    case -3: 
      return resources.getString(2131165908);
    case 6: 
      return resources.getString(2131165552);
    case 7: 
      return resources.getString(2131165553);
    }
    return "";
  }
  
  protected boolean isValidFragment(String fragmentName)
  {
    return super.isValidFragment(fragmentName);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    View titleView = findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setVisibility(View.GONE);
    }
    // With no mailbox id in the intent, the activity closes immediately.
    if (getIntent().getLongExtra("MAILBOX_ID", Mailbox.NO_MAILBOX) == Mailbox.NO_MAILBOX) {
      finish();
    }
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The home button acts like back and consumes the event.
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  protected void onPause()
  {
    super.onPause();
    Utility.setActivityResumed(false);
  }
  
  protected void onResume()
  {
    super.onResume();
    Utility.setActivityResumed(true);
  }
}
