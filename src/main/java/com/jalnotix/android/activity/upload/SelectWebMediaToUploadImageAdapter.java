/*
 * Shows a grid of web media items. Each cell loads its image from the item's URL through the
 * shared Universal Image Loader instance, and shows a checkmark when the item is in the selected
 * list. Both lists are held by reference, so a caller's changes to them appear on the next redraw.
 * A GIF URL is loaded a second time through Ion once the first load completes. Separately,
 * loadBitmap reads a file's EXIF orientation and embedded thumbnail in the background, turns the
 * thumbnail upright with rotateBitmap and sets it on an ImageView if that view still exists.
 */
package com.jalnotix.android.activity.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectWebMediaToUploadImageAdapter extends BaseAdapter {
	ImageLoaderConfiguration config;
	private String TAG = this.getClass().getSimpleName();
	private LayoutInflater mLayoutInflater;
	private DisplayImageOptions mDisplayOptions;
	private ImageLoader mImageLoader;
	private List<WebShareMediaItem> entries;
	/**
	 * Items whose cells show the checkmark. Membership is tested with contains, so it depends on
	 * WebShareMediaItem's equals. The constructor and setMediaToBeUploaded replace this reference
	 * without copying the list.
	 */
	private List<WebShareMediaItem> mediaToBeUploaded = new ArrayList<WebShareMediaItem>();
	private Context context;

	public SelectWebMediaToUploadImageAdapter(Context context,
			List<WebShareMediaItem> items, List<WebShareMediaItem> selectedItems) {
		super();

		this.context = context;
		this.entries = items;
		this.mediaToBeUploaded = selectedItems;
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		// RGB_565 stores two bytes per pixel instead of four, and power-of-two sampling decodes a
		// downscaled bitmap. The color resources fill the cell while loading and for an empty or
		// failed URI.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.darkgray)
				.showImageOnFail(R.color.darkgray).resetViewBeforeLoading(false)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
	}

	public List<WebShareMediaItem> getEntries() {
		return entries;
	}

	public void setEntries(List<WebShareMediaItem> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	public void setMediaToBeUploaded(List<WebShareMediaItem> selectedItems) {
		this.mediaToBeUploaded = selectedItems;
		notifyDataSetChanged();
	}

	/**
	 * When no list is held yet, the given list itself is adopted. Otherwise its items are appended
	 * into the existing list, which is the same object the caller passed to the constructor or
	 * setEntries.
	 */
	public void addEntries(List<WebShareMediaItem> entries) {
		if (this.entries == null) {
			this.entries = entries;
		} else {
			this.entries.addAll(entries);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.size();
	}

	/**
	 * A null list or an out-of-range position yields null instead of an exception, and getView
	 * then leaves that cell's image and checkmark as they were.
	 */
	@Override
	public WebShareMediaItem getItem(int position) {
		WebShareMediaItem media = null;
		try {
			media = (entries == null) ? null : entries.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		return media;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final WebShareMediaItem mediaItem;

		mediaItem = getItem(position);

		View view = convertView;
		// A recycled cell brings its ViewHolder in the tag, so the findViewById lookups and the 5
		// dp corner radius run only when a cell is first inflated.
		if (view == null) {
			view = mLayoutInflater.inflate(
					R.layout.selection_grid_single_cell_upload_media, null);
			holder = new ViewHolder();
			holder.image = (RoundedSquareImageView) view
					.findViewById(R.id.grid_image);
			holder.checkMark = (ImageView) view
					.findViewById(R.id.camera_roll_select_blue_checkmark);
			holder.text = (TextView) view.findViewById(R.id.grid_text);
			holder.position = position;

			holder.image
					.setCornerRadius(ScopeUtils.convertDpToPixel(5, view
							.getContext()));

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (mediaItem != null) {
			mImageLoader.displayImage(mediaItem.getUrl(), holder.image,
					mDisplayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// GIFs are reloaded through Ion so they animate
							if (imageUri.endsWith(".gif")) {
								Ion.with(holder.image)
										.placeholder(R.color.lightergray)
										.error(R.color.lightergray)
										.load(imageUri);
							}
						}

					});
			// set check mark
			if (mediaToBeUploaded != null && holder.checkMark != null) {
				// Visibility is set both ways on every bind because a recycled cell may still show
				// the checkmark of its previous item.
				if (mediaToBeUploaded.contains(mediaItem)) {
					holder.checkMark.setVisibility(View.VISIBLE);
				} else {
					holder.checkMark.setVisibility(View.GONE);
				}
			}
		}

		return view;
	}

	static class ViewHolder {
		RoundedSquareImageView image;
		ImageView checkMark;
		TextView text;
		int position;
	}

	/**
	 * Maps an EXIF orientation value to a matrix that turns the bitmap upright. For example,
	 * ORIENTATION_ROTATE_90 rotates by 90 degrees, so a 400x300 source becomes 300x400. NORMAL and
	 * unknown values return the source itself, untouched and not recycled.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int orientation) {
		Matrix matrix = new Matrix();

		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:

			return source;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		}
		// Transpose and transverse combine a quarter turn with a horizontal mirror applied after
		// the rotation.
		case ExifInterface.ORIENTATION_TRANSPOSE: {
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE: {

			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_270: {

			matrix.setRotate(-90);
			break;
		}
		default:
			return source;
		}
		// On success the source is recycled, so callers must not use it again. On OutOfMemoryError
		// the source stays alive and null is returned.
		try {
			Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(), matrix, true);
			source.recycle();
			return bmRotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	public void loadBitmap(String contentUrl, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		task.execute(contentUrl);
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String data;

		int rotation = 0;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			data = params[0];
			Bitmap thumbnail = null;

			try {
				ExifInterface oldexif = new ExifInterface(
						data.startsWith("file://") ? data.substring(7) : data);
				rotation = oldexif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// Only the small thumbnail embedded in the EXIF data is decoded, not the full
				// image. When the file has none, getThumbnail returns null, the length access
				// throws and the catch makes the task return null.
				byte[] imageData = oldexif.getThumbnail();
				thumbnail = rotateBitmap(
						BitmapFactory.decodeByteArray(imageData, 0,
								imageData.length), rotation);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return thumbnail;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap, from a missing thumbnail, a decode failure or an out-of-memory
			// rotation, leaves the view's current image in place.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
