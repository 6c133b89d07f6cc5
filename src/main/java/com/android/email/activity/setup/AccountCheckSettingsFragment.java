package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.activity.ProgressDialogFragment;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;

/**
 * A fragment without a view that checks the settings of the account being set up against its
 * servers: mode 1 the incoming server, 2 the outgoing server, 3 both, 4 autodiscovery. While it
 * runs a progress dialog shows; a refusal is shown in a dialog with the server's reason. The
 * result (0 passed, 1 failed) goes to the target AccountServerBaseFragment, or without one to
 * the activity's Callbacks.
 */
public class AccountCheckSettingsFragment extends Fragment {
    private static final String ARG_MODE = "mode";
    private static final String PROGRESS_TAG = "AccountCheckSettingsFragment.progress";
    static final String ERROR_TAG = "AccountCheckSettingsFragment.error";

    /** What an activity that runs checks without a server fragment is told. */
    public interface Callbacks {
        void onSetupRetry();

        void onCheckSettingsCancelled();

        void onAutoDiscoveryFinished(boolean foundSettings);

        void onAutoDiscoveryComplete(int result, HostAuth hostAuth);

        void startAccountCheck();

        void onCheckSettingsComplete2(int result);

        void onSetupFailed(boolean setupIncomingSuccess);

        void onAccountEmailChecked(String email);

        void showDuplicateAccountDialog(String email);
    }

    AccountCheckSettingsFragment$CheckTask mTask;
    /** A check that ended while the screen was away is told when the screen is back. */
    private boolean mDonePending;
    private MessagingException mDoneError;

    public static AccountCheckSettingsFragment newInstance(int mode, AccountServerBaseFragment target) {
        AccountCheckSettingsFragment f = new AccountCheckSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        f.setArguments(args);
        if (target != null) {
            f.setTargetFragment(target, mode);
        }
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mTask == null) {
            int mode = getArguments().getInt(ARG_MODE);
            ProgressDialogFragment.newInstance(null, getString((mode & 2) != 0 && (mode & 1) == 0
                    ? R.string.account_setup_check_settings_check_outgoing_msg
                    : R.string.account_setup_check_settings_retr_info_msg), true, false)
                    .show(getFragmentManager(), PROGRESS_TAG);
            mTask = new AccountCheckSettingsFragment$CheckTask(this,
                    getActivity().getApplicationContext(), mode, SetupData.getAccount());
            mTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDonePending) {
            mDonePending = false;
            onCheckDone(mDoneError);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /** The check ended; null means the servers accepted the settings. */
    void onCheckDone(MessagingException error) {
        if (!isAdded()) {
            return;
        }
        if (!isResumed()) {
            mDonePending = true;
            mDoneError = error;
            return;
        }
        FragmentManager fm = getFragmentManager();
        ProgressDialogFragment progress = (ProgressDialogFragment) fm.findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }
        if (error == null) {
            reportResult(0);
            return;
        }
        String message = error.getExceptionType() == 5
                ? getString(R.string.account_setup_failed_dlg_auth_message, "").trim()
                : getString(R.string.account_setup_failed_dlg_server_message, error.getMessage());
        AccountCheckSettingsFragment$ErrorDialogFragment.newInstance(this, message)
                .show(fm, ERROR_TAG);
    }

    /** Leaves the check and tells the result to whoever asked for it. */
    void reportResult(int result) {
        Fragment target = getTargetFragment();
        Activity activity = getActivity();
        getFragmentManager().popBackStack();
        if (target instanceof AccountServerBaseFragment) {
            ((AccountServerBaseFragment) target).onCheckSettingsComplete(result);
        } else if (activity instanceof Callbacks) {
            ((Callbacks) activity).onCheckSettingsComplete2(result);
        }
    }
}
