/*
 * Backs the photo grid with a list of ImageInfo that stays null until the first nonempty batch is
 * added, then changes through appends, removals and in-place replacements, each followed by
 * notifyDataSetChanged. getView reuses cells through a ViewHolder and asks the shared ImageLoader
 * for a thumbnail only when the cell's remembered URL differs or its image is empty. Removal and
 * replacement find entries through ImageInfo.equals.
 */
package com.jalnotix.android.activity.me;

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
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class ShowUserMediaListImageAdapter extends BaseAdapter
{
	private static final String TAG = ShowUserMediaListImageAdapter.class.getSimpleName();
	private Context mContext;
	private List<ImageInfo> entries;

	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;

	public List<ImageInfo> getEntries()
	{
		return entries;
	}

	public void setEntries(List<ImageInfo> entries)
	{
		this.entries = entries;
		this.notifyDataSetChanged();
	}

	public void addEntries(List<ImageInfo> entries)
	{
		if (null != entries && !entries.isEmpty())
		{
			if (this.entries == null)
			{
				// The first batch becomes the backing list itself, so later addAll calls grow that
				// same list object.
				this.entries = entries;
			} else
			{
				this.entries.addAll(entries);
			}
			this.notifyDataSetChanged();
		}
	}

	public ShowUserMediaListImageAdapter(Context context, List<ImageInfo> entries)
	{
		super();
		mContext = context;
		this.entries = entries;
		mLayoutInflater = LayoutInflater.from(context);

		// For universalImageLoader
		mImageLoader = ScopeImageUtils.getImageLoader(context);

		// Cells show a light grey placeholder while loading, for an empty URI and on failure;
		// bitmaps are decoded as RGB_565, cached on disk but not in memory, and rotated according
		// to EXIF data.
		mDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.lightergray)
				.showImageForEmptyUri(R.color.lightergray).showImageOnFail(R.color.lightergray)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
	}

	@Override
	public int getCount()
	{
		return null == entries ? 0 : entries.size();
	}

	@Override
	public ImageInfo getItem(int position)
	{
		ImageInfo item = null;
		if (null != entries)
		{
			try
			{
				item = entries.get(position);
			} catch (IndexOutOfBoundsException ex)
			{
				// An out-of-range position yields null, and getView then returns the cell
				// unchanged.
				item = null;
			}
		}
		return item;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private static class ViewHolder
	{
		private RoundedSquareImageView imageView;
		private TextView textView;
		/**
		 * Trimmed thumbnail URL last requested for this cell, used to skip reloading the same
		 * image when a view is reused.
		 */
		private String lastImageUrl;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ShowUserMediaListImageAdapter.ViewHolder vh;
		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.selection_grid_single_cell, null);
			vh = new ShowUserMediaListImageAdapter.ViewHolder();
			vh.textView = (TextView) convertView.findViewById(R.id.grid_text);
			vh.imageView = (RoundedSquareImageView) convertView.findViewById(R.id.grid_image);
			convertView.setTag(vh);

		} else
		{
			vh = (ViewHolder) convertView.getTag();
		}

		ImageInfo mediaItem = getItem(position);
		if (null != mediaItem)
		{
			vh.textView.setVisibility(View.GONE);

			if (null != mediaItem.getThumbnail())
			{
				String imageOriginalUrl = mediaItem.getThumbnail().getUrl();
				String imageUrl = ScopeImageUtils.trimUrlParameters(imageOriginalUrl);

				// The check uses the trimmed URL while the load uses the original one, so two URLs
				// that are equal after trimUrlParameters do not trigger a reload unless the image
				// is empty.
				if (vh.lastImageUrl == null || !vh.lastImageUrl.equals(imageUrl)
						|| vh.imageView.getDrawable() == null)
				{
					vh.lastImageUrl = imageUrl;
					try
					{
						// GIF cells are marked playable and IMAGE cells are not; any other type
						// starts no load. An exception while starting a load is caught and leaves
						// the cell as it is.
						switch (mediaItem.getMediaType())
						{
							case GIF:
							{
								vh.imageView.setPlayable(true);
								mImageLoader.displayImage(imageOriginalUrl, vh.imageView,
										mDisplayOptions, new SimpleImageLoadingListener()
										{
											@Override
											public void onLoadingComplete(String imageUri, View view,
													Bitmap loadedImage)
											{
											}
										});
								break;
							}
							case IMAGE:
							{
								vh.imageView.setPlayable(false);
								mImageLoader.displayImage(imageOriginalUrl, vh.imageView,
										mDisplayOptions);
								break;
							}
						}
					} catch (Exception ex)
					{
					}
				}

			} else
			{
				// With no thumbnail, the remembered URL is dropped, and the null URI makes the
				// loader show the empty-URI placeholder.
				vh.lastImageUrl = null;
				mImageLoader.displayImage(null, vh.imageView, mDisplayOptions);
			}
		}

		return convertView;
	}

	public void removeEntries(List<ImageInfo> removedEntries)
	{
		// removeAll matches by equals and reports whether anything changed, so the grid is redrawn
		// only when at least one entry was removed.
		if (null != removedEntries && !removedEntries.isEmpty() && entries.removeAll(removedEntries))
		{
			notifyDataSetChanged();
		}
	}

	public void updateEntries(List<ImageInfo> updatedEntries)
	{
		if (null != updatedEntries && !updatedEntries.isEmpty())
		{
			if (null != entries)
			{
				for (ImageInfo imageInfo : updatedEntries)
				{
					// Each updated item replaces the first equal entry at the same index, keeping
					// grid order; items with no equal entry are skipped.
					int index = entries.indexOf(imageInfo);
					if (index > -1)
					{
						entries.remove(index);
						entries.add(index, imageInfo);
					}
				}
				notifyDataSetChanged();
			}
		}
	}

	public void clear()
	{
		// Empties the existing list in place, so later addEntries calls append to that same
		// object.
		if (null != entries)
			entries.clear();
		notifyDataSetChanged();
	}
}
