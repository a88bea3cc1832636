/*
 * Runs each server call of a PantoOperations client on an AsyncTask and delivers the result to a
 * caller-supplied callback on the UI thread. Every public method builds one private task and
 * starts it, on the thread pool executor from Honeycomb on and with plain execute() before.
 * Several read tasks pick a live server call or a DatabaseHelper read by checking the network
 * first, and report which one they used through an isLiveData flag. When a call fails with
 * ExpiredAuthorizationException, loginWithRefreshToken swaps in a new connection and
 * pantoOperations, and the call is retried once; if that fails, the session is logged out and
 * disconnected. The static Save*ToSqlite tasks write server results into the local database.
 */
package com.jalnotix.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncActivity;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.client.utils.S3Utils;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.PlatformType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UploadScope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.shared.dto.Version;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.springframework.social.ExpiredAuthorizationException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.HttpClientErrorException;

public class PantoAsyncTasks {

    private static final String TAG = PantoAsyncTasks.class.getSimpleName();

	/**
	 * Set only inside loginWithRefreshToken, which copies the factory from MainApplication before
	 * building a connection from a fresh grant.
	 */
	protected PantoConnectionFactory connectionFactory;

	/**
	 * Also filled from MainApplication by loginWithRefreshToken; the new connection is added here
	 * after the old one has been removed.
	 */
	protected ConnectionRepository connectionRepository;

	protected ScopeUserSharedPreference mScopeUserSharedPreference;

	/**
	 * Client shared by every task in this class. The constructor sets it, and initPantoOperation
	 * replaces it after a successful token refresh, so tasks that start later call the refreshed
	 * connection's API.
	 */
	private PantoOperations pantoOperations;

	/**
	 * Pause in milliseconds between two simulated progress ticks of SearchMediaByTagTask.
	 */
	private static final int INTERVAL = 500; //毫秒
    /**
     * Milliseconds after start at which searchMeidaByTag cancels a tag search that is still
     * running.
     */
    private static final int TIMEOUT = 30 * 1000; //毫秒
    /**
     * Upper bound of the simulated progress; setting progress to this value is how the ticker
     * thread is told to stop.
     */
    private static final int MAX_PROGRESS = 100;
	
	/**
	 * Adds an existing media item to another scope. A failed call is logged and reported to the
	 * callback as false.
	 */
	private class RescopeMediaTask extends AsyncTask<Void, Void, Boolean>{

		final PantoRescopeMediaAsyncTaskCallback callback;

		long scopeId;

		long mediaId;

		RescopeMediaTask(PantoRescopeMediaAsyncTaskCallback callback,
				long scopeId, long mediaId) {
			this.callback = callback;
			this.scopeId = scopeId;
			this.mediaId = mediaId;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts as false so that an exception from the server call gives the callback false
			// rather than null.
			Boolean success = false;
			try{
				success = pantoOperations.addMediaToScope(scopeId, mediaId);
			} catch(Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(callback != null){
				callback.onRescopeMediaAsyncTaskFinished(result);
			}
		}
		
	}
	
	/**
	 * Loads a page of the user's upload scopes, either from the server or, when offline, from the
	 * local database for userId.
	 */
	private class GetMyUploadScopesTask extends AsyncTask<Void, Void, List<ScopeBase>>{

		final PantoGetMyUploadScopesAsyncTaskCallback callback;
		
		Context context;

		long userId;
		
		int pageNo;

		int pageSize;

		GetMyUploadScopesTask(PantoGetMyUploadScopesAsyncTaskCallback callback,
				Context context, long userId, int pageNo, int pageSize) {
			this.callback = callback;
			this.context = context;
			this.userId = userId;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected List<ScopeBase> doInBackground(Void... params) {
			List<ScopeBase> scopes = null;
			// Online errors are logged and leave scopes null; the userId field is only used by the
			// offline branch.
			if(ScopeUtils.isNetworkAvailable(context)){
				try {
					scopes = pantoOperations.getMyUploadScopes(pageNo, pageSize);
				} catch (Exception e) {
	                Log.e(TAG, e.getLocalizedMessage(), e);
				}
			}else{
				// Offline read. Exceptions are swallowed, so the callback then gets null, and the
				// database is closed in finally either way.
				DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
				try {
					scopes = db.getUserScopeBases(userId, pageNo, pageSize);
				} catch (Exception exception) {
					
				}finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return scopes;
		}

		@Override
		protected void onPostExecute(List<ScopeBase> scopeItems) {
			if(callback != null){
				callback.onGetMyUploadScopesAsyncTaskFinished(scopeItems);
			}
		}
		
	}

	/**
	 * Every task reads this client at the time it runs, not when it is created.
	 */
	public PantoAsyncTasks(PantoOperations pantoOperations) {

		this.pantoOperations = pantoOperations;

	}
	
	
	/**
	 * Static so that the anonymous ticker thread and the synchronized blocks of
	 * SearchMediaByTagTask can read the bound.
	 */
	public static int getMaxProgress() { return MAX_PROGRESS; }

	/**
	 * Follows the user whose id is passed as the single execute parameter; any exception is
	 * swallowed and reported as false.
	 */
	private class FollowUserTask extends AsyncTask<Long, Void, Boolean> {

		private PantoFollowUserAsyncTaskCallback callback;

		FollowUserTask(PantoFollowUserAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Long... params) {

			Boolean follow = false;
			try {
				follow = pantoOperations.follow(params[0]);
			} catch (Exception ex) {

			}
			return follow;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (callback != null) {
				callback.onFollowUserAsyncTaskFinished(result);
			}

		}

	}
	
	public void followUser(PantoFollowUserAsyncTaskCallback callback, Long userId) {
		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
		// executor is chosen to let this call run alongside other tasks; older releases run tasks
		// in parallel with execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new FollowUserTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
		} else {
			new FollowUserTask(callback).execute(userId);
		}
	}


	/**
	 * Mirror of FollowUserTask for unfollowing; failures are swallowed and reported as false.
	 */
	private class UnfollowUserTask extends AsyncTask<Long, Void, Boolean> {

		private PantoUnfollowUserAsyncTaskCallback callback;

		UnfollowUserTask(PantoUnfollowUserAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Long... params) {

			Boolean unfollow = false;
			try {
				unfollow = pantoOperations.unfollow(params[0]);
			} catch (Exception ex) {
				
			}
			return unfollow;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (callback != null) {
				callback.onUnfollowUserAsyncTaskFinished(result);
			}

		}

	}
	
	public void unfollowUser(PantoUnfollowUserAsyncTaskCallback callback, Long userId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UnfollowUserTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
		} else {
			new UnfollowUserTask(callback).execute(userId);
		}
	}

	
	/**
	 * Reports the Scope returned by the server, or null when the call throws.
	 */
	private class AddFavoriteScopeTask extends AsyncTask<Long, Void, Scope> {

		private PantoAddFavoriteScopeAsyncTaskCallback callback;

		AddFavoriteScopeTask(PantoAddFavoriteScopeAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Scope doInBackground(Long... params) {

			Scope scope = null;
			try {
				scope = pantoOperations.addFavoriteScope(params[0]);
			} catch (Exception ex) {
				
			}
			return scope;
		}

		@Override
		protected void onPostExecute(Scope result) {

			if (callback != null) {
				callback.onAddFavoriteScopeAsyncTaskFinished(result);
			}

		}

	}
	
	public void addFavoriteScope(PantoAddFavoriteScopeAsyncTaskCallback callback, Long favoriteId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AddFavoriteScopeTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteId);
		} else {
			new AddFavoriteScopeTask(callback).execute(favoriteId);
		}
	}

	
	/**
	 * Removes a favourite scope by id; the callback gets false when the call throws.
	 */
	private class RemoveFavoriteScopeTask extends AsyncTask<Long, Void, Boolean> {

		private PantoRemoveFavoriteScopeAsyncTaskCallback callback;

		RemoveFavoriteScopeTask(PantoRemoveFavoriteScopeAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Long... params) {

			Boolean remove = false;
			try {
				remove = pantoOperations.removeFavoriteScope(params[0]);
			} catch (Exception ex) {
				
			}
			return remove;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (callback != null) {
				callback.onRemoveFavoriteScopeAsyncTaskFinished(result);
			}

		}

	}
	
	public void removeFavoriteScope(PantoRemoveFavoriteScopeAsyncTaskCallback callback, Long favoriteId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RemoveFavoriteScopeTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteId);
		} else {
			new RemoveFavoriteScopeTask(callback).execute(favoriteId);
		}
	}

	
	/**
	 * Requests a share URL for the scope id given as the execute parameter.
	 */
	private class ShareScopeTask extends AsyncTask<Long, Void, String> {

		final PantoShareScopeAsyncTaskCallback callback;

		ShareScopeTask(PantoShareScopeAsyncTaskCallback callback) {
			this.callback = callback;
		}

	
		@Override
		protected String doInBackground(Long... scopeId) {
			// A failed call leaves this initial empty string, so the callback gets an empty string
			// rather than null.
			String shareUrl = "";
			try{
				shareUrl = pantoOperations.share(scopeId[0]);
			} catch(Exception ex) {
				
			}
			return shareUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// This task calls the callback without a null check, so shareScope needs a non-null
			// callback.
			callback.onShareScopeAsyncTaskFinished(result);
		}

	}

	public void shareScope(PantoShareScopeAsyncTaskCallback callback, Long scopeId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ShareScopeTask(callback).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, scopeId);
		} else {
			new ShareScopeTask(callback).execute(scopeId);
		}
	}

	
	/**
	 * Deletes a comment from a scope and echoes both ids back so the caller can find the row it
	 * affected.
	 */
	private class DeleteScopeCommentTask extends AsyncTask<Void, Void, Boolean> {

		private PantoDeleteScopeCommentAsyncTaskCallback callback;
		
		private long scopeId;
		
		private long commentId;

		DeleteScopeCommentTask(PantoDeleteScopeCommentAsyncTaskCallback callback, long scopeId, long commentId) {
			this.callback = callback;
			this.scopeId = scopeId;
			this.commentId = commentId;
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			Boolean success = false;
			try {
				success = pantoOperations.deleteScopeComment(scopeId, commentId);
			} catch (Exception ex) {
				
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (callback != null) {
				// A null Boolean from the server is turned into false before it is passed on as a
				// primitive.
				callback.onDeleteScopeCommentAsyncTaskFinished(null == success? false : success.booleanValue(), scopeId, commentId);
			}
		}

	}
	
	
	public void deleteScopeComment(PantoDeleteScopeCommentAsyncTaskCallback callback, long scopeId, long commentId) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DeleteScopeCommentTask(callback, scopeId, commentId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DeleteScopeCommentTask(callback, scopeId, commentId).execute();
		}
	}
	
	/**
	 * Same pattern as DeleteScopeCommentTask, for a comment on an image.
	 */
	private class DeleteImageCommentTask extends AsyncTask<Void, Void, Boolean> {

		final PantoDeleteImageCommentAsyncTaskCallback callback;

		private long imageId;
		
		private long commentId;

		DeleteImageCommentTask(PantoDeleteImageCommentAsyncTaskCallback callback, long imageId, long commentId) {
			this.callback = callback;
			this.imageId = imageId;
			this.commentId = commentId;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				success = pantoOperations.deleteImageComment(imageId, commentId);
			} catch (Exception ex) {
				
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (callback != null) {
				// Maps a null result to false, then passes imageId and commentId back unchanged.
				callback.onDeleteImageCommentAsyncTaskFinished(null == result? false : result.booleanValue(), imageId, commentId);
			}
		}

	}
	
	
	/**
	 * imageId is a Long here but a long field in the task, so a null imageId fails while unboxing
	 * in this thread.
	 */
	public void deleteImageComment(PantoDeleteImageCommentAsyncTaskCallback callback, Long imageId, long commentId) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DeleteImageCommentTask(callback, imageId, commentId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DeleteImageCommentTask(callback, imageId, commentId).execute();
		}
	}
	
	
	/**
	 * Fetches nearby upload scopes for a longitude and latitude and passes the nested lists on as
	 * returned; the callback gets null on any error.
	 */
	private class GetNearbyScopesTask extends AsyncTask<Void, Void, List<List<UploadScope>>>{

		final PantoGetNearbyScopesAsyncTaskCallback callback;
		
		double mLng;
		double mLat;

		GetNearbyScopesTask(PantoGetNearbyScopesAsyncTaskCallback callback, double lng, double lat) {
			this.callback = callback;
			
			this.mLng = lng;
			this.mLat = lat;
			
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<List<UploadScope>> doInBackground(Void... params) {
			List<List<UploadScope>> listResult = null;
			try{
				listResult = pantoOperations.getNearbyScopes(mLng, mLat);
				
			}catch(Exception ex){
				
			}
			return listResult;
		}

		@Override
		protected void onPostExecute(List<List<UploadScope>> result) {
			if (callback != null) {
				callback.onGetNearbyScopesAsyncTaskFinished(result);
			}
		}

	}

	public void getNearbyScopes(PantoGetNearbyScopesAsyncTaskCallback callback, double lng, double lat){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetNearbyScopesTask(callback, lng, lat).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetNearbyScopesTask(callback, lng, lat).execute();
		}
		
	}
	
	/**
	 * Loads one page of feeds, live when the network is up and from the local database otherwise.
	 */
	private class GetFeedsTask extends AsyncTask<Void, Void, List<Feed>>{

		/**
		 * Set in doInBackground and read in onPostExecute, telling the callback whether feeds came
		 * from the server (true) or from the database (false).
		 */
		boolean isLiveData = false;
		
		final PantoGetFeedsAsyncTaskCallback callback;
		
		Context context;
		
		long userId;
		
		int pageNo;

		int pageSize;

		GetFeedsTask(PantoGetFeedsAsyncTaskCallback callback, Context context,
				int pageNo, int pageSize, long userId) {
			this.callback = callback;
			this.context = context;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Feed> doInBackground(Void... params) {
			List<Feed> feeds = null;
			// A null context ends the task before any network check, so the callback gets null
			// with isLiveData still false.
			if(null == context)
				return null;
			if(ScopeUtils.isNetworkAvailable(context)){
				isLiveData = true;
				try {
					feeds = pantoOperations.getFeeds(pageNo, pageSize);
				} catch (ExpiredAuthorizationException exception) {
					boolean success = loginWithRefreshToken();
					if(success){
						try {
							feeds = pantoOperations.getFeeds(pageNo, pageSize);
						} catch (Exception e1) {
							logoutIgnoreException();
							disconnect();
						}
					}else{
						logoutIgnoreException();
						disconnect();
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getLocalizedMessage(), ex);
	
				}
			}else{
				// Offline branch. Exceptions from the database are not caught here; only the close
				// in finally is guaranteed.
				isLiveData = false;
				DatabaseHelper db = null;
				try {
					db = new DatabaseHelper(context.getApplicationContext());
					feeds = db.getFeeds(userId, pageNo, pageSize);
				} finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return feeds;
		}

		@Override
		protected void onPostExecute(List<Feed> feedItems) {
			if(callback != null){
				// pageNo is echoed so the caller can tell a first page from a later one.
				callback.onGetFeedsAsyncTaskFinished(feedItems, pageNo, isLiveData);
			}
		}

	}
	
	public void getFeeds(PantoGetFeedsAsyncTaskCallback callback, Context context, int pageNo, int pageSize, long userId){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetFeedsTask(callback, context, pageNo, pageSize, userId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetFeedsTask(callback, context, pageNo, pageSize, userId).execute();
		}
		
	}
	
	
	/**
	 * Same online, refresh and offline flow as GetFeedsTask, for notification items, but without
	 * the null context check.
	 */
	private class GetNotificationsTask extends AsyncTask<Void, Void, List<NotificationItem>>{

		boolean isLiveData = false;
		
		final PantoGetNotificationsAsyncTaskCallback callback;
		
		Context context;
		
		int pageNo;

		int pageSize;

		long userId;
		

		GetNotificationsTask(PantoGetNotificationsAsyncTaskCallback callback,
				Context context, int pageNo, int pageSize, long userId) {
			this.callback = callback;
			this.context = context;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<NotificationItem> doInBackground(Void... params) {
			List<NotificationItem> notificationItems = null;
			if (ScopeUtils.isNetworkAvailable(context)) {
				isLiveData = true;
				try {
					notificationItems = pantoOperations.getNotifications(pageNo, pageSize);
				} catch (ExpiredAuthorizationException exception) {
					boolean success = loginWithRefreshToken();
					if(success){
						try {
							notificationItems = pantoOperations.getNotifications(pageNo, pageSize);
						} catch (Exception e1) {
							logoutIgnoreException();
							disconnect();
						}
					}else{
						logoutIgnoreException();
						disconnect();
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getLocalizedMessage(), ex);
				}
			} else {
				isLiveData = false;
				DatabaseHelper db = null;
				try {
					db = new DatabaseHelper(context.getApplicationContext());
					notificationItems = db.getNotificationItems(userId,
							pageNo, pageSize);
				} finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return notificationItems;
		}

		@Override
		protected void onPostExecute(List<NotificationItem> notificationItems) {
			if (callback != null) {
				callback.onGetNotificationsAsyncTaskFinished(notificationItems, pageNo, isLiveData);
			}
		}

	}

	public void getNotifications(PantoGetNotificationsAsyncTaskCallback callback, Context context, int pageNo, int pageSize, long userId){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetNotificationsTask(callback, context, pageNo, pageSize, userId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetNotificationsTask(callback, context, pageNo, pageSize, userId).execute();
		}
		
	}
	
	/**
	 * Searches scopes by caption; any exception is swallowed and the callback gets null together
	 * with the requested page number.
	 */
	private class SearchScopeByCaptionTask extends AsyncTask<Void, Void, List<Scope>> {

		final PantoSearchScopeByCaptionAsyncTaskCallback callback;

		String caption;
		
		int pageNo;
		
		int pageSize;
		
		SearchScopeByCaptionTask(PantoSearchScopeByCaptionAsyncTaskCallback callback, String caption, int pageNo, int pageSize) {
			this.callback = callback;
			this.caption = caption;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Scope> doInBackground(Void... params) {

			List<Scope> scopes = null;
			try {
				scopes = pantoOperations.searchScopeByCaption(caption, pageNo, pageSize);
			} catch (Exception ex) {

			}
			return scopes;
		}

		@Override
		protected void onPostExecute(List<Scope> scopes) {

			if (callback != null) {
				callback.onSearchScopeByCaptionAsyncTaskFinished (scopes, pageNo);
			}

		}

	}
	
	public void searchScopeByCaption(PantoSearchScopeByCaptionAsyncTaskCallback callback, String caption, int pageNo, int pageSize) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SearchScopeByCaptionTask(callback, caption, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SearchScopeByCaptionTask(callback, caption, pageNo, pageSize).execute();
		}
	}
	
	/**
	 * Searches users by name, returning follow info per user; errors give null and the page number
	 * is echoed.
	 */
	private class SearchUserByNameTask extends AsyncTask<Void, Void, List<UserItemFollowInfo>> {

		final PantoSearchUserByNameAsyncTaskCallback callback;

		String name;
		
		int pageNo;
		
		int pageSize;
		
		SearchUserByNameTask(PantoSearchUserByNameAsyncTaskCallback callback, String name, int pageNo, int pageSize) {
			this.callback = callback;
			this.name = name;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<UserItemFollowInfo> doInBackground(Void... params) {

			List<UserItemFollowInfo> users = null;
			try {
				users = pantoOperations.searchUserByName(name, pageNo, pageSize);
			} catch (Exception ex) {

			}
			return users;
		}

		@Override
		protected void onPostExecute(List<UserItemFollowInfo> result) {

			if (callback != null) {
				callback.onSearchUserByNameAsyncTaskFinished (result, pageNo);
			}

		}

	}
	
	public void searchUserByName(PantoSearchUserByNameAsyncTaskCallback callback, String name, int pageNo, int pageSize) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SearchUserByNameTask(callback, name, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SearchUserByNameTask(callback, name, pageNo, pageSize).execute();
		}
	}
	
	/**
	 * Starts RescopeMediaTask with the target scope and the media id.
	 */
	public void rescopeMedia(PantoRescopeMediaAsyncTaskCallback callback, long scopeId, long mediaId){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RescopeMediaTask(callback, scopeId, mediaId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RescopeMediaTask(callback, scopeId, mediaId).execute();
		}
	}
	
	/**
	 * Starts GetMyUploadScopesTask; userId is only used when the device is offline.
	 */
	public void getMyUploadScopes(PantoGetMyUploadScopesAsyncTaskCallback callback, Context context, long userId, int pageNo, int pageSize){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetMyUploadScopesTask(callback, context, userId, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetMyUploadScopesTask(callback, context, userId, pageNo, pageSize).execute();
		}
	}
	
	
	/**
	 * Searches media around a point in a time window, optionally excluding one scope, with the
	 * server call retried once after a token refresh.
	 */
	private class SearchMediaByLocationTask extends
			AsyncTask<Void, Void, List<ImageInfo>> {

		final PantoSearchMediaByLocationAsyncTaskCallback callback;

		private Double lat;
		private Double lng;
		private Double radius;
		private Date startTime;
		private Date endTime;
		private Date timeStamp;
		private Long excludeScopeId;
		private Integer page;
		private Integer size;
		/**
		 * Records that the server call failed with PantoClientException, as distinct from other
		 * errors, which are only logged.
		 */
		private boolean hasPantoClientException;

		SearchMediaByLocationTask(
				PantoSearchMediaByLocationAsyncTaskCallback callback, Double lng, Double lat,
				Double radius, Date startTime, Date endTime, Date timeStamp,
				Long excludeScopeId, Integer page, Integer size) {
			this.callback = callback;

			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
			this.startTime = startTime;
			this.endTime = endTime;
			this.timeStamp = timeStamp;
			this.excludeScopeId = excludeScopeId;
			this.page = page;
			this.size = size;
			this.hasPantoClientException = false;
		}

		@Override
		protected void onPreExecute() {

			if (callback != null) {
				// The task itself is handed to the callback at start and again at finish.
				callback.onSearchMediaByLocationAsyncTaskStart(this);
			}

		}

		@Override
		protected List<ImageInfo> doInBackground(Void... params) {
			List<ImageInfo> medias = null;

			try {
				medias = pantoOperations.searchMediaByLocation(lng, lat, radius,
						startTime, endTime, timeStamp, excludeScopeId, page,
						size);
			} catch (ExpiredAuthorizationException exception) {
				boolean success = loginWithRefreshToken();
				if(success){
					try {
						medias = pantoOperations.searchMediaByLocation(lng, lat, radius,
								startTime, endTime, timeStamp, excludeScopeId, page,
								size);
					} catch (Exception e1) {
						logoutIgnoreException();
						disconnect();
					}
				}else{
					logoutIgnoreException();
					disconnect();
				}
				
			} catch (PantoClientException exception) {
				this.hasPantoClientException = true;

			} catch (Exception ex) {
				Log.e(TAG, ex.getLocalizedMessage(), ex);
			}

			return medias;
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result) {

			if (callback != null) {
				callback.onSearchMediaByLocationAsyncTaskFinished(result, lng, lat, this); }

		}
	}

	/**
	 * Tag search that shows a simulated progress bar while the server call runs, and can be
	 * cancelled by the timeout or by the caller.
	 */
	public class SearchMediaByTagTask extends
			AsyncTask<Void, Integer, List<ImageInfo>> {

		/**
		 * Starting progress value, so the bar is not empty when the search begins.
		 */
		private static final int PROGRESS_OFFSET = 5;
		
		/**
		 * Shared between the ticker thread and the task; it is changed inside synchronized blocks
		 * on this task.
		 */
		private Integer progress;

		final PantoSearchMediaByTagAsyncTaskCallback callback;

		private String tag;
		private Date timeStamp;
		private Integer pageNo;
		private Integer size;
		/**
		 * Once true, progress updates and the finished callback are suppressed.
		 */
		private boolean isCancelled;

		SearchMediaByTagTask(PantoSearchMediaByTagAsyncTaskCallback callback,
				String tag, Date timeStamp, Integer pageNo, Integer size) {
			this.callback = callback;

			this.tag = tag;
			this.timeStamp = timeStamp;
			this.pageNo = pageNo;
			this.size = size;
			this.isCancelled = false;
		}

		@Override
		protected void onPreExecute() {

			if (callback != null) {
				// progress is set only when there is a callback, the same condition that starts
				// the ticker thread, which unboxes progress.
				this.progress = PROGRESS_OFFSET;
				callback.onSearchMediaByTagAsyncTaskStart(pageNo);
			}

		}

		@Override
		protected List<ImageInfo> doInBackground(Void... params) {
			List<ImageInfo> medias = null;

			try {
				if (callback != null) {
					// Publishes a simulated progress until the search returns or is cancelled
					Thread t = new Thread() {
						public void run() {
							// The unlocked check is only a fast exit; the same test is repeated
							// inside the lock before each tick.
							while (progress < PantoAsyncTasks.getMaxProgress() 
									&& !isCancelled) {
								synchronized (SearchMediaByTagTask.this) {
									if (progress >= PantoAsyncTasks.getMaxProgress() || isCancelled) {
										break;
									}
									// Publishes the current value and then increments it, so the
									// first update seen by the callback is PROGRESS_OFFSET.
									publishProgress(progress++);
								}
								try {
									Thread.sleep(INTERVAL);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					};
					t.start();
				}
				// Runs while the ticker thread keeps publishing; when it returns, onPostExecute
				// stops the ticker.
				medias = pantoOperations.searchMediaByTag(tag, timeStamp, pageNo, size);

			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}

			return medias;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates already queued on the UI thread are dropped once the task has been
			// cancelled.
			if(callback != null && !isCancelled){
				callback.onProgressChanged(values[0]);
			}
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result) {
			// Raising progress to the maximum under the lock ends the ticker loop at its next
			// check.
			synchronized (this) {
				progress = PantoAsyncTasks.getMaxProgress();
			}
			if (callback != null && !isCancelled) {
				callback.onSearchMediaByTagAsyncTaskFinished(result, pageNo);
			}
		}
		
		/**
		 * Used by the timeout path. It stops the ticker and tells the callback that the cancel
		 * came from the timeout (true).
		 */
		private void cancelTask() {
	        synchronized (this) {
	            this.isCancelled = true;
	            this.progress = PantoAsyncTasks.getMaxProgress();
	        }
	        if (this.callback != null) {
	            this.callback.onSearchMediaByTagAsyncTaskCancelled(this.pageNo, true);
	        }
	    }
		
		 /**
		  * Public variant for callers that abandon the search. It does the same as cancelTask but
		  * reports false, and it does not call cancel(true) on the AsyncTask.
		  */
		 public void implicitCancelTask() {
		        synchronized (this) {
		            this.isCancelled = true;
		            this.progress = PantoAsyncTasks.getMaxProgress();
		        }
		        if (this.callback != null) {
		            this.callback.onSearchMediaByTagAsyncTaskCancelled(this.pageNo, false);
		        }
		 }
	}
	
	/**
	 * Returns the running task so the caller can call implicitCancelTask on it.
	 */
	public SearchMediaByTagTask searchMeidaByTag(
			PantoSearchMediaByTagAsyncTaskCallback callback,
			String tag,
			Date timeStamp, 
			Integer pageNo, 
			Integer size){
		final SearchMediaByTagTask searchMediaByTagTask = new SearchMediaByTagTask(callback, tag, timeStamp, pageNo, size);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			searchMediaByTagTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			searchMediaByTagTask.execute();
		}
		
		// Cancels the search if it is still running after the timeout
		Handler handler=new Handler();    
        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // cancel(true) interrupts the search. AsyncTask then calls
                                // onCancelled instead of onPostExecute, so cancelTask is what sets
                                // progress to the maximum and ends the ticker. A task that already
                                // finished is left alone.
                                if(searchMediaByTagTask.getStatus() == AsyncTask.Status.RUNNING){
                                	searchMediaByTagTask.cancel(true);
                                	searchMediaByTagTask.cancelTask();
                                }
                            }
                       }, TIMEOUT);

		return searchMediaByTagTask;
	}

	/**
	 * Fetches raw media of a scope, near or not, for one page; isNearby is echoed so the caller
	 * knows which list to fill.
	 */
	private class GetJalnoTixTask extends
			AsyncTask<Void, Void, List<CurateMediaItem>> {

		final PantoGetJalnoTixAsyncTaskCallback callback;

		private Long scopeId;
		private boolean isNearby;
		private Date timeStamp;
		private Integer page;
		private Integer size;

		GetJalnoTixTask(PantoGetJalnoTixAsyncTaskCallback callback,
				Long scopeId, boolean isNearby, Date timeStamp, Integer page,
				Integer size) {
			this.callback = callback;

			this.scopeId = scopeId;
			this.isNearby = isNearby;
			this.timeStamp = timeStamp;
			this.page = page;
			this.size = size;
		}

		@Override
		protected void onPreExecute() {

			if (callback != null) {
				callback.onGetJalnoTixAsyncTaskStart();
			}

		}

		@Override
		protected List<CurateMediaItem> doInBackground(Void... params) {
			List<CurateMediaItem> medias = null;

			try {
				medias = pantoOperations.getScopeRawMedia(scopeId, isNearby, timeStamp, page, size);

			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}

			return medias;
		}

		@Override
		protected void onPostExecute(List<CurateMediaItem> result) {

			if (callback != null) {
				callback.onGetJalnoTixAsyncTaskFinished(result, isNearby);
			}

		}
	}
	
	public void getJalnoTix(PantoGetJalnoTixAsyncTaskCallback callback,
							Long scopeId, boolean isNearby,
							Date timeStamp, Integer page, Integer size){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetJalnoTixTask(callback, scopeId, isNearby, timeStamp, page, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetJalnoTixTask(callback, scopeId, isNearby, timeStamp, page, size).execute();
		}
	}
	
	/**
	 * Searches media around the location of a given media item; the page number is sent to both
	 * callbacks.
	 */
	private class SearchMediaByMediaLocationTask extends
			AsyncTask<Void, Void, List<ImageInfo>> {

		final PantoSearchMediaByMediaLocationAsyncTaskCallback callback;

		private Long mediaId;
		private Double lat;
		private Double lng;
		private Double radius;
		private Date startTime;
		private Date endTime;
		private Date timeStamp;
		private Integer page;
		private Integer size;

		SearchMediaByMediaLocationTask(
				PantoSearchMediaByMediaLocationAsyncTaskCallback callback, Long mediaId,
				Double lng, Double lat, Double radius, Date startTime, Date endTime,
				Date timeStamp, Integer page, Integer size) {
			this.callback = callback;

			this.mediaId = mediaId;
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
			this.startTime = startTime;
			this.endTime = endTime;
			this.timeStamp = timeStamp;
			this.page = page;
			this.size = size;
		}

		@Override
		protected void onPreExecute() {

			if (callback != null) {
				callback.onSearchMediaByMediaLocationAsyncTaskStart(page);
			}

		}

		@Override
		protected List<ImageInfo> doInBackground(Void... params) {
			List<ImageInfo> medias = null;

			try {
				medias = pantoOperations.searchMediaByImageLocation(mediaId, lng, lat, radius,
						startTime, endTime, timeStamp, page, size);

			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}

			return medias;
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result) {

			if (callback != null) {
				callback.onSearchMediaByMediaLocationAsyncTaskFinished(result, page);
			}

		}
	}

	public void searchMediaByMediaLocationTask(
			PantoSearchMediaByMediaLocationAsyncTaskCallback callback,
			Long mediaId, Double lng, Double lat, Double radius, Date startTime,
			Date endTime, Date timeStamp, Integer page, Integer size) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SearchMediaByMediaLocationTask(callback, mediaId, lng, lat, radius,
					startTime, endTime, timeStamp, page, size).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SearchMediaByMediaLocationTask(callback, mediaId, lng, lat, radius,
					startTime, endTime, timeStamp, page, size).execute();
		}
	}
	
	/**
	 * Public entry for SearchMediaByLocationTask; lng comes before lat in both the parameters and
	 * the server call.
	 */
	public void searchMeidaByLocation(PantoSearchMediaByLocationAsyncTaskCallback callback,
			Double lng, Double lat, Double radius, Date startTime,
			Date endTime, Date timeStamp, Long excludeScopeId, Integer page, Integer size) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SearchMediaByLocationTask(callback, lng, lat, radius, startTime,
					endTime, timeStamp, excludeScopeId, page, size).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SearchMediaByLocationTask(callback, lng, lat, radius, startTime,
					endTime, timeStamp, excludeScopeId, page, size).execute();
		}
	}

	/**
	 * Loads one scope by the id given to the constructor; the Long execute parameters are ignored.
	 */
	private class GetScopeTask extends AsyncTask<Long, Void, Scope> {

		final PantoGetScopeAsyncTaskCallback callback;

		long scopeId;

		GetScopeTask(PantoGetScopeAsyncTaskCallback callback,
				long scopeId) {
			this.callback = callback;

			this.scopeId = scopeId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Scope doInBackground(Long... params) {
			Scope scope = null;

			try {
				scope = pantoOperations.getScope(scopeId);
			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return scope;
		}

		@Override
		protected void onPostExecute(Scope scope) {
			if (callback != null) {
				callback.onGetScopeAsyncTaskFinished(scope);
			}
		}

	}

	public void getScope(PantoGetScopeAsyncTaskCallback callback, long scopeId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetScopeTask(callback, scopeId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetScopeTask(callback, scopeId).execute();
		}
	}
	
	/**
	 * Reports a media item with a reason; failures are logged and give false.
	 */
	private class ReportTask extends AsyncTask<Void, Void, Boolean> {

		final PantoReportAsyncTaskCallback callback;

		long mediaId;

		ReportReason reportReason;

		ReportTask(PantoReportAsyncTaskCallback callback, long mediaId,
				ReportReason reportReason) {
			this.callback = callback;

			this.mediaId = mediaId;
			this.reportReason = reportReason;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				success = pantoOperations.report(mediaId, reportReason);
			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (callback != null) {
				callback.onReportAsyncTaskFinished(result);
			}

		}

	}

	public void report(PantoReportAsyncTaskCallback callback,
			long mediaId, ReportReason reportReason) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ReportTask(callback, mediaId, reportReason).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ReportTask(callback, mediaId, reportReason).execute();
		}
	}
	
	/**
	 * Removes a media item from its first scope. The media object and list position are returned
	 * so the caller can update its list.
	 */
	private class RemoveMediaFromScopeTask extends AsyncTask<Void, Void, Boolean> {

		final PantoRemoveMediaFromScopeAsyncTaskCallback callback;

		private long scopeId;
		private ImageInfo media;
		private long mediaId;
		private int position;
		
		RemoveMediaFromScopeTask(PantoRemoveMediaFromScopeAsyncTaskCallback callback, ImageInfo media, int position) {
			this.callback = callback;
			// Worked example: for media whose first scope has id 12, scopeId is 12; with no
			// scopes, or a first scope without an id, scopeId is -1 and that value is sent to the
			// server.
			if (media.getScopes() != null && !media.getScopes().isEmpty() && media.getScopes().get(0).getId() != null) {
				this.scopeId = media.getScopes().get(0).getId();
			} else {
				this.scopeId = -1;
			}
			this.media = media;
			// The constructor reads media directly, so media must be non-null and carry an id.
			this.mediaId = media.getId();
			this.position = position;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// Deleting the files from the S3 bucket is switched off
			boolean removeFromS3Bucket = false;
			
			if (removeFromS3Bucket){
				try {
					AwsToken token = pantoOperations.getUserS3Token();
					AmazonS3Client s3Client = S3Utils.getS3Client(token);
					if (s3Client != null) {
						if (media.getRetina() != null && media.getRetina().getFileName() != null) {
							s3Client.deleteObject(new DeleteObjectRequest("jalnotix", media.getRetina().getFileName()));
						}
						if (media.getThumbnail() != null && media.getThumbnail().getFileName() != null) {
							s3Client.deleteObject(new DeleteObjectRequest("jalnotix", media.getThumbnail().getFileName()));
						}
					}
				} catch (AmazonServiceException ase) {
					
				} catch (AmazonClientException ace) {
					
				}catch (Exception exception){
					
				}
			}
			
			try {
				// A null client counts as failure instead of throwing inside the try.
				success = pantoOperations == null ? false : pantoOperations.removeMediaFromScope(scopeId, mediaId);
			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (callback != null) {
				callback.onRemoveMediaFromScopeAsyncTaskFinished(result, media, position);
			}
		}

	}
	
	public void removeMediaFromScope(PantoRemoveMediaFromScopeAsyncTaskCallback callback,
			ImageInfo media, int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RemoveMediaFromScopeTask(callback, media, position).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RemoveMediaFromScopeTask(callback, media, position).execute();
		}
	}

	/**
	 * Writes a user's scopes into the local database. Page 0 with a user first clears that user's
	 * scopes and stored user data before inserting the user again.
	 */
	public static class SaveScopesToSqlite extends
			AsyncTask<Void, Void, Void> {

		int pageNo = -1;

		Context context;

		ScopeUser scopeUser;

		List<Scope> scopes;

		long userId;

		public SaveScopesToSqlite(Context context, UserScopes userScopes,
				int pageNo, long userId) {
			this.context = context;
			// With null userScopes, both scopeUser and scopes stay null and doInBackground writes
			// nothing.
			if (userScopes != null) {
				this.scopeUser = userScopes.getUser();
				this.scopes = userScopes.getScopes();
			}
			this.pageNo = pageNo;
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
			try {
				// Each step has its own try, so a failed delete does not prevent the user insert.
				if (pageNo == 0 && scopeUser != null) {
					try {
						db.deleteScopes(userId);
						db.deleteOldData("scope_user", 7);
					} catch (Exception ex) {

					}
					try {
						db.insertUser(scopeUser);
					} catch (Exception ex) {

					}
				}
				if (scopes != null) {
					for (Scope scopeItem : scopes) {
						try {
							// If the scope-user link insert throws, the scope insert for that item
							// is skipped; the loop goes on with the next scope.
							db.insertScopeUser(scopeItem, scopeUser);
							db.insertScope(scopeItem);
						} catch (Exception ex) {

						}
					}
				}
			} finally {
				if (db != null) {
					db.closeDB();
				}
			}
			return null;
		}

	}

	/**
	 * Writes a page of feeds, together with their users, scopes and media, into the local
	 * database; page 0 first removes this user's stored feeds.
	 */
	public static class SaveFeedsToSqlite extends
			AsyncTask<Void, Void, Void> {

		int pageNo = -1;

		Context context;

		List<Feed> feedItems;

		long userId;

		public SaveFeedsToSqlite(Context context, List<Feed> feedItems,
				int pageNo, long userId) {
			this.context = context;
			this.feedItems = feedItems;
			this.pageNo = pageNo;
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {

			DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
			try{
				if (pageNo == 0) {
					db.deleteFeeds(userId, 40);
				}
				
				// feedItems must be non-null here; unlike SaveScopesToSqlite there is no guard for
				// a missing list.
				for (Feed feedItem : feedItems) {
					UserItem userItem = feedItem.getUser();
					if (userItem != null) {
						// Copies only id, name and avatar from the feed's UserItem into a User,
						// since insertUser takes a User.
						User user = new User();
						user.setId(userItem.getId());
						user.setName(userItem.getName());
						user.setAvatar(userItem.getAvatar());
						try {
							db.insertUser(user);
						} catch (Exception ex) {
	
						}
					}
					Scope scopeItem = feedItem.getScope();
					if (scopeItem != null) {
						try {
							db.insertScope(scopeItem);
						} catch (Exception ex) {
	
						}
					}
					// One feed row is written per media item, keyed by the media id; a failed
					// media insert skips the feed row for that item.
					for (ImageInfo imageInfo : feedItem.getMediaList()) {
						try {
							db.insertMedia(imageInfo);
							db.insertFeed(feedItem, imageInfo.getId(), userId);
						} catch (Exception ex) {
	
						}
					}
	
				}
			} finally {
				if (db != null) {
					db.closeDB();
				}
			}
			return null;
		}

	}

	/**
	 * Writes notification items and their senders to the local database; page 0 first deletes
	 * stored notification data through deleteOldData.
	 */
	public static class SaveNotificationItemsToSqlite extends
			AsyncTask<Void, Void, Void> {

		int pageNo = -1;

		Context context;

		List<NotificationItem> notificationItems;

		long userId;

		public SaveNotificationItemsToSqlite(Context context,
				List<NotificationItem> notificationItems,
				int pageNo, long userId) {
			this.context = context;
			this.notificationItems = notificationItems;
			this.pageNo = pageNo;
			this.userId = userId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
			try{
				if (pageNo == 0) {
					db.deleteOldData("notification", 7);
				}
				
				for (NotificationItem notificationItem : notificationItems) {
					UserItem userItem = notificationItem.getSender();
					if (userItem != null) {
						User user = new User();
						user.setId(userItem.getId());
						user.setName(userItem.getName());
						user.setAvatar(userItem.getAvatar());
						try {
							db.insertUser(user);
						} catch (Exception ex) {
	
						}
					}
					// The notification is inserted even when storing its sender failed.
					try {
						db.insertNotification(notificationItem);
					} catch (Exception ex) {
	
					}
				}
			} finally {
				if (db != null) {
					db.closeDB();
				}
			}
			return null;
		}

	}

	/**
	 * Writes feature images for one feature and item pair; page 0 first removes the images stored
	 * for that pair.
	 */
	public static class SaveFeatureImagesToSqlite extends
			AsyncTask<Void, Void, Void> {

		int pageNo = -1;

		Context context;

		List<ImageInfo> featureImages;

		long featureId;
		
		long featureItemId;

		public SaveFeatureImagesToSqlite(Context context,
				List<ImageInfo> featureImages, 
				int pageNo, long featureId, long featureItemId) {
			this.context = context;
			this.featureImages = featureImages;
			this.pageNo = pageNo;
			this.featureId = featureId;
			this.featureItemId = featureItemId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
			try{
				if (pageNo == 0) {
					db.deleteFeatureImages(featureId, featureItemId);
				}

				for (ImageInfo imageInfo : featureImages) {
					try {
						// Media is inserted before the link row; if it throws, the link for that
						// image is skipped.
						db.insertMedia(imageInfo);
						db.insertFeatureImages(featureId, featureItemId, imageInfo);
					} catch (Exception ex) {
		
					}
				}
			}finally {
				if (db != null) {
					db.closeDB();
				}
			}
			return null;
		}

	}

	/**
	 * Bundles the arguments of GetScopesTask so they can travel as a single AsyncTask parameter.
	 */
	public static class MeGetScopeParam {

		Context context;

		long userId;

		ShareType shareType;
		
		int pageNo;

		int pageSize;
		
		boolean refresh;

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public ShareType getShareType() {
			return shareType;
		}

		public void setShareType(ShareType shareType) {
			this.shareType = shareType;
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

		public boolean getRefresh() {
			return refresh;
		}

		public void setRefresh(boolean refresh) {
			this.refresh = refresh;
		}

		public MeGetScopeParam(Context context, long userId,
				ShareType shareType, int pageNo, int pageSize, boolean refresh) {
			this.context = context;
			this.userId = userId;
			this.shareType = shareType;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.refresh = refresh;
		}

	}

	/**
	 * Loads a page of a user's scopes by share type, live or from the database.
	 */
	private class GetScopesTask extends
			AsyncTask<MeGetScopeParam, Void, UserScopes> {

		final PantoGetScopesAsyncTaskCallback callback;

		boolean isLiveData = false;
		
		MeGetScopeParam param;

		GetScopesTask(PantoGetScopesAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected UserScopes doInBackground(MeGetScopeParam... params) {

			// Stored in a field because onPostExecute needs the page number and share type;
			// getScopes must pass a non-null parameter with a context.
			param = params[0];
			UserScopes userScopes = null;
			if (ScopeUtils.isNetworkAvailable(param.context)) { 
				isLiveData = true;
				try {
					userScopes = pantoOperations.getScopes(
							param.getUserId(), 
							param.getShareType(),
							param.getPageNo(),
							param.getPageSize());
					
				} catch (ExpiredAuthorizationException ex) {
					// Retries once after a refresh. If the refresh itself fails, this task neither
					// logs out nor disconnects, and the result stays null.
					boolean success = loginWithRefreshToken();
					if(success){
						try {
							userScopes = pantoOperations.getScopes(
									param.getUserId(), 
									param.getShareType(),
									param.getPageNo(),
									param.getPageSize());
						} catch (Exception e1) {
							logoutIgnoreException();
							disconnect();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// Offline reads ignore shareType and return the stored scopes for the user and
				// page.
				isLiveData = false;
				DatabaseHelper db = null;
				try {
					db = new DatabaseHelper(param.getContext().getApplicationContext());
					userScopes = db.getUserScopes(param.getUserId(), param.getPageNo(), param.getPageSize());
				} finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return userScopes;
		}

		@Override
		protected void onPostExecute(UserScopes result) {
			if (callback != null) {
				// pageNo and shareType are echoed along with the source flag.
				callback.onGetScopesAsyncTaskFinished(result, param.pageNo, 
						param.getShareType(), isLiveData);
			}
		}

	}

	public void getScopes(PantoGetScopesAsyncTaskCallback callback,
			MeGetScopeParam params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetScopesTask(callback).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			new GetScopesTask(callback).execute(params);
		}

	}

	/**
	 * Loads a user by id; an online result is also written to the local database so it can be read
	 * later while offline.
	 */
	private class GetUserTask extends AsyncTask<Long, Void, User> {

		final PantoGetUserAsyncTaskCallback callback;

		private Context context;
		
		GetUserTask(PantoGetUserAsyncTaskCallback callback, Context context) {
			this.callback = callback;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected User doInBackground(Long... params) {

			User user = null;
			if (ScopeUtils.isNetworkAvailable(context)) {
                try {
                    // A null user skips the database write; a database error is logged but still
                    // returns the fetched user.
                    user = pantoOperations.user(params[0]);
                    DatabaseHelper db = null;
                    try {
                        db = new DatabaseHelper(context.getApplicationContext());
                        if (user != null) {
                            db.deleteOldData("user", 7);
                            db.insertUser(user);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getLocalizedMessage(), ex);
                    } finally {
                        if (db != null) {
                            db.closeDB();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                }
			} else {
                DatabaseHelper db = null;
                try {
                    db = new DatabaseHelper(context.getApplicationContext());
                    user = db.getUser(params[0]);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                } finally {
                    if (db != null) {
                        db.closeDB();
                    }
                }
            }
			return user;
		}

		@Override
		protected void onPostExecute(User user) {

			if (callback != null) {
				callback.onGetUserAsyncTaskFinished(user);
			}

		}

	}

	public void getUser(PantoGetUserAsyncTaskCallback callback,
			Context context, long userId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetUserTask(callback, context).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, userId);
		} else {
			new GetUserTask(callback, context).execute(userId);
		}
	}

	/**
	 * Loads the signed-in user, with a single refresh-and-retry when the session has expired.
	 */
	private class CurrentUserTask extends AsyncTask<Void, Void, User> {

		final PantoCurrentUserAsyncTaskCallback callback;

		CurrentUserTask(PantoCurrentUserAsyncTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected User doInBackground(Void... params) {

			User user = null;
			
			try {
				user = pantoOperations.currentUser();
			}catch (ExpiredAuthorizationException exception) {
				boolean success = loginWithRefreshToken();
				if(success){
					try {
						user = pantoOperations.currentUser();
					} catch (Exception e) {
						logoutIgnoreException();
						disconnect();
					}
				}else{
					logoutIgnoreException();
					disconnect();
				}
			} catch (Exception ex) {

			}

			return user;
		}

		@Override
		protected void onPostExecute(User user) {

			if (callback != null) {
				callback.onCurrentUserAsyncTaskFinished(user);
			}

		}

	}

	public void currentUser(PantoCurrentUserAsyncTaskCallback callback) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CurrentUserTask(callback).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CurrentUserTask(callback).execute();
		}
	}

	/**
	 * Produces a local file for an image to share, from a cached path, a Bitmap, or a URL with a
	 * MIME type, and optionally shows a progress dialog while it works.
	 */
	private class DownloadImageTask extends
			AsyncTask<Void, Void, LocalMediaItem> {

		String cacheFilePath;
		String src;
		String ext;
		String shareText;
		Bitmap bitmap;
		boolean isShowDialog;
		DownloadImageAsyncTaskCallback callback;
		Context context;
		String message;

		/**
		 * Bitmap mode: the bitmap is saved as PNG; the url is stored but not read on this path.
		 */
		DownloadImageTask(DownloadImageAsyncTaskCallback callback, String url, Bitmap bitmap, boolean isShowDialog, Context context) {
			this.callback = callback;
			
			this.src = url;
			this.bitmap = bitmap;
			this.isShowDialog = isShowDialog;
			this.context = context;
		}

		/**
		 * URL mode: ext is a MIME type such as image/jpeg and decides the file extension.
		 */
		DownloadImageTask(DownloadImageAsyncTaskCallback callback, String url,
				String ext, String shareText, String message,
				boolean isShowDialog, Context context) {
			this.callback = callback;
			
			this.src = url;
			this.ext = ext;
			this.shareText = shareText;
			this.isShowDialog = isShowDialog;
			this.context = context;
			this.message = message;
		}

		/**
		 * Item mode: a non-null cache path in the item skips any download; a null item leaves src,
		 * ext and cacheFilePath null.
		 */
		DownloadImageTask(DownloadImageAsyncTaskCallback callback,
				WebShareMediaItem webShareMediaItem, String message,
				boolean isShowDialog, Context context) {
			this.callback = callback;
			if (webShareMediaItem != null) {

				this.src = webShareMediaItem.getUrl();
				this.ext = webShareMediaItem.getMimeType();
				this.shareText = webShareMediaItem.getShareText();
				this.cacheFilePath = webShareMediaItem.getCacheFilePath();
			}
			this.isShowDialog = isShowDialog;
			this.context = context;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {

			// The dialog is shown only when the callback is an AsyncActivity; a null or empty
			// message falls back to the web_load_image string.
			if (callback != null && isShowDialog) {
				if (callback instanceof AsyncActivity) {
					((AsyncActivity) callback).showProgressDialog(null == message || message.isEmpty() ? context.getString(R.string.web_load_image) : message);
				}
			}

		}

		@Override
		protected LocalMediaItem doInBackground(Void... voids) {

			LocalMediaItem localMediaItem = null;

            // Checked first, so a cached file wins over both bitmap and URL; its path is used as
            // both item paths with ext as the type.
            if(cacheFilePath != null) { //缓存不是null，直接获取
                localMediaItem = new LocalMediaItem(cacheFilePath,
                        cacheFilePath, ext);
            } else {
                String imageFilePath;
                // context must be non-null on every non-cached path, since the temporary file goes
                // in its cache directory.
                File outputDir = context.getCacheDir();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // A bitmap takes priority over a URL when both are present.
                    if (this.bitmap != null) {
                        imageFilePath = null;
                        File outputFile = File.createTempFile("WebLoad_"
                                + ScopeTimeUtil.GetUTCdatetimeAsCondensedString()
                                + "_", ".png", outputDir);
                        // PNG ignores the quality value, so 100 has no effect on the output.
                        this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        FileOutputStream f = null;
                        try {
                            f = new FileOutputStream(outputFile);
                            if (f != null) {
                                f.write(baos.toByteArray());
                                f.flush();
                                f.close();
                                // The path is set only after a successful write; a
                                // FileNotFoundException leaves it null while the item is still
                                // created.
                                imageFilePath = outputFile.getAbsolutePath();
                            }
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                        } finally {
                            if (f != null) {
                                f.close();
                            }
                        }

                        localMediaItem = new LocalMediaItem(imageFilePath, imageFilePath, "png");
                    } else {
                        // When there is no bitmap and ext is null, nothing is created and the
                        // callback gets null.
                        if (this.ext != null) {
                            imageFilePath = null;
                            // Worked example: ext "image/JPEG" gives "JPEG" after the last slash
                            // and ".jpeg" once lowercased; an ext without a slash is used whole,
                            // since lastIndexOf returns -1.
                            File outputFile = File.createTempFile("WebLoad_"
                                    + ScopeTimeUtil.GetUTCdatetimeAsCondensedString() + "_", "." + this.ext.substring(this.ext.lastIndexOf('/') + 1).toLowerCase(), outputDir);
                            if (this.src != null) {
                                // Only spaces are escaped: "a b.jpg" becomes "a%20b.jpg"; other
                                // characters are passed to URL as they are.
                                URL url = new URL(this.src.replaceAll(" ", "%20"));
                                InputStream in = url.openStream();
                                try {
                                    OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
                                    try {
                                        // Copies one byte per read; the buffered output stream
                                        // keeps the number of file writes low.
                                        for (int b; (b = in.read()) != -1;) {
                                            out.write(b);
                                        }
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    in.close();
                                }
                                // A null src still creates the temporary file, but leaves the path
                                // null in the returned item.
                                imageFilePath = outputFile.getAbsolutePath();
                            }

                            localMediaItem = new LocalMediaItem(imageFilePath, imageFilePath, this.ext);
                        }
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }

			return localMediaItem;
		}

		@Override
		protected void onPostExecute(LocalMediaItem result) {

			if (callback != null) {
				// The dialog is dismissed under the same condition that showed it, before the
				// callback runs.
				if (isShowDialog && callback instanceof AsyncActivity) {
					((AsyncActivity) callback).dismissProgressDialog();
				}
				callback.onDownloadImageAsyncTaskFinished(result, shareText);
			}
		}

	}

	public void downloadImage(
			DownloadImageAsyncTaskCallback callback, String url, Bitmap bitmap, boolean isShowDialog, Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DownloadImageTask(callback, url, bitmap, isShowDialog, context).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DownloadImageTask(callback, url, bitmap, isShowDialog, context).execute();
		}
	}

	public void downloadImage(DownloadImageAsyncTaskCallback callback,
			Context context, String url, String ext, String shareText,
			String message, boolean isShowDialog) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DownloadImageTask(callback, url, ext, shareText, message,
					isShowDialog, context).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DownloadImageTask(callback, url, ext, shareText, message,
					isShowDialog, context).execute();
		}
	}

	public void downloadImage(DownloadImageAsyncTaskCallback callback,
			Context context, WebShareMediaItem webShareMediaItem,
			String message, boolean isShowDialog) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DownloadImageTask(callback, webShareMediaItem, message,
					isShowDialog, context).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DownloadImageTask(callback, webShareMediaItem, message,
					isShowDialog, context).execute();
		}

	}
	
	/**
	 * Asks the server for versions newer than the installed build on the Android platform; returns
	 * null when offline or when anything throws.
	 */
	private class CheckUpdatesTask extends AsyncTask<Void,Void,List<Version>> {
		
		final PantoCheckUpdatesAsyncTaskCallback callback;
		
		private String currentVersion;
		private Context context;
		
		CheckUpdatesTask(Context context, PantoCheckUpdatesAsyncTaskCallback callback) {
			this.context = context;
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected List<Version> doInBackground(Void... nothing) {
			
			List<Version> result = null;
			if(context != null && ScopeUtils.isNetworkAvailable(context)) {
				try {
					// Worked example: versionCode 42 is sent as the string "42".
					int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					currentVersion = versionCode + "";
					if (pantoOperations != null) {
                        result = pantoOperations.checkUpdates(currentVersion, PlatformType.ANDROID);
					}
				} catch (Exception exception) {
                    Log.e(TAG, exception.getLocalizedMessage(), exception);
				}
			}
			return result;
		}
		
		@Override    
		protected void onPostExecute(List<Version> result) {
			if(callback != null){
				callback.onCheckUpdatesAsyncTaskFinished(result);
			}
	     }

	}
	
	public void checkUpdates(Context context, PantoCheckUpdatesAsyncTaskCallback callback) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new CheckUpdatesTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new CheckUpdatesTask(context, callback).execute();
		}
	}

	/**
	 * Loads a page of images for one feature item, live or from the local database, and reports
	 * the source.
	 */
	private class GetFeatureImagesTask extends AsyncTask<Void, Void, List<ImageInfo>>{

		final PantoGetFeatureImagesAsyncTaskCallback callback;
		
		private Context context;
		
		private Long featureId;
		
		private Long featureItemId;
		
		private Date timeStamp;
		
		private Integer page;
		
		private Integer size;

		boolean isLiveData = false;
		
		private boolean hasPantoClientException;
		
		GetFeatureImagesTask(Context context,
				PantoGetFeatureImagesAsyncTaskCallback callback,
				Long featureId, 
				Long featureItemId,
				Date timeStamp, 
				Integer page, 
				Integer size) {
			this.context = context;
			this.callback = callback;
			this.featureId = featureId;
			this.featureItemId = featureItemId;
			this.timeStamp = timeStamp;
			this.page = page;
			this.size = size;
			this.hasPantoClientException = false;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<ImageInfo> doInBackground(Void... params) {
			List<ImageInfo> imageInfos = null;
			if(ScopeUtils.isNetworkAvailable(context)){
				isLiveData = true;
				try {
					// A null client yields null rather than an exception; a PantoClientException
					// only sets the flag, while other errors are logged.
					imageInfos = pantoOperations == null ? null : pantoOperations.getFeatureImages(featureId, 
							featureItemId, timeStamp, page, size);
				}catch (PantoClientException exception) {
					this.hasPantoClientException = true;
				} catch (Exception ex) {
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
				}
			}else{
				isLiveData = false;
				DatabaseHelper db = null;
				try {
					db = new DatabaseHelper(context.getApplicationContext());
					imageInfos = db.getFeatureImages(featureId,featureItemId, page, size);
				} finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return imageInfos;
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result) {
			if(callback != null){
				callback.onGetFeatureImagesAsyncTaskFinished(result, page, isLiveData);
			}
		}
	}
	
	public void getFeatureImages(Context context, 
			PantoGetFeatureImagesAsyncTaskCallback callback,
			Long featureId, 
			Long featureItemId,
			Date timeStamp, 
			Integer page, 
			Integer size){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new GetFeatureImagesTask(context, callback, featureId, featureItemId, timeStamp, page, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new GetFeatureImagesTask(context, callback, featureId, featureItemId, timeStamp, page, size).execute();
		}
	}

	/**
	 * Checks whether the stored session still works by loading the current user, handing both the
	 * user and any error to the callback.
	 */
	private class CheckTokenTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Stays null on success and on the offline path; otherwise it holds the last error seen.
		 */
		private Exception exception;
		final PantoCheckTokenAsyncTaskCallback callback;
		private Context context;
		private long userId;

		CheckTokenTask(PantoCheckTokenAsyncTaskCallback callback, Context context, long userId) {
			this.callback = callback;
			this.context = context;
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Declared as User, which AsyncTask accepts for its Object result type; onPostExecute
		 * receives it as Object.
		 */
		@Override
		protected User doInBackground(Void... params) {

			User user = null;

			if (ScopeUtils.isNetworkAvailable(context)) {
				try {
					user = pantoOperations.currentUser();
				} catch (ExpiredAuthorizationException ex) {
					// The callback receives the expired-authorization error unless the refresh and
					// retry succeed.
					exception = ex;
					boolean success = loginWithRefreshToken();
					if(success){
						try {
							user = pantoOperations.currentUser();
							// Cleared only after the retry succeeds, so a failed refresh reports
							// the original expiry exception.
							exception = null;
						} catch (Exception e) {
							logoutIgnoreException();
							disconnect();
						}
					}else{
						logoutIgnoreException();
						disconnect();
					}
				} catch (HttpClientErrorException ex) {
					exception = ex;
				} catch (Exception ex) {
					exception = ex;
				}
			} else {
				// Offline, the cached user for userId is returned with no exception, so the
				// session is treated as valid without contacting the server.
				DatabaseHelper db = null;
				try {
					db = new DatabaseHelper(context.getApplicationContext());
					user = db.getUser(userId);
				} finally{
					if (db != null) {
						db.closeDB();
					}
				}
			}
			return user;
		}

		@Override
		protected void onPostExecute(Object user) {

			if (callback != null) {
				callback.onCheckTokenAsyncTaskFinished(user, this.exception);
			}

		}
	}
	
	public void checkToken(PantoCheckTokenAsyncTaskCallback callback, Context context, long userId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CheckTokenTask(callback, context, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CheckTokenTask(callback, context, userId).execute();
		}
	}
	
	/**
	 * Tries to replace the expired Panto session with a new one, using the stored refresh token.
	 * It returns false without any network call when "JalnoTixPrefsFile" holds no refresh token.
	 * It also returns false when the grant, the repository or the factory is missing, or when any
	 * step throws. On success the repository holds only the new connection and pantoOperations
	 * points at its API. The refresh token and expiry from the new grant are written back.
	 */
	private boolean loginWithRefreshToken(){
		boolean success = false;
		SharedPreferences settings = getApplicationContext().getSharedPreferences(
				"JalnoTixPrefsFile", 0);
		
		String refreshToken = settings.getString("refresh_token", null);
		
		if(refreshToken != null){
			
			// Both fields are overwritten from MainApplication each time a refresh is attempted.
			connectionRepository = getApplicationContext().getConnectionRepository();
			
			connectionFactory = getApplicationContext().getPantoConnectionFactory();
			
			String baseurl = getApplicationContext().getString(R.string.base_uri);
			
			// Worked as a network call made with the stored refresh token; a null grant ends the
			// method with false before any disconnect.
			AccessGrant grant = SignupUtil.loginWithRefreshToken(baseurl, refreshToken);
			
			if(grant != null && connectionRepository != null
					&& connectionFactory != null){
				try {
					// Built before disconnect, so if creating the connection throws, the old
					// primary connection and the preferences are left untouched.
					Connection<PantoOperations> con = connectionFactory.createConnection(grant);
					
					// disconnect also clears the default shared preferences, including the AWS
					// credentials kept there. The refresh token lives in the separately named
					// "JalnoTixPrefsFile", so the settings editor below still writes to a file
					// that was not cleared.
					disconnect();
					
					connectionRepository.addConnection(con);
					
					// Must follow addConnection, since initPantoOperation reads the primary
					// connection from the repository.
					initServiceBinding();
					
					SharedPreferences.Editor editor = settings.edit();
					
					editor.putString("refresh_token", grant.getRefreshToken());
					editor.putLong("expires_in", grant.getExpireTime());
					
					// commit writes synchronously, so the new refresh token is stored before the
					// retried call begins.
					editor.commit();
					
					success = true;
				} catch (Exception exception) { 
					Log.e(TAG, "token refresh: " + exception, exception);
				}
			}
		}
		return success;
	}
	
	/**
	 * Rebinds pantoOperations to the repository's current primary connection.
	 */
	private void initServiceBinding() {
		initPantoOperation();
	}
	
	private void initPantoOperation() {
		
		try {
			// With no primary connection, pantoOperations keeps its old value; lookup errors are
			// swallowed.
			if (getApplicationContext()
					.getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class) != null) {
				pantoOperations = getApplicationContext()
						.getConnectionRepository()
						.findPrimaryConnection(PantoOperations.class).getApi();
			}
		} catch (Exception ex) {

		}

	}
	
	/**
	 * All repository, factory and preference access goes through the MainApplication returned
	 * here.
	 */
	private MainApplication getApplicationContext(){
		return MainApplication.getContext();
	}

	/**
	 * Two independent steps: remove the primary connection, then clear AWS credentials and every
	 * default preference. A failure in the first does not stop the second.
	 */
	private void disconnect(){
		try{
			Connection<PantoOperations> connection = getApplicationContext()
					.getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class);
			if (connection != null) {
				getApplicationContext().getConnectionRepository()
						.removeConnection(connection.getKey());
			}
		} catch(Exception exception) {
			
		}
		try{
			SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			AmazonSharedPreferencesWrapper.clearCredentials(savedValues);
			SharedPreferences.Editor editor = savedValues.edit();
			editor.clear();
			editor.commit();
		} catch(Exception exception) {
			
		}
	}
	
	/**
	 * Calls logout on the current client and swallows any error, including a null client.
	 */
	private void logoutIgnoreException(){
    	try {
			pantoOperations.logout();
		}catch(Exception exception) {
			
		}
    }
	
	/**
	 * Links an external provider account using its id and token; errors are logged and reported as
	 * false.
	 */
	private class BindAccountTask extends AsyncTask<Void, Void, Boolean> {

		final PantoBindAccountAsyncTaskCallback callback;
		ServiceProvider provider;
		String providerId;
		String providerToken;
		
		BindAccountTask(PantoBindAccountAsyncTaskCallback callback, ServiceProvider provider, String providerId, String providerToken) {
			this.callback = callback;
			this.provider = provider;
			this.providerId = providerId;
			this.providerToken = providerToken;
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean result = false;
			try {
				result = pantoOperations.bindAccount(provider, providerId, providerToken);
			} catch (Exception ex) { 
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if (callback != null) {
				callback.onBindAccountAsyncTaskFinished(result);
			}
		}
	}
	
	public void bindAccount(PantoBindAccountAsyncTaskCallback callback, ServiceProvider provider, String providerId,
			String providerToken) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new BindAccountTask(callback, provider, providerId, providerToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new BindAccountTask(callback, provider, providerId, providerToken).execute();
		}
	}
	
	/**
	 * Unlinks a provider account. Only provider is sent to the server; providerId and
	 * providerToken are not passed in.
	 */
	private class UnbindAccountTask extends AsyncTask<Void, Void, Boolean> {

		final PantoUnbindAccountAsyncTaskCallback callback;
		ServiceProvider provider;
		String providerId;
		String providerToken;
		
		UnbindAccountTask(PantoUnbindAccountAsyncTaskCallback callback, ServiceProvider provider) {
			this.callback = callback;
			this.provider = provider;
			this.providerId = providerId;
			this.providerToken = providerToken;
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean result = false;
			try {
				result = pantoOperations.unBindAccount(provider);
			} catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if (callback != null) {
				callback.onUnbindAccountAsyncTaskFinished(result);
			}
		}

	}
	
	/**
	 * Starts UnbindAccountTask for the given provider on the shared executor rule.
	 */
	public void unbindAccount(PantoUnbindAccountAsyncTaskCallback callback, ServiceProvider provider) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UnbindAccountTask(callback, provider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UnbindAccountTask(callback, provider).execute();
		}
	}
}
