/*
 * Shows the images of one selection in a staggered grid and loads them from the server one page at
 * a time. setParameters stores the selection id and resets the page counter. onCreateView builds
 * the adapter and then requests a page. Each scroll that reaches the end of the grid requests the
 * next page through onLoadMoreItems, and mHasRequestedMore blocks repeat requests. Each
 * FetchSelectionTask result goes through showResult into both the adapter and this fragment's own
 * entries list. Tapping an image starts SingleMediaActivity with the page that holds it and the
 * image's position inside that page.
 */
package com.jalnotix.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.StaggeredGridView.StaggeredGridView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that displays the images of one selection.
 */
public class JalnoTixSelectionFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener  {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_MENU_NUMBER = "menu_number";
    public static final String TAG = "SINGLE_SELECTION_FRAGMENT";

    private StaggeredGridView mMainPageGridView;
    private JalnoTixSelectionStaggeredImageAdapter mImageAdapter;
    private List<ImageInfo> entries;
    private ControlPanel mControlPanel;

    private PantoOperations pantoOperations;

    //whether more items have already been requested
    private boolean mHasRequestedMore;
    //number of images fetch from the server for each pagination
    private int mPageSize = 12;
    /**
     * Counts pages requested, not pages received. It is post-incremented when each request is
     * built, so it is 1 after the first request.
     */
    private int mLoadedPage;
    //whether the last page has been reached
    private boolean mLastPage=false;

    // the id of the current selection
    private long mCurrentSelectionId = 0;
    // the id of the current media item associated with this page
    private long mCurrentMediaItemId = 0;
    // the current page position in the whole list
    private int mCurrentPosition = 0;
    // the title of the current page from previous page
    private String mCurrentTitle;

    int myLastVisiblePos;

    /**
     * Set by setParameters or setContext. onCreateView falls back to the container's context when
     * neither was called.
     */
    private Context mContext;
    private Fragment mPreviousFragment;
    private Fragment mFragment;
    /**
     * Last page result from the task, stored even when null.
     */
    private List<ImageInfo> currentPageEntries;


    public JalnoTixSelectionFragment() {
    }

    public void setParameters(Context context, String title, JalnoTixSelectionListFragment previousFragment, long currentSelectionId) {
        mContext = context;
        this.mCurrentTitle = title;
        mPreviousFragment = previousFragment;
        this.mCurrentSelectionId = currentSelectionId;
        try{
            // A failed cast or lookup is swallowed and leaves pantoOperations null.
            pantoOperations = ((JalnoTixMainFragmentActivity)mContext).getPantoOperations();
        }catch(Exception e){

        }
        // Restarts paging, so the next onCreateView asks for page 0.
        mLoadedPage = 0;
    }

    public void setContext(Context context){
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        // fall back to the container's context when none was set
        if(mContext == null)
            mContext = container.getContext();

        rootView = inflater.inflate(R.layout.fragment_single_selection, container, false);
        mMainPageGridView = (StaggeredGridView) rootView.findViewById(R.id.single_selection_staggeredGridView);
        mControlPanel = (ControlPanel)rootView.findViewById(R.id.controlPanel_in_single_selection_page);

        /**
         * Create a instance of ImageAdapter class which extends BaseAdapter class to
         * display bitmap in our ListImage.
         * */
        mImageAdapter = new JalnoTixSelectionStaggeredImageAdapter(mContext, 1, this, entries);

        /**
         * Set the adapter to display list of images
         * */
        mMainPageGridView.setAdapter(mImageAdapter);
        mMainPageGridView.setOnScrollListener(this);

        if(mCurrentTitle!=null) {
            getActivity().setTitle(mCurrentTitle);
        }

        mMainPageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped item's caption becomes the activity title before the new activity
                // starts.
                ImageInfo mediaItem = mImageAdapter.getMediaItem(position);
                String title = mediaItem.getCaption();
                getActivity().setTitle(title);

                mCurrentMediaItemId = mediaItem.getId();
                mCurrentPosition = position;

                Intent intent = new Intent();
                intent.setClass(mContext, SingleMediaActivity.class);
                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.SELECTION);
                intent.putExtra("MediaSearchId", mCurrentSelectionId);
                intent.putExtra("Position", mCurrentPosition % mPageSize);  // for partial loaded entries, the position is relative to the current page
                // Passes the adapter's full list, the page size and the position to
                // SingleMediaActivity.getCurrentPageEntries. The cast requires the returned list
                // to be an ArrayList, which is then stored as a Serializable extra.
                intent.putExtra("MediaDetailsSerialized", (ArrayList) SingleMediaActivity.getCurrentPageEntries(getAllEntries(), mPageSize, mCurrentPosition));
                intent.putExtra("MediaDetailsPageSize", mPageSize);
                // Carries the count of pages requested, which can exceed the count received.
                intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
                // With mPageSize 12 and a tap on position 27, Position is 27 % 12 = 3 and this
                // page is 27 / 12 = 2, so the extras point at the fourth item of the third page. A
                // page size of 0 would throw on both divisions.
                intent.putExtra("MediaDetailsCurrentPage", mCurrentPosition / mPageSize);
                startActivity(intent);
            }
        });

        DrawerLayout mDrawerLayout = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        ListView mMenuDrawerList = (ListView)getActivity().findViewById(R.id.left_drawer);

        // The first request uses the counter as it stands, 0 after setParameters, and the counter
        // then becomes 1. A recreated view requests the page after the last one requested.
        getSelection(new FetchSelectionTaskParam(mCurrentSelectionId, mLoadedPage++, mPageSize));
        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change clears the last-page flag.
        this.setLastPage(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With first 20, visible 4 and total 24, lastInScreen is 24, so the next page is requested
        // once. mHasRequestedMore then stays true until setHasRequestedMore(false) is called.
        if(!this.mHasRequestedMore){
            int lastInScreen=firstVisibleItem + visibleItemCount;
            if(lastInScreen>=totalItemCount && ((firstVisibleItem+lastInScreen+visibleItemCount)>0)){
                this.mHasRequestedMore=true;
                if(!this.isLastPage()){
                    this.onLoadMoreItems();
                }
            }
        }
    }

    private void onLoadMoreItems() {
        // The page number is taken before the increment, so after the view's first request
        // successive calls ask for pages 1, 2, 3 in turn.
        getSelection(new FetchSelectionTaskParam(mCurrentSelectionId, mLoadedPage++, mPageSize));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Set the parameters and update the data afterwards to show the single media page
     */
    private void setToJalnoTixMediaSlidePageFragment(long mediaItemId, int position, String title) {
        // Parameters are set before the transaction. setParameters starts the page's detail fetch
        // right away, before the new fragment has a view. The page receives the adapter's list and
        // this fragment as the one to return to.
        mFragment = new JalnoTixMediaSlidePageFragment();
        ((JalnoTixMediaSlidePageFragment)mFragment).setParameters(mContext, title, this, mImageAdapter.getEntries(), mediaItemId, mCurrentSelectionId, position);

        // Update the main content by replacing fragments
        Bundle args = new Bundle();
        args.putInt(JalnoTixMediaSlidePageFragment.ARG_MENU_NUMBER, 0);
        mFragment.setArguments(args);

        // put the new fragment above the stack
        FragmentManager fragmentManager = getFragmentManager();
        // Replacing content_frame and adding the transaction to the back stack under MediaSlide
        // lets Back restore this selection fragment.
        fragmentManager.beginTransaction().replace(R.id.content_frame, mFragment).addToBackStack("MediaSlide").commit();
    }

    /**
     * preparation for next fetching
     */
    public int getPageSize() {
        return this.mPageSize;
    }

    public void setPageSize(int size) {
        this.mPageSize = size;
    }

    public boolean hasRequestedMore() {
        return mHasRequestedMore;
    }

    public void setHasRequestedMore(boolean mHasRequestedMore) {
        this.mHasRequestedMore = mHasRequestedMore;
    }

    public List<ImageInfo> getEntries() {
        return this.entries;
    }

    public void setEntries(List<ImageInfo> entries) {
        //set to a new array list on user's demand
        if(entries==null) {
            this.entries = new ArrayList<ImageInfo>();
        } else {
            // A null argument still leaves a non-null, empty list, so later appends in showResult
            // work.
            this.entries=entries;
        }
    }

    public long getloadedPage() {
        return this.mLoadedPage;
    }

    public void setloadedPage(int p) {
        this.mLoadedPage = p;
    }

    public boolean isLastPage() {
        return mLastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.mLastPage = lastPage;
    }

    private void showResult(List<ImageInfo> entries) {
        // A null page is ignored. The first page is kept by reference and later pages are appended
        // to it, in the order results arrive.
        if (entries != null && mImageAdapter != null) {
            mImageAdapter.setEntries(entries);
            if (this.entries==null) {
                this.entries = entries;
            } else {
                this.entries.addAll(entries);
            }
        }
    }

    /**
     * Inner class, so it is built only with a fragment instance. pageNo is the counter value
     * before its increment.
     */
    public class FetchSelectionTaskParam {
        private Long id;             // the selection id
        private Integer pageNo;     // the page to fetch, valid when fetch selection only
        private Integer pageSize;   // the page size to fetch, valid when fetch selection only

        public FetchSelectionTaskParam(Long id, int pageNo, int pageSize) {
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

    void getSelection(FetchSelectionTaskParam param) {
        // From API 11 the thread pool lets page fetches overlap, so they may finish out of order,
        // and showResult appends them in arrival order.
        if(Build.VERSION.SDK_INT >= 11){
            new FetchSelectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        }else{
            new FetchSelectionTask().execute(param);
        }
    }

    private class FetchSelectionTask extends AsyncTask<FetchSelectionTaskParam, Void, List<ImageInfo> > {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ImageInfo> doInBackground(FetchSelectionTaskParam... params) {
            List<ImageInfo> entries = null;
            return entries;
        }

        @Override
        protected void onPostExecute(final List<ImageInfo> entries) {
            // A null page shows the connection error and showResult then ignores it, while
            // mLoadedPage still counts that page as requested.
            if(entries==null){
                ScopeUtils.showConnectionErrorMessage(getActivity());
            }

            currentPageEntries=entries;
            showResult(entries);
        }
    }

    public void resetControlButton () {
        // Valid only after onCreateView has set mControlPanel; before that this call throws.
        mControlPanel.updateSelectedButton(ControlButton.HOME);
    }

    /*
     *  get all media items for the current selection
     */
    public List<ImageInfo> getAllEntries() {
        // Reads the adapter, so it throws before onCreateView. The result can differ from
        // getEntries, which returns this fragment's own list.
        return mImageAdapter.getEntries();
    }

}
