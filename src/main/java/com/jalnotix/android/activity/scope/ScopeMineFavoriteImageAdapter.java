/*
 * A list adapter that shows each Scope in a row with its caption, owner name, address and
 * duration, a private marker, a like count, a favorite toggle, a cover image and an owner avatar.
 * getView inflates a row only when none is recycled and caches its child views in a ViewHolder
 * stored as the row's tag. It then binds the Scope returned by getItem, loading the two images
 * through the ImageLoader with separate option sets. Favorite taps flip the item's liked flag and
 * pass the scope id to whichever of four host activity types the row's context is. The add, remove
 * and update methods change the entries list in place and notify the list to redraw, but
 * setEntries and clear do not notify.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.search.SearchActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScopeMineFavoriteImageAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = ScopeMineFavoriteImageAdapter.class.getSimpleName();

	/**
	 * Used for string resources and duration formatting while binding rows.
	 */
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    private DisplayImageOptions mDisplayOptionsAvatar;
	
	/**
	 * This is the caller's list itself, not a copy, so changes made through this adapter are
	 * visible to whoever passed it in.
	 */
	private List<Scope> entries;
	
	public ScopeMineFavoriteImageAdapter(Context context, List<Scope> entries){
		this.mContext = context;
		this.entries = entries;
		this.mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // Cover options: a transparent placeholder while loading, for an empty URL and on failure.
        // RGB_565 stores each pixel in two bytes and has no alpha. Bitmaps are cached on disk
        // only, not in memory, and fade in over 400 ms.
        mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.transparent64)
            .showImageForEmptyUri(R.drawable.transparent64)
            .showImageOnFail(R.drawable.transparent64)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(false)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(400))
            .handler(new Handler())
            .build();

        // Avatar options: the default avatar is the placeholder, and bitmaps are cached in memory
        // and on disk. They are shown at once with no fade.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.avatar_default)
            .showImageForEmptyUri(R.drawable.avatar_default)
            .showImageOnFail(R.drawable.avatar_default)
            .resetViewBeforeLoading(false)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .handler(new Handler())
            .build();
	}

    @Override
    public int getCount() {
        // A null list shows as an empty list rather than throwing.
        return entries == null ? 0 : entries.size();
    }

    /**
     * Returns the scope object associated with a specific item in the Adapter.
     * @param i The position of the item we want to get the scope object for.
     * @return The scope object if there is one.
     *         null if there isn't.
     */
    @Override
    public Scope getItem(int i) {
        Scope entry = null;
        try{
            // Any index outside the list, negative or too large, is caught and yields null;
            // getView then skips binding for that row.
            entry = entries == null ? null : entries.get(i);
        }catch(IndexOutOfBoundsException e){}
        return entry;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids move whenever addNewEntry inserts at the top.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View v;
        final ViewHolder holder;
        if (view == null) {
            // With a null parent, the root layout's own layout_ attributes are not applied when
            // inflating.
            v = mLayoutInflater.inflate(R.layout.scope_mine_favorite_listview_simple_row, null);
            holder = new ViewHolder();
            holder.scopeName = (TextView) v.findViewById(R.id.scope_name);
            holder.scopeInfo = (TextView) v.findViewById(R.id.scope_info);
            holder.scopePrivate = (ImageView) v.findViewById(R.id.scope_private);
            holder.coverIcon = (ImageView) v.findViewById(R.id.scope_cover_image);
            holder.ownerAvatar = (RoundedImageView) v.findViewById(R.id.scope_owner_avatar);
            holder.userName = (TextView) v.findViewById(R.id.scope_username);

            holder.scopeFavorite = (ImageView) v.findViewById(R.id.scope_favorite);
            holder.scopeFavorited = (ImageView) v.findViewById(R.id.scope_favorited);
            holder.scopeLikeCount = (TextView) v.findViewById(R.id.scope_like_count);

            ((RoundedImageView) holder.ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30, v.getContext()));
            // The 30 dp corner radius above is set once per inflated row, so recycled rows keep it
            // without resetting it.
            v.setTag(holder);
        } else {
            v = view;
            holder = (ViewHolder) v.getTag();
        }

        final TextView scopeName = holder.scopeName;
        final TextView scopeInfo = holder.scopeInfo;
        final ImageView scopePrivate = holder.scopePrivate;
        final ImageView coverIcon = holder.coverIcon;
        final ImageView ownerAvatar = holder.ownerAvatar;
        final TextView userName = holder.userName;

        final ImageView scopeFavorite = holder.scopeFavorite;
        final ImageView scopeFavorited = holder.scopeFavorited;
        final TextView scopeLikeCount = holder.scopeLikeCount;

        // Any exception while binding is caught, and the row is still returned as far as it got
        // bound.
        try {
            final Scope scopeItem = getItem(i);

            // A null item leaves a recycled row showing whatever it was last bound to.
            if (scopeItem != null) {

                // Listeners are set again on every bind, so each closure holds the current row's
                // scopeItem rather than the item this recycled view showed before.
                scopeFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Icons swap before the host is told, so if stats is null only the icons
                        // change and nothing is recorded.
                        scopeFavorite.setVisibility(View.GONE);
                        scopeFavorited.setVisibility(View.VISIBLE);
                        if (scopeItem != null && scopeItem.getStats() != null) {
                            scopeItem.getStats().setLiked(true);
                            // Only these four activity types are notified; in any other host the
                            // tap changes just the icons and the liked flag.
                            if (view.getContext() instanceof ScopeMineFavoriteActivity) {
                                ((ScopeMineFavoriteActivity) view.getContext())
                                        .addFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof ScopeOthersFavoriteActivity) {
                                ((ScopeOthersFavoriteActivity) view.getContext())
                                        .addFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof SearchActivity) {
                                ((SearchActivity) view.getContext())
                                        .addFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof SearchFragmentActivity) {
                                ((SearchFragmentActivity) view.getContext())
                                        .addFavoriteScope(scopeItem.getStats().getScopeId());
                            }
                        }
                    }
                });

                // The reverse of the favorite tap: it shows the outline icon, clears liked and
                // asks the host to remove the favorite.
                scopeFavorited.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scopeFavorite.setVisibility(View.VISIBLE);
                        scopeFavorited.setVisibility(View.GONE);
                        if (scopeItem != null && scopeItem.getStats() != null) {
                            scopeItem.getStats().setLiked(false);
                            if (view.getContext() instanceof ScopeMineFavoriteActivity) {
                                ((ScopeMineFavoriteActivity) view.getContext())
                                        .removeFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof ScopeOthersFavoriteActivity) {
                                ((ScopeOthersFavoriteActivity) view.getContext())
                                        .removeFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof SearchActivity) {
                                ((SearchActivity) view.getContext())
                                        .removeFavoriteScope(scopeItem.getStats().getScopeId());
                            } else if (view.getContext() instanceof SearchFragmentActivity) {
                                ((SearchFragmentActivity) view.getContext())
                                        .removeFavoriteScope(scopeItem.getStats().getScopeId());
                            }
                        }
                    }
                });

                scopeName.setText(scopeItem.getCaption());

                userName.setText((scopeItem.getOwner() == null) ? "" : scopeItem.getOwner().getName());

                // The info line shows text only when an address exists. For example, address
                // "Park" with duration D gives "Park - D", and an empty duration gives just
                // "Park". With no address the line is empty even when a duration exists.
                String duration = ScopeUtils.durationToString(mContext, scopeItem.getStartTime(), scopeItem.getEndTime());
                String info = "";
                if ((scopeItem.getLocation() != null) && (scopeItem.getLocation().getAddress() != null)) {
                    info = scopeItem.getLocation().getAddress() +
                            ((duration != null && !duration.isEmpty()) ? " - " + duration : "");
                }
               scopeInfo.setText(info);

                // Every share type other than PUBLIC shows the private marker.
                if (scopeItem.getShareType() == ShareType.PUBLIC) {
                    scopePrivate.setVisibility(View.GONE);
                } else {
                    scopePrivate.setVisibility(View.VISIBLE);
                }

                // Missing stats count as not liked.
                if (scopeItem.getStats() != null && scopeItem.getStats().isLiked()) {
                    scopeFavorite.setVisibility(View.GONE);
                    scopeFavorited.setVisibility(View.VISIBLE);
                } else {
                    scopeFavorite.setVisibility(View.VISIBLE);
                    scopeFavorited.setVisibility(View.GONE);
                }

                // For example, 1 gives "1 " plus the singular string, and 5 gives "5 " plus the
                // plural string. A count of 0, or missing stats, hides the label.
                long likeCount = (scopeItem.getStats() == null) ? 0 : scopeItem.getStats().getLikeCount();
                if (likeCount > 0) {
                    scopeLikeCount.setText(likeCount + " " + (likeCount == 1 ?
                            mContext.getResources().getString(R.string.scope_mine_favorite_activity_like) :
                            mContext.getResources().getString(R.string.scope_mine_favorite_activity_likes)));
                    scopeLikeCount.setVisibility(View.VISIBLE);
                } else  {
                    scopeLikeCount.setVisibility(View.GONE);
                }

                String imageUrl = null;
                if (scopeItem.getCoverImage() != null) {
                    imageUrl = scopeItem.getCoverImage();
                }
                // The load is skipped when the row already requested this URL and still has a
                // drawable, which avoids a repeat fade on every scroll. A null URL leaves
                // lastImageUrl null, so it loads on each bind and shows the empty-URI placeholder.
                if ((holder.lastImageUrl == null) ||
                        (!holder.lastImageUrl.equals(imageUrl)) ||
                        coverIcon.getDrawable() == null) {
                    holder.lastImageUrl = imageUrl;
                    mImageLoader.displayImage(imageUrl, coverIcon, mDisplayOptions);
                }

                // The same variable is reused for the owner's avatar URL.
                imageUrl = (scopeItem.getOwner() == null) ? null : scopeItem.getOwner().getAvatar();
                // When the owner has no avatar URL, the default avatar is shown.
                if (imageUrl != null) {
                    if ((holder.lastAvatarUrl == null) ||
                            (!holder.lastAvatarUrl.equals(imageUrl)) ||
                            ownerAvatar.getDrawable() == null) {
                        holder.lastAvatarUrl = imageUrl;
                        mImageLoader.displayImage(imageUrl, ownerAvatar, mDisplayOptionsAvatar);
                    }
                } else {
                    // Clearing the remembered URL makes the next non-null avatar for this row load
                    // even if it matches the old one.
                    holder.lastAvatarUrl = null;
                    mImageLoader.displayImage(null, ownerAvatar, mDisplayOptionsAvatar);
                }

                // The tap does anything only inside ScopeMineFavoriteActivity, where it calls
                // startMeActivity with the owner's id and avatar URL.
                ownerAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((view.getContext() instanceof ScopeMineFavoriteActivity) &&
                                (scopeItem != null) &&
                                (scopeItem.getOwner() != null)) {
                            ((ScopeMineFavoriteActivity) view.getContext()).startMeActivity(
                                    scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                        }
                    }
                });

                userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap on the name does exactly what a tap on the avatar does.
                        ownerAvatar.performClick();
                    }
                });
            }
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is inflated. The last
     * requested cover and avatar URLs let getView skip reloading an image the row already shows.
     */
    static class ViewHolder {
        TextView scopeName;
        TextView scopeInfo;
        ImageView scopePrivate;
        ImageView coverIcon;
        ImageView ownerAvatar;
        TextView userName;

        ImageView scopeFavorite;
        ImageView scopeFavorited;
        TextView scopeLikeCount;

        String lastImageUrl;
        String lastAvatarUrl;
    }

    /**
     * Returns the live list; any change made to it outside this class needs notifyDataSetChanged
     * before the list redraws.
     */
    public List<Scope> getEntries() {
        return entries;
    }

    /**
     * Replaces the list without notifying, so the caller must notify for the change to show.
     */
    public void setEntries(List<Scope> entries) {
        this.entries = entries;
    }

    /**
     * Same as setEntries, but the list redraws at once.
     */
    public void updateEntries(List<Scope> entries){
        this.entries = entries;
        this.notifyDataSetChanged();
    }
    /**
     * When no list exists yet, newEntries itself becomes the backing list, so later adds also
     * change the caller's list. Otherwise the items are appended at the end. A null newEntries
     * then makes addAll throw NullPointerException.
     */
    public void addEntries(List<Scope> newEntries){
        if (entries == null) {
            entries = newEntries;
        } else {
            entries.addAll(newEntries);
        }
        this.notifyDataSetChanged();
    }

    /**
     * New entries go to the top, at index 0, so every other row's position and id shift down by
     * one.
     */
    public void addNewEntry(Scope scope){
        if (entries == null) {
            entries = new ArrayList<Scope>();
            entries.add(scope);
        } else {
            entries.add(0, scope);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with this id and stops right after, so the iterator is not
     * advanced over the changed list. No redraw happens when nothing matches. Ids are compared as
     * primitive longs, so a null id throws.
     */
    public void removeEntry(long scopeId){
        if (entries != null) {
            Iterator<Scope> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Scope s = iterator.next();
                if(s.getId().longValue() == scopeId){
                    entries.remove(s);
                    this.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Overloaded on the argument type: removeEntry(3) removes the fourth row, while
     * removeEntry(3L) removes the scope whose id is 3. An out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public void removeEntry(int position){
        if (entries != null) {
            entries.remove(position);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Edits the matching Scope in place, then removes it and reinserts it at the same index, so
     * the order is unchanged. The loop breaks at once because the list was changed during for-each
     * iteration.
     */
    public void updateEntry(long scopeId, String caption, String description){
        if (entries != null) {
            for(Scope s : entries){
                if(s.getId().longValue() == scopeId){
                    int index = entries.indexOf(s);
                    entries.remove(index);
                    s.setCaption(caption);
                    s.setDescription(description);
                    entries.add(index, s);
                    this.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
    /**
     * Swaps in the given object at the matching position, dropping the old one entirely. Ids are
     * compared with equals on the boxed values, not with ==.
     */
    public void updateEntry(Scope scope){
        if (entries != null && scope != null) {
            for(Scope s : entries){
                if(s.getId().equals(scope.getId())) {
                    int index = entries.indexOf(s);
                    entries.remove(index);
                    entries.add(index, scope);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Copies only the caption and cover image into the existing Scope, so its stats, owner and
     * other fields are kept. The remove and reinsert keep the entry at the same index.
     */
    public void updateEntry(ScopeBase scope){
        if (entries != null && scope != null) {
            for(Scope s : entries){
                if(s.getId().equals(scope.getId())) {
                    int index = entries.indexOf(s);
                    s.setCaption(scope.getCaption());
                    s.setCoverImage(scope.getCoverImage());
                    entries.remove(index);
                    entries.add(index, s);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Empties the same list object, so a list passed in by a caller is emptied too. There is no
     * notify, so rows stay on screen until the caller notifies.
     */
    public void clear(){
        if(entries == null){
            entries = new ArrayList<Scope>();
        } else {
            entries.clear();
        }
    }

    /**
     * Counts entries whose liked flag is false, including those a favorite tap in this list has
     * just cleared. Every entry must have stats here; unlike getView, a null stats throws.
     */
    public int getUnlikeCount() {
        int unlikeCount = 0;
        if(entries != null) {
            for (Scope scope : entries) {
                if (!scope.getStats().isLiked()) {
                    unlikeCount++;
                }
            }
        }
        return unlikeCount;
    }
}
