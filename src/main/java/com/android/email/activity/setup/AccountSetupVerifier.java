/*
 * Turns the user's address and password, or an OAuth2 credential, into receive and send server
 * settings on the SetupData account, then looks for a duplicate account before the server check.
 * verifyDomain finds a provider from the address's domain and leads to verifyProvider;
 * verifyOAuth2 finds one from the OAuth2 provider's domain. Each path fills both HostAuth records,
 * stores name, address, signature and protocol flags through saveAccount, and starts a
 * DuplicateCheckTask. That task reads mPaused and answers through callBack, while failures go to
 * onSetupFailed.
 */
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
  /**
   * Used as the sync interval for every protocol except eas: 15, or 60 when the SKU check in
   * Utility returns true.
   */
  static final int timeoutSeconds;
  private Context mContext;
  /**
   * Set by setPaused and read by DuplicateCheckTask when its result arrives.
   */
  boolean mPaused = false;
  AccountSetupVerifier$VerifierCallBack callBack;
  
  static
  {
    int interval = 15;
    if (Utility.isAttSku()) {
      interval = 60;
    }
    timeoutSeconds = interval;
  }
  
  public AccountSetupVerifier(Context context, AccountSetupVerifier$VerifierCallBack verifierCallBack)
  {
    mContext = context;
    callBack = verifierCallBack;
  }
  
  /**
   * Writes onto the account held in SetupData, so one must be set. The address fills both sender
   * name and address, and the first argument becomes the display name. That parameter is then
   * reused to hold the signature.
   */
  public static void saveAccount(Context context, String nameOrSignature, String emailAddress, boolean isDefault)
  {
    Account account = SetupData.getAccount();
    account.setSenderName(emailAddress);
    account.setEmailAddress(emailAddress);
    account.setDisplayName(nameOrSignature);
    account.setDefaultAccount(isDefault);
    nameOrSignature = "";
    if (Utility.isAttSku())
    {
      nameOrSignature = new ATTDeviceInfo(context, Utility.getDeviceName()).getSignature();
    }
    // Fall back to the default signature text
    if (TextUtils.isEmpty(nameOrSignature))
    {
      // The default signature fills one format string with one of two strings, chosen by
      // Utility.isVendorDevice().
      if (!Utility.isVendorDevice()) {
        nameOrSignature = context.getString(2131165414, new Object[] { context.getString(2131165633) });
      } else {
        nameOrSignature = context.getString(2131165414, new Object[] { context.getString(2131165634) });
      }
    }
    account.setSignature(nameOrSignature);
    SetupData.setDefault(isDefault);
    // Flags follow the receive protocol, so mHostAuthRecv must already be set.
    setFlagsForProtocol(account, account.mHostAuthRecv.mProtocol);
  }
  
  @VisibleForTesting
  public static void setFlagsForProtocol(Account account, String protocol)
  {
    if ("imap".equals(protocol))
    {
      account.setDeletePolicy(2);
      account.mFlags |= Account.FLAGS_SUPPORTS_SEARCH;
      account.setSyncMode(0);
    }
    if ("eas".equals(protocol))
    {
      account.setDeletePolicy(2);
      account.setSyncInterval(Account.CHECK_INTERVAL_PUSH);
      account.setSyncLookback(-2);
      account.setSyncMode(0);
    }
    else
    {
      account.setSyncInterval(timeoutSeconds);
    }
  }
  
  public void verifyProvider(Account4Configure configure, AccountSettingsUtils$Provider provider)
  {
    String emailAddress = configure.accountInfo.emailAddress.trim();
    String password = configure.accountInfo.password;
    try
    {
      // Templates are expanded first, so the URIs and usernames read below are built for this
      // address.
      provider.expandTemplates(emailAddress);
      Account account = SetupData.getAccount();
      HostAuth recvAuth = account.getRecvAuth(mContext);
      HostAuth.setFromUri(recvAuth, provider.incomingUri);
      recvAuth.setLogin(provider.incomingUsername, password);
      HostAuth sendAuth = account.getSendAuth(mContext);
      HostAuth.setFromUri(sendAuth, provider.outgoingUri);
      sendAuth.setLogin(provider.outgoingUsername, password);
      String displayName = configure.accountInfo.displayName != null ? configure.accountInfo.displayName : "";
      saveAccount(mContext, displayName, emailAddress, configure.accountInfo.isDefault);
      // Passes NO_ACCOUNT as the id to exclude, whereas the OAuth2 path passes its accountId.
      new AccountSetupVerifier$DuplicateCheckTask(this, mContext, configure, recvAuth.mAddress, provider.incomingUsername, Account.NO_ACCOUNT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    catch (URISyntaxException e)
    {
      // A malformed incoming or outgoing URI ends the flow with onSetupFailed(true).
      callBack.onSetupFailed(true);
    }
  }
  
  public void verifyOAuth2(Account4Configure configure, OAuth2Credential credential, long accountId, OAuth2Provider oauth2Provider)
  {
    // The provider lookup is filtered by the account type for the current setup mode.
    String accountType = SetupData.getAccountType(SetupData.getMode());
    AccountSettingsUtils$Provider provider = AccountSettingsUtils.findProviderForDomain(mContext, oauth2Provider.getProviderDomain(), accountType);
    if (provider != null)
    {
      verifyOAuth2WithProvider(configure, credential, provider, accountId);
    }
    else
    {
      // A missing provider reports onSetupFailed(false), unlike the URI failures, which pass true.
      EmailLog.e("AccountSetupVerifier", "provider shouldn't be null!");
      callBack.onSetupFailed(false);
    }
  }
  
  public void verifyOAuth2WithProvider(Account4Configure configure, OAuth2Credential credential, AccountSettingsUtils$Provider provider, long accountId)
  {
    String emailAddress = configure.accountInfo.emailAddress.trim();
    try
    {
      provider.expandTemplates(emailAddress);
      Account account = SetupData.getAccount();
      HostAuth recvAuth = account.getRecvAuth(mContext);
      // Each HostAuth gets its own credential record holding copies of the four token fields. The
      // login becomes the address and the password is emptied.
      OAuth2Credential recvCredential = recvAuth.getOrCreateCredential(mContext);
      recvCredential.mProviderId = credential.mProviderId;
      recvCredential.mAccessToken = credential.mAccessToken;
      recvCredential.mRefreshToken = credential.mRefreshToken;
      recvCredential.mExpiration = credential.mExpiration;
      HostAuth.setFromUri(recvAuth, provider.incomingUri);
      recvAuth.mLogin = emailAddress;
      recvAuth.mPassword = "";
      HostAuth sendAuth = account.getSendAuth(mContext);
      OAuth2Credential sendCredential = sendAuth.getOrCreateCredential(mContext);
      sendCredential.mProviderId = credential.mProviderId;
      sendCredential.mAccessToken = credential.mAccessToken;
      sendCredential.mRefreshToken = credential.mRefreshToken;
      sendCredential.mExpiration = credential.mExpiration;
      HostAuth.setFromUri(sendAuth, provider.outgoingUri);
      sendAuth.mLogin = emailAddress;
      sendAuth.mPassword = "";
      String displayName = configure.accountInfo.displayName != null ? configure.accountInfo.displayName : "";
      saveAccount(mContext, displayName, emailAddress, configure.accountInfo.isDefault);
      // accountId is passed to the duplicate task as the id to exclude.
      new AccountSetupVerifier$DuplicateCheckTask(this, mContext, configure, recvAuth.mAddress, provider.incomingUsername, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    catch (URISyntaxException e)
    {
      callBack.onSetupFailed(true);
    }
  }
  
  public void checkDuplicate(Account4Configure configure, String address, String username)
  {
    // Runs only the duplicate lookup with NO_ACCOUNT, leaving the SetupData account untouched.
    new AccountSetupVerifier$DuplicateCheckTask(this, mContext, configure, address, username, Account.NO_ACCOUNT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  public void verifyDomain(Account4Configure configure, boolean manualSetup)
  {
    // The address must contain '@' with text after it: 'bob@' splits to one element and index 1
    // throws. The domain is the part after the first '@', up to any second one, trimmed.
    String domain = configure.accountInfo.emailAddress.trim().split("@")[1].trim();
    if (!manualSetup)
    {
      AccountSettingsUtils$Provider provider = AccountSettingsUtils.findProviderForDomain(mContext, domain, SetupData.getAccountType(SetupData.getMode()));
      // A provider with a note shows the note and then still falls through to onSetupFailed(true).
      // Manual setup, or no provider, goes straight there. Only a provider without a note reaches
      // verifyProvider.
      if ((provider != null) && (provider.note != null))
      {
        callBack.showNote(provider.note);
      }
      else if (provider != null)
      {
        verifyProvider(configure, provider);
        return;
      }
    }
    callBack.onSetupFailed(true);
  }
  
  public void setPaused(boolean paused)
  {
    // A DuplicateCheckTask reads this only when its result arrives, so pausing during the query
    // turns its outcome into a retry.
    mPaused = paused;
  }
}
