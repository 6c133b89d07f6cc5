package com.android.email.dependedpackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.R;
import com.android.email.utils.EmailLog;
import com.android.emailcommon.utility.Utility;

public class OmletPackageInfo extends DependedPackageInfo {
    OmletPackageInfo() {
        super("mobisocial.omlet");
    }

    @Override
    public void refreshVersion(Context context) {
        if (context == null) {
            setState(true, -1);
            return;
        }
        
        int versionCode;
        String packageName = getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        setState(true, versionCode);
    }
    
    public void launch(Activity actv, String subject,
            String[] toNames, String account, String messageId) {
        int versionCode = getVersionCode();
        if (versionCode == 0) {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=mobisocial.omlet"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actv.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/app/details?id=mobisocial.omlet"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    actv.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utility.showToast(actv, R.string.no_apps_face_alert);
                }
            }
        } else if (versionCode == 1) {
            Intent lIntent = actv.getPackageManager()
                    .getLaunchIntentForPackage("mobisocial.omlet");
            if (lIntent == null) {
                Utility.showToast(actv, R.string.no_apps_face_alert);
            } else {
                try {
                    actv.startActivity(lIntent);
                } catch (ActivityNotFoundException anfe) {
                    Utility.showToast(actv, R.string.no_apps_face_alert);
                }
            }
        } else if (versionCode > 1) {
            Intent intent = new Intent("mobisocial.intent.action.CHAT");
            intent.putExtra("mobisocial.intent.extra.CHAT_NAME",
                    subject == null ? "" : subject);
            intent.putExtra("mobisocial.intent.extra.RECIPIENTS", toNames);
            StringBuilder sb = new StringBuilder();
            if (TextUtils.isEmpty(messageId)) {
                EmailLog.d("MailClient",
                        "start Omlet Chat: conversationId is empty! Shouldn't happen!");
            } else {
                sb.append(account).append('\u0001')
                        .append(messageId);
                intent.putExtra("mobisocial.intent.extra.FEED_IDENTIFIER", sb.toString());
            }
            try {
                actv.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Utility.showToast(actv, R.string.no_apps_face_alert);
            }
        }
    }
}
