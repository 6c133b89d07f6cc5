package com.android.email.activity.setup;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the account setup screens: the setup state in SetupData survives the screen being
 * recreated.
 */
public abstract class AccountSetupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetupData.restoreFromBundle(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SetupData.saveToBundle(outState);
    }
}
