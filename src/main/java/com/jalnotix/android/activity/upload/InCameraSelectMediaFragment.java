/*
 * Shows the device's album thumbnails in a grid and reports the user's choices to the host
 * activity, which must implement OnInCameraSelectMediaFragmentListener. onAttach binds the host as
 * mCallback before onCreate runs. In onCreate, init loads every thumbnail into entries and hands
 * the list to the host. The grid adapter starts empty and is fed from entries one page of
 * mPageSize items at a time as the user scrolls to the end; mLoadedPage, mLastPage and
 * mHasRequestedMore hold the paging state between calls. A tap sends the item's path and position
 * to the host, and the cancel button or the back key asks it to return to the camera.
 */
package com.jalnotix.android.activity.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class InCameraSelectMediaFragment extends Fragment {

	public static final String TAG = InCameraSelectMediaFragment.class
			.getSimpleName();

	private long mMediaScopeId = 0;
	private long mScopeId = 0;

	protected TextView mSelectMedia;
	protected ImageView mSelectMediaCancel;
	protected ImageView mSelectMediaUpload;
	protected GridView mSelectMediaGridView;
	protected TextView mUploadSelectMedia;
	protected RelativeLayout mUploadActionBar;
	protected SelectMediaToUploadImageAdapter mImageAdapter;

	protected Intent mIntent;
	protected Intent mServiceIntent;
	private Context mContext;
	private User mCurrentUser;
	private long mMyUserId;
	private ImageLoader mImageLoader;
	private PantoOperations scopeOperations;
	private String mScopeDescriptionText;
	private String mScopeNameText;
	private long mLikeCount = 0;

	private ScopeBase mScopeItem;

	protected DisplayImageOptions mDisplayOptions;

	/**
	 * Paging state shared by the scroll listener and onLoadMoreItems: mLoadedPage is the index of
	 * the next page to copy and mPageSize the number of items per page.
	 */
	private boolean mLastPage = false;
	private boolean mHasRequestedMore = false;
	private int mLoadedPage = 0;
	private int mPageSize = 50;

	/**
	 * Full thumbnail list from init; the grid shows only what onLoadMoreItems has copied from it
	 * into the adapter.
	 */
	protected List<LocalMediaItem> entries = new ArrayList<LocalMediaItem>();
	/**
	 * Shared with the adapter; updateUploadTitle counts its entries to pick the title text.
	 */
	protected List<String> mediaToBeUploaded = new ArrayList<String>();

	protected ArrayList<LocalMediaItem> imagesToShow = new ArrayList<LocalMediaItem>();
	private ShareType mCurrentShareType = ShareType.PUBLIC;
	private boolean mHasUpdate = false;
	private ArrayList<Long> mInviteList = new ArrayList<Long>();

	/**
	 * Host activity, set in onAttach; the click, cancel and back handlers skip the call when it is
	 * null.
	 */
	OnInCameraSelectMediaFragmentListener mCallback;

	// Container Activity must implement this interface
	public interface OnInCameraSelectMediaFragmentListener {
		void onMediaSelected(String path, int position);

		void onGetAlbumThumbnails(List<LocalMediaItem> entries);

		/**
		 * Requested by both the cancel button and the back key.
		 */
		void onBackToCamera();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getBaseContext();
		mIntent = getActivity().getIntent();
		mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());

		// The default avatar shows while loading, for an empty URI and on failure; RGB_565 uses 2
		// bytes per pixel instead of 4, images are cached on disk only, and EXIF orientation is
		// applied.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true).handler(new Handler()).build();

		// Runs after onAttach, so mCallback is already set when init reports the thumbnails.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.in_camera_select_media_to_upload_fragment,
				container, false);
		mSelectMediaCancel = (ImageView) v.findViewById(R.id.upload_media_cancel);
		mSelectMediaGridView = (GridView) v.findViewById(R.id.upload_media_GridView);
		// The adapter starts with the empty imagesToShow list; pages are added later through
		// addEntries.
		mImageAdapter = new SelectMediaToUploadImageAdapter(mContext, imagesToShow, mediaToBeUploaded);

		mSelectMediaGridView.setAdapter(mImageAdapter);

		mSelectMediaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				LocalMediaItem mediaItem = mImageAdapter == null ? null
						: mImageAdapter.getItem(position);

				if (mediaToBeUploaded != null && mediaItem != null) {
					String mUri = mediaItem.getFullImagePath();
					if (mUri.startsWith("file://")) {
						mUri = mUri.substring(7);
					}

					if (mCallback != null)
						mCallback.onMediaSelected(mUri, position);
				}
			}
		});

		mSelectMediaCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        if (mCallback != null) {
          mCallback.onBackToCamera();
        }
			}
		});

		mSelectMediaGridView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Pausing the loader during a fling avoids decoding images that only
						// scroll past; every other scroll state resumes it.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
							if (mImageLoader != null) {
								mImageLoader.pause();
							}
						} else {
							if (mImageLoader != null) {
								mImageLoader.resume();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// We are currently loading more data
						if (mHasRequestedMore || entries == null)
							return;

						// Check if current scroll is at the end
						int lastInScreen = firstVisibleItem + visibleItemCount;
						// An empty grid gives 0 + 0 >= 0, so the first page loads on the first
						// onScroll call.
						if (lastInScreen >= totalItemCount) {
							if (mLastPage)
								return;
							mHasRequestedMore = true;
							// The post-increment passes the current index, so the first call loads
							// page 0 (items 0-49) and the next call page 1 (items 50-99).
							onLoadMoreItems(mLoadedPage++, mPageSize);
						} else {
							// Leaving the end clears mLastPage, so reaching the end again requests
							// the next page index once more.
							mLastPage = false;
						}

					}
				});

		return v;
	}

	// Container Activity must implement this interface
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			mCallback = (OnInCameraSelectMediaFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's name, so a host without the interface fails at attach
			// time with a clear message.
			throw new ClassCastException(activity.toString()
					+ " must implement OnInCameraSelectMediaFragmentListener");
		}
	}

	protected void init() {
		// Loads the complete list at once; paging only limits how much of it reaches the adapter.
		entries = ScopeUtils.getAlbumThumbnails(getActivity());
		if (mCallback != null)
			mCallback.onGetAlbumThumbnails(entries);
	}

	/**
	 * Copies entries from index pageLoaded*pageSize up to (pageLoaded+1)*pageSize - 1. With 120
	 * entries, page 2 copies 100-119, then reaches index 120 and sets mLastPage. A page that
	 * starts past the end copies nothing and leaves the adapter unchanged.
	 */
	private void onLoadMoreItems(int pageLoaded, int pageSize) {

		ArrayList<LocalMediaItem> newEntries = new ArrayList<LocalMediaItem>();
		for (int i = pageLoaded * pageSize; i < ((pageLoaded + 1) * pageSize); i++) {
			if (i >= entries.size()) {
				mLastPage = true;
				break;
			} else {
				newEntries.add(entries.get(i));
			}
		}

		if (!newEntries.isEmpty()) {
			if (mImageAdapter != null)
				mImageAdapter.addEntries(newEntries);

		}
		// Loading is synchronous, so the guard is cleared here, ready for the next scroll to the
		// end.
		mHasRequestedMore = false;

	}

	/**
	 * For more than one item it uses the plural string, for exactly one the singular string, and
	 * for none the prompt string; the upload button is visible only while something is selected.
	 */
	private void updateUploadTitle() {
		int attachedMediaSize = mediaToBeUploaded.size();
		mSelectMedia
				.setText(attachedMediaSize > 0 ? (attachedMediaSize > 1 ? attachedMediaSize
						+ " "
						+ getResources()
								.getString(
										R.string.upload_media_activity_photos_selected)
						: attachedMediaSize
								+ " "
								+ getResources()
										.getString(
												R.string.upload_media_activity_photo_selected))
						: getResources().getString(
								R.string.upload_media_activity_select_photos));

		mSelectMediaUpload.setVisibility(attachedMediaSize > 0 ? View.VISIBLE : View.INVISIBLE);

	}


	/**
	 * Not a Fragment callback; it returns true for every key code, and only the back key triggers
	 * onBackToCamera.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK: {
      if (mCallback != null) {
        mCallback.onBackToCamera();
      }
			break;
		}
		default: {
			break;
		}
		}

		return ret;
	}

}
