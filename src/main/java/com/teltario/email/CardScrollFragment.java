/*
 * Inflates the cardscroll_fragment layout as its whole view and adds no behavior, apart from
 * logging each view creation at warning level.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardScrollFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.w("123", "onCreateView CustomActionFragment");
		final View v = inflater.inflate(R.layout.cardscroll_fragment, container, false);
		return v;
	}

}
