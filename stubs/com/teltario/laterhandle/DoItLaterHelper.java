/*
 * Stand-in for com.teltario.laterhandle.DoItLaterHelper, the maker's "do it later" library, which is
 * not served. It lands a later-task (a Bundle of extra_later_* values and the Intent that reopens
 * the item) in the task app's provider (authority com.teltario.task) as a task row; the feature
 * is offered only when that provider is installed.
 */
package com.teltario.laterhandle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.teltario.contract.TaskContract$TaskInfo;

public class DoItLaterHelper {
    /** The task's column that keeps the Intent reopening the item, as an intent: URI. */
    public static final String COLUMN_LATER_INTENT = "later_intent";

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

    /**
     * A task row: the title, the subtitle and description as its text, the time as its start,
     * the importance (normal unless given) and the Intent that reopens the item.
     */
    public static void addLaterTask(Context context, View anchor, Bundle task,
            DoItLaterCallback callback, Intent intent) {
        ContentValues values = new ContentValues();
        values.put("title", task.getString("extra_later_title"));
        String subtitle = task.getString("extra_later_subtitle");
        String description = task.getString("extra_later_description");
        values.put("description", description == null ? subtitle
                : subtitle == null ? description : subtitle + "\n" + description);
        values.put("importance", task.getInt("extra_later_importance", 1));
        if (task.containsKey("extra_later_time")) {
            values.put("start_date", task.getLong("extra_later_time"));
        }
        if (intent != null) {
            values.put(COLUMN_LATER_INTENT, intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        Uri row = context.getContentResolver().insert(TaskContract$TaskInfo.CONTENT_URI, values);
        if (callback != null) {
            callback.onDoItLaterResult(row != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, 0);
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
