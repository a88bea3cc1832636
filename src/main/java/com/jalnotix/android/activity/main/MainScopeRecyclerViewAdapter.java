/*
 * Binds a list of FeatureItem cards into a RecyclerView through HeaderRecyclerViewAdapter's
 * header, item and footer callbacks, with an optional header row and no footer. Each card shows
 * the item's label, owner name, a location-and-duration line and a cover image loaded through
 * Universal Image Loader. Tapping a card opens ScopeMineActivity with a Scope built from the item.
 * When the header is on, positions count the header row, so getItem shifts them down by one before
 * indexing entries. The entries list is shared state changed by the add, remove and update
 * methods; these call notifyDataSetChanged, but setEntries and clear leave the refresh to the
 * caller.
 */
package com.jalnotix.android.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.customview.RecyclerView.HeaderRecyclerViewAdapter;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.customview.cardview.AspectRatioCardView;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class MainScopeRecyclerViewAdapter extends HeaderRecyclerViewAdapter {

    private static final String TAG = MainScopeRecyclerViewAdapter.class.getSimpleName();
    /**
     * Defaults to true, but every constructor path overwrites it; it decides both useHeader and
     * the index shift in getItem.
     */
    private boolean needHeaderView = true;
    private ImageLoader mImageLoader;
    /**
     * Cover and avatar options differ only in their placeholder drawable, which is used while
     * loading, for an empty URI and on failure.
     */
    private DisplayImageOptions mDisplayOptions;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private Context mContext;
    private List<FeatureItem> entries;

    private LayoutInflater mLayoutInflater;
    /**
     * Chooses whether the AspectRatioCardView derives its size from its width or from its height.
     */
    private boolean mIsCardViewBasedOnWidth;
    /**
     * Caller-supplied header view; when it is null, the header is inflated from layout_me_header
     * instead.
     */
    private View headerView;

    public MainScopeRecyclerViewAdapter(Context context, List<FeatureItem> entries, boolean isCardViewBasedOnWidth, boolean needHeaderView) {
        this.mContext = context;
        this.entries = entries;
        mIsCardViewBasedOnWidth = isCardViewBasedOnWidth;
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // RGB_565 stores two bytes per pixel and no alpha, so it uses half the memory of
        // ARGB_8888. Turning off resetViewBeforeLoading keeps the old bitmap visible until the new
        // one is ready. Handler() binds to the Looper of the constructing thread, so the adapter
        // must be built on a thread that has one, normally the main thread.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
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
        this.needHeaderView = needHeaderView;
    }

    /**
     * Forces the header on and stores the given view, so onCreateHeaderViewHolder wraps this view
     * and onBindHeaderView gives it the MeActivity click.
     */
    public MainScopeRecyclerViewAdapter(Context context, List<FeatureItem> entries, boolean isCardViewBasedOnWidth, View headView) {
        this(context, entries, isCardViewBasedOnWidth, true);
        headerView = headView;
    }

    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    public FeatureItem getItem(int position) {
        FeatureItem scopeItem = null;
        try {
            // With the header on, position 1 maps to entries index 0, and position 0 (the header
            // itself) asks for index -1, which throws and yields null. An out-of-range index or a
            // null list also yields null.
            scopeItem = entries != null ? (useHeader() ? entries.get(position - 1) : entries.get(position)) : null;
        } catch (IndexOutOfBoundsException e) {
            // Out-of-range positions yield null.
        }
        return scopeItem;
    }

    ////////////////////////// header ////////////////////////////////////////

    @Override
    public boolean useHeader() {
        return needHeaderView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        if (needHeaderView) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
            // supplied view. The default header is inflated with attachToRoot false because
            // RecyclerView adds the view itself.
            return headerView != null ? new RecyclerView.ViewHolder(headerView) {
            } : new HeaderHolder(mLayoutInflater.inflate(R.layout.layout_me_header, parent, false));
        }
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
        // Only a caller-supplied header gets a click. The tap calls addPublicScope when the
        // context is a MeActivity and is ignored otherwise.
        if (needHeaderView && headerView != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof MeActivity) {
                        ((MeActivity) mContext).addPublicScope();
                    }

                }
            });
        }
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the parent's layout params are not generated for the card's
        // root view.
        return new ViewHolder(mLayoutInflater.inflate(R.layout.me_scope_cardview, null));
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left untouched.
        if (holder instanceof ViewHolder) {
            final ViewHolder holderObj = (ViewHolder) holder;

            final FeatureItem featureItem = getItem(position);

            TextView userName = holderObj.userName;
            TextView scopeName = holderObj.scopeName;

            // A null item (out of range) skips the whole bind, so a recycled holder keeps whatever
            // it showed before.
            if (featureItem != null) {
                try {
                    // Both casts need the card in me_scope_cardview to be an AspectRatioCardView.
                    if (mIsCardViewBasedOnWidth) {
                        ((AspectRatioCardView) holderObj.cardView).setBasedOnWidth();
                    } else {
                        ((AspectRatioCardView) holderObj.cardView).setBasedOnHeight();
                    }

                    scopeName.setText(featureItem.getLabel());
                    // An item with no owner shows an empty user name.
                    userName.setText(featureItem.owner == null ? "" : featureItem.owner.name);

                    // A failure while formatting the duration or reading the location hides only
                    // the info row and its icon; the label and cover still bind.
                    try {
                        String time = ScopeUtils.durationToString(mContext, featureItem.getStartTime(), featureItem.getEndTime());
                        String location = featureItem.getLocation();
                        // The info row appears only when there is a location; a time with no
                        // location is never shown. For example, location "Harbor" with time "2h"
                        // gives "Harbor - 2h", and with an empty time it gives just "Harbor".
                        if (!TextUtils.isEmpty(location)) {
                            holderObj.scopeInfo.setVisibility(View.VISIBLE);
                            holderObj.locationView.setVisibility(View.VISIBLE);
                            StringBuilder builder = new StringBuilder();
                            builder.append(location);
                            if (time != null && !time.isEmpty()) {
                                builder.append(" - ");
                                builder.append(time);
                            }
                            holderObj.scopeInfo.setText(builder.toString());
                        } else {
                            holderObj.scopeInfo.setVisibility(View.GONE);
                            holderObj.locationView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        holderObj.scopeInfo.setVisibility(View.GONE);
                        holderObj.locationView.setVisibility(View.GONE);
                    }

                    final String coverPhotoToImage = featureItem.getImagePath();
                    // The image is reloaded only when the path changed or the view has no
                    // drawable. A first bind (lastImageUrl null) loads. Rebinding the same path
                    // while a drawable is present skips the load and avoids a flicker. A holder
                    // recycled for another item loads again.
                    if (holderObj.lastImageUrl == null || !holderObj.lastImageUrl.equals(coverPhotoToImage)
                            || holderObj.coverIcon.getDrawable() == null) {
                        holderObj.lastImageUrl = coverPhotoToImage;
                        mImageLoader.displayImage(coverPhotoToImage, holderObj.coverIcon, mDisplayOptions);
                    }

                    // The listener is replaced on every bind, so it always captures the item and
                    // position currently bound to this holder.
                    holderObj.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (featureItem != null) {
                                Scope scope = new Scope();
                                // The item's key must be a decimal long, or parseLong throws
                                // inside the click.
                                scope.setId(Long.parseLong(featureItem.getKey()));
                                scope.setCaption(featureItem.getLabel());
                                scope.setCoverImage(featureItem.getImagePath());
                                scope.setH5Url(featureItem.h5Url);
                                // Positions 0 through 4 are also logged as top clicks, using the
                                // position as bound; that position counts the header row when the
                                // header is on.
                                if (position < 5) {

                                    UmengClickUtils.pictureTopClick(mContext, String.valueOf(position));
                                }
                                UmengClickUtils.mainCoverClick(mContext);
                                Intent intent = new Intent();
                                intent.setClass(mContext, ScopeMineActivity.class);
                                // The target receives the whole Scope and also its id, plus a name
                                // that is never null.
                                intent.putExtra("Scope", scope);
                                intent.putExtra("ScopeId", scope.getId());
                                intent.putExtra("ScopeName", featureItem.getLabel() == null ? "" : featureItem.getLabel());
                                mContext.startActivity(intent);


                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any other binding failure is printed and logged, and the card may stay
                    // partly bound.
                    ex.printStackTrace();
                    Log.d(TAG, ex.toString());
                }
            }

        }
    }

    @Override
    public int getBasicItemCount() {
        return getCount();
    }

    @Override
    public int getBasicItemType(int position) {
        // All cards share one view type.
        return 0;
    }

    //////////////////////// ViewHolder ////////////////////////////
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView scopeName;
        TextView userName;
        TextView scopeInfo;
        ImageView coverIcon;
        ImageView coverOverlay;
        /**
         * The image path last requested for coverIcon; onBindBasicItemView compares against it to
         * skip redundant loads.
         */
        String lastImageUrl;
        ImageView ownerAvatar;
        ImageView locationView;
        ImageView scopeFavorite;
        ImageView scopeFavorited;
        ImageView scopeEdit;

        public ViewHolder(View itemView) {
            super(itemView);
            // These casts require the layout to use AspectRatioCardView for the card and
            // RoundedImageView for the avatar.
            cardView = (AspectRatioCardView) itemView.findViewById(R.id.scope_cardview);
            scopeName = (TextView) itemView.findViewById(R.id.scope_name);
            scopeInfo = (TextView) itemView.findViewById(R.id.scope_info);
            coverIcon = (ImageView) itemView.findViewById(R.id.scope_cover_image);
            coverOverlay = (ImageView) itemView.findViewById(R.id.scope_cover_image_overlay);
            // ownerAvatar is cast back to RoundedImageView below and given a 30dp corner radius,
            // converted to pixels.
            ownerAvatar = (RoundedImageView) itemView.findViewById(R.id.item_avatar);
            locationView = (ImageView) itemView.findViewById(R.id.iv_location);
            userName = (TextView) itemView.findViewById(R.id.scope_username);
            scopeEdit = (ImageView) itemView.findViewById(R.id.scope_edit);
            scopeFavorite = (ImageView) itemView.findViewById(R.id.scope_favorite);
            scopeFavorited = (ImageView) itemView.findViewById(R.id.scope_favorited);

            ((RoundedImageView) ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30, itemView.getContext()));
        }

    }

    /**
     * Wraps the default header inflated from layout_me_header; headerView is simply the item view.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        View headerView;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerView = itemView;
        }

    }

    /**
     * Returns the live list; changes made through it need a notifyDataSetChanged from the caller.
     */
    public List<FeatureItem> getEntries() {
        return entries;
    }

    /**
     * Swaps the list without notifying, unlike updateEntries.
     */
    public void setEntries(List<FeatureItem> entries) {
        this.entries = entries;
    }

    public void updateEntries(List<FeatureItem> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * A null or empty batch is ignored. When no list is held yet, the given list is adopted as is,
     * so later additions write into the caller's list.
     */
    public void addEntries(List<FeatureItem> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        if (this.entries == null) {
            this.entries = entries;
        } else {
            this.entries.addAll(entries);
        }
        notifyDataSetChanged();
    }

    /**
     * A new entry goes to the front, so it appears first (below the header, if there is one).
     */
    public void addNewEntry(FeatureItem entry) {
        if (entry == null) {
            return;
        }

        if (entries == null) {
            entries = new ArrayList<>();
            entries.add(entry);
        } else {
            entries.add(0, entry);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with a matching id and skips entries whose id is null.
     * Returning straight after the removal keeps the for-each loop from advancing over the changed
     * list. When nothing matches, no notification is sent.
     */
    public void removeEntry(long id) {
        if (entries == null) {
            return;
        }
        for (FeatureItem iterEntry : entries) {
            if (iterEntry.getId() != null && iterEntry.getId() == id) {
                entries.remove(iterEntry);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Changes only the label. The entry is removed and reinserted at the same index, so it keeps
     * its place in the list.
     */
    public void updateEntry(long id, String caption, String detail) {
        if (entries == null) {
            return;
        }
        for (FeatureItem iterEntry : entries) {
            if (iterEntry.getId() != null && iterEntry.getId() == id) {
                int scopeIdx = entries.indexOf(iterEntry);
                entries.remove(scopeIdx);
                // The card shows the label as its caption; a feature item holds no detail.
                iterEntry.setLabel(caption);
                entries.add(scopeIdx, iterEntry);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Leaves a non-null empty list but does not notify, so the caller must refresh the view.
     */
    public void clear() {
        if (entries == null) {
            entries = new ArrayList<>();
        } else {
            entries.clear();
        }
    }
}
