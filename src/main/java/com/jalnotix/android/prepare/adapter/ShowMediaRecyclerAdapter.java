/*
 * Shows a grid of media thumbnails. Tapping a cell records a click event and opens
 * SingleMediaActivity with the whole list and the tapped position. Binding skips reloading when a
 * cell already shows the same trimmed thumbnail URL and still has a drawable. GIF cells are marked
 * playable. setEntries, addEntries, removeEntries and clear notify the adapter. updateEntries
 * replaces matching items in place without notifying.
 */
package com.jalnotix.android.prepare.adapter;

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
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowMediaRecyclerAdapter extends RecyclerView.Adapter<ShowMediaRecyclerAdapter.MyHolder>{

    private static final String TAG = ShowMediaRecyclerAdapter.class.getSimpleName();

    private List<ImageInfo> entries;
    private LayoutInflater mLayoutInflater;
    /**
     * Grid cell padding in pixels, equal to the screen density truncated to an int. A density of
     * 2.75 gives 2 px.
     */
    private int padding;

    private ImageLoader mImageLoader;
    /**
     * Uses a light-gray placeholder for loading, empty and failed images. Images are disk-cached
     * only, not held in memory.
     */
    private DisplayImageOptions mDisplayOptions;

    private Context mContext;

    public List<ImageInfo> getEntries() {
        return entries;
    }

    public void setEntries(List<ImageInfo> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void addEntries(List<ImageInfo> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        } else if (this.entries == null) {
            this.entries = entries;
        } else {
            this.entries.addAll(entries);
        }
        notifyDataSetChanged();
    }


    public ShowMediaRecyclerAdapter(Context context, List<ImageInfo> entries) {
        mContext = context;
        this.entries = entries;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);
        this.mDisplayOptions = new DisplayImageOptions.Builder()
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
        this.padding = (int) mContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the holder's constructor then pads every cell.
        return new MyHolder(mLayoutInflater.inflate(R.layout.selection_grid_single_cell, null));
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        if (null == entries) {
            return;
        }

        final ImageInfo mediaItem = entries.get(position);

        // The cell layout's text label is always hidden for media cells.
        holder.textView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UmengClickUtils.homePhotoClick(mContext);
                Intent intent = new Intent(mContext,SingleMediaActivity.class);
                // The extra key is spelled "SingleeMediaOperationType"; the receiving activity
                // must read the same key.
                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                intent.putExtra("MediaSearchId", mediaItem.getId());
                intent.putExtra("Position",position);
                // Passes the full list so the opened screen can page through it. The list must
                // really be an ArrayList, or this cast fails when clicked.
                intent.putExtra("MediaDetailsSerialized",  (ArrayList)entries);
                mContext.startActivity(intent);
            }
        });
        if(null != mediaItem.getThumbnail()){
            final String imageOriginalUrl = mediaItem.getThumbnail().getUrl();
            // The trimmed URL is only used to compare with the last one shown. The untrimmed
            // original URL is what gets loaded.
            final String imageUrl = ScopeImageUtils.trimUrlParameters(imageOriginalUrl);
            // Reloads when the holder has no recorded URL, the URL changed, or the view has lost
            // its drawable. This avoids flicker when a cell is rebound to the same item.
            if (null == holder.lastImageUrl
                    || !holder.lastImageUrl.equals(imageUrl)
                    || holder.imageView
                    .getDrawable() == null) {
                holder.lastImageUrl = imageUrl;
                try {
                    // Only GIF and IMAGE load a thumbnail. Any other type records the URL but
                    // leaves the view as it was. A null media type throws inside the try, and the
                    // exception is printed.
                    switch (mediaItem.getMediaType()) {
                        case GIF:
                            holder.imageView.setPlayable(true);
                            mImageLoader.displayImage(imageOriginalUrl, holder.imageView,
                                    mDisplayOptions, new SimpleImageLoadingListener() {

                                        @Override
                                        public void onLoadingComplete(String imageUri,
                                                                      View view, Bitmap loadedImage) {
                                        }
                                    });
                            break;
                        case IMAGE:
                            holder.imageView.setPlayable(false);
                            mImageLoader.displayImage(imageOriginalUrl, holder.imageView,
                                    mDisplayOptions);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Forgets the last URL so the next thumbnail bound here always reloads. The null URI
            // shows the gray empty-URI placeholder.
            holder.lastImageUrl = null;
            mImageLoader.displayImage(null, holder.imageView, mDisplayOptions);
        }
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }


    public void removeEntries(List<ImageInfo> removedEntries) {
        // removeAll returns false when nothing matched, so no refresh happens then.
        if (removedEntries == null || removedEntries.isEmpty() || !entries.removeAll(removedEntries)) {
            return;
        }
        notifyDataSetChanged();
    }

    public void updateEntries(List<ImageInfo> updatedEntries) {
        if (updatedEntries == null || updatedEntries.isEmpty() || entries == null) {
            return;
        }
        for (ImageInfo imageInfo : updatedEntries) {
            // Matching uses ImageInfo.equals. A match at index 3 is removed and the new object
            // inserted at 3, keeping the list order.
            int index = entries.indexOf(imageInfo);
            if (index > -1) {
                entries.remove(index);
                entries.add(index, imageInfo);
            }
        }
    }

    /**
     * Notifies even when there is no list, so the grid redraws as empty.
     */
    public void clear() {
        if (entries != null) {
            entries.clear();
        }
        notifyDataSetChanged();
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        /**
         * The trimmed URL of the last thumbnail requested for this cell, compared on rebind.
         */
        private String lastImageUrl;
        private TextView textView;
        private RoundedSquareImageView imageView;

        public MyHolder(View itemView) {
            super(itemView);
            itemView.setPadding(padding, padding, padding, padding);
            textView = (TextView) itemView.findViewById(R.id.grid_text);
            imageView = (RoundedSquareImageView) itemView.findViewById(R.id.grid_image);
        }
    }

}
