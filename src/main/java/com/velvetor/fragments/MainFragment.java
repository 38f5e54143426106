/*
 * Supplies a fixed view with no state and no listeners.
 */
package com.velvetor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvetor.R;

/**
 * A plain page for the content area, on main_fragment_layout.
 */
public class MainFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// false leaves attaching to container to the fragment manager, which adds the returned
		// view itself.
		return inflater.inflate(R.layout.main_fragment_layout, container, false);
	}
}
