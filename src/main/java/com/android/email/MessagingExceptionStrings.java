/*
 * Turns a MessagingException into user-facing text by mapping its exception type code to a string
 * resource id, then loading that string through the given context.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;

public class MessagingExceptionStrings {
    /**
     * Types 4, 7 and 13 break without changing the id, so they keep the initial resource. Types 10
     * and 17 share one resource. Any code without a case, such as 12 or 18, gets
     * generic_error_message.
     */
    private static int getErrorStringResId(MessagingException me) {
        int resId = 2131165920;
        switch (me.getExceptionType()) {
            case 1:
                resId = 2131165921;
                break;
            case 2:
                resId = 2131165918;
                break;
            case 3:
                resId = 2131165919;
                break;
            case 4:
            case 7:
            case 13:
                break;
            case 5:
                resId = 2131165915;
                break;
            case 6:
                resId = 2131165833;
                break;
            case 8:
                resId = 2131165926;
                break;
            case 9:
                resId = 2131165922;
                break;
            case 10:
                resId = 2131165914;
                break;
            case 11:
                resId = 2131165909;
                break;
            case 14:
                resId = 2131165923;
                break;
            case 15:
                resId = 2131165806;
                break;
            case 16:
                resId = 2131165913;
                break;
            case 17:
                resId = 2131165914;
                break;
            case 19:
                resId = R.string.oauth_failed;
                break;
            case 20:
                resId = R.string.message_error_send_attachment;
                break;
            case 507:
                resId = 2131165416;
                break;
            case 2001:
                resId = 2131165561;
                break;
            case 2002:
                resId = 2131165562;
                break;
            case 2003:
                resId = 2131165428;
                break;
            default:
                resId = R.string.generic_error_message;
                break;
        }
        return resId;
    }

    public static String getErrorString(Context context, MessagingException me) {
        // Resources.getString throws Resources.NotFoundException if the chosen id is absent from
        // the app's resources.
        String error = context.getResources().getString(getErrorStringResId(me));
        return error;
    }
}
