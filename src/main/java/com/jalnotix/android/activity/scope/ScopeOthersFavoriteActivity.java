/*
 * Shows another user's favorite scopes in a two-column grid, loaded page by page. onCreate reads
 * the target user id from the intent, looks up the API connection, builds the image options,
 * toolbar and grid, and then requests page 0. Each page is fetched on a background AsyncTask
 * through pantoOperations, and the results are added to the adapter on the main thread. An endless
 * scroll listener requests further pages and pauses image loading while the grid is moving. On
 * back navigation, if the adapter counted any unliked scopes, the change is returned to the
 * calling activity as a negative count.
 */
package com.jalnotix.android.activity.scope;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeOtherScopeRecyclerViewAdapter;
import com.jalnotix.android.activity.mediaLikers.MediaLikersListViewAdapter;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerOnScrollListener;
import com.jalnotix.android.customview.RecyclerView.ItemOffsetDecoration;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeOthersFavoriteActivity extends AsyncAppCompatWithTransitionActivity implements
PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback
{
	private Toolbar mToolbar;
	private LinearLayout mScopeUpperHolder;
	private ControlPanel mControlPanel;
	private TextView mScopeDescription;
	protected ImageView mScopeAvatar;
	protected TextView mScopeOwnerName;
	protected ImageView mScopeCamera;
	protected ImageView mScopeAddMedia;
	protected TextView mScopeEdit;
	private RecyclerView mScopeRecyclerView;
	private MeOtherScopeRecyclerViewAdapter mScopeAdapter;
	private List<Scope> entries;
	private DisplayImageOptions mDisplayOptionsUpperHolderBackground;
	private long mMediaScopeId = 0;
	private long mScopeId = 0;
	private long mLikeCount = 0;
	
	private boolean mLastPage = false;
	private boolean mHasRequestedMore = false;
	private int mLoadedPage = 0;
	/**
	 * Twelve scopes are requested per page, both for the first page and for each page the scroll
	 * listener asks for.
	 */
	private int mPageSize = 12;
	private EndlessRecyclerOnScrollListener mRecyclerEndlessScrollListener;

	private String mScopeNameText;
	private String mScopeDescriptionText;
	
	private PantoOperations pantoOperations;
	private PantoAsyncTasks pat;
	private long mMyUserId;
	
	private User mCurrentUser;
	
	private ShareType mCurrentShareType = ShareType.PUBLIC;

	private boolean mHasUpdate = false;
	private ImageView mScopeBack;
	private ImageView mScopeShare;
    private ImageLoader mImageLoader;
    
	private boolean mHasUpdateScope = false;
	
	private ScopeBase mScopeItem;
	private long mUserId;
	private ArrayList<Long> mInviteList = new ArrayList<Long>();
	protected DisplayImageOptions mDisplayOptionsAvatar;
	private ImageInfo mMediaDetails;
	private ImageView mUserAvatar;
	private String mMediaUrl;
	private MediaLikersListViewAdapter mLikersListAdapter;


	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it covers only the time
		// the activity is visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		mMyUserId = mScopeUserSharedPreference.getUserId();
	    
	    setContentView(R.layout.scope_mine_favorite_activity_layout);
	    
		// If the lookup fails, pantoOperations and pat stay null. The add and remove favorite
		// calls then do nothing because of their null checks. A page fetch calls a method on the
		// null reference inside its try block, so the exception is logged and the list stays
		// unchanged.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception e) {
			Log.e(TAG, "Connection lookup failed", e);
		}	
		
    	Intent i = getIntent();
    	
    	// Defaults to 0 when the intent has no "UserId" extra; this is the user whose favorites
    	// are fetched.
    	mUserId = i.getLongExtra("UserId", mUserId);
    	
        this.mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        
		// Avatars are drawn with rounded corners of 95dp, converted to pixels, and the default
		// avatar is shown while loading and on failure.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.avatar_default)
					.showImageForEmptyUri(R.drawable.avatar_default)
					.showImageOnFail(R.drawable.avatar_default)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.resetViewBeforeLoading(false)
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(95.0f, getBaseContext())))
					.handler(new Handler())
		.build();    
		// A transparent placeholder is used so that nothing is drawn behind the header until its
		// image arrives.
		mDisplayOptionsUpperHolderBackground = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.transparent64)
	    .showImageForEmptyUri(R.drawable.transparent64)
	    .showImageOnFail(R.drawable.transparent64)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .resetViewBeforeLoading(false)
	    .cacheInMemory(false)
	    .cacheOnDisk(true)
	    .considerExifParams(true)
	    .displayer(new SimpleBitmapDisplayer())
	    .handler(new Handler())
	    .build();
		
    	mToolbar = (Toolbar) findViewById(R.id.toolbar);

		mScopeUpperHolder = (LinearLayout) findViewById(R.id.scope_upper_holder);
		
		mScopeDescription = (TextView) findViewById(R.id.scope_description);
		
		mScopeRecyclerView = (RecyclerView) findViewById(R.id.scope_mine_favorite_recycler_view);
		
		// The description view is made visible only for non-empty text; otherwise it keeps the
		// visibility set in the layout.
		if(mScopeDescriptionText != null && !mScopeDescriptionText.isEmpty())
		{
			mScopeDescription.setVisibility(View.VISIBLE);
			mScopeDescription.setText(mScopeDescriptionText);
		}
		
		mScopeAvatar = (ImageView) findViewById(R.id.scope_avatar);
		mScopeOwnerName = (TextView) findViewById(R.id.scope_owner_name);
		
		mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
		// Marks the ME button as selected; onResume does the same again whenever the activity
		// returns to the foreground.
		mControlPanel.updateSelectedButton(ControlButton.ME);
	
    	setSupportActionBar(mToolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
 	    	
        getSupportActionBar().setTitle(getResources().getString(R.string.scope_mine_favorite_activity_title));
        
        // A vertical grid with two columns, spaced by the item offset decoration.
        GridLayoutManager publicLayoutManager= new GridLayoutManager(this, 2);
        publicLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getBaseContext(), R.dimen.recyclerview_item_padding_2dot5);
        mScopeRecyclerView.addItemDecoration(itemDecoration);
        mScopeRecyclerView.setLayoutManager(publicLayoutManager);
        mScopeRecyclerView.setNestedScrollingEnabled(true);
        boolean cardViewBaseOnWidth = true;
        mScopeAdapter = new MeOtherScopeRecyclerViewAdapter(this, entries, cardViewBaseOnWidth);
        mScopeRecyclerView.setAdapter(mScopeAdapter);    

    	mRecyclerEndlessScrollListener = new EndlessRecyclerOnScrollListener(publicLayoutManager)
    	{
    		@Override
    		public void onLoadMore(int current_page)
    		{
    			// The listener supplies the page number, and the request always uses the same page
    			// size.
    			getFavoriteScopes(current_page, mPageSize);
    		}

    		@Override
	    	public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
	    		// Image loading is paused while the grid is being dragged or is settling and
	    		// resumes once scrolling stops. The isInited check keeps the loader from being
	    		// paused or resumed before it is configured.
	    		switch(newState){
	    		//Scroll stop
	    		case RecyclerView.SCROLL_STATE_IDLE:
	    			if(mImageLoader != null && mImageLoader.isInited())
	        	        mImageLoader.resume();
	    			break;
	    			
	    		default:
	        	    if(mImageLoader != null && mImageLoader.isInited())
	        	        mImageLoader.pause();
	    		}
	    		
			}
    	};
        mScopeRecyclerView.addOnScrollListener(mRecyclerEndlessScrollListener);
        
        // Only the first page is requested here; later pages come from the scroll listener.
        getFavoriteScopes(0, mPageSize);

	
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
          case android.R.id.home:
        	onBackPressed();
            handled = true;
            break;

          default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if (mControlPanel != null)
		{
			mControlPanel.updateSelectedButton(ControlButton.ME);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onBackPressed() {
		// returnIntent runs before super.onBackPressed because the result must be set before the
		// activity finishes.
		returnIntent();

		super.onBackPressed();
	}



    private void returnIntent()
    {
    	// For example, 3 unlikes return StatCountChanged = -3 with FavoriteCountUpdateResult = 0.
    	// With no unlikes, setResult is not called and the caller receives RESULT_CANCELED.
    	int unlikeCount = mScopeAdapter == null ? 0 : mScopeAdapter.getUnlikeCount();
    	if(unlikeCount > 0)
    	{
    		Intent _result = new Intent();

    		_result.putExtra("FavoriteCountUpdateResult", 0);
    		_result.putExtra("StatCountChanged", unlikeCount * -1);
    		setResult(RESULT_OK, _result);	
    	}
    }
	
    /**
     * helper to retrieve the path of an image URI
     */
    public String getPath(Uri uri) 
    {
            // retrieve the image path from the media store
            String[] projection = { "_data" };
            // Reads the "_data" column of the first row the URI resolves to, so the query must
            // return at least one row.
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            cursor.getString(column_index);
        
            return cursor.getString(column_index);
    }

	@Override
	public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
		
	}

	@Override
	public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
		
	}
	
	private ShareType getCurrentShareType() {
		return mCurrentShareType;
	}
	
	public List<Scope> getAllEntries() {
		// Returns null when the adapter has not been created yet.
		return mScopeAdapter == null ? null : mScopeAdapter.getEntries();
	}
	
	private void getFavoriteScopes(int pageNo, int pageSize)
	{
		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
		// executor is used to let page fetches run at the same time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new GetFavoriteScopesTask(pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new GetFavoriteScopesTask(pageNo, pageSize).execute();
		}
	}
	  
	private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>>
	  {
		int pageNo;
		int pageSize;
		
		GetFavoriteScopesTask(int pageNo, int pageSize)
		{
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected List<Scope> doInBackground(Void... unused) 
    	{
	    	  // Stays null if the request throws. onPostExecute ignores a null result, so a failed
	    	  // page leaves the grid unchanged and only logs the error.
	    	  List<Scope> result = null;
	    	  try 
		      {
					result = pantoOperations.getUserFavoriteScopes(mUserId, pageNo, pageSize);
		      }catch (Exception e) 
		      {
				  Log.e(TAG, e.getLocalizedMessage(), e);
		      }  
    	
	      return result;
	    }

	    @Override
	    protected void onPostExecute(List<Scope> result) {
	      if (result != null)
	      {
	    	 
	    	// onPostExecute runs on the main thread, which is where the adapter may be changed.
	    	addItemsToScopeList(result);
	      }
	    }
	  }

	private void addItemsToScopeList(List<Scope> entryList)
	{
		if(mScopeAdapter != null && entryList != null)
		{
			// New entries are added to the adapter's list in the order the pages arrive.
			mScopeAdapter.addEntries(entryList);
		}
	}
 
    @Override
    public void addFavoriteScope(long groupId)
    {
    	// The task reports back through onAddFavoriteScopeAsyncTaskFinished, which is empty in
    	// this activity; removeFavoriteScope likewise reports through its empty callback.
    	if(pat != null)
    		pat.addFavoriteScope(this, groupId);
    }
    
    @Override
    public void removeFavoriteScope(long groupId)
    {
    	if(pat != null)
    		pat.removeFavoriteScope(this, groupId);
    }
    
    /**
     * Groups an id with a page number and page size. The userId given to the constructor or to
     * setUserId is stored in scopeId.
     */
    class ScopeParam{
    
    	long scopeId;
    	int pageNo;
    	int pageSize;
    	
    	public long getScopeId(){
    	    return scopeId;
    	}
    	
    	public void setUserId(long userId){
    	    this.scopeId = userId;
    	}
    	
    	public int getPageNo(){
    	    return pageNo;
    	}
    	
    	public void setPageNo(int pageNo){
    	    this.pageNo = pageNo;
    	}

    	public int getPageSize(){
    	    return pageSize;
    	}
    	
    	public void setPageSize(int pageSize){
    	    this.pageSize = pageSize;
    	}
    	
    	public ScopeParam(long userId, int pageNo, int pageSize)
    	{
    		this.scopeId = userId;
    		this.pageNo = pageNo;
    		this.pageSize = pageSize;
    	}
    }
		
}
