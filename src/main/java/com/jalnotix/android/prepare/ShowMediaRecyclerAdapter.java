/*
 * Feeds a RecyclerView grid of media thumbnails from a list of ImageInfo entries and opens
 * SingleMediaActivity on the tapped item, passing the whole list. Entries can be replaced,
 * appended, removed, updated in place or cleared; most of these refresh the adapter, but
 * updateEntries does not. Binding loads GIF and plain image thumbnails through Universal Image
 * Loader with disk-only caching. It skips reloading when the holder already shows the same
 * thumbnail.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowMediaRecyclerAdapter extends RecyclerView.Adapter<ShowMediaRecyclerAdapter.MyHolder> {

    private final static String TAG = ShowMediaRecyclerAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<ImageInfo> entries;
    private DisplayImageOptions mDisplayOptions;
    private ImageLoader mImageLoader;
    private int padding;
    public ShowMediaRecyclerAdapter(Context context, List<ImageInfo> list){
        mContext = context;
        entries = list;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // The loading, empty and failure placeholders are all the same light gray. RGB_565 uses
        // half the memory per pixel of ARGB_8888, and thumbnails are cached on disk only, not in
        // memory.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // One density-independent pixel in screen pixels, truncated: a density of 2.75 gives 2,
        // and 1.5 gives 1.
        padding = (int) mContext.getResources().getDisplayMetrics().density;
    }


    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyHolder(mLayoutInflater.inflate(R.layout.selection_grid_single_cell, null));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        if (entries != null) {
            final ImageInfo mediaItem = entries.get(position);

            holder.textView.setVisibility(View.GONE);

            // A new listener is set on each bind so that it captures this row's item and position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengClickUtils.homePhotoClick(mContext);
                    Intent intent = new Intent(mContext, SingleMediaActivity.class);
                    intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                    intent.putExtra("MediaSearchId", mediaItem.getId());
                    intent.putExtra("Position", position);
                    // The cast requires the entries list to be an ArrayList; any other List type
                    // would throw ClassCastException on tap.
                    intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) entries);
                    mContext.startActivity(intent);
                }
            });

            if (mediaItem.getThumbnail() != null) {
                String imageOriginalUrl = mediaItem.getThumbnail().getUrl();
                String imageUrl = ScopeImageUtils.trimUrlParameters(imageOriginalUrl);
                // Comparing the trimmed URL skips reloading a holder that already shows this
                // thumbnail, for example when only the query string differs; a missing drawable
                // still forces a load. The original URL is the one actually loaded.
                if (holder.lastImageUrl == null || !holder.lastImageUrl.equals(imageUrl) || holder.imageView.getDrawable() == null) {
                    holder.lastImageUrl = imageUrl;
                    try {
                        // Only GIF and IMAGE load anything. Other media types leave the view as it
                        // was, though lastImageUrl is still updated.
                        switch (mediaItem.getMediaType()) {
                            case GIF:
                                // GIF cells are marked playable before loading, and plain images
                                // clear that mark, because a recycled holder may still carry it
                                // from a GIF row.
                                holder.imageView.setPlayable(true);
                                mImageLoader.displayImage(imageOriginalUrl, holder.imageView, mDisplayOptions, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    }
                                });
                                break;
                            case IMAGE:
                                holder.imageView.setPlayable(false);
                                mImageLoader.displayImage(imageOriginalUrl, holder.imageView, mDisplayOptions);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    public List<ImageInfo> getEntries() {
        return entries;
    }

    public void setEntries(List<ImageInfo> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * A null or empty batch is ignored. If there were no entries yet, the given list itself
     * becomes the backing list, so later appends also change the caller's list.
     */
    public void addEntries(List<ImageInfo> getFeedResponse) {
        if (getFeedResponse != null && !getFeedResponse.isEmpty()) {
            if (entries == null) {
                entries = getFeedResponse;
            } else {
                entries.addAll(getFeedResponse);
            }
            notifyDataSetChanged();
        }
    }

    public void removeEntries(List<ImageInfo> removeFeedResponse) {
        if (removeFeedResponse != null && !removeFeedResponse.isEmpty() && entries != null) {
            // removeAll matches by equals, and the adapter refreshes only when at least one entry
            // was removed.
            boolean removed = entries.removeAll(removeFeedResponse);
            if (removed) {
                notifyDataSetChanged();
            }
        }
    }

    public void updateEntries(List<ImageInfo> updateFeedResponse) {
        if (updateFeedResponse != null && !updateFeedResponse.isEmpty() && entries != null) {
            for (ImageInfo imageInfo : updateFeedResponse) {
                // Each update replaces the first entry equal to it, at the same index, so order is
                // kept; updates with no match are ignored. No notifyDataSetChanged is called, so
                // visible rows rebind only on a later refresh.
                int i = entries.indexOf(imageInfo);
                if (i > -1) {
                    entries.remove(i);
                    entries.add(i, imageInfo);
                }
            }
        }
    }

    public void clear() {
        if (entries != null)
            entries.clear();
        // Refreshes even when there were no entries.
        notifyDataSetChanged();
    }

    public class MyHolder extends RecyclerView.ViewHolder{
        private RoundedSquareImageView imageView;
        private TextView textView;
        private String lastImageUrl;
        public MyHolder(View itemView) {
            super(itemView);
            // Padding comes from the adapter's density value, so every cell gets the same one-dp
            // border.
            itemView.setPadding(padding, padding, padding, padding);
            textView = (TextView) itemView.findViewById(R.id.grid_text);
            imageView = (RoundedSquareImageView) itemView.findViewById(R.id.grid_image);
        }
    }
}
