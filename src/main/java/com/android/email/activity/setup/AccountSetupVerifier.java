package com.android.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.email.utils.EmailLog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.OAuth2Credential;
import com.android.emailcommon.utility.Utility;
import com.teltario.att.ATTDeviceInfo;
import com.google.common.annotations.VisibleForTesting;

import java.net.URISyntaxException;

public class AccountSetupVerifier
{
  static final int timeoutSeconds;
  private Context mContext;
  boolean mPaused = false;
  AccountSetupVerifier$VerifierCallBack callBack;
  
  static
  {
    int i = 15;
    if (Utility.isAttSku()) {
      i = 60;
    }
    timeoutSeconds = i;
  }
  
  public AccountSetupVerifier(Context paramContext, AccountSetupVerifier$VerifierCallBack paramVerifierCallBack)
  {
    mContext = paramContext;
    callBack = paramVerifierCallBack;
  }
  
  public static void saveAccount(Context paramContext, String paramString1, String paramString2, boolean paramBoolean)
  {
    Account localAccount = SetupData.getAccount();
    localAccount.setSenderName(paramString2);
    localAccount.setEmailAddress(paramString2);
    localAccount.setDisplayName(paramString1);
    localAccount.setDefaultAccount(paramBoolean);
    paramString1 = "";
    if (Utility.isAttSku())
    {
      paramString1 = new ATTDeviceInfo(paramContext, Utility.getDeviceName()).getSignature();
    }
    // Fall back to the default signature text
    if (TextUtils.isEmpty(paramString1))
    {
      if (!Utility.isVendorDevice()) {
        paramString1 = paramContext.getString(2131165414, new Object[] { paramContext.getString(2131165633) });
      } else {
        paramString1 = paramContext.getString(2131165414, new Object[] { paramContext.getString(2131165634) });
      }
    }
    localAccount.setSignature(paramString1);
    SetupData.setDefault(paramBoolean);
    setFlagsForProtocol(localAccount, localAccount.mHostAuthRecv.mProtocol);
  }
  
  @VisibleForTesting
  public static void setFlagsForProtocol(Account paramAccount, String paramString)
  {
    if ("imap".equals(paramString))
    {
      paramAccount.setDeletePolicy(2);
      paramAccount.mFlags |= 0x800;
      paramAccount.setSyncMode(0);
    }
    if ("eas".equals(paramString))
    {
      paramAccount.setDeletePolicy(2);
      paramAccount.setSyncInterval(-2);
      paramAccount.setSyncLookback(-2);
      paramAccount.setSyncMode(0);
    }
    else
    {
      paramAccount.setSyncInterval(timeoutSeconds);
    }
  }
  
  public void verifyProvider(Account4Configure paramAccount4Configure, AccountSettingsUtils$Provider paramProvider)
  {
    String str1 = paramAccount4Configure.accountInfo.emailAddress.trim();
    String str2 = paramAccount4Configure.accountInfo.password;
    try
    {
      paramProvider.expandTemplates(str1);
      Account localAccount = SetupData.getAccount();
      HostAuth localRecvAuth = localAccount.getRecvAuth(mContext);
      HostAuth.setFromUri(localRecvAuth, paramProvider.incomingUri);
      localRecvAuth.setLogin(paramProvider.incomingUsername, str2);
      HostAuth localSendAuth = localAccount.getSendAuth(mContext);
      HostAuth.setFromUri(localSendAuth, paramProvider.outgoingUri);
      localSendAuth.setLogin(paramProvider.outgoingUsername, str2);
      String str3 = paramAccount4Configure.accountInfo.displayName != null ? paramAccount4Configure.accountInfo.displayName : "";
      saveAccount(mContext, str3, str1, paramAccount4Configure.accountInfo.isDefault);
      new AccountSetupVerifier$DuplicateCheckTask(this, mContext, paramAccount4Configure, localRecvAuth.mAddress, paramProvider.incomingUsername, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    catch (URISyntaxException localURISyntaxException)
    {
      callBack.onSetupFailed(true);
    }
  }
  
  public void verifyOAuth2(Account4Configure paramAccount4Configure, OAuth2Credential paramOAuth2Credential, long paramLong, OAuth2Provider paramOAuth2Provider)
  {
    String str = SetupData.getAccountType(SetupData.getMode());
    AccountSettingsUtils$Provider localProvider = AccountSettingsUtils.findProviderForDomain(mContext, paramOAuth2Provider.getProviderDomain(), str);
    if (localProvider != null)
    {
      verifyOAuth2WithProvider(paramAccount4Configure, paramOAuth2Credential, localProvider, paramLong);
    }
    else
    {
      EmailLog.e("AccountSetupVerifier", "provider shouldn't be null!");
      callBack.onSetupFailed(false);
    }
  }
  
  public void verifyOAuth2WithProvider(Account4Configure paramAccount4Configure, OAuth2Credential paramOAuth2Credential, AccountSettingsUtils$Provider paramProvider, long paramLong)
  {
    String str = paramAccount4Configure.accountInfo.emailAddress.trim();
    try
    {
      paramProvider.expandTemplates(str);
      Account localAccount = SetupData.getAccount();
      HostAuth localRecvAuth = localAccount.getRecvAuth(mContext);
      OAuth2Credential localObject = localRecvAuth.getOrCreateCredential(mContext);
      localObject.mProviderId = paramOAuth2Credential.mProviderId;
      localObject.mAccessToken = paramOAuth2Credential.mAccessToken;
      localObject.mRefreshToken = paramOAuth2Credential.mRefreshToken;
      localObject.mExpiration = paramOAuth2Credential.mExpiration;
      HostAuth.setFromUri(localRecvAuth, paramProvider.incomingUri);
      localRecvAuth.mLogin = str;
      localRecvAuth.mPassword = "";
      HostAuth localSendAuth = localAccount.getSendAuth(mContext);
      OAuth2Credential localSendCredential = localSendAuth.getOrCreateCredential(mContext);
      localSendCredential.mProviderId = paramOAuth2Credential.mProviderId;
      localSendCredential.mAccessToken = paramOAuth2Credential.mAccessToken;
      localSendCredential.mRefreshToken = paramOAuth2Credential.mRefreshToken;
      localSendCredential.mExpiration = paramOAuth2Credential.mExpiration;
      HostAuth.setFromUri(localSendAuth, paramProvider.outgoingUri);
      localSendAuth.mLogin = str;
      localSendAuth.mPassword = "";
      String str1 = paramAccount4Configure.accountInfo.displayName != null ? paramAccount4Configure.accountInfo.displayName : "";
      saveAccount(mContext, str1, str, paramAccount4Configure.accountInfo.isDefault);
      new AccountSetupVerifier$DuplicateCheckTask(this, mContext, paramAccount4Configure, localRecvAuth.mAddress, paramProvider.incomingUsername, paramLong).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    catch (URISyntaxException localURISyntaxException)
    {
      callBack.onSetupFailed(true);
    }
  }
  
  public void checkDuplicate(Account4Configure paramAccount4Configure, String paramString1, String paramString2)
  {
    new AccountSetupVerifier$DuplicateCheckTask(this, mContext, paramAccount4Configure, paramString1, paramString2, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  public void verifyDomain(Account4Configure paramAccount4Configure, boolean paramBoolean)
  {
    String str = paramAccount4Configure.accountInfo.emailAddress.trim().split("@")[1].trim();
    if (!paramBoolean)
    {
      AccountSettingsUtils$Provider localProvider = AccountSettingsUtils.findProviderForDomain(mContext, str, SetupData.getAccountType(SetupData.getMode()));
      if ((localProvider != null) && (localProvider.note != null))
      {
        callBack.showNote(localProvider.note);
      }
      else if (localProvider != null)
      {
        verifyProvider(paramAccount4Configure, localProvider);
        return;
      }
    }
    callBack.onSetupFailed(true);
  }
  
  public void setPaused(boolean paramBoolean)
  {
    mPaused = paramBoolean;
  }
}
