/*
 * Reads the account id from its intent and restores the account and its policy; with the
 * certificate extra it only forwards to the incoming server settings. Otherwise nextStep and
 * onActivityResult form a loop: each pass asks the system for the first missing piece, and each
 * returning result checks the policy again. The activity ends either through finishMet, with the
 * hold flag cleared and RESULT_OK, or, on any refusal, with finish alone and the default result,
 * the account left on hold.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

/**
 * Brings the device up to an account's security policy (from the security notifications): the
 * app is made device administrator, then a screen lock is set if the policy asks for one; once
 * the policy is met the account comes off hold. For a server certificate that isn't trusted it
 * opens the account's incoming server settings instead.
 */
public class AccountSecurity extends Activity implements DialogInterface.OnClickListener {
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_SHOW_DIALOG = "SHOW_DIALOG";
    private static final String EXTRA_CERTIFICATE = "CERTIFICATE";
    private static final int REQUEST_ENABLE = 1;
    private static final int REQUEST_PASSWORD = 2;

    private Account mAccount;
    private Policy mPolicy;
    private SecurityPolicy mSecurityPolicy;

    public static Intent createSecurityIntent(Context context, long accountId, boolean showDialog) {
        return new Intent(context, AccountSecurity.class)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_SHOW_DIALOG, showDialog);
    }

    public static Intent createCertificateIntent(Context context, long accountId, boolean showDialog) {
        return createSecurityIntent(context, accountId, showDialog).putExtra(EXTRA_CERTIFICATE, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, Account.NO_ACCOUNT);
        mAccount = Account.restoreAccountWithId(this, accountId);
        // An id that restores no account leaves nothing to secure, so the activity closes at once.
        if (mAccount == null) {
            finish();
            return;
        }
        // A certificate problem is settled by editing the server settings, not by device policy,
        // so no policy is loaded on this path.
        if (getIntent().getBooleanExtra(EXTRA_CERTIFICATE, false)) {
            startActivity(AccountSetupIncoming.createIntent(this, accountId));
            finish();
            return;
        }
        mSecurityPolicy = SecurityPolicy.getInstance(this);
        mPolicy = Policy.restorePolicyWithId(this, mAccount.mPolicyKey);
        // After a recreation the flow was already started once, and any system screen it opened
        // reports back through onActivityResult, so nothing is asked again here.
        if (savedInstanceState != null) {
            return;
        }
        // Nothing to ask when the policy is already met; the hold is cleared at once.
        if (mSecurityPolicy.isActive(mPolicy)) {
            finishMet();
        } else if (getIntent().getBooleanExtra(EXTRA_SHOW_DIALOG, false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.account_security_title)
                    .setMessage(getString(R.string.account_security_dialog_content_fmt,
                            mAccount.getDisplayName()))
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setCancelable(false)
                    .show();
        } else {
            nextStep();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, the only other button, ends without touching the hold flag.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            nextStep();
        } else {
            finish();
        }
    }

    /** Asks for what is still missing: the device administrator first, then the screen lock. */
    private void nextStep() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The administrator comes first because a policy is enforced through an active device
        // administrator; the screen lock is asked for only once that holds.
        if (!dpm.isAdminActive(mSecurityPolicy.getAdminComponent())) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mSecurityPolicy.getAdminComponent())
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getString(R.string.account_security_policy_explanation_fmt,
                                    mAccount.getDisplayName()));
            startActivityForResult(intent, REQUEST_ENABLE);
        } else if (!mSecurityPolicy.isActive(mPolicy)) {
            // With the administrator active, a policy still unmet is taken to need a new screen
            // lock, so the system's set-password screen is opened.
            startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
                    REQUEST_PASSWORD);
        } else {
            finishMet();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked first for every request and result, since the policy may be met even when a
        // system screen reports no success.
        if (mSecurityPolicy.isActive(mPolicy)) {
            finishMet();
        } else if (requestCode == REQUEST_ENABLE && resultCode == RESULT_OK) {
            // Administrator granted: back to nextStep, which now asks for the screen lock or
            // finishes.
            nextStep();
        } else {
            // A declined administrator, or a lock screen that left the policy unmet, ends the flow
            // here with the account still on hold.
            finish();
        }
    }

    /** The policy is met: the account syncs again. */
    private void finishMet() {
        // Reached only after isActive has reported the policy met, on each path into this method.
        SecurityPolicy.setAccountHoldFlag(this, mAccount.mId, false);
        setResult(RESULT_OK);
        finish();
    }
}
