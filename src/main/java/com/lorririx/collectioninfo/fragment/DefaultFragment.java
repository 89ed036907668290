/*
 * Fragment that only inflates a fixed layout, with no data, state or listeners.
 */
package com.lorririx.collectioninfo.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.collectioninfo.R;

public class DefaultFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself; passing container still applies its layout params.
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_default, container,false);
		return vg;
	}
}
