/*
 * Shows the open source licenses screen by inflating its layout.
 */
package com.android.email.activity.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.email.R;

public class OpenSourceLicensesFragment extends Fragment {
    /**
     * Passing false lets the framework attach the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        return inflater.inflate(R.layout.opensourcelicenses,
                container, false);

    }
}
