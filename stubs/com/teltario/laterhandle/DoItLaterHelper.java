/*
 * Stand-in for com.teltario.laterhandle.DoItLaterHelper, the maker's "do it later" library, which is
 * not served. It hands a later-task (a Bundle of extra_later_* values and the Intent that reopens
 * the item) on to the task app by a broadcast; the feature is offered only when the task app's
 * provider (authority com.teltario.task) is installed.
 */
package com.teltario.laterhandle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DoItLaterHelper {
    public static final String ACTION_ADD_LATER_TASK = "com.teltario.laterhandle.action.ADD_LATER_TASK";
    public static final String EXTRA_LATER_INTENT = "extra_later_intent";

    /** What the prompt reports back to the screen that showed it. */
    public interface DoItLaterCallback {
        void onDoItLaterResult(int result, int choice);
        void onCancelRequested();
        void onChoiceSelected(int choice);
        void onChoiceConfirmed(int choice);
    }

    public static boolean isSupported(Context context) {
        return context != null
                && context.getPackageManager().resolveContentProvider("com.teltario.task", 0) != null;
    }

    public static View getAnchorView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static View findAnchorView(Activity activity) {
        return getAnchorView(activity);
    }

    public static void addLaterTask(Context context, View anchor, Bundle task,
            DoItLaterCallback callback, Intent intent) {
        Intent add = new Intent(ACTION_ADD_LATER_TASK);
        add.putExtras(task);
        add.putExtra(EXTRA_LATER_INTENT, intent);
        context.sendBroadcast(add);
        if (callback != null) {
            callback.onDoItLaterResult(Activity.RESULT_OK, 0);
        }
    }

    /** Asks whether to keep the item for later; a yes adds the task, a no tells the caller. */
    public static void showLaterPrompt(final Context context, final View anchor, final Bundle task,
            Activity activity, final Intent intent) {
        final DoItLaterCallback callback =
                activity instanceof DoItLaterCallback ? (DoItLaterCallback) activity : null;
        new AlertDialog.Builder(activity)
                .setMessage(task.getString("extra_later_subtitle"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onChoiceConfirmed(0);
                    }
                    addLaterTask(context, anchor, task, callback, intent);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (callback != null) {
                        callback.onCancelRequested();
                    }
                })
                .show();
    }
}
