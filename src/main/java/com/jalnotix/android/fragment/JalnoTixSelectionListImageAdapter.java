/*
 * Binds a list of entries to grid cells that pair a rounded image with a text strip over a blurred
 * background. Each view caches a ViewHolder in its tag so recycled cells are reused. The holder
 * remembers the last image URL, so rebinding a cell to the same picture skips the reload. After
 * the image loader finishes, a strip cut from the top of the bitmap is blurred and set behind the
 * text. With a null list the grid reports no items.
 */
package com.jalnotix.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.List;

public class JalnoTixSelectionListImageAdapter extends BaseAdapter {
	private static final String TAG = "SelectionListImageAdapter";
	private List<Object> entries;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public List<Object> getEntries() {
		return entries;
	}
	
	public void setEntries(List<Object> entries) {
		this.entries = entries;
	}
	
	public JalnoTixSelectionListImageAdapter(Context context, List<Object> entries) {
		this.entries = entries;
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		// All three placeholders, for loading, empty URLs and failures, are light gray. Bitmaps
		// decode as RGB_565, are cached on disk but not in memory, and fade in over 200 ms.
		mDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.color.lightergray) // resource or drawable
		.showImageForEmptyUri(R.color.lightergray)
		.showImageOnFail(R.color.lightergray) // resource or drawable
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(false)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(200))
		.handler(new Handler())
		.build();
	}


	@Override
	public int getCount() {
		return entries == null ? 0:entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.selection_grid_single_cell_v2, null);
			vh = new ViewHolder();
			vh.textView = (TextView) convertView.findViewById(R.id.grid_text);
			vh.imageView = (RoundedImageView) convertView.findViewById(R.id.grid_image);
			vh.blurBackground = (RoundedImageView) convertView.findViewById(R.id.grid_image_blur_background);
			// The blur view rounds only its bottom corners and the image only its top ones, each
			// with radius 5, so the two read as one card.
			vh.blurBackground.setCornerRadius(5);
			vh.blurBackground.mutateBackground(true);
			vh.blurBackground.setCornerRounded(false, false, true, true);


			vh.imageView.setCornerRadius(5);
			vh.imageView.mutateBackground(true);
			vh.imageView.setCornerRounded(true, true, false, false);

			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (entries != null) {
			Object mediaItem = getItem(position);
			String selectionTitle = null;
			String imageUrl = null;
			if(selectionTitle!=null&&imageUrl!=null){
				try {
					// The image loads when the cell has no remembered URL, has a different one, or
					// has had its image cleared. Recycling a cell for the same URL leaves its
					// picture in place.
					if(null ==vh.lastImageUrl||!vh.lastImageUrl.equals(imageUrl)||vh.imageView.getDrawable()==null) {
						vh.lastImageUrl = imageUrl;

						final ViewHolder vh1 = vh;
						mImageLoader.displayImage(imageUrl, vh.imageView, mDisplayOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String ImageUrl, View view, final Bitmap loadedImage) {
								// The thread only posts back to the UI thread, so the cropping and
								// blurring themselves run on the UI thread.
								Thread t = new Thread() {

									@Override
									public void run() {
										((JalnoTixMainFragmentActivity) mContext).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													float mImageScale = 8;
													float blurRadius = 3;
													int mIntrinsicWidth = loadedImage.getWidth();
													int mIntrinsicHeight = loadedImage.getHeight();
													int blurHeight = vh1.textView.getHeight();
													// The strip is as tall as the text view: a 400x300
													// image with a 60-pixel text view gives a 400x60
													// slice from the top, blurred with scale 8 and
													// radius 3. If the text view has no height yet, or
													// is taller than the image, createBitmap throws and
													// the catch leaves the blur background unchanged.
													Bitmap croppedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, mIntrinsicWidth, blurHeight);
													final Bitmap bluredBitmap = ScopeUtils.scaledBlurBitmap(croppedBitmap, mImageScale, blurRadius);
													vh1.blurBackground.setImageBitmap(bluredBitmap);
												} catch (Exception e) {
													// ignore
												}
											}
										});
									}
								};

								t.start();

							}
						});
					}

				} catch (Exception e) {
					//ignore
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		RoundedImageView imageView, blurBackground;
		TextView textView;
		String lastImageUrl;

	}
}
