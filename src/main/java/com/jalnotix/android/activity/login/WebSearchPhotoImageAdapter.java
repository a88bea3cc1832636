/*
 * Supplies grid cells for a map of web media items, each cell showing a square image that the
 * shared image loader fetches lazily from the item's URL. Cells are reused through a holder stored
 * as the view tag. A cell starts a new load only when its URL changed or it has no drawable. Count
 * and items come from the map by index, and clear() empties that same map and refreshes the grid.
 */
package com.jalnotix.android.activity.login;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.ImageView.SquareImageView;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.utils.ScopeImageUtils;

/**
 * View Adapter for populating Web Search images in a Grid View,
 * performs lazy image loading.
 */
public class WebSearchPhotoImageAdapter extends BaseAdapter {
	
	private static final String TAG = WebSearchPhotoImageAdapter.class.getSimpleName();
	protected ImageLoader mImageLoader;
	protected LayoutInflater mLayoutInflater;
	protected DisplayImageOptions mDisplayOptions;
	private Context mContext;
	/**
	 * Found under rootView in the constructor; stays null when rootView is null.
	 */
	private GridView multiItemGridView;
	private boolean hasImageInfoClicked = false;
	private ArrayMap<String, WebShareMediaItem> entries;
	
	// Hold a reference to the current animator.
    private Animator mCurrentAnimator;
    
    // Animation duration, in milliseconds.
    private int mShortAnimationDuration = 500;
    private View rootView;
    private Dialog parentDialog;

	protected static class ViewHolder {
		TextView text;
		SquareImageView image;
		String lastImageUrl;
		/**
		 * Set only when the cell is first inflated, so after reuse it keeps the position it was
		 * created for.
		 */
		int position;
	}
	
	@SuppressWarnings("deprecation")
	public WebSearchPhotoImageAdapter(Context context, ArrayMap<String, WebShareMediaItem> entries, View rootView, Dialog parentDialog) {
		this.mContext = context;
		this.entries = entries;
		this.rootView = rootView;
		this.parentDialog = parentDialog;
		this.mLayoutInflater = LayoutInflater.from(context);
		if(rootView != null)
			multiItemGridView = (GridView) rootView.findViewById(R.id.dialog_cluster_items_gridview);
		mImageLoader = ScopeImageUtils.getImageLoader(context);

		// Gray placeholders for loading, empty URI and failure, disk-only caching and RGB_565
		// decoding. Callbacks go through a Handler bound to the constructing thread's looper.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray)
				.showImageOnFail(R.color.lightergray)
				.resetViewBeforeLoading(false)  // default
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;	
		// A null item leaves the cell as it is, so a reused cell keeps its previous image and text
		// visibility.
		final WebShareMediaItem mediaItem = getItem(position);
		if (convertView == null) {
			// Inflating with no parent means the cell root's layout_ attributes are not applied
			// here.
			convertView = mLayoutInflater.inflate(R.layout.selection_grid_single_cell, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.grid_text);
			holder.image = (SquareImageView) convertView.findViewById(R.id.grid_image);
			holder.position = position;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(mediaItem != null) {
			// The grid text is hidden whenever an item exists.
			holder.text.setVisibility(View.GONE);
			final String imageUrl = mediaItem.getUrl();
			
			// Same reuse rule as a fresh holder: reload only when the holder has no URL yet, the
			// URL differs, or no drawable is shown.
			if(holder.lastImageUrl == null || !holder.lastImageUrl.equals(imageUrl) || holder.image.getDrawable() == null) {
				holder.lastImageUrl = imageUrl;
				// A null URL clears the cell to the empty-URI image instead of loading.
				if(imageUrl != null && holder.image != null) {
					// Every callback is empty; the load only puts the picture into the cell.
					mImageLoader.displayImage(imageUrl, holder.image,
							mDisplayOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(
								String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(
								String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(
								String imageUri, View view,
								Bitmap loadedImage) {

						}

						@Override
						public void onLoadingCancelled(
								String imageUri, View view) {

						}
						
					});
				} else {
					mImageLoader.displayImage(null, holder.image, mDisplayOptions);
				}
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// A null map counts as zero cells.
		return this.entries == null ? 0 : this.entries.size();
	}

	@Override
	public WebShareMediaItem getItem(int position) {
		WebShareMediaItem entry = null;
		try {
			// A bad position that makes valueAt throw IndexOutOfBoundsException yields null.
			entry = this.entries == null ? null : this.entries.valueAt(position);
		}
		catch (IndexOutOfBoundsException e) {
		}
		return entry;
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so ids are not stable when entries change.
		return position;
	}
	
	/**
	 * Empties the caller's own map, held by reference since construction, then tells the grid to
	 * redraw with zero cells.
	 */
	public void clear() {
		if(this.entries != null)
			this.entries.clear();
		this.notifyDataSetChanged();
	}
	
	private void fadeInView(View view, int duration, int postVisibility) {
		Animation animFadein = AnimationUtils.loadAnimation(mContext,R.anim.fade_in);
		animFadein.setDuration(duration);
		// The final visibility is set before the fade starts, so the view is shown while it fades
		// in.
		view.setVisibility(postVisibility);
		view.startAnimation(animFadein);
	}
		
	private void fadeOutView(View view, int duration, int postVisibility) {
		Animation animFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		animFadeOut.setDuration(duration);
		// Unlike fadeInView, the animation starts first and the final visibility is applied
		// afterwards.
		view.startAnimation(animFadeOut);
		view.setVisibility(postVisibility);
	}
}
