/*
 * Shows the scopes found around a location passed in the launching intent as a two-column grid,
 * fetching them page by page in background tasks as the user scrolls. onCreate reads the intent
 * extras and the stored user id, builds the grid and its scroll listener, and requests page 0. The
 * scroll listener asks for later pages through onLoadMoreItems and getScopeByLocation. Each
 * GetScopeByLocationTask either appends its page to the shared adapter or shows a no-scopes toast.
 * Favorite changes go either through FavouriteEventTask or through the shared PantoAsyncTasks
 * helper, and neither path updates the screen when it finishes.
 */
package com.jalnotix.android.activity.event;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.MeOtherScopeRecyclerViewAdapter;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerOnScrollListener;
import com.jalnotix.android.customview.RecyclerView.ItemOffsetDecoration;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the add and remove favorite callbacks, but both finish methods are empty, so requests
 * made through the PantoAsyncTasks helper change nothing on screen when they return.
 */
public class MapSearchScopeResultActivity extends AsyncAppCompatWithTransitionActivity
    implements PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback {

  private static final String TAG = MapSearchScopeResultActivity.class.getSimpleName();

  private PantoOperations pantoOperations;

  private Toolbar mToolbar;

  private ControlPanel mControlPanel;

  private RecyclerView mScopeRecyclerView;

  private MeOtherScopeRecyclerViewAdapter mScopeAdapter;

  private ArrayList<Scope> mSearchResult;

  private int mLoadedPage = 0;
  /**
   * Number of scopes requested per page; in the two-column grid a full page of 18 fills 9 rows.
   */
  private int mPageSize = 18;

  /**
   * Holds -1 when the preferences have no stored "UserId".
   */
  private long mUserId;

  /**
   * The search centre comes from the "Latitude" and "Longitude" extras and falls back to 0 when an
   * extra is absent.
   */
  private double mLat;
  private double mLng;
  /**
   * Kept as 5000 when the intent has no "Radius" extra.
   */
  private double mRadius = 5000;

  /**
   * Set once in onCreate and passed to every page request, so all pages of one screen carry the
   * same time.
   */
  private Date mTimeStamp;
  private ImageLoader mImageLoader;

  private PantoAsyncTasks pat;

  private EndlessRecyclerOnScrollListener mRecyclerEndlessScrollListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the connection lookup throws, pantoOperations and pat stay null. Searches then fail
    // inside doInBackground's try, return null and show the no-scopes toast, and the favorite
    // helpers do nothing.
    try {
      pantoOperations = getApplicationContext().getConnectionRepository()
          .findPrimaryConnection(PantoOperations.class).getApi();
      pat = new PantoAsyncTasks(pantoOperations);
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }

    setContentView(R.layout.map_search_scope_result_activity_layout);

    // The framework action bar, if the theme provides one, is styled with a transparent icon and
    // background. The toolbar below becomes the support action bar.
    ActionBar actionBar = getActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setIcon(new ColorDrawable(getResources()
          .getColor(android.R.color.transparent)));
      actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
          R.color.universal_background_transparent)));
    }
    mImageLoader = ScopeImageUtils.getImageLoader(this.getBaseContext());

    SharedPreferences settings = getSharedPreferences("JalnoTixPrefsFile",
        Context.MODE_PRIVATE);
    if (settings != null) {
      mUserId = settings.getLong("UserId", -1);
    }

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mScopeRecyclerView = (RecyclerView) findViewById(R.id.map_search_scope_recycler_view);

    mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);

    // Set the selected button to LOCATION
    mControlPanel.updateSelectedButton(ControlButton.LOCATION);

    // setSupportActionBar must run before the getSupportActionBar calls below so that they
    // configure this toolbar.
    setSupportActionBar(mToolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mToolbar.setNavigationIcon(R.drawable.scope_mine_exit);

    mToolbar.setTitleTextColor(
        ContextCompat.getColor(this.getBaseContext(), R.color.titlecolor));
    String title = getResources().getString(R.string.map_search_scope_result_activity_title);
    getSupportActionBar().setTitle(title);

    Intent intent = getIntent();
    mLat = intent.getDoubleExtra("Latitude", 0);
    mLng = intent.getDoubleExtra("Longitude", 0);
    mRadius = intent.getDoubleExtra("Radius", mRadius);

    Date currentTime = ScopeTimeUtil.GetUTCdatetimeAsDate();
    mTimeStamp = currentTime;

    GridLayoutManager layoutManager =
        new GridLayoutManager(this, 2);

    layoutManager.setOrientation(GridLayoutManager.VERTICAL);

    // Define the space between two grid items
    ItemOffsetDecoration itemDecoration =
        new ItemOffsetDecoration(this.getBaseContext(), R.dimen.recyclerview_item_padding_2dot5);
    mScopeRecyclerView.addItemDecoration(itemDecoration);

    mScopeRecyclerView.setLayoutManager(layoutManager);
    mScopeRecyclerView.setNestedScrollingEnabled(true);

    mScopeAdapter =
        new MeOtherScopeRecyclerViewAdapter(this, mSearchResult, true);

    mScopeRecyclerView.setAdapter(mScopeAdapter);

    // The listener drives paging from the grid's layout manager and passes its page number
    // straight through. Page 0 is requested once at the end of onCreate.
    mRecyclerEndlessScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int current_page) {
        MapSearchScopeResultActivity.this.onLoadMoreItems(mLat, mLng, mRadius, mTimeStamp,
            current_page,
            mPageSize);
      }

      // Pauses image loading while the grid is dragged or flinging and resumes it once scrolling
      // is idle, so scrolling is not slowed by image work.
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.resume();
          }
        } else {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.pause();
          }
        }

      }

    };

    mScopeRecyclerView.addOnScrollListener(mRecyclerEndlessScrollListener);

    // load the first page
    onLoadMoreItems(mLat, mLng, mRadius, mTimeStamp, 0, mPageSize);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();

        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Forwards to getScopeByLocation unchanged.
   */
  private void onLoadMoreItems(Double lat, Double lng, Double radius, Date timeStamp,
      Integer page, Integer pageSize) {
    getScopeByLocation(lat, lng, radius, timeStamp, page, pageSize);
  }

  void getScopeByLocation(Double lat, Double lng, Double radius, Date timeStamp, Integer page,
      Integer pageSize) {
    // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool executor
    // is used instead to let page requests run at the same time. Pages can therefore finish, and
    // be appended, in a different order from the one in which they were requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      new GetScopeByLocationTask(lat, lng, radius, timeStamp, page, pageSize)
          .execute();
    } else {
      new GetScopeByLocationTask(lat, lng, radius, timeStamp, page, pageSize)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  private void updateMediaGridList(List<Scope> result) {
    if ((mScopeAdapter != null) && (result != null)) {
      mScopeAdapter.addEntries(result);
    }
  }

  private class GetScopeByLocationTask extends AsyncTask<Void, Void, List<Scope>> {
    private Double lat;
    private Double lng;
    private Double radius;
    private Date timeStamp;
    private Integer page;
    private Integer pageSize;

    GetScopeByLocationTask(Double lat, Double lng, Double radius, Date timeStamp, Integer page,
        Integer pageSize) {
      this.lat = lat;
      this.lng = lng;
      this.radius = radius;
      this.timeStamp = timeStamp;
      this.page = page;
      this.pageSize = pageSize;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected List<Scope> doInBackground(Void... params) {
      List<Scope> result = null;
      try {
        // Longitude is passed as the first argument and latitude as the second. The page size sent
        // is the activity's mPageSize field.
        result =
            pantoOperations.searchScopeByLocation(lng, lat, radius, page, mPageSize);
      } catch (Exception e) {
        result = null;
        Log.e(TAG, e.getLocalizedMessage(), e);
      }

      return result;
    }

    @Override
    protected void onPostExecute(List<Scope> result) {
      // A failed request (null) and an empty page both produce the same toast and leave the grid
      // unchanged.
      if ((result == null) || (result.size() == 0)) {
        Toast.makeText(MapSearchScopeResultActivity.this.getBaseContext(),
            R.string.no_scopes_location, Toast.LENGTH_SHORT).show();
      } else {
        updateMediaGridList(result);
      }
    }
  }

  /**
   * Adds or removes a favorite in the background, on the same executor rules as
   * getScopeByLocation.
   */
  public void favouriteEvent(Scope scope, boolean isFavorite) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      new FavouriteEventTask(scope, isFavorite).execute();
    } else {
      new FavouriteEventTask(scope, isFavorite)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

  }

  private class FavouriteEventTask extends AsyncTask<Void, Void, Object> {
    private Scope scope;
    private boolean isFavorite;

    FavouriteEventTask(Scope scope, boolean isFavorite) {
      this.scope = scope;
      this.isFavorite = isFavorite;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Void... params) {
      Object result = null;

      try {
        // isFavorite true calls addFavoriteScope and false calls removeFavoriteScope, both with
        // the scope's id. Any exception is logged and gives a null result.
        if (isFavorite) {
          result = pantoOperations.addFavoriteScope(scope.getId());
        } else {
          result = pantoOperations.removeFavoriteScope(scope.getId());
        }
      } catch (Exception e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      }

      return result;
    }

    /**
     * The result is ignored, so the grid does not change after a favorite request.
     */
    @Override
    protected void onPostExecute(Object result) {
    }
  }

  /**
   * Returns null before the adapter exists; otherwise returns whatever list the adapter holds.
   */
  public List<Scope> getAllEntries() {
    return (mScopeAdapter != null ? mScopeAdapter.getEntries() : null);
  }

  /**
   * The id read from preferences in onCreate, or -1 when none was stored.
   */
  public long getMyId() {
    return mUserId;
  }

  /**
   * Opens MeActivity for the given owner, passing the id as "UserId" and the image address as
   * "MediaUrl".
   */
  public void startMeActivity(long mediaOwnerId, String imageUrl) {

    Intent intent = new Intent();
    intent.setClass(getBaseContext(), MeActivity.class);
    intent.putExtra("UserId", mediaOwnerId);
    intent.putExtra("MediaUrl", imageUrl);
    startActivity(intent);
  }

  @Override
  public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {

  }

  @Override
  public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {

  }

  /**
   * Does nothing when pat could not be created in onCreate. The completion callback above is
   * empty.
   */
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
}
