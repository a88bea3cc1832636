/*
 * Backs a grid of curate media items, one cell per item. Each cell shows a rounded thumbnail
 * loaded asynchronously through the shared image loader, and adds a check mark and a dark tint
 * when the item is curated. The item list can be replaced, appended to or pruned, and each change
 * that alters it calls notifyDataSetChanged so the grid redraws. getView reuses cells through a
 * holder kept as the view tag, and remembers the last URL per cell so an unchanged thumbnail is
 * not requested again.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineCuratePhotoListImageAdapter extends BaseAdapter {

    public enum CurateType {NEARBY, NOT_NEARBY}

    private static final String TAG = "ShowMyMediumListImageAdapter";
    private List<CurateMediaItem> entries;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    private List<CurateMediaItem> mediaToBeCurated = new ArrayList<>();
    private CurateType curateType;

    public ScopeMineCuratePhotoListImageAdapter(Context context, CurateType curateType, ArrayList<CurateMediaItem> arrayList) {
        this.curateType = curateType;
        init(context, arrayList);
    }

    public ScopeMineCuratePhotoListImageAdapter(Context context, CurateType curateType, ArrayList<CurateMediaItem> arrayList, List<CurateMediaItem> mediaToBeCurated) {
        this.curateType = curateType;
        this.mediaToBeCurated = mediaToBeCurated;
        init(context, arrayList);
    }

    public List<CurateMediaItem> getEntries() {
        return entries;
    }

    public void setEntries(List<CurateMediaItem> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * When no list is held yet, the given list itself is adopted, not copied, so later addEntries
     * calls append into the caller's list.
     */
    public void addEntries(List<CurateMediaItem> entries) {
        if (this.entries == null) {
            this.entries = entries;
        } else {
            this.entries.addAll(entries);
        }
        notifyDataSetChanged();
    }

    public void setMediaToCurated(List<CurateMediaItem> entries) {
        this.mediaToBeCurated = entries;
        notifyDataSetChanged();
    }

    private void init(Context context, ArrayList<CurateMediaItem> arrayList) {
        this.entries = arrayList;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // Loading, empty-URI and failure all show the same light gray placeholder. RGB_565 uses
        // two bytes per pixel instead of four, and caching is on disk only. With
        // resetViewBeforeLoading false, a recycled cell keeps its old bitmap until the new one
        // arrives. new Handler() binds to the constructing thread's Looper, so the adapter must be
        // built on a thread that has one, normally the UI thread.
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
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return (entries == null) ? 0 : entries.size();
    }

    @Override
    public CurateMediaItem getItem(int position) {
        CurateMediaItem result = null;
        try {
            // Out-of-range positions and a null list both yield null instead of throwing, and
            // getView then leaves the cell unbound.
            result = (entries == null) ? null : entries.get(position);
        } catch (IndexOutOfBoundsException ibe) {
            result = null;
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when entries are added or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.selection_grid_single_cell_curated_media, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.grid_text);
            holder.image = (RoundedSquareImageView) convertView.findViewById(R.id.grid_image);
            holder.checkMark = (ImageView) convertView.findViewById(R.id.scope_photo_curated_checkmark);
            holder.position = position;
            // The corner radius is 5 dp converted to pixels for the current screen density.
            holder.image.setCornerRadius(ScopeUtils.convertDpToPixel(5, convertView.getContext()));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CurateMediaItem mediaObject = getItem(position);
        if (mediaObject != null) {
            // The caption text view is hidden for every item, so cells show only the image.
            holder.textView.setVisibility(View.GONE);
            String url = null;
            if (mediaObject.getThumbnail() != null) {
                url = mediaObject.getThumbnail().getUrl();
            }
            // Load when a URL appears on a cell that had none, when the URL differs from the last
            // one requested (including a change to null), or when the image is empty. For example,
            // a recycled cell that last loaded "a" and now gets "b" reloads, while one that still
            // has "a" and a drawable is skipped.
            if ((url != null && holder.lastImageUrl == null)
                    || (holder.lastImageUrl != null && !holder.lastImageUrl.equals(url))
                    || (holder.image.getDrawable() == null)) {
                mImageLoader.displayImage(url, holder.image, mDisplayOptions);
                holder.lastImageUrl = url;
            }
            // Both branches set the check mark and the filter, because a recycled cell may still
            // carry the state of a previous item.
            if (mediaObject.isCurated()) {
                holder.checkMark.setVisibility(View.VISIBLE);
                // A translucent black filter darkens curated thumbnails, and the fully transparent
                // filter in the other branch removes it.
                holder.image.setColorFilter(0x64000000);
            } else {
                holder.checkMark.setVisibility(View.GONE);
                holder.image.setColorFilter(0x00000000);
            }
        }

        return convertView;
    }

    /**
     * Caches a cell's child views and the URL last sent to the loader. It is stored as the view's
     * tag so that a recycled cell avoids findViewById and repeat loads.
     */
    static class ViewHolder {
        RoundedSquareImageView image;
        TextView textView;
        String lastImageUrl;
        ImageView checkMark;
        int position;
    }

    static class ViewHeaderHolder {
        Switch nearbySwitch;
        TextView title;
    }

    /**
     * removeAll matches by CurateMediaItem.equals, and the grid is refreshed only when at least
     * one entry was actually removed.
     */
    public void removeEntries(List<CurateMediaItem> removedEntries) {
        if (entries != null && removedEntries != null) {
            if (entries.removeAll(removedEntries)) {
                notifyDataSetChanged();
            }
        }
    }

}
