/*
 * Lets the user pick people to invite into a scope, identified by the "ScopeId" extra. An empty
 * query lists the users the current user follows, and a submitted query searches users by name
 * within the scope. Both lists load page by page through the endless scroll listener into one
 * adapter, using background tasks. Each task keeps results only if mListGeneration still matches
 * the value it captured when it was created. Submitted queries are kept as per-user search history
 * in SQLite and offered as suggestions. On back, the invited, removed and cancelled lists are
 * returned to the caller in the result intent.
 */
package com.jalnotix.android.activity.scope;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.main.MainSearchHistoryCursorAdapter;
import com.jalnotix.android.object.SearchHistoryItem;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ScopeAddMemberActivity extends AsyncAppCompatWithTransitionActivity {
	private static final String TAG = ScopeAddMemberActivity.class.getSimpleName();

	private Toolbar mToolbar;
    private SearchView mSearchView;
	
	/**
	 * Stays 0 if the starting intent carries no "ScopeId" extra.
	 */
	private long mScopeId = 0;
	
	/**
	 * Passed into the list adapter at creation, and read by setReturnResult when the screen
	 * closes.
	 */
	private ArrayList<ScopeUserItem> mInvitedUsers = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mRemovedMembers = new ArrayList<ScopeUserItem>();
	private ArrayList<ScopeUserItem> mCancelledInvitees = new ArrayList<ScopeUserItem>();
	
	private long mMyUserId;
	private ListView mSearchResultListView;
	
	private ScopeMineAddMemberSearchResultListViewAdapter mSearchResultListAdapter;

	/**
	 * The adapter is built over this list, so the adapter's clearUsers and addUsers act on the
	 * displayed rows.
	 */
	private ArrayList<ScopeUserItem> mUserSearchResult = new ArrayList<ScopeUserItem>();
	private String mSearchStringOld;
	private String mSearchString;

	private boolean mMemberListLastPage = false;
	private boolean mMemberListHasRequestedMore = false;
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
	 * Bumped each time the list is reset for a new query. A task compares it with the value it
	 * copied at construction, so pages from an old query that arrive late are dropped.
	 */
	private int mListGeneration = 0;

	private PantoOperations pantoOperations;

	protected DisplayImageOptions mDisplayOptionsAvatar;

	private MainSearchHistoryCursorAdapter mSearchHistoryCursorAdapter;


	/**
	 * Search history strings, loaded on create and written back on pause. The suggestion cursor
	 * rows are built from it in the same order, so a suggestion position is also an index into
	 * this list.
	 */
	private List<String> items;
	private EndlessScrollListener mScrollListener;
	
	@Override
	public void onStart()
	{
	    super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The searches submitted here are kept with the stored history.
		if (mCurrentUser != null && items != null) {
			saveSearchHistoryToSqlite(items, mCurrentUser.getId());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(mScopeUserSharedPreference != null)
		{
			// Without the shared preference this stays 0, and 0 is then used as the follower id
			// and passed to the adapter.
			mMyUserId = mScopeUserSharedPreference.getUserId();
		}
		
		setContentView(R.layout.scope_mine_add_member_activity_new_layout);
		
		// If the connection lookup throws, pantoOperations stays null. Every later task call then
		// throws inside its own try, logs, and returns null, so the list stays empty.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e) {

		}
		
		Intent intent = getIntent();
		mScopeId = intent.getLongExtra("ScopeId", mScopeId);

		// Every case of the avatar (loading, empty URI, failure) shows the default image. RGB_565
		// uses half the memory of a full ARGB bitmap.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.resetViewBeforeLoading(false)
				.displayer(new SimpleBitmapDisplayer())
				.handler(new Handler()).build();

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Keeps the soft keyboard down when the screen opens, even though the search view is
		// expanded below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationIcon(null);
		
		LayoutInflater inflator = this.getLayoutInflater();
		
		View toolbarCustomView = inflator.inflate(R.layout.main_toolbar_custom_layout, null);
		mToolbar.addView(toolbarCustomView);
		mSearchView = (SearchView) toolbarCustomView.findViewById(R.id.main_searchView);
		mSearchView.setIconifiedByDefault(true);
		// Expands the search field right away but then drops focus, so the keyboard is not raised.
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		mSearchView.setQueryHint(getString(R.string.scope_mine_manage_memebers_activity_search_hint));
		EditText editTextView = ((EditText)mSearchView.findViewById(R.id.search_src_text));
		// Sets the text cursor drawable through a private TextView field reached by reflection. If
		// the field cannot be found or set, the stack trace is printed and the default cursor
		// stays.
		try {
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(editTextView, R.drawable.cursor_red);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int autoCompleteTextViewID = getResources().getIdentifier("search_src_text", "id", getPackageName());
		final AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(autoCompleteTextViewID);
		if (searchAutoCompleteTextView != null) {
			searchAutoCompleteTextView.setThreshold(0);
		}
		// Creates the suggestions adapter from the stored history.
		loadHistory();
		if(mSearchHistoryCursorAdapter != null)
		{
			mSearchView.setSuggestionsAdapter(mSearchHistoryCursorAdapter);
		}
		// Positions map straight into items, because getSearchCursor adds one row per entry in
		// list order.
		mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionClick(int position) {
				doSearchFromSuggestion(items.get(position));
				return true;
			}

			@Override
			public boolean onSuggestionSelect(int position) {
				doSearchFromSuggestion(items.get(position));
				return true;
			}

		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Closing an empty search leaves the screen, which also hands back the result
				// through onBackPressed. When text is present, returning false lets SearchView
				// handle the close itself.
				if(mSearchView.getQuery().toString().isEmpty()) {
					mSearchView.clearFocus();
					onBackPressed();
					return true;
				}
				return false;
			}

		});

		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// Clear focus from the search view
					v.clearFocus();
					ScopeUtils.hideKeyboard(ScopeAddMemberActivity.this);
				}
			}
		});

		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Cleared query: show the followed users again
						if(newText.isEmpty()) {
							mSearchString = "";
							mListGeneration++;
							mSearchResultListAdapter.clearUsers();
							
							loadFollowMoreItems(0);
						}
						
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						mSearchView.clearFocus();
						ScopeUtils.hideKeyboard(ScopeAddMemberActivity.this);
						mSearchStringOld = mSearchString;
						mSearchString = query.trim();
						// The search runs 200 ms later and reads mSearchString when it runs, not
						// when it is posted. If two submits fall within that gap, both runnables
						// search the later string.
						mSearchView.postDelayed(new Runnable(){

							@Override
							public void run()
							{
								doSearch(mSearchString);
								addSearchHistory(mSearchString);
							}
						}, 200);
						
						return false;
					}
				});
		
		mSearchResultListView = (ListView) findViewById(R.id.scope_manage_members_search_result_list);
		
		mSearchResultListAdapter = new ScopeMineAddMemberSearchResultListViewAdapter(this, mUserSearchResult, mMyUserId, mInvitedUsers, mDisplayOptionsAvatar);
		mSearchResultListView.setAdapter(mSearchResultListAdapter);

		mScrollListener = new EndlessScrollListener () {

			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				if(!TextUtils.isEmpty(mSearchString))
					fetchUserRelatedToScopeByName(new FetchUserRelatedToScopeParam(mScopeId, mSearchString, page, mPageSize));					
				else
					loadFollowMoreItems(page);
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling and resumes in any other scroll state, so
				// rows scrolling past quickly start no downloads.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					ImageLoader.getInstance().pause();
				} else {
					ImageLoader.getInstance().resume();
				}
			}
			
		};

		
		
		mSearchResultListView.setOnScrollListener(mScrollListener);
	}
	
	@Override
	public void onBackPressed()
	{
		// Must run before super, because the result has to be set before the activity finishes.
		setReturnResult();
		super.onBackPressed();
	}

	private void loadFollowMoreItems(int page) {
		getUserFollowing(new UserFollowingParam(mMyUserId, page, mPageSize));
	}

	private void getUserFollowing(UserFollowingParam param) {

		// From API 11 the pool executor lets these tasks run in parallel rather than one after
		// another on the default serial executor.
		if (Build.VERSION.SDK_INT >= 11)
			(new GetUserFollowingTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		else
			(new GetUserFollowingTask()).execute(param);
	}
	
	private void setReturnResult()
	{
		// A result is set only if at least one list has entries. Otherwise the caller gets the
		// default result with no data. Each category that is present adds a marker extra with
		// value 0 next to its payload.
		if((mInvitedUsers != null && !mInvitedUsers.isEmpty()) || (mRemovedMembers != null && !mRemovedMembers.isEmpty()) || (mCancelledInvitees != null && !mCancelledInvitees.isEmpty()))
		{
			Intent result = new Intent();
			if(mInvitedUsers != null && !mInvitedUsers.isEmpty())
			{
				result.putExtra("UsersInvitedResult", 0);
				result.putExtra("UsersInvitedList", mInvitedUsers);
			}
 			if(mRemovedMembers != null && !mRemovedMembers.isEmpty())
			{
 				result.putExtra("UsersRemoved", 0);
 				
 				// Only ids are returned. For example, removed members with ids 5 and 9 give
 				// UsersRemovedIds = {5, 9}.
 				long[] userIds = new long[mRemovedMembers.size()];
 				int i = 0;
 				for(ScopeUserItem ui : mRemovedMembers)
 				{
 					userIds[i++] = ui.getId();
 				}
 				
 				result.putExtra("UsersRemovedIds", userIds);
				
			}
 			if(mCancelledInvitees != null && !mCancelledInvitees.isEmpty())
				{
	 				result.putExtra("InvitationCancelled", 0);
	 				long[] inviIds = new long[mCancelledInvitees.size()];
	 				int i = 0;
	 				for(ScopeUserItem ui : mCancelledInvitees)
	 				{
	 					// Cancelled invitees are returned by invitation id, not by user id.
	 					inviIds[i++] = ui.getInvitationId();
	 				}
	 				result.putExtra("InvitationCancelledIds", inviIds);
					
				}
			setResult(Activity.RESULT_OK, result);
		}
	}
	class FetchUserRelatedToScopeParam {
		long scopeId;
		String userName;
		int pageNo;
		int pageSize;
		public FetchUserRelatedToScopeParam(long scopeId, String userName, int pageNo, int pageSize)
		{
			this.scopeId = scopeId;
			this.userName = userName;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
	}
	private void fetchUserRelatedToScopeByName(FetchUserRelatedToScopeParam param)
	{
		if (Build.VERSION.SDK_INT >= 11)
			(new FetchUserRelatedToScopeByNameTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		else
			(new FetchUserRelatedToScopeByNameTask()).execute(param);
		
	}
	private class FetchUserRelatedToScopeByNameTask extends
	AsyncTask<FetchUserRelatedToScopeParam, Void, List<ScopeUserItem>>{
		private int page;
		/**
		 * Field initialisers run when the task is constructed on the UI thread, so this records
		 * the generation at the moment the request was made.
		 */
		private final int generation = mListGeneration;
		@Override
		protected void onPreExecute(){
		}
	
		@Override
		protected List<ScopeUserItem> doInBackground(FetchUserRelatedToScopeParam... params) {
			try
			{
				page = params[0].pageNo;
				return pantoOperations.findUserRelatedToScopeByName(params[0].scopeId, params[0].userName, params[0].pageNo, params[0].pageSize);
			}
			catch(Exception e)
			{
				 Log.e(TAG, e.getLocalizedMessage(), e);
				 return null;
			}
		}
	
		@Override
		protected void onPostExecute(List<ScopeUserItem> result) {
			// A null result (from a failure) or an empty page adds nothing. A page from an older
			// generation is dropped even if it holds rows.
			if(result != null && !result.isEmpty() && generation == mListGeneration)
			{
				if(mSearchResultListAdapter != null)
				{
					mSearchResultListAdapter.addUsers(result);
				}
			}
			
			mHasRequestedMore = false;
		}
	}

	class UserFollowingParam {
		long userId;
		int pageNo;
		int pageSize;
		public UserFollowingParam(long userId, int pageNo, int pageSize)
		{
			this.userId = userId;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
	}
	private class GetUserFollowingTask extends
	AsyncTask<UserFollowingParam, Void, List<UserItemFollowInfo>>{
		private final int generation = mListGeneration;
		@Override
		protected void onPreExecute(){
		}
	
		@Override
		protected List<UserItemFollowInfo> doInBackground(UserFollowingParam... params) {
			try
			{
				return pantoOperations.getFollowingsByUser(params[0].userId, params[0].pageNo, params[0].pageSize);
			}
			catch(Exception e)
			{
				 Log.e(TAG, e.getLocalizedMessage(), e);
				 return null;
			}
		}
	
		@Override
		protected void onPostExecute(List<UserItemFollowInfo> usersList) {
			// Followed users arrive as follow-info objects. Only id, name and avatar are copied
			// into ScopeUserItem so they can share the adapter with search results.
			if(usersList != null && !usersList.isEmpty() && generation == mListGeneration)
			{
				ArrayList<ScopeUserItem> itemList = new ArrayList<ScopeUserItem>();
				for (UserItemFollowInfo itemInfo : usersList) {
					ScopeUserItem item = new ScopeUserItem();
					item.setId(itemInfo.getId());
					item.setName(itemInfo.getName());
					item.setAvatar(itemInfo.getAvatar());
					itemList.add(item);
				}
				mSearchResultListAdapter.addUsers(itemList);
			}
		}
	}

	// search history code
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadHistory() {
		// Below Honeycomb, or with no current user, items stays null and no suggestions adapter is
		// set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mCurrentUser != null) {
				items = getSearchHistory(mCurrentUser.getId(), "main_search");
				mSearchHistoryCursorAdapter = new MainSearchHistoryCursorAdapter(
						getBaseContext(), getSearchCursor(items), items);
			}
		}
 	}

	private MatrixCursor getSearchCursor(List<String> items) {
 		// The "_id" column is required by Android cursor adapters. The row id is just the list
 		// index.
 		String[] columns = new String[] { "_id", "text" };
		Object[] temp = new Object[] { 0, "scope" };

 		// A null history gives an empty cursor.
 		if (items == null)
			items = new ArrayList<String>();

 		MatrixCursor cursor = new MatrixCursor(columns);

 		for (int i = 0; i < items.size(); i++) {
			temp[0] = i;
			temp[1] = items.get(i);
			cursor.addRow(temp);
		}
 		return cursor;
	}

 	private void doSearchFromSuggestion(String query) {
 		mSearchView.clearFocus();
		ScopeUtils.hideKeyboard(ScopeAddMemberActivity.this);
 		mSearchView.setQuery(query, false);
 		mSearchStringOld = mSearchString;
 		mSearchString = query.trim();
 		mSearchView.postDelayed(new Runnable() {

			@Override
			public void run() {
				doSearch(mSearchString);
 			}
		}, 200);
	}

	private void addSearchHistory(String query) {
		// Inserts through the adapter, then rebuilds the cursor from items, the list the adapter
		// was created with.
		if (mSearchHistoryCursorAdapter != null) {
			mSearchHistoryCursorAdapter.insertItem(query);
			mSearchHistoryCursorAdapter.changeCursor(getSearchCursor(items));
		}
	}

	private ArrayList<String> getSearchHistory(long userId, String searchType) {
		ArrayList<String> searchHistories = new ArrayList<String>();
		// The helper is closed in finally, so it is released even if the query throws.
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		try {
			searchHistories = db.getSearchHistory(userId, searchType);
		} finally {
			if (db != null)
				db.closeDB();
		}
		return searchHistories;
 	}

	private void saveSearchHistoryToSqlite(List<String> searchHistories,
			long userId) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// Replaces the user's stored history as a whole: first the user's rows are removed, then
		// the list is inserted again.
		db.deleteData("search_history", userId);
		try {
			// Inserts from the last entry to the first. For example, [a, b, c] is inserted as c,
			// b, a. Rows are stored under "main_search", the type loadHistory reads.
			for (int i = searchHistories.size(); i > 0; i--) {
				String searchStirng = searchHistories.get(i - 1);
				db.insertSearchHistory(new SearchHistoryItem(userId,
						"main_search", searchStirng));
 			}
		} finally {
			if (db != null)
				db.closeDB();
 		}

	}
	
	private void doSearch(String query)
	{
		// Resets paging and bumps the generation before clearing, so in-flight pages of the
		// previous query are ignored. Page 0 is fetched directly, and the scroll listener is reset
		// only for a non-empty query.
		mLoadedPage = 0;
		mListGeneration++;
		
		mSearchResultListAdapter.clearUsers();
		
		if(query != null && !query.isEmpty() && mScrollListener != null) mScrollListener.refreshReset();
		fetchUserRelatedToScopeByName(new FetchUserRelatedToScopeParam(mScopeId, query, 0, mPageSize));
	}
}
