/*
 * Runs a background lookup for another account with the same server address and login before the
 * account check starts. The progress indicator is switched on when the task is built, not in
 * onPreExecute. It is switched off when the result reaches the main thread, which then picks
 * exactly one outcome through the verifier's callback.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.os.AsyncTask;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;

public class AccountSetupVerifier$DuplicateCheckTask
  extends AsyncTask<Void, Void, Account>
{
  final AccountSetupVerifier verifier;
  private final long accountId;
  private final String address;
  private final Account4Configure configure;
  private final Context mContext;
  private final String username;
  
  public AccountSetupVerifier$DuplicateCheckTask(AccountSetupVerifier accountSetupVerifier, Context context, Account4Configure account4Configure, String hostAddress, String login, long excludeAccountId)
  {
    verifier = accountSetupVerifier;
    mContext = context;
    accountId = excludeAccountId;
    address = hostAddress;
    username = login;
    configure = account4Configure;
    accountSetupVerifier.callBack.setProgress(true);
  }
  
  @Override
  protected Account doInBackground(Void... params)
  {
    return queryAccount(params);
  }
  
  /**
   * A paused verifier asks for a retry and ignores the result. Otherwise a match shows the
   * duplicate dialog with that account's display name, and no match starts the account check.
   */
  protected void handleResult(Account account)
  {
    verifier.callBack.setProgress(false);
    if (verifier.mPaused) {
      verifier.callBack.onSetupRetry();
    } else if (account != null) {
      verifier.callBack.showDuplicateAccountDialog(account.mDisplayName);
    } else {
      verifier.callBack.startAccountCheck();
    }
  }
  
  protected Account queryAccount(Void... params)
  {
    // accountId is handed to Utility.findOtherAccount as the id to exclude from the search.
    return Utility.findOtherAccount(mContext, accountId, address, username);
  }
  
  @Override
  protected void onPostExecute(Account account)
  {
    handleResult(account);
  }
}
