/*
 * Screen for managing a scope's people, built from three paged lists: current members (status
 * ADDED), pending users (status REQUESTED) and users found by a name search. Each list requests
 * its next page from pantoOperations on a background task when the user scrolls to its end,
 * guarded by a per-list in-flight flag, last-page flag and page counter. The three result lists
 * mInvitedUsers, mRemovedMembers and mCancelledInvitees are handed to the adapters in onCreate and
 * read back by setReturnResult when the user leaves, so the caller gets their ids as the activity
 * result.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ExpandableListView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ScopeRoleStatus;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineManageMembersActivity extends AbstractAsyncActivity {
	private static final String TAG = ScopeMineManageMembersActivity.class.getSimpleName();
	private ControlPanel mControlPanel;
	
	private ImageView mScopeEditBack;
	private EditText mScopeMemberSearch;
	private TextView mScopeMemberSearchCancel;
		
	private ExpandableListView mMemberListView;
	private ExpandableListView mAwaitingListView;
	private ExpandableListView mSearchResultListView;
	
	private ScopeMineManageMembersListViewAdapter mMemberListAdapter;
	private ScopeMineManageMembersAwaitingListViewAdapter mAwaitingListAdapter;
	private ScopeMineManageMembersSearchResultListViewAdapter mSearchResultListAdapter;
	
	private PantoOperations pantoOperations;
	/**
	 * Stays 0 when the launching intent carries no "ScopeId" extra.
	 */
	private long mScopeId = 0l;
	
	private ArrayList<ScopeUserItem> mInvitedUsers = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mRemovedMembers = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mCancelledInvitees = new ArrayList<ScopeUserItem>();
	/**
	 * Left at 0 when the base class has no shared preference object; passed to the member and
	 * search adapters.
	 */
	private long mMyUserId;
	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Builds the views and adapters and wires listeners; no page is fetched here, so loading
	 * starts from the scroll listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mScopeUserSharedPreference != null){
			mMyUserId = mScopeUserSharedPreference.getUserId();
		}
		
		setContentView(R.layout.scope_mine_manage_members_activity_layout);
		
		// Any failure here is swallowed and leaves pantoOperations null; each task's
		// doInBackground then fails inside its try, logs, and returns null, which the list treats
		// as a failed page.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		}catch (Exception e){}
		
		Intent i = getIntent();
		mScopeId = i.getLongExtra("ScopeId", mScopeId);
		
		// Avatars fall back to the default drawable while loading, for empty URIs and on failure,
		// and are cached on disk only, with corners rounded by a 95dp radius converted to pixels.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_default)
		.showImageForEmptyUri(R.drawable.avatar_default)
		.showImageOnFail(R.drawable.avatar_default)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(false)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(95, getBaseContext())))
		.handler(new Handler())
		.build();
		
		mScopeEditBack = (ImageView)this.findViewById(R.id.scope_edit_back);
		mScopeMemberSearchCancel = (TextView)this.findViewById(R.id.scope_manage_members_search_cancel);
		mScopeMemberSearch = (EditText)this.findViewById(R.id.scope_manage_members_search_box);
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
		if (mControlPanel != null) {
			mControlPanel.updateSelectedButton(ControlButton.ME);
		}
		
		mMemberListView = (ExpandableListView)findViewById(R.id.scope_manage_members_members_list);
		mAwaitingListView = (ExpandableListView)findViewById(R.id.scope_manage_members_awaiting_list);
		mSearchResultListView = (ExpandableListView)findViewById(R.id.scope_manage_members_search_result_list);
		
		// The adapters receive the same list objects the activity keeps, so setReturnResult reads
		// whatever has been put into mRemovedMembers, mCancelledInvitees and mInvitedUsers.
		mMemberListAdapter = new ScopeMineManageMembersListViewAdapter(this, mUserMembers, mMyUserId, mRemovedMembers, mDisplayOptionsAvatar);
		mMemberListView.setAdapter(mMemberListAdapter);
		
		mAwaitingListAdapter = new ScopeMineManageMembersAwaitingListViewAdapter(this, mUserAwaiting, mCancelledInvitees, mDisplayOptionsAvatar);
		mAwaitingListView.setAdapter(mAwaitingListAdapter);
		
		mSearchResultListAdapter = new ScopeMineManageMembersSearchResultListViewAdapter(this, mUserSearchResult, mMyUserId, mInvitedUsers, mDisplayOptionsAvatar);
		mSearchResultListView.setAdapter(mSearchResultListAdapter);
		
		mScopeEditBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		mScopeMemberSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A new search restarts paging: the counter goes back to 0 and the generation is
				// bumped before any task is created, so tasks from the previous query drop their
				// results. With text "ann", page 0 is requested and mLoadedPage becomes 1.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					ScopeMineManageMembersActivity.this.mScopeMemberSearch.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ScopeMineManageMembersActivity.this.mScopeMemberSearch.getWindowToken(), 0);
					mLoadedPage = 0;
					mSearchGeneration++;
					mSearchResultListAdapter.clearUsers();
					if (!v.getText().toString().isEmpty()) {
						fetchUserRelatedToScopeByName(new FetchUserRelatedToScopeParam(mScopeId, v.getText().toString(), mLoadedPage++, mPageSize));
					}
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
			
		});
		
		// Only closes the keyboard; the search text and the current results are kept.
		mScopeMemberSearchCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				ScopeMineManageMembersActivity.this.mScopeMemberSearch.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ScopeMineManageMembersActivity.this.mScopeMemberSearch.getWindowToken(), 0);
			}
			
		});
		
		mMemberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// While a page is in flight nothing more is requested; the flag is cleared in the
				// task's onPostExecute.
				if(!mMemberListHasRequestedMore) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// An empty list also passes this test (0 + 0 >= 0), which is how the first
					// page gets requested.
					if(lastInScreen >= totalItemCount) {
						if(!mMemberListLastPage) {
							mMemberListHasRequestedMore = true;
							onLoadMoreMemberList();
						}
						
					}else {
						// Once the end is no longer on screen the last-page flag is cleared, so
						// reaching the end again requests another page.
						mMemberListLastPage = false;
					}
				}
			}
		});
		
		mAwaitingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if(!mAwaitingListHasRequestedMore) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if(lastInScreen >= totalItemCount) {
						if(!mAwaitingListLastPage) {
							mAwaitingListHasRequestedMore = true;
							onLoadMoreAwaitingList();
						}
						
					}else {
						mAwaitingListLastPage = false;
					}
				}
			}
		});
		
		mSearchResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Same paging scheme as the member list, but only while the search box holds text.
				if(!mHasRequestedMore && !mScopeMemberSearch.getText().toString().isEmpty()) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if(lastInScreen >= totalItemCount) {
						if(!mLastPage) {
							mHasRequestedMore = true;
							onLoadMoreSearchResult();
						}
						
					}else {
						mLastPage = false;
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		this.setReturnResult();
		super.onBackPressed();
	}
	
	/**
	 * Sets RESULT_OK only when at least one of the three lists is non-empty; otherwise no result
	 * is set. Each non-empty list adds a marker extra of value 0 plus an array of ids in list
	 * order; cancelled invitations report invitation ids, not user ids.
	 */
	private void setReturnResult(){
		if(!mInvitedUsers.isEmpty() || !mRemovedMembers.isEmpty() || !mCancelledInvitees.isEmpty()){
			Intent res = new Intent();
			if(!mInvitedUsers.isEmpty()){
				res.putExtra("UsersInvited", 0);
				long[] userIds = new long[mInvitedUsers.size()];
				int count = 0;
				for(ScopeUserItem user : mInvitedUsers){
					userIds[count++] = user.getId();
				}
				res.putExtra("UsersInvitedIds", userIds);
			}
			if(!mRemovedMembers.isEmpty()){
				res.putExtra("UsersRemoved", 0);
				long[] userIds = new long[mRemovedMembers.size()];
				int count = 0;
				for(ScopeUserItem user : mRemovedMembers){
					userIds[count++] = user.getId();
				}
				res.putExtra("UsersRemovedIds", userIds);
			}
			if(!mCancelledInvitees.isEmpty()){
				res.putExtra("InvitationCancelled", 0);
				long[] inviIds = new long[mCancelledInvitees.size()];
				int count = 0;
				for(ScopeUserItem user : mCancelledInvitees){
					inviIds[count++] = user.getInvitationId();
				}
				res.putExtra("InvitationCancelledIds", inviIds);
			}
			setResult(RESULT_OK, res);
		}
	}	
	
	/**
	 * Backing lists shown by the three adapters; they are created with the instance, before
	 * onCreate passes them to the adapters.
	 */
	private ArrayList<ScopeUserItem> mUserMembers = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mUserAwaiting = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mUserSearchResult = new ArrayList<ScopeUserItem>();
	
	private boolean mMemberListLastPage = false;
	private boolean mMemberListHasRequestedMore = false;
	/**
	 * Index of the next page to request; pages start at 0 and the counter is advanced when a
	 * request is built.
	 */
	private int mMemberListLoadedPage = 0;
	private int mMemberListPageSize = 12;
	
	private boolean mAwaitingListLastPage = false;
	private boolean mAwaitingListHasRequestedMore = false;
	private int mAwaitingListLoadedPage = 0;
	private int mAwaitingListPageSize = 12;
	
	private boolean mLastPage = false;
	private boolean mHasRequestedMore = false;
	private int mLoadedPage = 0;
	private int mPageSize = 12;
	/**
	 * Bumped on each new search and captured by each search task, so results from an earlier query
	 * are ignored.
	 */
	private int mSearchGeneration = 0;
	
	protected DisplayImageOptions mDisplayOptionsAvatar;
	
	private void onLoadMoreMemberList() {
		// Post-increment sends the current page and advances the counter, e.g. page 0 is requested
		// and the counter becomes 1.
		fetchScopeMembers(new FetchScopeMembersParam(mScopeId, mMemberListLoadedPage++, mMemberListPageSize));
	}
	
	private void onLoadMoreAwaitingList() {
		fetchScopeAwaiting(new FetchScopeMembersParam(mScopeId, mAwaitingListLoadedPage++, mAwaitingListPageSize));
	}
	
	private void onLoadMoreSearchResult() {
		if(!mScopeMemberSearch.getText().toString().isEmpty()) {
			fetchUserRelatedToScopeByName(new FetchUserRelatedToScopeParam(mScopeId, mScopeMemberSearch.getText().toString(), mLoadedPage++, mPageSize));
		}
	}
	
	/**
	 * From Honeycomb on, AsyncTask runs tasks one after another by default, so the thread pool
	 * executor lets member, awaiting and search requests run side by side.
	 */
	private void fetchScopeMembers(FetchScopeMembersParam jparObj) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FetchScopeMembersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jparObj);
		}
		else {
			new FetchScopeMembersTask().execute(jparObj);
		}
	}
	
	private void fetchScopeAwaiting(FetchScopeMembersParam jparObj) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FetchScopeAwaitingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jparObj);
		}
		else {
			new FetchScopeAwaitingTask().execute(jparObj);
		}
	}
	
	private void fetchUserRelatedToScopeByName(FetchUserRelatedToScopeParam reqObj) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FetchUserRelatedToScopeByNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqObj);
		}
		else {
			new FetchUserRelatedToScopeByNameTask().execute(reqObj);
		}
	}
	
	/**
	 * Argument holder for one page request, used by both the member and the awaiting task.
	 */
	class FetchScopeMembersParam {
		long scopeId;
		int pageNo;
		int pageSize;
		
		public FetchScopeMembersParam(long scopeId, int pageNo, int pageSize) {
			this.scopeId = scopeId;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
	}
	
	class FetchUserRelatedToScopeParam {
		long scopeId;
		String userName;
		int pageNo;
		int pageSize;
		
		public FetchUserRelatedToScopeParam(long scopeId, String userName, int pageNo, int pageSize) {
			this.scopeId = scopeId;
			this.userName = userName;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
	}
	
	/**
	 * Fetches a page of scope users off the UI thread and adds those with status ADDED to the
	 * member list.
	 */
	private class FetchScopeMembersTask extends AsyncTask<FetchScopeMembersParam, Void, List<ScopeUserItem>> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<ScopeUserItem> doInBackground(FetchScopeMembersParam... params) {
			List<ScopeUserItem> scopeMembers = null;
			try {
				scopeMembers = pantoOperations.getScopeMembers(params[0].scopeId, params[0].pageNo, params[0].pageSize);
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return scopeMembers;
		}
		
		@Override
		protected void onPostExecute(List<ScopeUserItem> result) {
			// A non-empty page that holds no ADDED users adds nothing but is not treated as the
			// last page.
			if (result != null && !result.isEmpty()) {
				ArrayList<ScopeUserItem> addedUsers = new ArrayList<ScopeUserItem>();
				for (ScopeUserItem user : result) {
					if (user.getStatus().equals(ScopeRoleStatus.ADDED)) {
						addedUsers.add(user);
					}
				}
				
				if (!addedUsers.isEmpty() && mMemberListAdapter != null) {
					mMemberListAdapter.addUsers(addedUsers);
				}
			}
			else {
				// A counter of 1 means the empty reply was for page 0, so the adapter is reset to
				// the empty list.
				if (result != null && result.isEmpty() && mMemberListLoadedPage == 1 && mMemberListAdapter != null) {
					mMemberListAdapter.updateUsers(result);
				}
				mMemberListLastPage = true;
				if (result == null) {
					// A failed request (null) gives its page number back so the same page is
					// requested again after the last-page flag is cleared.
					mMemberListLoadedPage--;
				}
			}
			// Cleared on every outcome so the scroll listener can request again.
			mMemberListHasRequestedMore = false;
		}
	}
	
	/**
	 * Uses the same getScopeMembers call as the member task but keeps users with status REQUESTED
	 * for the awaiting list.
	 */
	private class FetchScopeAwaitingTask extends AsyncTask<FetchScopeMembersParam, Void, List<ScopeUserItem>> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<ScopeUserItem> doInBackground(FetchScopeMembersParam... params) {
			List<ScopeUserItem> scopeMembers = null;
			try {
				scopeMembers = pantoOperations.getScopeMembers(params[0].scopeId, params[0].pageNo, params[0].pageSize);
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			
			return scopeMembers;
		}
		
		@Override
		protected void onPostExecute(List<ScopeUserItem> result) {
			if (result != null && !result.isEmpty()) {
				ArrayList<ScopeUserItem> awaitingUsers = new ArrayList<ScopeUserItem>();
				for (ScopeUserItem user : result) {
					if (user.getStatus().equals(ScopeRoleStatus.REQUESTED)) {
						awaitingUsers.add(user);
					}
				}
				
				if (!awaitingUsers.isEmpty() && mAwaitingListAdapter != null) {
					mAwaitingListAdapter.addUsers(awaitingUsers);
				}
			}
			else {
				// Same reset rule as the member list: an empty first page clears the adapter.
				if (result != null && result.isEmpty() && mAwaitingListLoadedPage == 1 && mAwaitingListAdapter != null) {
					mAwaitingListAdapter.updateUsers(result);
				}
				mAwaitingListLastPage = true;
				if (result == null) {
					// A failed page is given back for a later retry.
					mAwaitingListLoadedPage--;
				}
			}
			mAwaitingListHasRequestedMore = false;
		}
	}
	
	/**
	 * Runs a paged name search within the scope for the search-result list.
	 */
	private class FetchUserRelatedToScopeByNameTask extends AsyncTask<FetchUserRelatedToScopeParam, Void, List<ScopeUserItem>> {
		/**
		 * Read when the task object is created on the UI thread, so it holds the generation of the
		 * search that started it.
		 */
		private final int mGeneration = mSearchGeneration;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<ScopeUserItem> doInBackground(FetchUserRelatedToScopeParam... params) {
			List<ScopeUserItem> scopeMembers = null;
			try {
				scopeMembers = pantoOperations.findUserRelatedToScopeByName(params[0].scopeId, params[0].userName, params[0].pageNo, params[0].pageSize);
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
			return scopeMembers;
		}
		
		@Override
		protected void onPostExecute(List<ScopeUserItem> result) {
			// A newer search has started since this task was created; its results belong to the
			// old query and are dropped.
			if (mGeneration != mSearchGeneration) {
				return;
			}
			if (result != null && !result.isEmpty() && mSearchResultListAdapter != null) {
				mSearchResultListAdapter.addUsers(result);
			}
			else {
				// With mLoadedPage at 1 the empty reply answers page 0, so the result list is
				// cleared; for later pages only the last-page flag is set.
				if (result != null && result.isEmpty() && mLoadedPage == 1 && mSearchResultListAdapter != null) {
					mSearchResultListAdapter.updateUsers(result);
				}
				mLastPage = true;
				if (result == null) {
					// A failed search page is given back so scrolling can retry it.
					mLoadedPage--;
				}
			}
			mHasRequestedMore = false;
		}
	}
}
