/*
 * List adapter for color-effect names, where each row shows the capitalized first letter and the
 * full name. The constructor also makes sure the shared image loader is initialized. Entries can
 * be replaced with setEntries, which does not refresh the list, or with updateEntries, which does.
 * addEntries and addNewEntry change the current list in place and then refresh.
 */
package com.jalnotix.android.camera;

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
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.customview.ScopeLinearLayout;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraColorEffectListAdapter extends BaseAdapter {

    private static final String TAG = CameraColorEffectListAdapter.class.getSimpleName();

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Holds the caller's list by reference, so the add methods also change the list that was
     * passed in; it may be null.
     */
    private List<String> entries;

    private LayoutInflater mLayoutInflater;
    private RoundedImageView mCenterImageView;
    private RoundedImageView mCenterImageViewBackground;
    private ScopeLinearLayout mMeSingleScopeLayout;
    private long mCenterScopeId = -1;

    public CameraColorEffectListAdapter(Context context, List<String> entries) {

        this.entries = entries;
        mLayoutInflater = LayoutInflater.from(context);

        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // The loader is initialized only when it exists but has not been set up yet.
        if (mImageLoader != null && !mImageLoader.isInited()) ScopeImageUtils.initImageLoader(context);
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64)
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .handler(new Handler())
                .build();

    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public String getItem(int position) {
        try {
            // A null list or an out-of-range position yields null, and getView then leaves the
            // row's text unchanged.
            return entries == null ? null : entries.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever an entry is inserted at the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // WHEN convertView IS NOT NULL {YOU TELL ANDROID THAT YOU WANT TO UPDATE THIS CURRENT CONVERTVIEW WITH
        // DIFFERENT DATA INSTEAD OF INFLATING A NEW VIEW

        // HOWEVER IF convertView IS NULL THEN YOU NEED TO INFLATE A NEW LAYOUT
        if (convertView == null) {
            // INFLATE THE LAYOUT ON YOUR OWN
            convertView = mLayoutInflater.inflate(R.layout.camera_color_effect_listview_single_cell, null);
            // The holder is stored in the view's tag so that recycled rows skip the findViewById
            // calls.
            holder = new ViewHolder();
            holder.effectNameCap = (TextView) convertView.findViewById(R.id.camera_color_effect_name_capital);
            holder.effectName = (TextView) convertView.findViewById(R.id.camera_color_effect_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String effect = getItem(position);

        if (effect != null && !effect.isEmpty()) {
            // For example, "sepia" shows "S" in the capital field and "sepia" in the name field.
            holder.effectNameCap.setText(effect.substring(0, 1).toUpperCase());
            holder.effectName.setText(effect);
        }
        return convertView;
    }

    public List<String> getEntries() {
        return entries;
    }

    /**
     * Unlike updateEntries, this does not call notifyDataSetChanged; the caller must refresh the
     * list.
     */
    public void setEntries(List<String> entries) {
        this.entries = entries;
    }

    public void updateEntries(List<String> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void addEntries(List<String> colorEffects) {
        if (entries == null) {
            entries = colorEffects;
        } else {
            // When a list already exists, colorEffects must be non-null, because addAll is called
            // on it directly.
            entries.addAll(colorEffects);
        }
        notifyDataSetChanged();
    }

    /**
     * A null entry is ignored, and a new entry is inserted at index 0 so it appears first.
     */
    public void addNewEntry(String entry) {
        if (entry == null) {
            return;
        } else {
            if (entries == null) {
                entries = new ArrayList<String>();
                entries.add(entry);
            } else
                entries.add(0, entry);
            notifyDataSetChanged();
        }
    }

    public boolean hasData() {
        return entries != null && !entries.isEmpty();
    }

    /**
     * Caches the row's views; only the two text fields are filled in by getView.
     */
    static class ViewHolder {
        TextView effectNameCap;
        TextView effectName;
        RoundedImageView effectThumbnail;
        String lastImageUrl;
    }
}
