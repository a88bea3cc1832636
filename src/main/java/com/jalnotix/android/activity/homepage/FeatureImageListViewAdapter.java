/*
 * Supplies the rows of a horizontal strip of feature images, each shown with its label and a
 * loaded picture. Both the picture and the label overlay have 5dp rounded corners. Rows are
 * recycled through a ViewHolder kept in the view tag. The holder remembers the last requested
 * image path so that rebinding to the same picture skips the loader. Any failure while binding is
 * swallowed silently. The list can be appended to or replaced through methods that notify the
 * view, and a null list counts as empty.
 */
package com.jalnotix.android.activity.homepage;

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
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeatureImageListViewAdapter extends BaseAdapter {
    private static final String TAG = FeatureImageListViewAdapter.class.getSimpleName();


    public Context context;
    /**
     * The constructor replaces this initial list with the caller's own list object, which may be
     * null.
     */
    public List<FeatureItem> mediaList = new ArrayList<FeatureItem>();

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;

    public FeatureImageListViewAdapter(
            ArrayList<FeatureItem> items, Context context) {
        this.context = context;
        // Assign the array to the field
        mediaList = items;


        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // A light gray color stands in while loading, for an empty path and on failure. new
        // Handler() binds to the looper of the constructing thread, so the adapter must be created
        // on a thread that has one.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();


    }


    /**
     * The ViewHolder is a class that allows us to keep the views we need
     * in memory for recycling them.
     */
    private static class ViewHolder {

        RoundedImageView image;
        /**
         * This view only gets its corner radius in this adapter. Nothing else about it changes
         * when a row is bound.
         */
        RoundedImageView labelOverlay;
        TextView label;

        String lastImageUrl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (null == convertView) {

            // Inflate view from xml file (row layout)
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            convertView = layoutInflater.inflate(
                    R.layout.feature_image_list_view_simple_row, parent, false);

            // Create a new ViewHolder
            viewHolder = new ViewHolder();

            // Get the view of the ImageView inside the layout
            viewHolder.image = (RoundedImageView) convertView
                    .findViewById(R.id.feature_image);
            viewHolder.label = (TextView) convertView
                    .findViewById(R.id.feature_image_label);
            viewHolder.labelOverlay = (RoundedImageView) convertView
                    .findViewById(R.id.feature_image_label_overlay);

            // The 5dp radius is converted to pixels once per inflated view. Recycled views keep
            // it.
            viewHolder.image.setCornerRadius(ScopeUtils.convertDpToPixel(5f, convertView.getContext()));
            viewHolder.labelOverlay.setCornerRadius(ScopeUtils.convertDpToPixel(5f, convertView.getContext()));


            // Store the view holder within the view
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Any exception from here on, including an out-of-range position, is dropped. The row is
        // then returned showing whatever it showed before, and a null item also leaves the
        // previous content in place.
        try {
            if (mediaList != null) {
                FeatureItem mediaItem = mediaList.get(position);

                if (mediaItem != null) {
                    // The label is set on every bind, before the image check, so a recycled row
                    // never keeps another item's text.
                    viewHolder.label.setText(mediaItem.getLabel());
                    // The load is skipped only when the stored path is non-null, equals this
                    // item's path and the image still has a drawable.
                    if (viewHolder.lastImageUrl != null
                            && viewHolder.lastImageUrl.equals(mediaItem.getImagePath())
                            && viewHolder.image.getDrawable() != null) {
                        // Same image already shown

                    } else {
                        // The path is recorded before the request, so a rebind to the same path
                        // while it is still loading skips only if a drawable (possibly the gray
                        // placeholder) is already present.
                        viewHolder.lastImageUrl = mediaItem.getImagePath();
                        mImageLoader
                                .displayImage(
                                        mediaItem.getImagePath(),
                                        viewHolder.image,
                                        mDisplayOptions
                                );
                    }


                }
            }
        } catch (Exception e2) {

        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never called.
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // An out-of-range position gives null instead of throwing.
            return mediaList == null ? null : mediaList.get(position);

        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }


    @Override
    public long getItemId(int position) {
        try {
            // Returns -1 for a null list, a bad position or a null item.
            return mediaList == null ? -1 : mediaList.get(position).getId();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Appends to the items, creating the list if it is null, and notifies. A null argument does
     * nothing.
     */
    public void addEntries(List<FeatureItem> list) {
        if (list != null) {
            if (mediaList == null) {
                mediaList = new ArrayList<FeatureItem>();
            }
            mediaList.addAll(list);

            this.notifyDataSetChanged();
        }
    }

    /**
     * Clears and refills the same list object, then notifies once. A null argument leaves the
     * current items untouched.
     */
    public void updateEntries(List<FeatureItem> list) {
        if (list != null) {
            if (mediaList == null) {
                mediaList = new ArrayList<FeatureItem>();
            } else {
                mediaList.clear();
            }
            mediaList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

}
