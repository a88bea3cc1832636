/*
 * Lets the user add a media item to one of their own upload scopes and reports the outcome to the
 * calling screen. onCreate reads the media details, ids and counters from the intent and sets up
 * three image display styles. It also wires a paging scroll listener that fetches the user's
 * upload scopes in pages of mPageSize on a background task and appends them to the list. Tapping a
 * scope records its position, and tapping the media image toggles whether it is included. Rescope
 * is enabled only while a scope is selected and the image is checked. Pressing it calls
 * addMediaToScope in the background: success returns an incremented rescope count as the activity
 * result, and failure shows a toast.
 */
package com.jalnotix.android.activity.rescope;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedVignetteBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.activity.report.ReportMediaActivity;
import com.jalnotix.android.customview.TintableImageView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class RescopeMediaActivity extends AbstractAsyncActivity {
	protected static final String TAG = ReportMediaActivity.class.getSimpleName();
	private ImageInfo mMediaDetails;
	private long mMediaScopeId;
	private String mMediaUrl;
	private long mUserId;
	private TextView mCancel;
	private TextView mRescope;
	private ImageView mBlurBackground;
	private ListView mScopesListView;
	private ScopesListViewAdapter mScopesListAdapter;
	private TintableImageView mMediaImageView;
	private ImageView mMediaImageViewCheckmark;
	private ArrayList<ScopeBase> mScopeItems;
	/**
	 * The rescope count passed in by the caller; onPostRescope returns it plus one.
	 */
	private int mRescopeCount = 0;
	/**
	 * The media's position in the caller's list, sent back unchanged in the result intent.
	 */
	private int mMediaPosition = 0;

	private DisplayImageOptions mDisplayOptionsMedia;
	private DisplayImageOptions mDisplayOptionsScope;
	private DisplayImageOptions mDisplayOptionsBlurBackground;
	private ImageLoader mImageLoader;
	private ArrayList<Scope> mScopes = new ArrayList<Scope>();
	/**
	 * Row index into mScopeItems, or -1 while nothing is selected. The Rescope click handler
	 * checks it against the list size before use.
	 */
	private int mSelectedScopePosition = -1;
	/**
	 * Starts true, so choosing any scope is enough to enable Rescope until the image is tapped.
	 */
	private boolean mImageChecked = true;
	private int mPageSize = 24;
	private PantoOperations pantoOperations;

	@Override
	public void onStop() {
		super.onStop();
		
		// Stop Flurry monitoring
		FlurryAgent.onEndSession(this);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		// Start Flurry monitoring
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing 0 for both animations shows the activity with no transition.
		this.overridePendingTransition(0, 0);

		setContentView(R.layout.rescope_media_activity_layout);
		// If this throws, pantoOperations stays null. Each background task's catch then turns its
		// call into a false or null result.
		try {
			// Get API proxy for client
			this.pantoOperations = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		Intent intent = getIntent();
		mMediaDetails = (ImageInfo) intent.getSerializableExtra("MediaDetails");
		// Missing extras fall back to the fields' current values, so the ids, count and position
		// stay 0.
		mMediaScopeId = intent.getLongExtra("MediaScopeId", mMediaScopeId);
		mUserId = intent.getLongExtra("ScopeUserId", mUserId);
		mMediaUrl = intent.getStringExtra("MediaUrl");
		mRescopeCount = intent.getIntExtra("RescopeCount", mRescopeCount);
		mMediaPosition = intent.getIntExtra("RescopeMediaPosition", mMediaPosition);

		mBlurBackground = (ImageView) findViewById(R.id.rescope_media_blur_background);
		mScopesListView = (ListView) findViewById(R.id.rescope_scope_list);
		mMediaImageView = (TintableImageView) findViewById(R.id.rescope_media_image);
		mMediaImageViewCheckmark = (ImageView) findViewById(R.id.rescope_media_image_checkmark);
		mCancel = (TextView) findViewById(R.id.rescope_media_cancel);
		mRescope = (TextView) findViewById(R.id.rescope_media_rescope);

		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

		// Main media image: RGB_565 uses two bytes per pixel instead of four, images are cached on
		// disk only, and a 30 ms fade-in is used. onResume loads with these options.
		mDisplayOptionsMedia = new DisplayImageOptions.Builder().showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray).showImageOnFail(R.color.lightergray)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(30))
				.handler(new Handler()).build();

		// Scope list thumbnails use the same decoding, drawn with 5 dp rounded corners converted
		// to pixels for the device density and a 1 pixel margin.
		mDisplayOptionsScope = new DisplayImageOptions.Builder().showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray).showImageOnFail(R.color.lightergray)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedVignetteBitmapDisplayer(ScopeUtils.convertDpToPixel(5, getBaseContext()), 1))
				.handler(new Handler()).build();

		// Background source: it shows a transparent drawable until loaded, and decoding with
		// power-of-two subsampling produces a smaller bitmap before the blur.
		mDisplayOptionsBlurBackground = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent64)
				.showImageForEmptyUri(R.drawable.transparent64).showImageOnFail(R.drawable.transparent64)
				.resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// Each page the listener asks for becomes one GetUploadScopesTask with that page number
		// and mPageSize. Nothing else here starts a fetch, so the scope list fills only through
		// this listener.
		mScopesListView.setOnScrollListener(new EndlessScrollListener(2) {

			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				getUploadScopes(new GetUploadScopesParam(page, mPageSize));
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

		});

		mScopeItems = new ArrayList<ScopeBase>();
		mScopesListAdapter = new ScopesListViewAdapter(this, mScopeItems, mDisplayOptionsScope);
		mScopesListView.setAdapter(mScopesListAdapter);

		mScopesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Records the row, and enables Rescope only if the image is also checked. This
				// keeps the button on exactly when both conditions hold.
				selectedItemView.setSelected(true);
				mSelectedScopePosition = position;
				if (!mRescope.isEnabled() && RescopeMediaActivity.this.mImageChecked)
					mRescope.setEnabled(true);
			}
		});

		mMediaImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unchecking hides the checkmark and disables Rescope. Rechecking re-enables it
				// only when a scope has already been chosen.
				if (mImageChecked) {
					mImageChecked = false;
					mMediaImageViewCheckmark.setVisibility(View.GONE);
					mRescope.setEnabled(false);
				} else {
					mImageChecked = true;
					mMediaImageViewCheckmark.setVisibility(View.VISIBLE);
					if (mSelectedScopePosition >= 0 && !mRescope.isEnabled())
						mRescope.setEnabled(true);
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mRescope.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guards against no selection and against a position past the end of the list. The
				// request pairs the chosen scope's id with this media's mMediaScopeId.
				if (mScopeItems != null && mSelectedScopePosition >= 0 && mScopeItems.size() > mSelectedScopePosition) {
					rescopeMedia(new RescopeParam(mScopeItems.get(mSelectedScopePosition).getId(), RescopeMediaActivity.this.mMediaScopeId));
				}
			}
		});

		// The blurred background comes from the thumbnail, not mMediaUrl. It is skipped when the
		// details or the thumbnail are missing.
		if (mMediaDetails != null && mMediaDetails.getThumbnail() != null && mImageLoader != null) {
			mImageLoader.displayImage(mMediaDetails.getThumbnail().getUrl(), mBlurBackground,
					mDisplayOptionsBlurBackground, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String ImageUrl, View view, final Bitmap loadedImage) {
							// The new thread only posts a Runnable back with runOnUiThread, so the
							// copy and the blur still run on the main thread.
							Thread t = new Thread() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (loadedImage != null) {
												float blurRadius = 8;
												float blurDecay = 3;
												int width = loadedImage.getWidth();
												int height = loadedImage.getHeight();
												// Blurs a full-size copy of the loaded bitmap with
												// radius 8 and decay 3, and shows it in place of the
												// plain thumbnail.
												mBlurBackground.setImageBitmap(ScopeUtils.scaledBlurBitmap(
														Bitmap.createBitmap(loadedImage, 0, 0, width, height),
														blurRadius, blurDecay));
											}
										}
									});
								}
							};

							t.start();
						}
					});

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Works out the button state again from the kept selection and check flag, so it matches
		// them after the screen returns.
		if (mSelectedScopePosition >= 0 && mImageChecked)
			mRescope.setEnabled(true);
		else
			mRescope.setEnabled(false);

		// The main image loads here rather than in onCreate, so it is requested again on every
		// resume.
		ImageLoader imageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
		if (imageLoader != null) {
			imageLoader.displayImage(mMediaUrl, mMediaImageView, mDisplayOptionsMedia);
		}
	}

	void getUploadScopes(GetUploadScopesParam param) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetUploadScopesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new GetUploadScopesTask().execute(param);
		}
	}

	private void addMoreScopes(List<ScopeBase> scopeItems) {
		// Null or empty pages are ignored. Otherwise items go onto the same list the adapter was
		// built with, and the adapter is refreshed.
		if (mScopeItems != null && scopeItems != null && !scopeItems.isEmpty()) {
			mScopeItems.addAll(scopeItems);
			updateScopeList();
		}
	}

	private void updateScopeList() {
		if (mScopesListAdapter != null && mScopeItems != null)
			mScopesListAdapter.updateScopeItems(mScopeItems);
	}

	void rescopeMedia(RescopeParam param) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RescopeMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new RescopeMediaTask().execute(param);
		}
	}

	/**
	 * On success, returns RESULT_OK with the incremented count (3 passed in becomes 4) and the
	 * unchanged position, then closes. On failure the screen stays open for another try.
	 */
	private void onPostRescope(boolean result) {
		if (result) {
			Intent _result = new Intent();
			_result.putExtra("ResultActivityResult", 0);
			_result.putExtra("RescopeCount", getRescopeCount() + 1);
			_result.putExtra("RescopeMediaPosition", mMediaPosition);

			setResult(RESULT_OK, _result);

			finish();
		} else {
			Toast.makeText(this, "rescope failed!", Toast.LENGTH_LONG).show();
		}
	}

	private int getRescopeCount() {
		return mRescopeCount;
	}

	protected void IncrementRescopeCount() {
		mRescopeCount++;
	}

	protected int getSelectedScopePosition() {
		return mSelectedScopePosition;
	}

	class RescopeParam {
		long scopeId;
		long mediaId;

		/**
		 * The order is scope id first, then media id, matching how the Rescope click builds it and
		 * how RescopeMediaTask passes them to addMediaToScope.
		 */
		public RescopeParam(long scopeId, long mediaId) {
			this.mediaId = mediaId;
			this.scopeId = scopeId;
		}

		public long getScopeId() {
			return scopeId;
		}

		public void setScopeId(long scopeId) {
			this.scopeId = scopeId;
		}

		public long getMediaId() {
			return mediaId;
		}

		public void setMediaScopeId(long mediaId) {
			this.mediaId = mediaId;
		}

	}

	class GetUploadScopesParam {
		int pageNo;
		int pageSize;

		public GetUploadScopesParam(int pageNo, int pageSize) {
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}
	}

	private class RescopeMediaTask extends AsyncTask<RescopeParam, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(RescopeParam... params) {
			try {
				// Any exception, including one from a null pantoOperations, is logged and returned
				// as false, so onPostRescope shows the failure toast.
				return pantoOperations.addMediaToScope(params[0].scopeId, params[0].mediaId);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onPostRescope(result != null ? result.booleanValue() : false);
		}

	}

	private class GetUploadScopesTask extends AsyncTask<GetUploadScopesParam, Void, List<ScopeBase>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<ScopeBase> doInBackground(GetUploadScopesParam... params) {
			try {
				// Fetches one page of upload scopes. An error yields null, which onPostExecute
				// ignores, so a failed page adds nothing.
				return pantoOperations.getMyUploadScopes(params[0].pageNo, params[0].pageSize);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<ScopeBase> result) {
			if (result != null && !result.isEmpty()) {
				addMoreScopes(result);
			}
		}
	}
}
