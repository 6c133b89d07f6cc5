/*
 * Refreshes DependedPackageManager's information for the package named in each intent, on
 * IntentService's worker thread, one intent at a time.
 */
package com.android.email.utils;

import android.app.IntentService;
import android.content.Intent;

import com.android.email.dependedpackages.DependedPackageManager;

public class CheckApkExistenceService extends IntentService {
   public static final String KEY_PACKAGE_NAME = "key_package_name";

   public CheckApkExistenceService() {
       // The name given to super names the worker thread.
       super(CheckApkExistenceService.class.getSimpleName());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
       String packageName = intent.getStringExtra(KEY_PACKAGE_NAME);
       DependedPackageManager.refreshInfo(this, packageName);
   }
}
