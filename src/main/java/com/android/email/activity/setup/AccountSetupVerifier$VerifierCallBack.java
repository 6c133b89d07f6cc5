/*
 * Callbacks through which AccountSetupVerifier and its duplicate-check task report progress,
 * notes, failures and the next setup step to the hosting screen.
 */
package com.android.email.activity.setup;

public abstract interface AccountSetupVerifier$VerifierCallBack
{
  public abstract void startAccountCheck();
  
  public abstract void onSetupRetry();
  
  public abstract void showDuplicateAccountDialog(String accountName);
  
  public abstract void onSetupFailed(boolean setupIncomingSuccess);
  
  public abstract void setProgress(boolean show);
  
  public abstract void showNote(String note);
}
