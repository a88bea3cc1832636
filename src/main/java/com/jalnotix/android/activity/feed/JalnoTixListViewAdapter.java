/*
 * Shows a list of ImageInfo items as square thumbnails, one per row. getView reuses rows through a
 * ViewHolder stored in the view's tag. It passes each item's thumbnail URL to the shared image
 * loader with grey placeholder options. getCount, getItem and getItemId fall back to 0, null or -1
 * when the list is null or the position is out of range. addEntries appends to the list and
 * refreshes the view.
 */
package com.jalnotix.android.activity.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.ImageView.SquareImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class JalnoTixListViewAdapter extends BaseAdapter {

	public Context context;
	/**
	 * May be null; addEntries creates an ArrayList on first use, and the count, item and id
	 * lookups treat null as an empty list.
	 */
	public List<ImageInfo> mediaList;

    private  ImageLoader mImageLoader;
    private  DisplayImageOptions mDisplayOptions;

	private static class ViewHolder {
		SquareImageView simgeMedia;
	}
	
	public JalnoTixListViewAdapter(List<ImageInfo> mediaList, Context context) {
		this.context = context;
		this.mediaList = mediaList;
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);
        // Shows the light grey color while loading, for a null URL and on failure, so a reused row
        // never shows an error icon. Bitmaps use RGB_565 and are cached in memory and on disk.
        this.mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder vh = null;
		
		// A new row is inflated only when no view is recycled; its holder goes into the tag so
		// later calls skip findViewById.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.feed_media_list_list_view_simple_row, parent, false);
			vh = new ViewHolder();
			vh.simgeMedia = (SquareImageView)v.findViewById(R.id.single_media);
			v.setTag(vh);
		} else {
			vh = (ViewHolder)v.getTag();
		}

		// Any exception while binding leaves the row showing the grey color instead of a stale
		// image from a recycled row.
		try {
            ImageInfo mediaItem = (ImageInfo)getItem(position);
            // A load starts only when the item exists and has a thumbnail; otherwise the empty image is shown.
            if (mediaItem != null && mediaItem.getThumbnail() != null) {
                String url = mediaItem.getThumbnail().getUrl();
                mImageLoader.displayImage(url, vh.simgeMedia, mDisplayOptions);
            } else {
                mImageLoader.displayImage(null, vh.simgeMedia, mDisplayOptions);
            }
		} catch (Exception e) {
            Log.e("JalnoTixListViewAdapter", "Could not display media thumbnail", e);
            vh.simgeMedia.setImageResource(R.color.lightergray);
        }
		return v;
	}

	@Override
	public int getCount() {
		return (mediaList == null) ? 0 : mediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an out-of-range position because the IndexOutOfBoundsException is
		// caught; getView then loads the empty-URI placeholder.
		Object item = null;
		
		if (mediaList != null) {
			try {
				item = mediaList.get(position);
			} catch (IndexOutOfBoundsException e) {
				
			}
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Stays -1 when the list is null, the position is out of range or the item's id lookup
		// throws.
		long id = -1;
		
		if (mediaList != null) {
			try {
				id = mediaList.get(position).getId();
			} catch (Exception e) {
				
			}
		}
		
		return id;
	}

	/**
	 * A null argument is ignored with no refresh; otherwise the items are appended and the view
	 * refreshed once.
	 */
	public void addEntries(List<ImageInfo> itemList) {
		if (itemList != null) {
			if (mediaList == null) {
				mediaList = new ArrayList<ImageInfo>();
			} 
			mediaList.addAll(itemList);
			
			notifyDataSetChanged();
		}
	}

}
