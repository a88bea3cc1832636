/*
 * Supplies the rows of a horizontal strip of round avatars, one FeatureItem per row, with the
 * image loaded asynchronously by Universal Image Loader and a checkmark shown for items whose key
 * is "REPORTER". Each inflated row keeps a ViewHolder in its tag, so recycled views skip the
 * findViewById lookups and the corner setup. The holder also remembers the last image path it
 * requested, so rebinding to the same picture does not start a new load. The backing list can be
 * appended to or replaced, and either change notifies the list view. A null list counts as empty.
 */
package com.jalnotix.android.activity.homepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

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

public class FeatureAvatarListViewAdapter extends BaseAdapter {


    public Context context;
    /**
     * Holds the list object passed to the constructor, not a copy, so the add, clear and update
     * methods change the caller's list too. It may be null, and every reader checks for that.
     */
    public List<FeatureItem> mediaList;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;

    public FeatureAvatarListViewAdapter(
            ArrayList<FeatureItem> items, Context context) {
        this.context = context;
        // Assign the array to the field
        mediaList = items;

        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // The default avatar stands in while loading, for an empty path and on failure. RGB_565
        // uses 2 bytes per pixel instead of 4 for ARGB_8888. new Handler() binds to the looper of
        // the constructing thread, so the adapter must be built on a thread that has one, normally
        // the main thread.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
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
        ImageView avatar;
        ImageView checkmark;
        /**
         * Image path last handed to the loader for this row view. It lets a rebind to the same
         * path skip the load.
         */
        String lastImageUrl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when the list view has no recycled view to offer. Otherwise the
        // holder is read back from the tag.
        if (null == convertView) {


            // Inflate view from xml file (row layout)
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // attachToRoot is false because the list view adds the row itself; parent only
            // supplies layout params.
            convertView = layoutInflater.inflate(
                    R.layout.feature_avatar_list_view_simple_row, parent, false);

            // Create a new ViewHolder
            viewHolder = new ViewHolder();

            // Get the view of the ImageView inside the layout
            viewHolder.avatar = (RoundedImageView) convertView
                    .findViewById(R.id.single_media);
            viewHolder.checkmark = (ImageView) convertView
                    .findViewById(R.id.reporter_checkmark);
            // The corner radius comes from the avatar height dimension passed through
            // ScopeUtils.convertDpToPixel. It is set once per inflated view, and recycled views
            // keep it.
            Context currentContext = convertView.getContext();
            ((RoundedImageView) viewHolder.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(currentContext.getResources().getDimension(R.dimen.main_feature_avatar_height) , convertView.getContext()));





            // Store the view holder within the view
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {

            if (mediaList != null) {
                FeatureItem featureItem = mediaList.get(position);
                if (featureItem != null) {

                    // All three conditions must hold before the load is skipped. Example: a row
                    // bound to a.png and rebound to a.png with its bitmap still present makes no
                    // request. Rebinding it to b.png records b.png and loads it. A null path is
                    // stored as null, so the next bind never skips.
                    if (viewHolder.lastImageUrl != null
                            && viewHolder.lastImageUrl.equals(featureItem.getImagePath())
                            && viewHolder.avatar.getDrawable() != null) {
                        // Skipping

                    } else {
                        viewHolder.lastImageUrl = featureItem.getImagePath();
                        mImageLoader
                                .displayImage(
                                        featureItem.getImagePath(),
                                        viewHolder.avatar,
                                        mDisplayOptions
                                );
                    }
                    // Reporters get a checkmark
                    if (featureItem.getKey().equalsIgnoreCase("REPORTER")) {
                        // The checkmark is set in both branches because a recycled view still
                        // carries the previous row's visibility. A null key throws here and ends
                        // up in the catch below.
                        viewHolder.checkmark.setVisibility(View.VISIBLE);
                    } else{
                        viewHolder.checkmark.setVisibility(View.GONE);
                    }





                }
            }
        } catch (IndexOutOfBoundsException e2) {
            // An out-of-range position, or any other failure such as a null key, hides the
            // checkmark. The avatar keeps whatever it showed last.
            viewHolder.checkmark.setVisibility(View.GONE);

        }catch(Exception e){
            viewHolder.checkmark.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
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
            // Returns -1 for a null list, a bad position or a null item, because the
            // NullPointerException is caught too.
            return mediaList == null ? -1 : mediaList.get(position).getId();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Appends to the current items. A null argument is ignored, and the backing list is created
     * lazily if it is null.
     */
    public void addEntries(List<FeatureItem> list) {
        if (list != null) {

            if (mediaList == null) {
                mediaList = new ArrayList<>();
            }
            mediaList.addAll(list);

            this.notifyDataSetChanged();
        }
    }

    /**
     * Empties the list without notifying. Until notifyDataSetChanged is called, the list view may
     * still ask for old positions, and those reach the IndexOutOfBoundsException branch in
     * getView.
     */
    public void clearEntries() {
        if (mediaList != null) {
            mediaList.clear();
        }

    }


    /**
     * Replaces the contents in place instead of swapping the reference, then notifies once. A null
     * argument leaves everything unchanged.
     */
    public void updateEntries(List<FeatureItem> list) {
        if (list != null) {
            if (mediaList == null) {
                mediaList = new ArrayList<>();
            } else {
                mediaList.clear();
            }

            mediaList.addAll(list);

            this.notifyDataSetChanged();
        }
    }



}
