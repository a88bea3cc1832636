/*
 * Backs a staggered grid of media thumbnails with two lists: the ImageInfo objects in `entries`,
 * which getView reads, and the superclass list of id strings, which the add and remove methods
 * update alongside them. getView reuses cells through a ViewHolder. Each cell shows either an
 * add-button tile or a thumbnail with the owner's name, like count and avatar. Images load through
 * the shared image loader, and each cell's height comes from the thumbnail's height-to-width
 * ratio. When a thumbnail fails to load, the media is reported as a broken link if the hosting
 * context implements the report callback.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.DynamicHeightRoundedImageView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The superclass items are only id strings, so a position is looked up in both lists. Any change
 * to `entries` that adds or drops an item needs the matching superclass change to keep the two the
 * same length.
 */
public class JalnoTixStaggeredImageAdapter extends ArrayAdapter<String> {

    private Context mContext;

    /**
     * Logger
     */
    private static final String TAG = "StaggeredImageAdapter";

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    private DisplayImageOptions mDisplayOptionsAddButton;
    private DisplayImageOptions mDisplayOptionsAvatar;

    /**
     * Stays null until addEntries gets a non-empty list or addEntryToHead gets an entry. The
     * index-based getters below read it directly, so they need it set and the position in range.
     */
    private List<ImageInfo> entries;
    private final LayoutInflater mLayoutInflater;

    public JalnoTixStaggeredImageAdapter(final Context context, int textViewResourceId, final List<ImageInfo> entries) {
        super(context, textViewResourceId);

        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // entries is still null here, so clear() empties only the superclass list. Setting it to
        // null makes addEntries build a fresh copy of the given list instead of appending to one.
        clear();
        this.entries = null;
        addEntries(entries);

        // Thumbnail options use a light gray placeholder while loading, for an empty URI and on
        // failure. RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4.
        // resetViewBeforeLoading(false) leaves the old bitmap in a reused cell until the new one
        // arrives.
        mDisplayOptions = new DisplayImageOptions.Builder()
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

        // Same settings as the thumbnail options, but the placeholders are transparent.
        mDisplayOptionsAddButton = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // An owner with no avatar URL, or whose avatar fails to load, gets the default avatar
        // drawable.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

    }

    /**
     * Empties both the ImageInfo list and the id strings. The null check covers calls made before
     * any entries exist, such as from the constructor.
     */
    @Override
    public void clear() {
        if (this.entries != null) {
            this.entries.clear();
        }
        super.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new cell is inflated and its child views are stored in a ViewHolder tag. A reused cell
        // keeps whatever state its last item left, so each branch below sets every visibility it
        // depends on.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.single_selection_grid_single_cell_staggered, parent, false);
            vh = new ViewHolder();
            vh.staggeredImage = (DynamicHeightRoundedImageView) convertView.findViewById(R.id.staggered_image);
            vh.txtLineOne = (TextView) convertView.findViewById(R.id.staggered_image_text);
            vh.txtLike = (TextView) convertView.findViewById(R.id.staggered_image_likes);
            vh.ownerAvatar = (RoundedImageView) convertView.findViewById(R.id.staggered_image_owner_avtar);

            vh.descHolder = (RelativeLayout) convertView.findViewById(R.id.staggered_image_description_container);
            vh.addHolder = (RelativeLayout) convertView.findViewById(R.id.staggered_image_add_holder);

            ((RoundedImageView)vh.ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(25, convertView.getContext()));
            // Corner radii are given in dp and converted to pixels once per inflated cell. Reused
            // cells keep the radius.
            vh.staggeredImage.setCornerRadius(ScopeUtils.convertDpToPixel(5, convertView.getContext()));

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // With no entries, the cell is returned as inflated or reused, without being filled.
        if (this.entries != null) {
            try {
                final ImageInfo mediaItem = entries.get(position);

                if (mediaItem != null) {

                    // The add-button tile is drawn only at position 0 with the mock id. A mock id
                    // at any other position is drawn as normal media.
                    if (position == 0
                            && mediaItem.getId() == ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID) {
                        // the add button
                        vh.descHolder.setVisibility(View.GONE);
                        vh.addHolder.setVisibility(View.VISIBLE);
                        String imageUri = "drawable://" + R.drawable.scope_add_item_button_shape;
                        // Clearing lastImageUrl means that when this cell is reused for real
                        // media, the URL check below forces a load that replaces the add-button
                        // drawable.
                        vh.lastImageUrl = null;
                        mImageLoader.displayImage(imageUri, vh.staggeredImage, mDisplayOptionsAddButton);

                        // Height-to-width ratio of 20 / 60 ≈ 0.33 for the add tile.
                        double positionHeight = getPositionRatio(20, 60);
                        vh.staggeredImage.setHeightRatio(positionHeight);
                    } else {

                        // The name-and-likes bar is hidden when there is no owner or the owner id
                        // is below 1000. For example, id 999 hides it and id 1000 shows it.
                        vh.descHolder.setVisibility(
                                ((mediaItem.getOwner() == null
                                        || mediaItem.getOwner().getId() < 1000)
                                        ? View.GONE
                                        : View.VISIBLE));
                        vh.addHolder.setVisibility(View.GONE);
                        vh.txtLineOne.setText((mediaItem.getOwner() == null || mediaItem.getOwner().getName() == null) ? "" : mediaItem.getOwner().getName());
                        // A missing stats object counts as zero likes. Zero or fewer shows empty
                        // text, 1 shows "1 like" and 5 shows "5 likes".
                        long likeCount = (mediaItem.getStats() == null
                                ? 0
                                : mediaItem.getStats().getLikeCount());
                        vh.txtLike.setText((likeCount <= 0
                                ? ""
                                : (likeCount > 1
                                ? (likeCount + " likes")
                                : (likeCount + " like")
                        )));

                        String avatarUrl = ((mediaItem.getOwner() == null) ? null : mediaItem.getOwner().getAvatar());
                        // The avatar is requested again only if no URL is cached, the URL changed,
                        // or the view has no drawable. A null avatar URL is stored as null, so the
                        // next bind requests it again.
                        if (vh.lastAvatarUrl == null
                                || !vh.lastAvatarUrl.equals(avatarUrl)
                                || vh.ownerAvatar.getDrawable() == null) {
                            vh.lastAvatarUrl = avatarUrl;
                            // An OutOfMemoryError from the avatar load is caught and ignored, so
                            // the cell still finishes binding.
                            try {
                                mImageLoader.displayImage(avatarUrl, vh.ownerAvatar, mDisplayOptionsAvatar);
                            } catch (OutOfMemoryError e) {

                            }
                        }

                        String imageUrl = ((mediaItem.getThumbnail() == null) ? null : mediaItem.getThumbnail().getUrl());
                        // Same reload check as the avatar, applied to the thumbnail URL.
                        if (vh.lastImageUrl == null
                                || !vh.lastImageUrl.equals(imageUrl)
                                || vh.staggeredImage.getDrawable() == null) {
                            vh.lastImageUrl = imageUrl;
                            mImageLoader.displayImage(imageUrl, vh.staggeredImage, mDisplayOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // The listener holds the mediaItem from the bind that created
                                    // it, so a late failure reports that item's id, even if the
                                    // cell has since been reused.
                                    if (view.getContext() instanceof PantoReportAsyncTaskCallback) {
                                        if (mediaItem != null) {
                                            ((PantoReportAsyncTaskCallback) view.getContext()).reportMedia(mediaItem.getId(), ReportReason.BROKENLINK);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                }
                            });
                        }
                        // Without a thumbnail the height ratio is left unchanged, so a reused cell
                        // keeps its previous ratio.
                        MediaData mediaData = mediaItem.getThumbnail();
                        if (mediaData != null) {
                            // For example, height 800 and width 400 give a ratio of 2.0. A width
                            // of 0 gives infinity or NaN instead of an exception, because the
                            // division is done in double.
                            double positionHeight = getPositionRatio(mediaData.getHeight(), mediaData.getWidth());
                            vh.staggeredImage.setHeightRatio(positionHeight);
                        }
                    }

                    // listen to clicks on the avatar icon
                    vh.ownerAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the owner's profile through startMeActivity on whichever of
                            // the two activity types hosts the grid. In any other context the tap
                            // does nothing.
                            if (mediaItem != null && mediaItem.getOwner() != null) {
                                // switch to the MeActivity
                                if (v.getContext() instanceof ScopeMineActivity) {
                                    ((ScopeMineActivity)v.getContext()).startMeActivity(mediaItem.getOwner().getId(), mediaItem.getOwner().getAvatar());
                                } else if (v.getContext() instanceof ShowFeatureMediaActivity) {
                                    ((ShowFeatureMediaActivity)v.getContext()).startMeActivity(mediaItem.getOwner().getId(), mediaItem.getOwner().getAvatar());
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {

            }
        }

        // return the view
        return convertView;
    }

    /**
     * lastImageUrl and lastAvatarUrl record what this cell last requested, so rebinding the same
     * item skips repeated loads.
     */
    private static class ViewHolder {
        DynamicHeightRoundedImageView staggeredImage;
        TextView txtLineOne;
        TextView txtLike;
        ImageView ownerAvatar;

        RelativeLayout addHolder;
        RelativeLayout descHolder;

        String lastImageUrl;
        String lastAvatarUrl;
    }

    private double getPositionRatio(int height, int width) {
        // Both operands are cast first, so 20 and 60 give 0.333 instead of integer 0.
        return (double) height / (double) width;
    }

    public ImageInfo getMediaItem(int position) {
        // Returns the same element as getImageItem.
        return this.entries.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Uses the media's own id as the row id instead of the position.
        return this.entries.get(position).getId();
    }

    public ImageInfo getImageItem(int position) {
        return this.entries.get(position);
    }

    public List<ImageInfo> getEntries() {
        return this.entries;
    }

    public synchronized void addEntries(List<ImageInfo> entries){
        // A null list does nothing, and an empty list only triggers a notify. The first non-empty
        // list is copied into a new ArrayList, and later lists are appended to it. Each entry's id
        // is also added as a string to the superclass.
        if (entries != null) {
            if (entries.size() > 0) {
                if (this.entries == null) {
                    this.entries = new ArrayList<ImageInfo>(entries);
                } else {
                    this.entries.addAll(entries);
                }
                for (int i = 0; i < entries.size(); i++) {
                    this.add(entries.get(i).getId().toString());
                }
            }
            this.notifyDataSetChanged();
        }
    }

    // add to the top of the list
    public synchronized void addEntryToHead(ImageInfo newEntry){
        // New entries go to the front but after the add-button placeholder. For example, [add, A]
        // plus B gives [add, B, A], while [A] plus B gives [B, A]. The id string is appended at
        // the end of the superclass list, whatever the position in `entries`.
        if (newEntry != null) {
            if (this.entries == null) {
                this.entries = new ArrayList<ImageInfo>();
            }
            int pos = 0;
            if (newEntry.getId() != ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID
                    && !this.entries.isEmpty()
                    && this.entries.get(0).getId() == ScopeConstants.DEFAULT_ADD_MEDIA_BUTTON_MOCK_MEDIA_ID) {
                pos = 1;
            }
            this.entries.add(pos, newEntry);
            this.add(newEntry.getId().toString());
            this.notifyDataSetChanged();
        }
    }

    /**
     * Matches entries with ImageInfo.equals, removes the matching id string from the superclass,
     * and notifies only if at least one entry was removed.
     */
    public synchronized void removeEntries(List<ImageInfo> entries){
        boolean forceUpdate = false;
        if (this.entries != null && entries != null) {
            for (ImageInfo entry : entries) {
                if (this.entries.contains(entry)) {
                    this.entries.remove(entry);
                    this.remove(entry.getId().toString());
                    forceUpdate = true;
                }
            }

        }
        if (forceUpdate) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Each given entry replaces the element equal to it at that element's index, so order is kept.
     * Entries with no match are ignored. The id string list is not touched.
     */
    public synchronized void updateEntries(List<ImageInfo> entries){
        boolean forceUpdate = false;
        if (this.entries != null && entries != null) {
            for (ImageInfo entry : entries) {
                int index = this.entries.indexOf(entry);
                if (index > -1 && index < this.entries.size()) {
                    // update the current one
                    this.entries.remove(index);
                    this.entries.add(index, entry);
                    forceUpdate = true;
                }
            }

        }
        if (forceUpdate) {
            this.notifyDataSetChanged();
        }
    }
}
