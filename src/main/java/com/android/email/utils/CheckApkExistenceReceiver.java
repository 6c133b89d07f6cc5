/*
 * Filters package broadcasts down to packages this app depends on, and hands each match to
 * CheckApkExistenceService with the bare package name as an extra.
 */
package com.android.email.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.email.dependedpackages.DependedPackageManager;

/**
 * Starts CheckApkExistenceService when a package this app depends on is reported in a broadcast.
 */
public class CheckApkExistenceReceiver extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {
       String packageName = intent.getDataString();
       if (packageName != null) {
           // The data string has the form "package:com.example.app", so the part after the colon
           // is "com.example.app".
           packageName = packageName.split(":")[1];
           if (DependedPackageManager.isDependedPackage(packageName)) {
               // Copying the broadcast keeps its action and data for the service.
               Intent serviceIntent = new Intent(intent);
               serviceIntent.setClass(context, CheckApkExistenceService.class);
               serviceIntent.putExtra(CheckApkExistenceService.KEY_PACKAGE_NAME, packageName);
               context.startService(serviceIntent);
           }
       }
   }
}
