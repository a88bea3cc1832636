/*
 * Shows a list of entries as a grid and opens a JalnoTixSelectionFragment when a cell is tapped.
 * Call setParameters and setEntries before onCreateView, because view creation hands the current
 * entries list to a new JalnoTixSelectionListImageAdapter and registers that adapter with the host
 * activity. A tap builds the detail fragment from this fragment's context, a title, the fragment
 * itself and mSelectionId. It then swaps that fragment into the content frame and records the swap
 * on the back stack.
 */
package com.jalnotix.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the selections in a grid. Tapping any cell replaces this fragment with a
 * JalnoTixSelectionFragment.
 */
public class JalnoTixSelectionListFragment extends Fragment {

	private static final String TAG = "JalnoTixFragment";

	public static final String ARG_MENU_NUMBER = "menu_number";
	private PantoOperations pantoOperations;
	private JalnoTixSelectionListImageAdapter mImageAdapter;
	private GridView mMainPageGridView;
	private List<Object> entries;
	private Context mContext;
	private Fragment mFragment;
	private String mCurrentTitle;
	private ControlPanel mControlPanel;
	/**
	 * Passed unchanged to each JalnoTixSelectionFragment this grid opens. Nothing here assigns it,
	 * so it keeps its default of 0.
	 */
	private long mSelectionId;

	public JalnoTixSelectionListFragment(){

	}

	/**
	 * Call this before the fragment is shown. The context must be a
	 * JalnoTixMainFragmentActivity, or the cast throws ClassCastException.
	 */
	public void setParameters(Context context,String title){
		mContext = context;
		mCurrentTitle = title;
		pantoOperations = ((JalnoTixMainFragmentActivity)mContext).getPantoOperations();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This replaces whatever setParameters stored. The cast below again assumes the host is
		// JalnoTixMainFragmentActivity.
		mContext = container.getContext();

		View rootView ;
		rootView = inflater.inflate(R.layout.fragment_jalnotix, container, false);
		mMainPageGridView = (GridView) rootView.findViewById(R.id.jalnotix_gridview);
		mControlPanel = (ControlPanel) rootView.findViewById(R.id.controlPanel_in_collection_list_page);

		// The adapter keeps this list reference. A later setEntries replaces the field here but
		// does not change what the grid shows.
		mImageAdapter = new JalnoTixSelectionListImageAdapter(mContext,entries);
		((JalnoTixMainFragmentActivity)mContext).setImageAdapter(mImageAdapter);

		// A null title leaves the activity's current title in place.
		if(mCurrentTitle!=null){
			this.getActivity().setTitle(mCurrentTitle);
		}

		mMainPageGridView.setAdapter(mImageAdapter);
		mMainPageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String title = null;
				if(entries!=null){
					getActivity().setTitle(title);
				}
				setToJalnoTixSelectionFragment(title);
			}

		});

		DrawerLayout mDrawerLayout = (DrawerLayout) this.getActivity().findViewById(R.id.drawer_layout);
		ListView mDrawerList = (ListView) this.getActivity().findViewById(R.id.left_drawer);



		return rootView;
	}

	public List<Object> getEntries() {
		return entries;
	}

	/**
	 * A null list becomes an empty list, so getEntries never returns null after this call.
	 */
	public void setEntries(List<Object> entries) {
		if ( entries== null){
			this.entries = new ArrayList<Object>();
		}else{
			this.entries = entries;
		}
	}

	public JalnoTixSelectionListImageAdapter getmImageAdapter() {
		return mImageAdapter;
	}

	public void setmImageAdapter(
			JalnoTixSelectionListImageAdapter mImageAdapter) {
		this.mImageAdapter = mImageAdapter;
	}
	
	/**
	 * Replacing content_frame removes this grid from view, and the "Selection" back stack entry
	 * lets the back button restore it. The tag lets other code find the new fragment with
	 * findFragmentByTag. The menu number argument is always 0 here.
	 */
	public void setToJalnoTixSelectionFragment(String title){
		//Open a new jalnotix selection fragment
		mFragment = new JalnoTixSelectionFragment();
		((JalnoTixSelectionFragment)mFragment).setParameters(mContext,title,this,mSelectionId);
		Bundle args = new Bundle();
		args.putInt(JalnoTixSelectionListFragment.ARG_MENU_NUMBER, 0);
		mFragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
			.replace(R.id.content_frame, mFragment,"SINGLE_SELECTION_FRAGMENT")
			.addToBackStack("Selection")
			.commit();
	}
	
	/**
	 * mControlPanel is set only in onCreateView, so calling this before the view exists throws
	 * NullPointerException.
	 */
	public void resetControlButton(){
		mControlPanel.updateSelectedButton(ControlButton.HOME);
	}

}
