/*
 * Shows the about-preferences screen with the installed version name on the "version_number"
 * entry, and counts taps on that entry to clear the feature highlight state. onAttach stores the
 * activity, which onCreate then uses to load package info before binding the summary.
 */
package com.android.email.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.android.email.R;

public class AboutPreferenceFragment extends PreferenceFragment {
	private PackageInfo mPackageInfo;
	private Activity mActivity;
	private Preference versionPreference;
	/**
	 * Counts consecutive taps on the version entry; a click on any other preference resets it to
	 * 0.
	 */
	private int clickCount = 0;

	private void loadPackageInfo() {
		PackageManager pm = mActivity.getPackageManager();
		try {
			mPackageInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void bindVersionNumber() {
		versionPreference = findPreference("version_number");
		versionPreference.setSummary(mPackageInfo.versionName);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_preferences);
		// Must run before bindVersionNumber, which reads mPackageInfo.
		loadPackageInfo();
		bindVersionNumber();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		if (preference.getKey().equals("version_number")) {
			clickCount++;
			// Equality, not >=, so the clear fires once per run: taps 16, 17 and later do nothing
			// until another preference resets the count.
			if (clickCount == 15) {
				FeatureHighlightUtilities.clearHighlightState(getActivity().getApplicationContext());
			}
		} else {
			clickCount = 0;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
