/*
 * Sizes and colors a TextView that acts as a bar behind the status bar and action bar, and
 * inflates content layouts into either the app's or the CommonUI colorful container. When the
 * framework defines windowTranslucentStatus, the bar height is the status bar height plus the
 * action bar height. Otherwise the bar is hidden. setupStatusBarView takes the view directly,
 * while setupStatusBarViewById looks it up first.
 */
package com.android.email.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.email.R;

public class ColorfulBarUtils {
    private static String TAG = ColorfulBarUtils.class.getSimpleName();

    public static View inflateColorfulLayout(Activity activity,
            LayoutInflater mLayoutInflater, int layoutResourceId) {
        ColorfulLinearLayout colorfulView = (ColorfulLinearLayout) activity
                .findViewById(R.id.colorfulview);
        // With a non-null root, inflate attaches the layout to the container and returns the
        // container. If the container is not found, it returns the unattached inflated view.
        return mLayoutInflater.inflate(layoutResourceId, colorfulView);
    }

    public static void setupStatusBarView(Activity activity,
            int background_color_resource_id, TextView colorfulView) {
        if (colorfulView == null) {
            EmailLog.e(TAG, "can not get colorful view");
            return;
        }
        if (isTranslucentStatusSupported(activity)) {
            // Heights are in pixels: a 72 px status bar plus a 168 px action bar gives a 240 px
            // bar.
            colorfulView.setHeight(getStatusBarHeight(activity)
                    + getActionBarHeight(activity));
            colorfulView.setBackgroundResource(background_color_resource_id);
        } else {
            colorfulView.setVisibility(View.GONE);
        }
    }

    public static boolean isTranslucentStatusSupported(Context context) {
        // getIdentifier returns 0 when the framework has no such attribute. This tests only
        // whether the attribute exists, not whether the window is translucent.
        int resId = context.getResources().getIdentifier(
                "windowTranslucentStatus", "attr", "android");
        if (resId == 0) {
            return false;
        } else {
            return true;
        }
    }

    // Support the CommonUI color bar
    public static View inflateCommonUiLayout(Activity activity,
            LayoutInflater mLayoutInflater, int layoutResourceId) {
        com.teltario.commonui.colorful.ColorfulLinearLayout commonUiColorfulView = (com.teltario.commonui.colorful.ColorfulLinearLayout) activity
                .findViewById(R.id.commonui_colorfulview);
        return mLayoutInflater.inflate(layoutResourceId, commonUiColorfulView);
    }

    public static void setupStatusBarViewById(Activity activity,
            int background_color_resource_id, int viewId) {
        TextView colorfulView = (TextView) activity.findViewById(viewId);
        if (colorfulView == null) {
            EmailLog.e(TAG, "can not get colorful view");
            return;
        }
        if (isTranslucentStatusSupported(activity)) {
            colorfulView.setHeight(getStatusBarHeight(activity)
                    + getActionBarHeight(activity));
            colorfulView.setBackgroundResource(background_color_resource_id);
        } else {
            colorfulView.setVisibility(View.GONE);
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The status bar height is counted only on the default display. On a secondary display
        // this returns 0, so the bar spans only the action bar.
        if (resourceId > 0 && (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY)) {
            result = activity.getResources().getDimensionPixelSize(
                    resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // The action bar size is resolved against the base context's theme rather than the
        // activity's own theme.
        activity.getBaseContext().getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return activity.getResources().getDimensionPixelSize(tv.resourceId);
    }
}
