/*
 * Builds the app's small pick-lists and its battery prompt from one fragment class. Each static
 * factory stores a dialog id plus that dialog's inputs in the argument bundle, and onCreateDialog
 * reads the id back to choose which AlertDialog to build, so the choice survives the fragment
 * being recreated from its arguments. Picks are reported through the nested Callback: list mode,
 * sort mode and meeting response go to the target fragment, while importance goes to the hosting
 * activity. When that receiver is null the pick is simply not delivered, and the battery dialog
 * instead opens system settings through BatteryOptimizationReceiver.
 */
package com.android.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.utils.BatteryOptimizationReceiver;

/**
 * A dialog fragment that displays various dialogs used in the Email app.
 */
public final class EmailDialogFragment extends DialogFragment {
    /**
     * Bundle keys shared by the factories and onCreateDialog; the dialog id key selects the
     * branch, the rest carry each dialog's inputs.
     */
    private static final String ARGS_KEY_DIALOG_ID  = "id";
    private static final String ARGS_KEY_IMPORTANCE = "importance";
    private static final String ARGS_KEY_MESSAGE_LIST_MODE = "message_list_mode";
    private static final String ARGS_KEY_MEETING_REQUEST_RESPONSE = "meeting_request_response";
    private static final String ARGS_KEY_MESSAGE_SORT_MODE = "message_sort_mode";

    /**
     * Ids stored under ARGS_KEY_DIALOG_ID; any other value, including a missing id read as 0,
     * makes onCreateDialog return null.
     */
    private static final int DIALOG_MESSAGE_LIST_MODE = 1;
    private static final int DIALOG_IMPORTANCE = 2;
    private static final int DIALOG_MEETING_RESPONSE = 3;
    private static final int DIALOG_MESSAGE_LIST_SORT = 4;
    private static final int DIALOG_BATTERY_OPTIMIZATIONS = 5;

    /**
     * The mode becomes the preselected row of message_list_mode_entries, so it is used as a row
     * index into that array.
     */
    public static EmailDialogFragment newMessageListModeDialog(int mode) {
        final EmailDialogFragment instance = new EmailDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARGS_KEY_MESSAGE_LIST_MODE, mode);
        b.putInt(ARGS_KEY_DIALOG_ID, DIALOG_MESSAGE_LIST_MODE);
        instance.setArguments(b);
        return instance;
    }

    /**
     * The importance is later used as an index into reply_importance_values, not as an importance
     * value.
     */
    public static EmailDialogFragment newImportanceDialog(int  importance) {
        final EmailDialogFragment instance = new EmailDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARGS_KEY_DIALOG_ID, DIALOG_IMPORTANCE);
        b.putInt(ARGS_KEY_IMPORTANCE, importance);
        instance.setArguments(b);
        return instance;
    }

    /**
     * The response is the attendee status: 1, 2 and 3 pick the title, and it is passed back
     * unchanged as the first argument of onMeetingResponseSelected.
     */
    public static EmailDialogFragment newMeetingResponseDialog(int response) {
        final EmailDialogFragment instance = new EmailDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARGS_KEY_DIALOG_ID, DIALOG_MEETING_RESPONSE);
        b.putInt(ARGS_KEY_MEETING_REQUEST_RESPONSE, response);
        instance.setArguments(b);
        return instance;
    }

    /**
     * Maps a status to its title string: 1 gives accept, 2 decline, 3 tentative; any other status
     * leaves res null, and that null becomes the dialog title.
     */
    private String getMeetingResponseTitle(int status) {
        String res = null;
        switch (status) {
            case 1:
                res = getResources().getString(R.string.message_action_accept);
                break;
            case 2:
                res = getResources().getString(R.string.checkbox_decline);
                break;
            case 3:
                res = getResources().getString(R.string.message_action_tentative);
                break;
        }
        return res;
    }


    /**
     * Only the id is stored, because this dialog's title, message and buttons are fixed.
     */
    public static EmailDialogFragment newBatteryOptimizationDialog() {
        final EmailDialogFragment instance = new EmailDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARGS_KEY_DIALOG_ID, DIALOG_BATTERY_OPTIMIZATIONS);
        instance.setArguments(b);
        return instance;
    }

    /**
     * A list mode of 0 later picks the dual-pane sort entries and any other value the single-pane
     * ones; the sort mode is the preselected row.
     */
    public static EmailDialogFragment newMessageListSortDialog(int messageListMode, int sortMode) {
        final EmailDialogFragment instance = new EmailDialogFragment();
        final Bundle b = new Bundle();
        b.putInt(ARGS_KEY_MESSAGE_LIST_MODE, messageListMode);
        b.putInt(ARGS_KEY_MESSAGE_SORT_MODE, sortMode);
        b.putInt(ARGS_KEY_DIALOG_ID, DIALOG_MESSAGE_LIST_SORT);
        instance.setArguments(b);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Dialog dialog;
        // The branch is chosen only by the stored id; each case assigns dialog exactly once before
        // the shared return.
        switch(getArguments().getInt(ARGS_KEY_DIALOG_ID)) {
            case DIALOG_MESSAGE_LIST_MODE: {
                // Defaults to row 0 when the argument is absent.
                int action =
                        getArguments().getInt(ARGS_KEY_MESSAGE_LIST_MODE, 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.message_list_mode_title).setSingleChoiceItems(
                        R.array.message_list_mode_entries, action,
                        new DialogInterface.OnClickListener() {
                            // A tap on a single-choice row does not close an AlertDialog by
                            // itself, so the listener reports the row index and then dismisses.
                            public void onClick(DialogInterface dialog, int which) {
                                Callback target = (Callback) getTargetFragment();
                                if (target != null) {
                                    target.onMessageListModeSelected(which);
                                }
                                dismiss();
                            }
                        }).setNegativeButton(R.string.cancel_dlg_ok_action,
                               new DialogInterface.OnClickListener() {
                            // Do nothing when cancelled
                           public void onClick(DialogInterface dialog, int which) {};
                        });
                dialog = builder.create();
            } break;

            case DIALOG_IMPORTANCE: {
                // The stored value, default 1, is an index into reply_importance_values; for a
                // stored 1 the checked row becomes whatever value sits at importances[1].
                int importance = getArguments().getInt(ARGS_KEY_IMPORTANCE, 1);
                final int importances[] = getResources().getIntArray(R.array.reply_importance_values);
                importance = importances[importance];
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.reply_importance_dlg_title)
                        .setSingleChoiceItems(R.array.reply_importance_entries, importance,
                                new DialogInterface.OnClickListener() {
                                    // Reports the array value at the tapped row rather than the
                                    // row itself, and, unlike the other dialogs, sends it to the
                                    // activity.
                                    public void onClick(DialogInterface dialog, int which) {
                                        Callback target = (Callback) getActivity();
                                        if (target != null) {
                                            target.onImportanceSelected(importances[which]);
                                        }
                                        dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel_dlg_ok_action,
                               new DialogInterface.OnClickListener() {
                           // Do nothing when cancelled
                           public void onClick(DialogInterface dialog, int which) {};
                        });
                dialog = builder.create();
            } break;

            case DIALOG_MEETING_RESPONSE: {
                // Defaults to status 1, the accept title, when the argument is absent.
                final int response =
                        getArguments().getInt(ARGS_KEY_MEETING_REQUEST_RESPONSE, 1);
                // Holds the response values that line up with the rows of reply_meeting_options;
                // row positions are turned into these values on OK.
                final int opt[] = getResources().getIntArray(R.array.reply_meeting_responses);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The value opt[1] is used as the preselected row index.
                    builder.setTitle(getMeetingResponseTitle(response))
                        .setSingleChoiceItems(R.array.reply_meeting_options, opt[1],
                               new DialogInterface.OnClickListener() {
                                  // Tapping only moves the check mark; nothing is sent until OK is
                                  // pressed.
                                  public void onClick(DialogInterface dialog, int which) {
                                      /** do nothing */
                                   }
                         }).setPositiveButton(R.string.ok_action,
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          Callback target = (Callback) getTargetFragment();
                                          if (target != null) {
                                              // The choice is read back from the dialog's list at
                                              // OK time, so the last checked row wins; for row 2
                                              // the target gets the original response and opt[2].
                                              AlertDialog alertDialog = (AlertDialog) dialog;
                                              int action =
                                                      alertDialog.getListView()
                                                              .getCheckedItemPosition();
                                              target.onMeetingResponseSelected(response, opt[action]);
                                          }
                                      }
                                  }).setNegativeButton(R.string.cancel_dlg_ok_action,
                                      new DialogInterface.OnClickListener() {
                                          public void onClick (DialogInterface dialog, int which) {
                                              /** do nothing */
                                          }
                                      });
                dialog = builder.create();
            } break;

            case DIALOG_MESSAGE_LIST_SORT: {
                // Defaults to 1, which selects the single-pane entries.
                int messageListMode =
                        getArguments().getInt(ARGS_KEY_MESSAGE_LIST_MODE, 1);
                int sortMode =
                        getArguments().getInt(ARGS_KEY_MESSAGE_SORT_MODE, 0);
                // Only a list mode of exactly 0 chooses the dual-pane array; every other value
                // falls to single-pane.
                int resId =
                        ( messageListMode == 0 ?
                        R.array.message_sort_mode_dual_pane_entries :
                        R.array.message_sort_mode_single_pane_entries);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.message_sort_mode_title).setSingleChoiceItems(
                        resId, sortMode,
                        new DialogInterface.OnClickListener() {
                            // Reports the tapped row as the sort mode and dismisses, as the
                            // list-mode dialog does.
                            public void onClick(DialogInterface dialog, int which) {
                                Callback target = (Callback) getTargetFragment();
                                if (target != null) {
                                    target.onMessageSortModeSelected(which);
                                }
                                dismiss();
                            }
                        }).setNegativeButton(R.string.cancel_dlg_ok_action,
                               new DialogInterface.OnClickListener() {
                            // Do nothing when cancelled
                           public void onClick(DialogInterface dialog, int which) {};
                        });
                dialog = builder.create();
            } break;

            // No Callback is involved: OK hands the activity to the settings helper, and the null
            // negative listener lets the button just close the dialog.
            case DIALOG_BATTERY_OPTIMIZATIONS:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.battery_optimizations_dialog_title)
                        .setMessage(R.string.message_dialog_turn_off_battery_optimizations_msg)
                        .setPositiveButton(R.string.open_settings_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BatteryOptimizationReceiver.openBatteryOptimizationSettings(getActivity());
                            }
                        })
                        .setNegativeButton(R.string.cancel_dlg_ok_action, null).create();

                break;

            // Unknown ids yield no dialog.
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Implemented by whichever target fragment or activity receives the picks; each method gets a
     * row index or an array value as described at its dialog.
     */
    public interface Callback {
        void onMessageListModeSelected(int mode);

        void onImportanceSelected(int importance);

        void onMessageSortModeSelected(int sortMode);

        /**
         * The attendee status is the value given to newMeetingResponseDialog; the response status
         * is the reply_meeting_responses entry at the checked row.
         */
        void onMeetingResponseSelected(int attendeeStatus, int responseStatus);
    }
}
