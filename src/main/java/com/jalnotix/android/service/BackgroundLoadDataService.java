/*
 * Preloads data for the signed-in user in the background: once the inherited token check reports
 * back, it saves the user to SQLite and requests scopes, feeds and notifications. Each live result
 * is stored through serial SQLite save tasks, and the image URLs found in it are gathered into a
 * static map keyed by a file-name key. When all three live results have arrived, the collected
 * URLs go to the image loader manager, which fetches them with the shared display options. The
 * static add and clear methods let other code fill or reset that same map, which outlives each
 * service instance.
 */
package com.jalnotix.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetFeedsAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoGetNotificationsAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoGetScopesAsyncTaskCallback;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BackgroundLoadDataService extends PantoService {

	private static final String TAG = BackgroundLoadDataService.class.getSimpleName();

	private Context mContext;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;

	/**
	 * Each flag turns true only when its live result arrives and is never reset here;
	 * hasGotAllData needs all three to be true.
	 */
	private boolean hasGotFeeds = false;
	private boolean hasGotNotifications = false;
	private boolean hasGotScopes = false;

	/**
	 * Static, so URLs added by any caller or earlier instance stay queued until clearData; keys
	 * come from URLFileNameGenerator.getKey and values are the URLs.
	 */
	private static HashMap<String, String> images;

	public BackgroundLoadDataService() {
		super("BackgroundLoadDataService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getBaseContext();

		if (images == null) {
			images = new HashMap<String, String>();
		}

		mImageLoader = ScopeImageUtils.getImageLoader(mContext);
		// The placeholder colour shows while loading, for an empty URI and on failure; RGB_565
		// uses two bytes per pixel, and images are cached in memory and on disk. The Handler is
		// made in onCreate, which runs on the main thread, so display callbacks are posted there.
		mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray).showImageOnFail(R.color.lightergray)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.handler(new Handler()).build();
	}

	/**
	 * Intents carry no work; loading starts from the token check begun in PantoService.onCreate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onCheckTokenAsyncTaskFinished(Object result, Exception error) {
		// The parent sets mCurrentUser first, so preLoadData sees the result of the check.
		super.onCheckTokenAsyncTaskFinished(result, error);
		preLoadData();
	}

	/**
	 * A key already present keeps its first URL, so repeated URLs and URLs mapping to the same key
	 * are dropped; a null key is skipped.
	 */
	public static void addPreloadData(ArrayList<String> list) {
		if (list != null) {
			if (images == null)
				images = new HashMap<String, String>();

			for (String imageUrl : list) {
				String key = ScopeImageUtils.URLFileNameGenerator.getKey(imageUrl);
				if (key != null && !images.containsKey(key))
					images.put(key, imageUrl);
			}
		}
	}

	public static void addPreloadData(String url) {
		if (url != null) {
			if (images == null)
				images = new HashMap<String, String>();

			String key = ScopeImageUtils.URLFileNameGenerator.getKey(url);
			if (key != null && !images.containsKey(key))
				images.put(key, url);
		}
	}

	/**
	 * Empties the shared map for every instance; the map object itself is kept.
	 */
	public static void clearData() {
		if (images != null)
			images.clear();
	}

	private void preLoadData() {
		// Nothing is loaded without network, a PantoAsyncTasks instance or a current user, and the
		// three completion flags then stay false.
		if (ScopeUtils.isNetworkAvailable(mContext) && pat != null && mCurrentUser != null) {
			final long myUserId = mCurrentUser.getId();

			// Preload the current user's avatar
			if (mCurrentUser.getAvatar() != null) {
				// The target size is 50 by 80 pixels; the listener does nothing, so the call only
				// warms the loader's caches.
				ImageSize targetSize = new ImageSize(50, 80);
				mImageLoader.loadImage(mCurrentUser.getAvatar(), targetSize, mDisplayOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							}
						});
			}

			saveUserToSqlite(mCurrentUser);

			pat.getScopes(new PantoGetScopesAsyncTaskCallback() {

				@Override
				public void onGetScopesAsyncTaskFinished(UserScopes result, int pageNo, ShareType type,
						boolean isLiveData) {
					// Cached results are ignored: only live data sets the flag, is saved and
					// contributes URLs.
					if (isLiveData && result != null) {
						if (isLiveData)
							hasGotScopes = true;

						// Save scopes to sqlite
						PantoAsyncTasks.SaveScopesToSqlite saveTask = new PantoAsyncTasks.SaveScopesToSqlite(
								mContext, result, pageNo, myUserId);
						// SERIAL_EXECUTOR runs these saves one at a time in the order they are
						// submitted.
						saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

						// Store the user's avatar
						ScopeUser user = result.getUser();
						if (user != null)
							addPreloadData(user.getAvatar());

						List<Scope> scopes = result.getScopes();
						for (Scope scope : scopes) {
							// Store the scope's cover image
							addPreloadData(scope.getCoverImage());
						}

						// Whichever of the three callbacks finds all flags set triggers the
						// download of the full list collected so far.
						if (hasGotAllData()) {
							ScopeImageUtils.ImageLoaderManager.getInstance().getAllImages(mContext,
									getPreloadList(), mImageLoader, mDisplayOptions);
						}
					}
				}
			}, new PantoAsyncTasks.MeGetScopeParam(mContext, myUserId, null, 0, 50, true));

			// load data in the feed page
			pat.getFeeds(new PantoGetFeedsAsyncTaskCallback() {

				@Override
				public void onGetFeedsAsyncTaskFinished(List<Feed> result, int pageNo, boolean isLiveData) {

					if (isLiveData && result != null) {
						if (isLiveData)
							hasGotFeeds = true;

						PantoAsyncTasks.SaveFeedsToSqlite saveTask = new PantoAsyncTasks.SaveFeedsToSqlite(
								mContext, result, pageNo, myUserId);
						saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

						for (Feed feedItem : result) {
							for (final ImageInfo mediaItem : feedItem.getMediaList()) {
								// Prefers the thumbnail URL, falls back to the retina URL, else
								// null; for example, no thumbnail but a retina image gives the
								// retina URL.
								String thumbnailUrl = mediaItem.getThumbnail() == null ? mediaItem
										.getRetina() == null ? null : mediaItem.getRetina().getUrl()
										: mediaItem.getThumbnail().getUrl();
								if (thumbnailUrl != null)
									addPreloadData(thumbnailUrl);

								// Store the avatar of the first media item's owner
								if (feedItem.getMediaList().indexOf(mediaItem) == 0
										&& mediaItem.getOwner() != null)
									addPreloadData(mediaItem.getOwner().getAvatar());
							}
							if (feedItem.getUser() != null) {
								addPreloadData(feedItem.getUser().getAvatar());
							}
						}

						if (hasGotAllData()) {
							ScopeImageUtils.ImageLoaderManager.getInstance().getAllImages(mContext,
									getPreloadList(), mImageLoader, mDisplayOptions);
						}
					}
				}
			}, mContext, 0, 20, myUserId);

			// load data in notifications page
			pat.getNotifications(new PantoGetNotificationsAsyncTaskCallback() {

				@Override
				public void onGetNotificationsAsyncTaskFinished(List<NotificationItem> result,
						int pageNo, boolean isLiveData) {

					if (isLiveData && result != null) {
						if (isLiveData)
							hasGotNotifications = true;

						PantoAsyncTasks.SaveNotificationItemsToSqlite saveTask = new PantoAsyncTasks.SaveNotificationItemsToSqlite(
								mContext, result, pageNo, myUserId);
						saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

						// Collects each target's icon and each sender's avatar; null avatars and
						// icons are dropped by addPreloadData.
						for (NotificationItem item : result) {
							if (item.getTarget() != null) {
								addPreloadData(item.getTarget().getIcon());
							}
							if (item.getSender() != null) {
								addPreloadData(item.getSender().getAvatar());
							}
						}

						if (hasGotAllData()) {
							ScopeImageUtils.ImageLoaderManager.getInstance().getAllImages(mContext,
									getPreloadList(), mImageLoader, mDisplayOptions);
						}
					}
				}
			}, mContext, 0, 50, myUserId);
		}
	}

	// Check if already finish pre-loading data from the server
	private boolean hasGotAllData() {
		return hasGotFeeds && hasGotNotifications && hasGotScopes;
	}

	// Get the list of images that will be pre-loaded
	private ArrayList<String> getPreloadList() {
		// Returns a copy of the values, so later additions don't alter a list already handed to
		// the loader.
		return images == null ? null : new ArrayList<String>(images.values());
	}

	private void saveUserToSqlite(User user) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// The finally block closes the database even when updateUser throws.
		try {
			db.updateUser(user);
		} finally {
			if (db != null) {
				db.closeDB();
			}
		}
	}
}
