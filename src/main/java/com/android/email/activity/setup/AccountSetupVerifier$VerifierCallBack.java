package com.android.email.activity.setup;

public abstract interface AccountSetupVerifier$VerifierCallBack
{
  public abstract void startAccountCheck();
  
  public abstract void onSetupRetry();
  
  public abstract void showDuplicateAccountDialog(String paramString);
  
  public abstract void onSetupFailed(boolean paramBoolean);
  
  public abstract void setProgress(boolean paramBoolean);
  
  public abstract void showNote(String paramString);
}
