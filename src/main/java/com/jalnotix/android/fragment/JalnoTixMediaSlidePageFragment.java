/*
 * Shows one fetched media item in a horizontal list. setParameters must run before onCreateView,
 * which builds the adapter from the context, entries and position stored there. setParameters also
 * gets PantoOperations from the host activity and starts a background fetch of the item's details
 * at once. The result reaches the adapter by one of two paths: if the view already exists,
 * showResult appends it and refreshes the list; otherwise it waits in mediaDetails and
 * onCreateView hands it to the new adapter. The adapter updates the paging flags here through
 * setHasRequestedMore and setLastPage.
 */
package com.jalnotix.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.HorizontalListView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * A fragment to show single media page.
 */
public class JalnoTixMediaSlidePageFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener  {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_MENU_NUMBER = "menu_number";
    public static final String TAG = "SINGLE_MEDIA_FRAGMENT";


    private HorizontalListView mMediaHorizontalListView;
    private ScrollView mSingleMediaView;
    private JalnoTixMediaSlideAdapter mImageAdapter;
    /**
     * The caller's list, passed to the adapter's setEntries, which adopts it by reference when it
     * is non-empty.
     */
    private List<ImageInfo> entries;

    /**
     * Latest fetched details. A result that arrives before onCreateView is held here so it is not
     * lost.
     */
    private ImageInfo mediaDetails;
    /**
     * Stays null if the context is not the main fragment activity. The fetch then fails inside its
     * own try block and yields null.
     */
    private PantoOperations pantoOperations;
    private ControlPanel mControlPanel;
    private TextView mDateOfTaken;

    //whether more items have already been requested
    private boolean mHasRequestedMore;
    //number of images fetch from the server for each pagination
    private int numberPerPage=12;
    //whether the last page has been reached
    private boolean mLastPage=false;
    //number of pages loaded
    private int loadedPage=0;

    // the id of the current selection
    private long mCurrentSelectionId = 0;
    // the current media item id associated with this page
    private long mCurrentMediaItemId = 0;
    // the current page position in the whole list
    private int mCurrentPosition = 0;
    // the title of current page
    private String mCurrentTitle = "";

    int myLastVisiblePos;

    private Fragment mPreviousFragment;

    // the context of the activity in which this fragment is hosted
    private Context mContext;

    public JalnoTixMediaSlidePageFragment() {
    }

    public void setParameters(Context context, String title, JalnoTixSelectionFragment previousFragment, List<ImageInfo> entries, long currentMediaItemId, long currentSelectionId, int currentPosition) {
        mContext = context;
        mCurrentTitle = title;
        mPreviousFragment = previousFragment;
        this.entries = entries;
        this.mCurrentMediaItemId = currentMediaItemId;
        this.mCurrentSelectionId = currentSelectionId;
        this.mCurrentPosition = currentPosition;
        try{
            // A failed cast or lookup is swallowed, leaving pantoOperations null.
            pantoOperations = ((JalnoTixMainFragmentActivity)mContext).getPantoOperations();
        }catch(Exception e){

        }
        // The fetch starts before any view exists. pageNo and pageSize are 0 because a details
        // fetch reads only the id.
        getMediaDetails(new FetchMediaDetailsTaskParam(currentMediaItemId, 0, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        getFragmentManager();
        rootView = inflater.inflate(R.layout.fragment_media_slide_page, container, false);
        mSingleMediaView = (ScrollView) rootView.findViewById(R.id.single_media_scrollview);
        mMediaHorizontalListView = (HorizontalListView) rootView.findViewById(R.id.media_horzontal_listview);
        mControlPanel = (ControlPanel)rootView.findViewById(R.id.controlPanel_in_media_slide_page);

        /**
         * Create a instance of ImageAdapter class which extends BaseAdapter class to
         * display bitmap in our ListImage.
         * */
        mImageAdapter = new JalnoTixMediaSlideAdapter(mContext,this,ScopeImageUtils.getImageLoader(getActivity().getBaseContext()));
        mImageAdapter.setEntries(entries);
        // Creates the displayed list even when mediaDetails is still null, so getCount returns 0
        // and does not fail.
        mImageAdapter.setMediaDetails(mediaDetails);

        /**
         * Set the adapter to display list of images
         * */
        mMediaHorizontalListView.setAdapter(mImageAdapter);
        mMediaHorizontalListView.setSelection(mCurrentPosition);

        if(mCurrentTitle!=null) {
            getActivity().setTitle(mCurrentTitle);
        }
        // getDateOfTaken returns null until this line runs, and the adapter skips the date in that
        // case.
        mDateOfTaken = (TextView) rootView.findViewById(R.id.single_media_date);
        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change clears the last-page flag, so a later scroll to the end can pass
        // the check in onScroll.
        setLastPage(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The flag allows one request per cycle and stays set until the adapter clears it on a
        // non-empty page. Example: firstVisibleItem 8, visibleItemCount 4 and totalItemCount 12
        // give lastInScreen 12 ≥ 12, and 8+12+4 is above 0, so the flag is set. The sum test only
        // rejects the all-zero case. On the last page the flag is still set, so nothing more is
        // tried until it is cleared.
        if(!this.mHasRequestedMore){
            int lastInScreen=firstVisibleItem + visibleItemCount;
            if((lastInScreen>=totalItemCount)&& ((firstVisibleItem+lastInScreen+visibleItemCount)>0)){
                this.mHasRequestedMore=true;
                if(!this.isLastPage()){
                    this.onLoadMoreItems();
                }
            }
        }
    }

    private void onLoadMoreItems() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * preparation for next fetching
     */
    public int getNumberPerPage() {
        return this.numberPerPage;
    }

    public void setNumberPerPage(int size) {
        this.numberPerPage = size;
    }

    public boolean hasRequestedMore() {
        return mHasRequestedMore;
    }

    public void setHasRequestedMore(boolean mHasRequestedMore) {
        this.mHasRequestedMore = mHasRequestedMore;
    }

    public int getloadedPage() {
        return this.loadedPage;
    }

    public void setloadedPage(int p) {
        this.loadedPage = p;
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.mLastPage = lastPage;
    }

    public TextView getDateOfTaken() {
        return mDateOfTaken;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int mCurrentPosition) {
        this.mCurrentPosition = mCurrentPosition;
    }

    /**
     * A null result overwrites mediaDetails but never reaches the adapter. A result that arrives
     * before onCreateView only updates the field.
     */
    private void showResult(ImageInfo mediaDetails) {
        this.mediaDetails = mediaDetails;
        if(mediaDetails != null && mImageAdapter != null){
            mImageAdapter.setMediaDetails(mediaDetails);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inner, non-static class, so instances need a fragment. The details task reads only the id.
     */
    public class FetchMediaDetailsTaskParam {
        private Long id;             // the media item id, only valid when fetch media details
        private Integer pageNo;     // the page to fetch, valid when fetch selection only
        private Integer pageSize;   // the page size to fetch, valid when fetch selection only

        public FetchMediaDetailsTaskParam(Long id, int pageNo, int pageSize) {
            this.id = id;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Integer getPageNo() {
            return pageNo;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public Integer getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }


    }

    void getMediaDetails(FetchMediaDetailsTaskParam param) {
        // From API 11, AsyncTask.execute runs tasks one at a time. The thread pool executor lets
        // this fetch run alongside other tasks.
        if(Build.VERSION.SDK_INT >= 11){
            new FetchMediaDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        }else{
            new FetchMediaDetailsTask().execute(param);
        }
    }

    private class FetchMediaDetailsTask extends AsyncTask<FetchMediaDetailsTaskParam, Void, ImageInfo> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ImageInfo doInBackground(FetchMediaDetailsTaskParam... params) {
            ImageInfo mediaDetails;
            try {
                // Any failure, including a null pantoOperations, is logged and becomes a null
                // result, which showResult keeps from the adapter.
                mediaDetails = pantoOperations.getImage(params[0].getId());
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
                mediaDetails = null;
            }
            return mediaDetails;
        }

        @Override
        protected void onPostExecute(final ImageInfo resp) {
            // Runs on the UI thread, so the adapter can be changed and notified here.
            showResult(resp);
        }
    }

    public void resetControlButton () {
        // Valid only after onCreateView has set mControlPanel; before that this call throws.
        mControlPanel.updateSelectedButton(ControlButton.HOME);
    }

}
