package com.android.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;

import com.android.email.utils.ColorfulBarUtils;

/**
 * View and screen helpers shared by the screens.
 */
public class UiUtilities {

    /** The view with the id; a missing view is a fault of the layout and throws. */
    public static View getView(Activity parent, int viewId) {
        return checkView(parent.findViewById(viewId), viewId);
    }

    public static View getView(View parent, int viewId) {
        return checkView(parent.findViewById(viewId), viewId);
    }

    public static View getViewOrNull(Activity parent, int viewId) {
        return parent.findViewById(viewId);
    }

    public static View getViewOrNull(View parent, int viewId) {
        return parent.findViewById(viewId);
    }

    private static View checkView(View view, int viewId) {
        if (view == null) {
            throw new IllegalArgumentException("View doesn't exist: 0x" + Integer.toHexString(viewId));
        }
        return view;
    }

    public static void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** A size in bytes as shown to the user, e.g. "1.2 MB". */
    public static String formatSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    /** The label of the date section a message of that time falls in: today, yesterday, a date. */
    public static String getDateSectionLabel(Context context, long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The message list and the message are shown side by side on a tablet. */
    public static boolean useTwoPane(Context context) {
        return isTablet(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Tells the fragment's activity, if it keeps track of its fragments, that one is in place. */
    public static void installFragment(Fragment fragment) {
        if (fragment.getActivity() instanceof FragmentInstallable) {
            ((FragmentInstallable) fragment.getActivity()).installFragment(fragment);
        }
    }

    public static void uninstallFragment(Fragment fragment) {
        if (fragment.getActivity() instanceof FragmentInstallable) {
            ((FragmentInstallable) fragment.getActivity()).uninstallFragment(fragment);
        }
    }

    /**
     * Moves a settings view below the coloured status and action bar strip, which covers the top
     * of the window where the status bar is translucent.
     */
    public static View decorateView(Activity activity, View view) {
        if (view != null && ColorfulBarUtils.isTranslucentStatusSupported(activity)) {
            view.setPadding(view.getPaddingLeft(), ColorfulBarUtils.getStatusBarHeight(activity)
                    + ColorfulBarUtils.getActionBarHeight(activity), view.getPaddingRight(),
                    view.getPaddingBottom());
        }
        return view;
    }
}
