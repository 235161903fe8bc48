/*
 * Shows a grid whose GridAdapter starts with an empty list and is given the fragment's loading
 * layout.
 */
package com.miretro.cambridgeconnect.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.views.adapters.GridAdapter;

import java.util.ArrayList;

public class MenuFragment extends Fragment
{
	GridView gridview;
	
	private ViewGroup loadingView = null;
	
	public MenuFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.menu_fragment_gridview, container, false);
		loadingView = (ViewGroup) rootView.findViewById(R.id.loading_layout);
		gridview = (GridView) rootView.findViewById(R.id.gridview);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so the grid and loading view looked up there are already set.
		gridview.setAdapter(new GridAdapter(getActivity(), new ArrayList<>(), loadingView));

	}

	
}
