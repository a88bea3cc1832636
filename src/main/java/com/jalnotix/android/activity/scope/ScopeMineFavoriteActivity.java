/*
 * Shows the signed-in user's favorite scopes in a two-column grid that loads page by page from the
 * Panto API. onCreate reads the intent extras, builds the image display options, sets up the
 * toolbar and RecyclerView, then asks for page 0; an endless-scroll listener asks for later pages
 * through getFavoriteScopes. Each request runs in a background task that calls pantoOperations and
 * appends the result to the adapter on the UI thread. Favorite add and remove calls keep a running
 * net count, and returnIntent hands the negated count back to the caller when the user goes back.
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
import android.provider.MediaStore;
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
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that implements both favorite-task callbacks, so PantoAsyncTasks can report add and
 * remove results to it.
 */
public class ScopeMineFavoriteActivity extends AsyncAppCompatWithTransitionActivity implements PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback {

   /**
    * Zero is the fallback that getLongExtra returns when the intent has no "ScopeId" extra.
    */
   private long mScopeId = 0;

   private String mScopeNameText;
   private String mScopeDescriptionText;
   /**
    * Net favorite change in this session: each add subtracts one and each remove adds one, so two
    * removes and one add leave +1.
    */
   private int mLikeCountChange = 0;
   private long mLikeCount = 0;
   private long mMyUserId;

   private PantoAsyncTasks pat;
   private PantoOperations pantoOperations;

   private Toolbar mToolbar;
   private RecyclerView mScopeRecyclerView;
   private LinearLayout mScopeUpperHolder;
   private TextView mScopeDescription;
   private ImageView mUserAvatar;
   protected ImageView mScopeAvatar;
   private ImageView mEditMember;
   protected TextView mScopeOwnerName;
   private ImageView mScopeBack;
   private ImageView mScopeUpperHolderBackground;
   private ImageView mScopeShare;
   private ControlPanel mControlPanel;

   private boolean mLastPage = false;
   private boolean mHasRequestedMore = false;
   private int mLoadedPage = 0;
   /**
    * Page size sent with every favorite-scope request, for the first page and for each page the
    * scroll listener asks for.
    */
   private int mPageSize = 12;

   private MeOtherScopeRecyclerViewAdapter mScopeAdapter;
   private List<Scope> entries;
   private ScopeBase mScopeItem;

   private ShareType mCurrentShareType = ShareType.PUBLIC;

   private ImageLoader mImageLoader;
   protected DisplayImageOptions mDisplayOptionsAvatar;
   private DisplayImageOptions mDisplayOptionsUpperHolderBackground;

   private EndlessRecyclerOnScrollListener mRecyclerEndlessScrollListener;
   private boolean mHasUpdate = false;
   private boolean mHasUpdateScope = false;
   private ArrayList<Long> mInviteList = new ArrayList<Long>();
   protected TextView mScopeEdit;
   protected ImageView mScopeAddMedia;
   protected ImageView mScopeCamera;
   private User mCurrentUser;

   @Override
   public void onStart() {
      super.onStart();
      // Starts the analytics session here; onStop ends it, so each start is paired with one end.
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

      // The user id is read only when the shared preference exists; otherwise mMyUserId keeps its
      // default of 0.
      if (mScopeUserSharedPreference != null) {
         mMyUserId = mScopeUserSharedPreference.getUserId();
      }

      setContentView(R.layout.scope_mine_favorite_activity_layout);

      // If the connection lookup throws, the error is logged and pantoOperations and pat stay
      // null; the add and remove methods check pat, and the background tasks catch the resulting
      // exception.
      try {
         pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
         pat = new PantoAsyncTasks(pantoOperations);
      } catch (Exception e) {
         Log.e(TAG, e.getLocalizedMessage(), e);
      }

      Intent intent = getIntent();
      mScopeItem = (ScopeBase) intent.getSerializableExtra("Scope");
      // Falls back to the current mScopeId value, 0, when the extra is missing.
      mScopeId = intent.getLongExtra("ScopeId", mScopeId);
      mScopeNameText = intent.getStringExtra("ScopeName");
      mScopeDescriptionText = intent.getStringExtra("ScopeDescription");

      mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

      // Avatar options: RGB_565 uses 2 bytes per pixel instead of 4, images are cached on disk
      // only, and corners are rounded with a 95dp radius converted to pixels. The Handler is
      // created here on the main thread, so display callbacks are posted to the main looper.
      mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.avatar_default) // resource or
                  // drawable
            .showImageForEmptyUri(R.drawable.avatar_default) // resource or
                  // drawable
            .showImageOnFail(R.drawable.avatar_default) // resource or drawable
            .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(95.0F, getBaseContext())))
            .handler(new Handler()).build();

      // Background options show a transparent placeholder while loading, for an empty URI and on
      // failure, and draw the bitmap unchanged.
      mDisplayOptionsUpperHolderBackground = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.transparent64) // resource or
                  // drawable
            .showImageForEmptyUri(R.drawable.transparent64) // resource or
                  // drawable
            .showImageOnFail(R.drawable.transparent64) // resource or drawable
            .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true)
            .considerExifParams(true).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();

      mToolbar = (Toolbar) findViewById(R.id.toolbar);

      mScopeUpperHolder = (LinearLayout) findViewById(R.id.scope_upper_holder);
      mScopeDescription = (TextView) findViewById(R.id.scope_description);
      mScopeRecyclerView = (RecyclerView) findViewById(R.id.scope_mine_favorite_recycler_view);

      // The description view is made visible only for non-empty text; otherwise it keeps the
      // visibility set in the layout.
      if (mScopeDescriptionText != null && !mScopeDescriptionText.isEmpty()) {
         mScopeDescription.setVisibility(View.VISIBLE);
         mScopeDescription.setText(mScopeDescriptionText);
      }


      mScopeAvatar = (ImageView) findViewById(R.id.scope_avatar);
      mScopeOwnerName = (TextView) findViewById(R.id.scope_owner_name);
      mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
      // Marks the ME button as selected; onResume does this again so the selection holds after
      // returning from other screens.
      mControlPanel.updateSelectedButton(ControlButton.ME);

      setSupportActionBar(mToolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
      mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
      getSupportActionBar().setTitle(getResources().getString(R.string.scope_mine_favorite_activity_title));

      // Two columns scrolling vertically; the same manager is given to the endless-scroll listener
      // so it can track how far the user has scrolled.
      final GridLayoutManager publicLayoutManager = new GridLayoutManager(this, 2);
      publicLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

      final ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getBaseContext(), R.dimen.recyclerview_item_padding_2dot5);

      mScopeRecyclerView.addItemDecoration(itemDecoration);
      mScopeRecyclerView.setLayoutManager(publicLayoutManager);

      mScopeRecyclerView.setNestedScrollingEnabled(true);

      mScopeAdapter = new MeOtherScopeRecyclerViewAdapter(this, entries, true);
      mScopeRecyclerView.setAdapter(mScopeAdapter);

      // The listener computes the next page number itself and passes it to onLoadMore, which
      // requests that page with the fixed page size.
      mRecyclerEndlessScrollListener = new EndlessRecyclerOnScrollListener(publicLayoutManager) {
         @Override
         public void onLoadMore(int current_page) {
            getFavoriteScopes(current_page, mPageSize);
         }

         @Override
         public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Image loading pauses while the list is dragging or settling and resumes once it is
            // idle, so decoding does not compete with scrolling.
            switch (newState) {
               case RecyclerView.SCROLL_STATE_IDLE:
                  // The RecyclerView has stopped scrolling
                  if (mImageLoader != null && mImageLoader.isInited()) {
                     mImageLoader.resume();
                  }
                  break;

               default:
                  // Pause image loading while the list is moving
                  if (mImageLoader != null && mImageLoader.isInited()) {
                     mImageLoader.pause();
                  }
                  break;
            }
         }

      };
      mScopeRecyclerView.addOnScrollListener(mRecyclerEndlessScrollListener);

      // Page 0 is requested directly here; every later page comes from the scroll listener.
      getFavoriteScopes(0, mPageSize);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
         // The toolbar's up arrow goes through onBackPressed so returnIntent runs on this path as
         // well.
         case android.R.id.home:
            onBackPressed();
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(item);
            break;
      }
      return result;
   }

   @Override
   public void onResume() {
      super.onResume();
      if (mControlPanel != null)
         mControlPanel.updateSelectedButton(ControlButton.ME);
   }

   @Override
   public void onBackPressed() {
      // The result must be set before super.onBackPressed finishes the activity, or the caller
      // would not receive it.
      returnIntent();
      super.onBackPressed();
   }

   private void returnIntent() {
      // A result is set only when removes outnumber adds. For example, three removes and one add
      // give 2, sent as StatCountChanged -2 with FavoriteCountUpdateResult 0; a net change of zero
      // or less sets no result.
      if (mLikeCountChange > 0) {
         Intent intent = new Intent();
         int updateValue = 0;
         intent.putExtra("FavoriteCountUpdateResult", updateValue);
         intent.putExtra("StatCountChanged", mLikeCountChange * -1);
         setResult(RESULT_OK, intent);
      }
   }


   /**
    * Looks up the MediaStore DATA column for the given uri and returns its value from the first
    * row, so the query must return at least one row.
    */
   public String getPath(Uri uri) {
      String[] projection = {MediaStore.Images.Media.DATA};
      Cursor cursor = managedQuery(uri, projection, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      cursor.getString(column_index);
      return cursor.getString(column_index);
   }

   /**
    * The result is ignored; the favorite count was already adjusted when addFavoriteScope made the
    * request.
    */
   @Override
   public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
   }

   /**
    * The result is ignored; removeFavoriteScope already adjusted the count when it made the
    * request.
    */
   @Override
   public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
   }

   private ShareType getCurrentShareType() {
      return mCurrentShareType;
   }

   /**
    * From Honeycomb on, the thread-pool executor lets this task run in parallel with other tasks
    * instead of queuing on the default serial executor; older versions use execute.
    */
   private void removeUserFromScope(RemoveUserParam scopeParam) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         new RemoveUserFromScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scopeParam);
      } else {
         new RemoveUserFromScopeTask().execute(scopeParam);
      }
   }

   private class RemoveUserFromScopeTask extends AsyncTask<RemoveUserParam, Void, Boolean> {

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Boolean doInBackground(RemoveUserParam... scopeParam) {
         Boolean result = true;
         try {
            result = pantoOperations.removeUserFromScope(scopeParam[0].scopeId, scopeParam[0].userId);
         } catch (Exception e) {
            result = false;
            Log.e(TAG, e.getLocalizedMessage(), e);
         }

         return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {
      }

   }

   private void cancelToScopeInvitation(CancelInvitationParam cancelInvitationParam) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         new CancelToScopeInvitationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelInvitationParam);
      } else {
         new CancelToScopeInvitationTask().execute(cancelInvitationParam);
      }
   }

   private class CancelToScopeInvitationTask extends AsyncTask<CancelInvitationParam, Void, Boolean> {

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Boolean doInBackground(CancelInvitationParam... cancelInvitationParam) {
         Boolean result = true;
         try {
            result = pantoOperations.cancelToScopeInvitation(cancelInvitationParam[0].scopeId, cancelInvitationParam[0].inviId);
         } catch (Exception e) {
            result = false;
            Log.e(TAG, e.getLocalizedMessage(), e);
         }

         return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {
      }

   }

   /**
    * Returns null while the adapter does not exist; otherwise returns whatever list the adapter
    * holds.
    */
   public List<Scope> getAllEntries() {
      return (mScopeAdapter == null ? null : mScopeAdapter.getEntries());
   }

   /**
    * A new task is built for each call because an AsyncTask instance can run only once.
    */
   private void getFavoriteScopes(int pageNo, int pageSize) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         new GetFavoriteScopesTask(pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
         new GetFavoriteScopesTask(pageNo, pageSize).execute();
      }
   }

   private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>> {
      int pageNo;
      int pageSize;

      GetFavoriteScopesTask(int pageNo, int pageSize) {
         this.pageNo = pageNo;
         this.pageSize = pageSize;
      }

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected List<Scope> doInBackground(Void... param) {
         List<Scope> result = null;
         try {
            result = pantoOperations.getFavoriteScopes(pageNo, pageSize);
         } catch (Exception e) {
            result = null;
            Log.e(TAG, e.getLocalizedMessage(), e);
         }

         return result;
      }

      @Override
      protected void onPostExecute(List<Scope> result) {
         // Runs on the UI thread, so the adapter is only changed on the main thread; a failed page
         // (null) adds nothing.
         if (result != null) {
            addItemsToScopeList(result);
         }
      }

   }

   private void addItemsToScopeList(List<Scope> result) {
      // Does nothing when the adapter has not been created or there are no results.
      if (mScopeAdapter != null && result != null)
         mScopeAdapter.addEntries(result);
   }

   /**
    * Holds a scope id together with paging values; setUserId writes the scopeId field.
    */
   class ScopeParam {
      long scopeId;
      int pageNo;
      int pageSize;

      public ScopeParam(long scopeId, int pageNo, int pageSize) {
         this.scopeId = scopeId;
         this.pageNo = pageNo;
         this.pageSize = pageSize;
      }

      public long getScopeId() {
         return scopeId;
      }

      public void setUserId(long scopeId) {
         this.scopeId = scopeId;
      }

      public int getPageNo() {
         return pageNo;
      }

      public void setPageNo(int pageNo) {
         this.pageNo = pageNo;
      }

      public int getPageSize() {
         return pageSize;
      }

      public void setPageSize(int pageSize) {
         this.pageSize = pageSize;
      }
   }

   /**
    * Carries the scope and user ids into RemoveUserFromScopeTask.
    */
   class RemoveUserParam {
      long scopeId;
      long userId;

      public RemoveUserParam(long scopeId, long userId) {
         this.scopeId = scopeId;
         this.userId = userId;
      }
   }

   /**
    * Carries the scope id and the inviId value into CancelToScopeInvitationTask.
    */
   class CancelInvitationParam {
      long scopeId;
      long inviId;

      public CancelInvitationParam(long scopeId, long inviId) {
         this.scopeId = scopeId;
         this.inviId = inviId;
      }
   }

   /**
    * Opens MeActivity for the given user, passing the user id and media URL as the "UserId" and
    * "MediaUrl" extras.
    */
   protected void startMeActivity(long id, String mediaUrl) {
      Intent intent = new Intent();
      intent.setClass(getBaseContext(), MeActivity.class);

      intent.putExtra("UserId", id);
      intent.putExtra("MediaUrl", mediaUrl);
      startActivity(intent);
   }


   @Override
   public void addFavoriteScope(long scopeId) {
      if (pat != null) {
         pat.addFavoriteScope(ScopeMineFavoriteActivity.this, scopeId);
         mLikeCountChange--;
      }
   }

   @Override
   public void removeFavoriteScope(long scopeId) {
      if (pat != null) {
         pat.removeFavoriteScope(ScopeMineFavoriteActivity.this, scopeId);
         mLikeCountChange++;
      }
   }
}
