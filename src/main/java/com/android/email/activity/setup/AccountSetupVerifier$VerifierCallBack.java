package com.android.email.activity.setup;

public abstract interface AccountSetupVerifier$VerifierCallBack
{
  public abstract void onNoDuplicate();
  
  public abstract void onPausedResult();
  
  public abstract void onVerified(String paramString);
  
  public abstract void onVerifyError(boolean paramBoolean);
  
  public abstract void setProgress(boolean paramBoolean);
  
  public abstract void showNote(String paramString);
}
