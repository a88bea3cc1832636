/*
 * Backs a grid of local media items, loading each cell's thumbnail, or the full image when there
 * is no thumbnail, through the shared image loader. A cell's check mark is opaque when the item's
 * full image path is in the upload list and faint otherwise. Taps on the mark go to the
 * PictureIsCheckedListener with the cell's position. setMediaToBeUploaded swaps the list and
 * redraws the marks. Avatar mode hides the marks.
 */
package com.jalnotix.android.activity.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the device's photos with a check mark each, full when the photo's path is in the upload
 * list; tapping the mark reports the position to the PictureIsCheckedListener. Choosing an avatar
 * shows no marks.
 */
public class SelectMediaToUploadImageAdapter extends BaseAdapter {

    /**
     * Receives the tapped check mark and its cell position; the adapter itself never changes the
     * upload list.
     */
    public interface PictureIsCheckedListener {
        void onPictureIsChecked(View v, int position);
    }

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final List<LocalMediaItem> mEntries;
    /**
     * Holds the full image paths of chosen items; matched against getFullImagePath, not the
     * thumbnail path.
     */
    private List<String> mMediaToBeUploaded;
    private boolean mChangeAvatar;
    private PictureIsCheckedListener mListener;

    public SelectMediaToUploadImageAdapter(Context context, ArrayList<LocalMediaItem> entries, List<String> mediaToBeUploaded) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and getItem can rely on mEntries.
        mEntries = entries == null ? new ArrayList<LocalMediaItem>() : entries;
        mMediaToBeUploaded = mediaToBeUploaded;
    }

    public void addEntries(List<LocalMediaItem> entries) {
        // Passing the adapter's own list only refreshes, because addAll of a list onto itself
        // would double every entry.
        if (entries != mEntries)
            mEntries.addAll(entries);
        notifyDataSetChanged();
    }

    public void setMediaToBeUploaded(ArrayList<String> mediaToBeUploaded) {
        mMediaToBeUploaded = mediaToBeUploaded;
        notifyDataSetChanged();
    }

    /**
     * When true, the cells show no check mark, so nothing can be picked through the marks.
     */
    public void isChangeAvatar(boolean changeAvatar) {
        mChangeAvatar = changeAvatar;
        notifyDataSetChanged();
    }

    public void setPictureIsCheckedListener(PictureIsCheckedListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public LocalMediaItem getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when one is given. The check mark's listener is replaced below
        // on every call, so it always reports this position.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.selection_grid_single_cell_upload_media, null);
        ImageView image = (ImageView) view.findViewById(R.id.grid_image);
        ImageView checkMark = (ImageView) view.findViewById(R.id.camera_roll_select_blue_checkmark);
        LocalMediaItem item = getItem(position);
        // A null or empty thumbnail path falls back to the full image.
        String path = item.getThumbnailPath() == null || item.getThumbnailPath().isEmpty()
                ? item.getFullImagePath() : item.getThumbnailPath();
        ScopeImageUtils.getImageLoader(mContext).displayImage(path.contains("://") ? path : "file://" + path, image);
        if (checkMark != null) {
            // The mark is the toggle: full when picked, faint when not; none when choosing an avatar.
            checkMark.setVisibility(mChangeAvatar ? View.GONE : View.VISIBLE);
            // With a null upload list every mark is faint.
            checkMark.setAlpha(mMediaToBeUploaded != null && mMediaToBeUploaded.contains(item.getFullImagePath()) ? 1f : 0.3f);
            checkMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onPictureIsChecked(v, position);
                }
            });
        }
        return view;
    }
}
