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
  
  public static void start(Activity paramActivity, int paramInt, Account paramAccount)
  {
    SetupData.setMode(paramInt);
    SetupData.setAccount(paramAccount);
    paramActivity.startActivity(new Intent(paramActivity, AccountSetupOutgoing.class));
  }
  
  @Override
  public void startAccountCheck(int paramInt, AccountServerBaseFragment paramAccountServerBaseFragment)
  {
    AccountCheckSettingsFragment localCheckFragment = AccountCheckSettingsFragment.newInstance(paramInt, paramAccountServerBaseFragment);
    FragmentTransaction localTransaction = getFragmentManager().beginTransaction();
    localTransaction.add(localCheckFragment, "AccountCheckSettingsFragment");
    localTransaction.addToBackStack("back");
    localTransaction.commitAllowingStateLoss();
  }
  
  @Override
  public void setNextEnabled(boolean paramBoolean)
  {
    nextEnabled = paramBoolean;
    nextButton.setEnabled(paramBoolean);
  }
  
  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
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
  public void onCreate(Bundle paramBundle)
  {
    if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
      setTheme(2131361872);
    }
    super.onCreate(paramBundle);
    ActivityHelper.setupActivity(this);
    if (Utility.isAccountIncomplete("AccountSetupOutgoing", SetupData.getAccount(), true, true))
    {
      onBackPressed();
      return;
    }
    setContentView(2130968638);
    ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), 2130968599);
    ColorfulBarUtils.setupStatusBarViewById(this, 2131492987, 2131755041);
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
    TrackerManager.activityStart(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    TrackerManager.activityStop(this, GATracker.TrackerName.DailyUse);
  }
  
  @Override
  public void onCheckFinished(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0)
    {
      switch (paramInt2)
      {
      case 0:
      case 2:
      {
        // Make the account address match the outgoing login when that login is a valid address
        Account localAccount = SetupData.getAccount();
        if (localAccount == null)
        {
          EmailLog.e("AsusEmail", "No Account set in SetupData; skipping Address check");
          break;
        }
        HostAuth localHostAuth = localAccount.getSendAuth(this);
        if (localHostAuth == null)
        {
          EmailLog.e("AsusEmail", "Missing SendAuth information; skipping Address check");
          break;
        }
        String localObject = localHostAuth.mLogin;
        if (localObject == null)
        {
          EmailLog.e("AsusEmail", "Missing SendAuth login information; skipping Address check");
          break;
        }
        if (!Address.isValidAddress(localObject))
        {
          EmailLog.e("AsusEmail", "Cannot correct Address with SendAuth information; skipping Address check");
          break;
        }
        String str = localAccount.getEmailAddress();
        if (!localObject.equals(str))
        {
          EmailLog.w("AsusEmail", "Address " + str + " does not match SendAuth information; force changing to " + localObject);
          localAccount.setEmailAddress(localObject);
        }
        break;
      }
      default:
        break;
      }
      AccountSetupOptions.start(this);
      finish();
    }
  }
}
