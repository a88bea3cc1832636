/*
 * Searches scopes or users through the remote API and shows the results as lists that load page by
 * page. A search intent, whether it starts the activity or arrives later through onNewIntent, goes
 * through processExtraData and handleIntent. handleIntent stores the trimmed query and calls
 * doSearch, which resets the list for the active tab. From then on, the scroll listener's append
 * callback asks customLoadMoreDataFromApi for pages, and that method starts background tasks. Each
 * task adds its results to the adapter only if no newer search has begun, which it checks with the
 * shared mSearchGeneration counter. Two tab labels switch between scope and user search and rerun
 * the stored query. Tapping a result opens the matching scope or profile screen, and collapsing
 * the search field closes the activity.
 */
package com.jalnotix.android.activity.search;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.MeScopeImageAdapter;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.user.UsersListViewAdapter;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbstractAsyncActivity
		implements PantoFollowUserAsyncTaskCallback,
					PantoUnfollowUserAsyncTaskCallback,
					PantoAddFavoriteScopeAsyncTaskCallback,
					PantoRemoveFavoriteScopeAsyncTaskCallback
					{

	private TextView mSearchText;
	private SearchView mSearchView;
	private int mTabPaddingLeft;
	private int mTabPaddingRight;
	private int mTabPaddingTop;
	private int mTabPaddingBottom;
	private TextView mSearchScopes;
	private TextView mSearchUsers;

	private Menu optionMenu;
	private ControlPanel mControlPanel;
	private ListView mGridView;
	/**
	 * Number of results asked for in each page fetch. Both tasks default to it, and
	 * customLoadMoreDataFromApi passes it explicitly.
	 */
	private int mPageSize = 12;

	public UsersListViewAdapter userAdapter;
	public MeScopeImageAdapter scopeAdapter;

	/**
	 * setScrollerListener sets all three listener fields to one shared instance and replaces that
	 * instance on every search.
	 */
	private EndlessScrollListener eventScrollListener;
	private EndlessScrollListener scopeScrollListener;
	private EndlessScrollListener userScrollListener;

	private int mTabWidth;
	private long mMyId;
	public PantoOperations panto;
	private ListView mListView;
	/**
	 * Trimmed query used for every page fetch. It stays empty until a search intent arrives, and
	 * while it is empty customLoadMoreDataFromApi requests nothing.
	 */
	private String mSearchString;
	private String mSearchStringOld;
	private SearchType mSearchType;
	private AdapterView.OnItemClickListener itemClickListener;
	private MenuItem mSearchMenuItem;
	private PantoAsyncTasks pat;
	/**
	 * True only while onNewIntent collapses and re-expands the search item, so the collapse
	 * listener does not finish the activity during that step.
	 */
	private boolean mIgnoreCollapse;
	/**
	 * Incremented by each doSearch. Every fetch task records the value when it is built and drops
	 * its results if the value has changed by the time they arrive.
	 */
	private int mSearchGeneration;

	private enum SearchType {
		EVENT,
		SCOPE,
		USER
	}


	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opens here and closes in onStop, so it spans the time the screen
		// is visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero for both animations, so the search screen appears without a transition.
		overridePendingTransition(0, 0);

		// Tab padding is 10 dp on the left and right and 5 dp on the top and bottom, and each tab
		// is 120 dp wide. These are converted to pixels once, and resetButtons applies them again
		// after every tab switch.
		mTabPaddingLeft = ScopeUtils.convertDpToPixel(10, getBaseContext());
		mTabPaddingRight = ScopeUtils.convertDpToPixel(10, getBaseContext());
		mTabPaddingTop = ScopeUtils.convertDpToPixel(5, getBaseContext());
		mTabPaddingBottom = ScopeUtils.convertDpToPixel(5, getBaseContext());
		mTabWidth = ScopeUtils.convertDpToPixel(120, getBaseContext());

		if(mScopeUserSharedPreference != null) {
			// The user id stays 0 when no preference store is available.
			mMyId = mScopeUserSharedPreference.getUserId();
		}

		setContentView(R.layout.search_activity_layout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}

		// If the connection lookup throws, panto and pat stay null, and the follow and favorite
		// actions below then do nothing.
		try {
			panto = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(panto);
		} catch (Exception e) {

		}

		scopeAdapter = new MeScopeImageAdapter(this, new ArrayList<>());
		userAdapter = new UsersListViewAdapter(this, new ArrayList<>());

		mControlPanel = (ControlPanel)this.findViewById(R.id.controlPanel);
		mControlPanel.updateSelectedButton(ControlButton.HOME);

		mListView = (ListView)SearchActivity.this.findViewById(R.id.searchResultListView);
		mGridView = (ListView)SearchActivity.this.findViewById(R.id.searchResultScopeListView);
		mSearchString = "";
		mSearchStringOld = "";
		// Scope search is the starting tab, matching the scope adapter attached to mListView just
		// below.
		mSearchType = SearchType.SCOPE;

		mListView.setAdapter(scopeAdapter);

		mSearchScopes = (TextView) this.findViewById(R.id.search_scopes);
		mSearchUsers = (TextView) this.findViewById(R.id.search_users);

		Typeface tf2 = Typeface.createFromAsset(getAssets(), "HelveN.ttf");
		mSearchScopes.setTypeface(tf2);
		mSearchUsers.setTypeface(tf2);

		buttonlistener();

		mListView.setOnScrollListener(eventScrollListener);

		this.setScrollerListener();
		this.setOnItemClickListener();

		// Handles the intent that launched the activity, so a search that started this screen runs
		// at once.
		this.processExtraData();
	}

	@Override
	public void onBackPressed() {
		if(!mSearchView.isIconified()) {
		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.optionMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchMenuItem = menu.findItem(R.id.event_search);
		// Collapsing the search field closes this screen, except during the collapse and re-expand
		// done in onNewIntent.
		mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if(!mIgnoreCollapse) {
					SearchActivity.this.finish();
				}
				return true;
			}
		});


		mSearchView = (SearchView) menu.findItem(R.id.event_search).getActionView(); // Get the SearchView and set the searchable configuration

		mSearchView.setQueryHint(getString(R.string.search_activity_search_hint));
		mSearchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		// The field is expanded and focused as soon as the menu is built, so the user can type
		// immediately.
		mSearchView.setIconifiedByDefault(false);
		mSearchMenuItem.expandActionView();
		mSearchView.requestFocus();

		Typeface tf2 = Typeface.createFromAsset(getAssets(), "HelveN.ttf");

		// The SearchView's inner text field is looked up by its platform resource name so its text
		// can be styled white, at 16 sp, in the bundled font.
		int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

		mSearchText = (TextView) mSearchView.findViewById(id);
		mSearchText.setTextColor(Color.WHITE);
		mSearchText.setTypeface(tf2);
		mSearchText.setTextSize(16);

		// Match-parent layout lets the search field fill the width of the action bar.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		mSearchView.setLayoutParams(params);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Up navigates to the parent screen, and the settings item is consumed with no action. Any
		// other item goes to the base class.
		switch (item.getItemId()) {
		case android.R.id.home: {
			NavUtils.navigateUpFromSameTask(this);
			break;
		}
		case R.id.action_settings: {
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
		}
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The stored intent must be replaced because processExtraData reads getIntent(). Without
		// this, the query from the original launch would be searched again.
		setIntent(intent);

		// If the expand reports no change, the item is collapsed and expanded again. The collapse
		// listener above ignores this collapse, so the screen stays open.
		if (mSearchMenuItem != null) {
			if(!MenuItemCompat.expandActionView(mSearchMenuItem)) {
				mIgnoreCollapse = true;
				if(MenuItemCompat.collapseActionView(mSearchMenuItem)) {
		      		mSearchView.setIconified(false);
		            MenuItemCompat.expandActionView(mSearchMenuItem);	  
				}
				mIgnoreCollapse = false;
			}
		}

		this.processExtraData();
	}

	@Override
	public void onFollowUserAsyncTaskFinished(Boolean result) {
	}

	@Override
	public void onUnfollowUserAsyncTaskFinished(Boolean result) {		
	}

	@Override
	public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
	}

	@Override
	public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
	}

	private void processExtraData() {
		Intent intent = getIntent();
		this.handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		// A search intent saves the previous query in mSearchStringOld, stores the new one
		// trimmed, and then resets the results. A view intent passes its "intent_extra_data_key"
		// extra to getPlace instead.
		if (intent.getAction() != null && "android.intent.action.SEARCH".equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mSearchStringOld = mSearchString;
			mSearchString = query.trim();
			doSearch(intent.getStringExtra(SearchManager.QUERY));
		} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			getPlace(intent.getStringExtra("intent_extra_data_key"));
		}
	}

	/**
	 * Fetches nothing itself. It bumps the generation so late pages from the previous search are
	 * dropped, then empties the adapter of the active tab, shows that tab's list and attaches a
	 * new scroll listener. Pages then arrive through that listener's append callback. For example,
	 * a query on the users tab hides the scope list, clears userAdapter and waits for the listener
	 * to request pages.
	 */
	private void doSearch(String queryStr) {
		Bundle appData = new Bundle();
		appData.putString(SearchManager.QUERY, queryStr);
		// The listener must be rebuilt before the lists take it below, so each list receives this
		// search's listener object.
		SearchActivity.this.setScrollerListener();
		mSearchGeneration++;

		if(mSearchType == SearchType.SCOPE) {

			// Scope results live in mGridView and user results in mListView, and only the list for
			// the active tab is visible.
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);

			scopeAdapter.clear();
			mGridView.setAdapter(scopeAdapter);
			mGridView.setOnScrollListener(scopeScrollListener);
			mGridView.setOnItemClickListener(itemClickListener);
		}

		if(mSearchType == SearchType.USER) {

			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);

			userAdapter.clear();
			mListView.setAdapter(userAdapter);
			mListView.setOnScrollListener(userScrollListener);
			mListView.setOnItemClickListener(itemClickListener);
		}
	}

	private void getPlace(String queryStr) {
		Bundle appData = new Bundle();
		appData.putString(SearchManager.QUERY, queryStr);
	}

	private void setScrollerListener() {
		// One new listener object is shared by all three fields and replaced on every search, so
		// no result list keeps a listener from an earlier query. Only the append callback loads
		// data; insert callbacks and scroll-state changes are ignored.
		scopeScrollListener = eventScrollListener = userScrollListener = new EndlessScrollListener() {

			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				SearchActivity.this.customLoadMoreDataFromApi(page);
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

		};
	}

	private void setOnItemClickListener() {
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ScopeBase scopeItem = null;
				UserItem userItem = null;

				// The current tab decides which adapter the position indexes into. A position out
				// of range leaves the item null, so no screen is opened.
				if(mSearchType == SearchType.SCOPE) {
					FlurryAgent.logEvent("Search scope select scope");

					if(SearchActivity.this.scopeAdapter != null) {
						try {
							scopeItem = SearchActivity.this.scopeAdapter.getItem(position);
						} catch(IndexOutOfBoundsException iex) {

						}

						if(scopeItem !=null) {
							Intent intent = new Intent();
							intent.setClass(SearchActivity.this.getBaseContext(), ScopeMineActivity.class);
							// The scope is sent both as a whole object and as separate id and
							// caption extras.
							intent.putExtra("Scope", scopeItem);
							intent.putExtra("ScopeId", scopeItem.getId());
							intent.putExtra("ScopeName", scopeItem.getCaption());

							SearchActivity.this.startActivity(intent);
						}
					}
				}

				if(mSearchType == SearchType.USER) {
					FlurryAgent.logEvent("Search user select user");

					if(SearchActivity.this.userAdapter != null) {
						try {
							userItem = (UserItem)SearchActivity.this.userAdapter.getItem(position);
						} catch(IndexOutOfBoundsException iex) {

						}

						if(userItem !=null) {
							Intent intent = new Intent();
							intent.setClass(SearchActivity.this.getBaseContext(), MeActivity.class);
							intent.putExtra("UserId", userItem.getId());
							intent.putExtra("MediaUrl", userItem.getAvatar());

							SearchActivity.this.startActivity(intent);
						}
					}
				}
			}
		};
	}

	/**
	 * Turns a page number from the scroll listener into a fetch for the active tab, using the
	 * stored trimmed query and mPageSize. For example, page 2 on the users tab with the query
	 * "anna" requests users by that name, page 2, size 12. With an empty query, or with the EVENT
	 * type, nothing is requested.
	 */
	public void customLoadMoreDataFromApi(int page) {
		if(mSearchType == SearchType.SCOPE && !mSearchString.isEmpty()) {

			getScopes(mSearchString, page, mPageSize);
		} else if(mSearchType == SearchType.USER && !mSearchString.isEmpty()) {
			getUsers(mSearchString, page, mPageSize);
		}

	}

	public void buttonlistener(){


		mSearchScopes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Search scopes segment");

				// The selected tab gets the universal_background_transparent text color and the
				// selected shape for its side. The other tab goes back to white text and the
				// normal shape.
				int color = SearchActivity.this.getResources().getColor(R.color.universal_background_transparent);
				mSearchScopes.setTextColor(color);

				color = SearchActivity.this.getResources().getColor(R.color.white);
				mSearchUsers.setTextColor(color);

				Drawable bg = SearchActivity.this.getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_left);
				mSearchScopes.setBackgroundDrawable(bg);
				bg = SearchActivity.this.getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_right);
				mSearchUsers.setBackgroundDrawable(bg);

				// Setting a background drawable can replace a view's padding with the drawable's
				// own padding, so gravity, width and padding are set again after the swap.
				SearchActivity.this.resetButtons();

				// The search reruns only when the type actually changes, so tapping the tab that
				// is already active keeps the current results. A real switch reruns the stored
				// query into an emptied list for the new tab.
				if(mSearchType != SearchType.SCOPE) {
					mSearchType = SearchType.SCOPE;

					SearchActivity.this.doSearch(mSearchString);
				}

			}
		});

		mSearchUsers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Search users segment");

				int color = SearchActivity.this.getResources().getColor(R.color.universal_background_transparent);
				mSearchUsers.setTextColor(color);

				color = SearchActivity.this.getResources().getColor(R.color.white);
				mSearchScopes.setTextColor(color);

				Drawable bg = SearchActivity.this.getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_left);
				mSearchScopes.setBackgroundDrawable(bg);
				bg = SearchActivity.this.getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_right);
				mSearchUsers.setBackgroundDrawable(bg);

				SearchActivity.this.resetButtons();

				// Same rule as the scope tab: the query reruns only when the user tab becomes
				// active.
				if(mSearchType != SearchType.USER) {
					mSearchType = SearchType.USER;

					SearchActivity.this.doSearch(mSearchString);
				}
			}

		});

	}

	private void resetButtons() {
		mSearchScopes.setGravity(Gravity.CENTER);
		mSearchScopes.setWidth(mTabWidth);
		mSearchScopes.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

		mSearchUsers.setGravity(Gravity.CENTER);
		mSearchUsers.setWidth(mTabWidth);
		mSearchUsers.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
	}

	void getScopes(String searchString, int pageNo, int pageSize) {
		// On Honeycomb and later, the default AsyncTask executor runs tasks one at a time, so the
		// thread pool is used to let page fetches run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetScopesTask(searchString, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetScopesTask(searchString, pageNo, pageSize).execute();
		}
	}

	void getUsers(String searchString, int pageNo, int pageSize) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetUsersTask(searchString, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetUsersTask(searchString, pageNo, pageSize).execute();
		}

	}


	/**
	 * Opens the given user's profile with the same extras that a click on a user result sends.
	 */
	public void startMeActivity(long mediaOwnerId, String imageUrl) {
		Intent intent = new Intent();
		intent.setClass(this.getBaseContext(), MeActivity.class);
		intent.putExtra("UserId", mediaOwnerId);
		intent.putExtra("MediaUrl", imageUrl);

		startActivity(intent);

	}

	protected void startScopeActivity(Scope scopeItem) {

		if (scopeItem != null) {
			Intent intent = new Intent();
			intent.setClass(this.getBaseContext(), ScopeMineActivity.class);

			try {
				intent.putExtra("ScopeId", scopeItem.getId());
				intent.putExtra("ScopeName", scopeItem.getCaption());
				intent.putExtra("ScopeDescription", scopeItem.getDescription());
				// A missing owner sends an empty name. Any exception while filling the extras
				// means the screen is not started.
				intent.putExtra("ScopeOwnerName", scopeItem.getOwner() == null ? "" : scopeItem.getOwner().getName());
				intent.putExtra("ScopeCoverImage", scopeItem.getCoverImage() == null ? null : scopeItem.getCoverImage());

				startActivity(intent);
			} catch(Exception e) {

			}

		}
	}

	protected void startTargetMediaActivity(ImageInfo mediaDetails) {
		if (mediaDetails != null) {
			Intent intent = new Intent();
			intent.setClass(this.getBaseContext(), SingleMediaActivity.class);
			// The single media item is wrapped in a one-element list with position 0, which is the
			// shape of the extras sent to the media screen.
			intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
			intent.putExtra("MediaSearchId", mediaDetails.getId());
			intent.putExtra("Position", 0);

			ArrayList<ImageInfo> media = new ArrayList<ImageInfo>();
			media.add(mediaDetails);

			intent.putExtra("MediaDetailsSerialized", media);
			startActivity(intent);
		}
	}

	@Override
	public void followUser(long userId) {
		// Each of the four actions does nothing when pat is null, which happens when the
		// connection lookup in onCreate threw.
		if (pat != null) {
			pat.followUser(this, userId);
		}
	}

	@Override
	public void unfollowUser(long userId) {
		if (pat != null) {
			pat.unfollowUser(this, userId);
		}
	}

	@Override
	public void addFavoriteScope(long scopeId) {
		if (pat != null) {
			pat.addFavoriteScope(this, scopeId);
		}
	}

	@Override
	public void removeFavoriteScope(long scopeId) {
		if (pat != null) {
			pat.removeFavoriteScope(this, scopeId);
		}
	}

	private class GetScopesTask extends AsyncTask<Void, Void, List<Scope>> {
		String searchString = null;
		int pageNo = 1;
		int pageSize = mPageSize;
		/**
		 * Captured when the task object is built, not when it runs, so it marks the search that
		 * asked for this page.
		 */
		int searchGeneration = mSearchGeneration;

		GetScopesTask(String searchString, int pageNo, int pageSize) {
			super();
			this.searchString = searchString;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Scope> doInBackground(Void... params) {
			List<Scope> res = null;
			try {
				// A failed request leaves the result null, and onPostExecute then adds nothing.
				res = panto.searchScopeByCaption(searchString, pageNo, pageSize);

			}
			catch (Exception e) {
			}

			return res;
		}

		@Override
		protected void onPostExecute(List<Scope> result) {

			// Results are appended only if no newer doSearch has run. For example, a scope page
			// requested at generation 3 that arrives after a tab switch has raised the counter to
			// 4 is dropped.
			if(result !=null && scopeAdapter != null && searchGeneration == mSearchGeneration)  {
				scopeAdapter.addEntries(result);
			}
		}
	}

	private class GetUsersTask extends AsyncTask<Void, Void, List<UserItemFollowInfo>> {

		String searchString = null;
		int pageNo = 1;
		int pageSize = mPageSize;
		/**
		 * Captured at construction, like the scope task's value, so user pages from an older
		 * search are discarded.
		 */
		int searchGeneration = mSearchGeneration;


		GetUsersTask(String searchString, int pageNo, int pageSize) {
			super();
			this.searchString = searchString;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<UserItemFollowInfo> doInBackground(Void... params) {
			List<UserItemFollowInfo> res = null;
			try {
				// Any exception during the request leaves the list null, and nothing is added.
				res = panto.searchUserByName(searchString,  pageNo,  pageSize);

			}
			catch (Exception e) {
			}

			return res;
		}

		@Override
		protected void onPostExecute(List<UserItemFollowInfo> userInfoList) {

			// The same generation check as the scope task keeps late user pages out of a newer
			// search's list.
			if(userInfoList != null && userAdapter != null && searchGeneration == mSearchGeneration) {
				userAdapter.addUsers(userInfoList);
			}
		}
	}

}
