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
  
  public AccountSetupVerifier$DuplicateCheckTask(AccountSetupVerifier paramAccountSetupVerifier, Context paramContext, Account4Configure paramAccount4Configure, String paramString1, String paramString2, long paramLong)
  {
    verifier = paramAccountSetupVerifier;
    mContext = paramContext;
    accountId = paramLong;
    address = paramString1;
    username = paramString2;
    configure = paramAccount4Configure;
    paramAccountSetupVerifier.callBack.setProgress(true);
  }
  
  @Override
  protected Account doInBackground(Void... paramVarArgs)
  {
    return queryAccount(paramVarArgs);
  }
  
  protected void handleResult(Account paramAccount)
  {
    verifier.callBack.setProgress(false);
    if (verifier.mPaused) {
      verifier.callBack.onSetupRetry();
    } else if (paramAccount != null) {
      verifier.callBack.showDuplicateAccountDialog(paramAccount.mDisplayName);
    } else {
      verifier.callBack.startAccountCheck();
    }
  }
  
  protected Account queryAccount(Void... paramVarArgs)
  {
    return Utility.findOtherAccount(mContext, accountId, address, username);
  }
  
  @Override
  protected void onPostExecute(Account paramAccount)
  {
    handleResult(paramAccount);
  }
}
