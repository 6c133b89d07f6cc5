/*
 * Hosts the outgoing-server setup screen. The layout's AccountSetupOutgoingFragment edits the
 * settings, while this activity owns the Back and Next buttons and acts as the fragment's
 * callback. The account and mode travel through the static SetupData, which start fills before
 * launch and onCreate reads back. When the fragment asks for a check, a settings-check fragment is
 * pushed. On result 0, onCheckFinished may align the account address with the outgoing login, then
 * moves on to the options screen.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.email.activity.ActivityHelper;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.ColorfulBarUtils;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;

public class AccountSetupOutgoing
  extends Activity
  implements View.OnClickListener, AccountServerBaseFragment$Callback
{
  AccountSetupOutgoingFragment fragment;
  boolean nextEnabled;
  private Button nextButton;
  
  /**
   * SetupData must be filled before startActivity, because onCreate reads the account from it and
   * not from the intent.
   */
  public static void start(Activity fromActivity, int mode, Account account)
  {
    SetupData.setMode(mode);
    SetupData.setAccount(account);
    fromActivity.startActivity(new Intent(fromActivity, AccountSetupOutgoing.class));
  }
  
  @Override
  public void startAccountCheck(int checkMode, AccountServerBaseFragment target)
  {
    // The check fragment is added without a container and onto the back stack, so Back removes it.
    // commitAllowingStateLoss lets the transaction go through even after the activity state has
    // been saved.
    AccountCheckSettingsFragment checkFragment = AccountCheckSettingsFragment.newInstance(checkMode, target);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.add(checkFragment, "AccountCheckSettingsFragment");
    transaction.addToBackStack("back");
    transaction.commitAllowingStateLoss();
  }
  
  /**
   * nextButton is bound only in onCreate, so this relies on onCreate having got past the
   * incomplete-account check.
   */
  @Override
  public void setNextEnabled(boolean enabled)
  {
    nextEnabled = enabled;
    nextButton.setEnabled(enabled);
  }
  
  @Override
  public void onClick(View view)
  {
    // Back runs the normal back handling. Next hands control to the fragment, which decides
    // whether to start a check. Any other view id is ignored.
    switch (view.getId())
    {
    default: 
      return;
    case 2131755028: 
      onBackPressed();
      return;
    case 2131755031: 
      fragment.onNext();
      return;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The theme is chosen before super.onCreate so it applies when the window is built.
    if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
      setTheme(2131361872);
    }
    super.onCreate(savedInstanceState);
    ActivityHelper.setupActivity(this);
    // An incomplete account leaves at once, before the layout, fragment and buttons are bound.
    if (Utility.isAccountIncomplete("AccountSetupOutgoing", SetupData.getAccount(), true, true))
    {
      onBackPressed();
      return;
    }
    setContentView(2130968638);
    ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), 2130968599);
    ColorfulBarUtils.setupStatusBarViewById(this, 2131492987, 2131755041);
    // The fragment comes from the inflated layout, so this lookup must follow setContentView.
    fragment = ((AccountSetupOutgoingFragment)getFragmentManager().findFragmentById(2131755044));
    fragment.setCallback(this);
    nextButton = ((Button)UiUtilities.getView(this, 2131755031));
    nextButton.setOnClickListener(this);
    UiUtilities.getView(this, 2131755028).setOnClickListener(this);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Utility keeps one shared resumed flag; this screen clears it on pause and sets it again in
    // onResume.
    Utility.setActivityResumed(false);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    Utility.setActivityResumed(true);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Reports start to the tracker under the daily-use name; onStop sends the matching stop.
    TrackerManager.activityStart(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    TrackerManager.activityStop(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  public void onCheckFinished(int result, int mode)
  {
    // Only result 0 continues; any other result leaves the activity where it is.
    if (result == 0)
    {
      switch (mode)
      {
      // Only modes 0 and 2 run the address check. Each failed precondition logs and breaks out,
      // and the flow still goes on to the options screen.
      case 0:
      case 2:
      {
        // Make the account address match the outgoing login when that login is a valid address
        Account account = SetupData.getAccount();
        if (account == null)
        {
          EmailLog.e("AsusEmail", "No Account set in SetupData; skipping Address check");
          break;
        }
        HostAuth sendAuth = account.getSendAuth(this);
        if (sendAuth == null)
        {
          EmailLog.e("AsusEmail", "Missing SendAuth information; skipping Address check");
          break;
        }
        String login = sendAuth.mLogin;
        if (login == null)
        {
          EmailLog.e("AsusEmail", "Missing SendAuth login information; skipping Address check");
          break;
        }
        if (!Address.isValidAddress(login))
        {
          EmailLog.e("AsusEmail", "Cannot correct Address with SendAuth information; skipping Address check");
          break;
        }
        String emailAddress = account.getEmailAddress();
        if (!login.equals(emailAddress))
        {
          EmailLog.w("AsusEmail", "Address " + emailAddress + " does not match SendAuth information; force changing to " + login);
          account.setEmailAddress(login);
        }
        break;
      }
      default:
        break;
      }
      // finish takes this screen off the task, so Back from the options screen does not return
      // here.
      AccountSetupOptions.start(this);
      finish();
    }
  }
}
