/*
 * Binds a list of scopes to rows that each show a rounded cover image, or a caption letter when
 * there is no image. getView reuses inflated rows through ViewHolder tags and loads images with
 * the shared image loader and the options built once in the constructor. The row whose id equals
 * the center id gets larger corners and a visible background view. Every mutator changes or
 * replaces the one entries list; all but setEntries and setCenterScopeId then call
 * notifyDataSetChanged so the list view rebinds.
 */
package com.jalnotix.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraScopeListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG=CameraScopeListAdapter.class.getSimpleName();
    /**
     * Backing list, possibly null, which getCount and getItem treat as empty. It is the caller's
     * list, not a copy, so adds and removes here also change the list the caller holds.
     */
    private List<ScopeBase> entries;
    private LayoutInflater mLayoutInflater;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    private ScopeLinearLayout mMeSingleScopeLayout;
    /**
     * Id of the scope to draw as the center item; -1 until setCenterScopeId is called.
     */
    private long mCenterScopeId = -1;
    /**
     * Views of the most recently bound row whose scope matched mCenterScopeId, null until such a
     * row is bound. Rows are recycled, so these views may later be rebound to a different scope.
     */
    private RoundedImageView mCenterImageView;
    private RoundedImageView mCenterImageViewBackground;

    public CameraScopeListAdapter(Context context, List<ScopeBase> entries) {
        this.entries = entries;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // Loading, empty-URI and failure placeholders are all the same transparent drawable, so a
        // null URI just shows a blank. RGB_565 uses 2 bytes per pixel instead of 4 and has no
        // alpha. resetViewBeforeLoading(false) keeps a recycled row's old bitmap until the new one
        // arrives. new Handler() binds callbacks to the looper of the thread running the
        // constructor, so the adapter must be created on a thread that has one.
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
        // A null list counts as zero rows.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public ScopeBase getItem(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing; getView
        // skips binding when it gets null.
        ScopeBase scopeItem = null;
        try {
            scopeItem = entries == null ? null : entries.get(position);
        } catch (IndexOutOfBoundsException e) {}

        return scopeItem;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; its holder is stored as the
        // view's tag and read back on reuse.
        if (convertView == null) {
            // With a null root, layout params from the parent are not applied to the cell's root
            // view.
            convertView = mLayoutInflater.inflate(R.layout.camera_scope_listview_single_cell, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.scope_text);
            holder.coverIcon = (RoundedImageView) convertView.findViewById(R.id.scope_image);
            holder.coverIconBackground = (RoundedImageView) convertView.findViewById(R.id.scope_image_center_background);
            
            // Base styling set once per inflated row: 10 dp corners on the cover and 40 dp on the
            // background view, both with white borders.
            holder.coverIcon.setCornerRadius(ScopeUtils.convertDpToPixel(10, convertView.getContext()));
            holder.coverIcon.setBorderColor(Color.WHITE);
            holder.coverIcon.setBorderWidth(2);

            holder.coverIconBackground.setCornerRadius(ScopeUtils.convertDpToPixel(40, convertView.getContext()));
            holder.coverIconBackground.setBorderColor(Color.WHITE);
            holder.coverIconBackground.setBorderWidth(6);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ScopeBase scopeItem = getItem(position);
        if (scopeItem != null) {
            String coverImageUrl = scopeItem.getCoverImage();
            holder.lastImageUrl = coverImageUrl;
            // Both branches set the radius and the background visibility because a recycled row
            // may last have shown the center scope, or the reverse; dropping either reset leaves
            // the wrong look on the reused view.
            if(scopeItem.getId().equals(mCenterScopeId)){
                holder.coverIcon.setCornerRadius(ScopeUtils.convertDpToPixel(30, convertView.getContext()));
                // Keep this row's views so callers can reach them through getCenterImageView and
                // getCenterImageViewBackground.
                mCenterImageView = holder.coverIcon;
                mCenterImageViewBackground = holder.coverIconBackground;
                holder.coverIconBackground.setVisibility(View.VISIBLE);
            } else {
                holder.coverIcon.setCornerRadius(ScopeUtils.convertDpToPixel(10, convertView.getContext()));
                holder.coverIconBackground.setVisibility(View.INVISIBLE);    
            }
            // The background view always gets a null URI, which the options turn into the
            // transparent placeholder, so it never shows a loaded image.
            mImageLoader.displayImage(null, holder.coverIconBackground, mDisplayOptions);
            
            // Three cases: a missing URL (or missing cover view) with id -1 shows a fixed drawable
            // and no text; a missing URL with any other id shows a blank image plus a letter;
            // otherwise the cover URL is loaded.
            if(coverImageUrl == null || holder.coverIcon == null){
                if(scopeItem.getId() == -1){
                    // Clear any letter left in a recycled row.
                    holder.textView.setText("");
                    String imageCaption = "drawable://2130837621";
                    mImageLoader.displayImage(imageCaption, holder.coverIcon, mDisplayOptions);
                } else {
                    // No cover image: show the empty-uri placeholder and the caption's first letter
                    mImageLoader.displayImage(null, holder.coverIcon, mDisplayOptions);
                    // For example, caption "Travel" shows "T".
                    holder.textView.setText(scopeItem.getCaption().substring(0, 1));
                }
            } else {
                // Clear any letter left from a recycled row before the cover loads.
                holder.textView.setText("");
                mImageLoader.displayImage(coverImageUrl, holder.coverIcon, mDisplayOptions);
            }
        }

        return convertView;
    }

    public List<ScopeBase> getEntries() {
        return entries;
    }

    /**
     * Replaces the list without notifying; visible rows change only after the next rebind.
     */
    public void setEntries(List<ScopeBase> entries) {
        this.entries = entries;
    }

    /**
     * Same as setEntries but also triggers a rebind.
     */
    public void updateEntries(List<ScopeBase> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * With no list yet, adopts scopeItems itself, so later additions also change that caller's
     * list; otherwise appends to the end of the current list.
     */
    public void addEntries(List<ScopeBase> scopeItems) {
        if (entries == null) {
            entries = scopeItems;
        } else {
            entries.addAll(scopeItems);
        }

        notifyDataSetChanged();
    }

    /**
     * New entries go to index 0, so the newest shows first; a null entry is ignored and causes no
     * refresh.
     */
    public void addNewEntry(Scope entry) {
        if (entry != null) {
            if (entries == null) {
                entries = new ArrayList<ScopeBase>();
                entries.add(entry);
            } else {
                entries.add(0, entry);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first entry whose id matches. Returning right after the remove leaves the
     * for-each loop before it steps again over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public void removeEntry(long scopeId) {
        if (entries != null) {
            for (ScopeBase scopeItem: entries) {
                if (scopeItem.getId() == scopeId) {
                    entries.remove(scopeItem);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Sets only the caption of the first matching entry; it is taken out and put back at the same
     * index, so its position is kept.
     */
    public void updateEntry(long scopeId, String scopeCaption, String scopeDescription) {
        if (entries != null) {
            for (ScopeBase scopeItem: entries) {
                if (scopeItem.getId() == scopeId) {
                    int location = entries.indexOf(scopeItem);
                    entries.remove(location);
                    
                    scopeItem.setCaption(scopeCaption);

                    entries.add(location, scopeItem);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }


    /**
     * Puts item in place of the first entry with the same id, at the same position; nothing
     * happens when either is null or no id matches.
     */
    public void updateEntry(Scope item) {
        if (entries != null && item != null) {
            for (ScopeBase scopeItem: entries) {
                if (scopeItem.getId().equals(item.getId())) {
                    int location = entries.indexOf(scopeItem);
                    entries.remove(location);

                    entries.add(location, item);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Linear search for the first index whose id equals itemId, or -1 when the list is null or
     * nothing matches. Example: ids [7, 9, 12] and itemId 9 give 1; a null itemId gives -1 because
     * equals(null) is false.
     */
    public int getItemIndex(Long itemId) {
        int idx = -1;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ScopeBase item = entries.get(i);
                if (item.getId().equals(itemId)) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    /**
     * Only stored; rows pick it up in their next getView call.
     */
    public void setCenterScopeId(long id){
        mCenterScopeId = id;
    }
    
    public RoundedImageView getCenterImageView(){
        return mCenterImageView;
    }
    
    public RoundedImageView getCenterImageViewBackground(){
        return mCenterImageViewBackground;
    }
    
    /**
     * True only for a non-null, non-empty list.
     */
    public boolean hasData() {
        if (entries != null && !entries.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-row cache of child views kept in the row's tag, so findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
        TextView textView;
        RoundedImageView coverIcon;
        RoundedImageView coverIconBackground;

        // Last loaded image URL
        String lastImageUrl;
    }
}
