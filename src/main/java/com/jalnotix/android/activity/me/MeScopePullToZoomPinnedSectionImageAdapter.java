/*
 * Backs a list view with the user's scopes, split into a public section and a private section,
 * each opened by a header row that prompts the user to create a scope of that share type. The
 * adapter keeps one flat list in which each header is a placeholder Scope whose id is
 * SECTION_SCOPE_ID. Every list change passes through generateDataset, which rebuilds that list
 * from the incoming scopes and the current ones. getView binds either a header or a scope row into
 * the same layout. A scope row's buttons hand favorite, edit and profile actions to whichever host
 * activity the row's context is.
 */
package com.jalnotix.android.activity.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.event.MapSearchScopeResultActivity;
import com.jalnotix.android.activity.scope.ScopeMineEditFragmentActivity;
import com.jalnotix.android.activity.search.SearchActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.customview.ListView.PullToZoomPinnedSectionListView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class MeScopePullToZoomPinnedSectionImageAdapter extends BaseAdapter implements PullToZoomPinnedSectionListView.PinnedSectionListAdapter {
    private static final String TAG = "MeScopeImageAdapter";

    /**
     * Caches the row's child views so a recycled row skips findViewById; one holder serves both
     * header and scope rows because they share a layout.
     */
    static class ViewHolder {
        ImageView   scopePrivate;
        TextView    scopeName;
        ImageView   coverIcon;
        ImageView   ownerAvatar;
        TextView    userName;
        TextView    scopeInfo;
        RelativeLayout scopeHolder;
        ImageView   scopeEdit;
        ImageView   scopeFavorite;
        ImageView   scopeFavorited;
        TextView    scopeLikeCount;

        RelativeLayout addScopeHolder;
        TextView    addScopeShareType;

        /**
         * URL last handed to the image loader for this row's cover, so a recycled row showing the
         * same scope does not reload and fade in again.
         */
        String      lastImageUrl;
    }

    /**
     * View type for scope rows; SECTION below is the type for header rows, and getViewTypeCount
     * reports these two.
     */
    public static final int ITEM    = 0;
    public static final int SECTION = 1;

    /**
     * Id given to the two header placeholders; removeEntry refuses it, and generateDataset drops
     * rows with it before rebuilding.
     */
    public static final long    SECTION_SCOPE_ID = -1;

    /**
     * Always holds a public header, its scopes, a private header and its scopes, in that order; it
     * is non-null once the constructor has run.
     */
    private List<Scope>         entries;

    private Context             mContext;
    private LayoutInflater      mLayoutInflater;
    private ImageLoader        mImageLoader;
    /**
     * Cover options: the loader's memory cache is off and its disk cache is on, RGB_565 uses two
     * bytes per pixel, and covers fade in over 400 ms.
     */
    private DisplayImageOptions   mDisplayOptions;
    /**
     * Avatar options: cached in memory and on disk, shown without animation, with the default
     * avatar while loading, on empty URL and on failure.
     */
    private DisplayImageOptions   mDisplayOptionsAvatar;

    /**
     * Must run on a thread with a Looper, since both option sets build a new Handler() bound to
     * the calling thread.
     */
    public MeScopePullToZoomPinnedSectionImageAdapter(Context inContext, List<Scope> inEntries) {
        mContext = inContext;
        // The field is still null here, so generateDataset merges nothing old and the list holds
        // only the two headers plus inEntries grouped by share type.
        entries = generateDataset(inEntries, false);
        mLayoutInflater = LayoutInflater.from(inContext);
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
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
        // Once constructed the list always holds at least the two headers, so the count is at
        // least 2.
        return (null == entries) ? 0 : entries.size();
    }

    @Override
    public Scope getItem(int position) {
        // An out-of-range position yields null instead of throwing; getView checks for that null.
        Scope scope = null;
        if (entries != null) {
            try {
                scope = entries.get(position);
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
        }
        return scope;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted or removed above
        // a row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are recognised only by the sentinel id, not by any field of their own.
        return (getItem(position).getId() == SECTION_SCOPE_ID) ? SECTION : ITEM;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // No type is pinned, so the section headers scroll away with the list.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            // Both view types use this one layout; getView shows or hides its two holders per row
            // instead of inflating different layouts.
            convertView = mLayoutInflater.inflate(R.layout.me_scope_listview_simple_row, null);

            holder = new ViewHolder();
            holder.scopeHolder = (RelativeLayout)convertView.findViewById(R.id.me_scope_simple_row_holder);

            holder.addScopeHolder = (RelativeLayout)convertView.findViewById(R.id.me_add_scope_holder);
            holder.addScopeShareType = (TextView)convertView.findViewById(R.id.me_add_scope_sharetype);

            holder.scopeName = (TextView)convertView.findViewById(R.id.scope_name);
            holder.scopeInfo = (TextView)convertView.findViewById(R.id.scope_info);
            holder.scopePrivate = (ImageView)convertView.findViewById(R.id.scope_private);
            holder.coverIcon = (ImageView)convertView.findViewById(R.id.scope_cover_image);
            holder.ownerAvatar = (RoundedImageView)convertView.findViewById(R.id.scope_owner_avatar);
            holder.userName = (TextView)convertView.findViewById(R.id.scope_username);

            holder.scopeEdit = (ImageView)convertView.findViewById(R.id.scope_edit);
            holder.scopeFavorite = (ImageView)convertView.findViewById(R.id.scope_favorite);
            holder.scopeFavorited = (ImageView)convertView.findViewById(R.id.scope_favorited);
            holder.scopeLikeCount = (TextView)convertView.findViewById(R.id.scope_like_count);

            ((RoundedImageView)holder.ownerAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30f, convertView.getContext()));

            // Stores the holder on the view so the else branch can fetch it when the list recycles
            // this row.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The row may have been bound to another scope or to a header, so every visibility, text
        // and listener below is set again on each call.
        final Scope scopeItem = getItem(position);
        if (scopeItem != null) {
            if (scopeItem.getId() == SECTION_SCOPE_ID) {
                holder.scopeHolder.setVisibility(View.GONE);
                holder.addScopeHolder.setVisibility(View.VISIBLE);
                // The header's share type chooses between the create-public and create-private
                // prompts.
                holder.addScopeShareType.setText((scopeItem.getShareType() == ShareType.PUBLIC) ? mContext.getString(R.string.me_activity_create_public_scope) : mContext.getString(R.string.me_activity_create_private_scope));
            } else {
                try {
                    holder.scopeHolder.setVisibility(View.VISIBLE);
                    holder.addScopeHolder.setVisibility(View.GONE);

                    holder.scopeName.setText(scopeItem.getCaption());
                    holder.userName.setText((scopeItem.getOwner() == null) ? "" : scopeItem.getOwner().getName());

                    // The info text is built inside its own try, so a failure here only blanks the
                    // info line and leaves the rest of the row bound.
                    try {
                        String duration = ScopeUtils.durationToString(mContext, scopeItem.getStartTime(), scopeItem.getEndTime());
                        String addr = ((scopeItem.getLocation() == null) ? null : scopeItem.getLocation().getAddress());
                        if (null == addr) {
                            addr = "";
                        }
                        // Joins address and duration with " - " only when both are present: "Main
                        // St" and "2h" give "Main St - 2h", a null address with "2h" gives "2h",
                        // and "Main St" with an empty duration stays "Main St".
                        addr += ((duration == null || duration.isEmpty()) ? "" : ((addr.isEmpty()) ? (duration) : (" - " + duration)));
                        holder.scopeInfo.setText(addr);
                    } catch (Exception ex) {
                        holder.scopeInfo.setText("");
                    }

                    if (scopeItem.getShareType() == ShareType.PUBLIC) {
                        holder.scopePrivate.setVisibility(View.GONE);
                    } else {
                        holder.scopePrivate.setVisibility(View.VISIBLE);
                    }

                    long likeCount = (scopeItem.getStats() == null) ? 0 : scopeItem.getStats().getLikeCount();
                    // The like-count text is hidden on every scope row, whatever likeCount holds.
                    holder.scopeLikeCount.setVisibility(View.GONE);

                    String imageUrl = scopeItem.getCoverImage();
                    // Reloads the cover when no URL is recorded, when the URL differs, or when the
                    // image view has lost its drawable; otherwise the recycled row keeps its
                    // bitmap and skips the fade-in.
                    if (holder.lastImageUrl == null || !holder.lastImageUrl.equals(imageUrl) || holder.coverIcon.getDrawable() == null) {
                        holder.lastImageUrl = imageUrl;
                        mImageLoader.displayImage(imageUrl, holder.coverIcon, mDisplayOptions);
                    }

                    // The avatar loads on every bind, relying on the avatar options' memory cache
                    // to make repeats cheap.
                    if (scopeItem.getOwner() != null) {
                        mImageLoader.displayImage(scopeItem.getOwner().getAvatar(), holder.ownerAvatar, mDisplayOptionsAvatar);
                    }

                    // Owners and admins get the edit button and no favorite toggle; any other role
                    // gets exactly one of the two favorite icons, chosen by stats.isLiked.
                    if (scopeItem.getScopeRole() == ScopeRole.OWN || scopeItem.getScopeRole() == ScopeRole.ADMIN) {
                        holder.scopeEdit.setVisibility(View.VISIBLE);
                        holder.scopeFavorite.setVisibility(View.GONE);
                        holder.scopeFavorited.setVisibility(View.GONE);
                    } else {
                        holder.scopeEdit.setVisibility(View.GONE);
                        // Missing stats are treated as not liked, so the empty favorite icon
                        // shows.
                        if (scopeItem.getStats() != null && scopeItem.getStats().isLiked()) {
                            holder.scopeFavorite.setVisibility(View.GONE);
                            holder.scopeFavorited.setVisibility(View.VISIBLE);
                        } else {
                            holder.scopeFavorite.setVisibility(View.VISIBLE);
                            holder.scopeFavorited.setVisibility(View.GONE);
                        }
                    }

                    // Listeners are set again on each bind so they capture this row's current
                    // scopeItem and not the scope a recycled row showed earlier.
                    holder.scopeEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("scope edit button tapped");

                            Intent it = new Intent();
                            it.setClass(v.getContext(), ScopeMineEditFragmentActivity.class);
                            it.putExtra("Scope", scopeItem);

                            // Casts the row's context to Activity, so the list must be inflated
                            // from an Activity context; the editor is started with request code 10
                            // and receives the scope under the "Scope" extra.
                            Activity activity = (Activity)v.getContext();
                            activity.startActivityForResult(it, 10);
                        }
                    });

                    // Final copy of the holder so the anonymous listeners below can flip its
                    // favorite icons.
                    final ViewHolder tempHolder = holder;
                    holder.scopeFavorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (scopeItem != null) {
                                // The icons swap at once, before the host activity is asked to
                                // save the favorite.
                                tempHolder.scopeFavorite.setVisibility(View.GONE);
                                tempHolder.scopeFavorited.setVisibility(View.VISIBLE);

                                // Updates the row's own Scope so a later rebind shows the liked
                                // state and the count one higher.
                                if (scopeItem.getStats() != null) {
                                    scopeItem.getStats().setLiked(true);
                                    scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount() + 1);
                                }

                                // Only MeActivity is told to change its favorite-scope count, and
                                // by +1; the other hosts below only receive addFavoriteScope.
                                if (v.getContext() instanceof MeActivity) {
                                    ((MeActivity)v.getContext()).updateFavoriteScopeCount(1);
                                }

                                // Hands the favorite to whichever of the five host activity types
                                // this is; any other context gets the icon swap and stats change
                                // but no call.
                                if (v.getContext() instanceof MeActivity) {
                                    ((MeActivity)v.getContext()).addFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof MeOthersActivity) {
                                    ((MeOthersActivity)v.getContext()).addFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof SearchActivity) {
                                    ((SearchActivity)v.getContext()).addFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof SearchFragmentActivity) {
                                    ((SearchFragmentActivity)v.getContext()).addFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof MapSearchScopeResultActivity) {
                                    ((MapSearchScopeResultActivity)v.getContext()).addFavoriteScope(scopeItem.getId());
                                }

                            }
                        }
                    });
                    holder.scopeFavorited.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (scopeItem != null) {
                                // Reverse of the favorite listener: the icons swap back before the
                                // host is told.
                                tempHolder.scopeFavorite.setVisibility(View.VISIBLE);
                                tempHolder.scopeFavorited.setVisibility(View.GONE);

                                if (scopeItem.getStats() != null) {
                                    scopeItem.getStats().setLiked(false);
                                    // Drops the like count by one, so a count of 0 becomes -1 if
                                    // the stats already showed zero.
                                    scopeItem.getStats().setLikeCount(scopeItem.getStats().getLikeCount() - 1);
                                }

                                // MeActivity again gets the count change, here -1, before the
                                // removal call below.
                                if (v.getContext() instanceof MeActivity) {
                                    ((MeActivity)v.getContext()).updateFavoriteScopeCount(-1);
                                }

                                if (v.getContext() instanceof MeActivity) {
                                    ((MeActivity)v.getContext()).removeFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof MeOthersActivity) {
                                    ((MeOthersActivity)v.getContext()).removeFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof SearchActivity) {
                                    ((SearchActivity)v.getContext()).removeFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof SearchFragmentActivity) {
                                    ((SearchFragmentActivity)v.getContext()).removeFavoriteScope(scopeItem.getId());
                                } else if (v.getContext() instanceof MapSearchScopeResultActivity) {
                                    ((MapSearchScopeResultActivity)v.getContext()).removeFavoriteScope(scopeItem.getId());
                                }
                            }
                        }
                    });
                    // Opens the owner's profile through the host's startMeActivity, passing the
                    // owner id and avatar URL; rows with no owner do nothing.
                    holder.ownerAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (scopeItem != null && scopeItem.getOwner() != null) {
                                if (v.getContext() instanceof MeActivity) {
                                    ((MeActivity)v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                                } else if (v.getContext() instanceof MeOthersActivity) {
                                    ((MeOthersActivity)v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                                } else if (v.getContext() instanceof SearchActivity) {
                                    ((SearchActivity)v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                                } else if (v.getContext() instanceof SearchFragmentActivity) {
                                    ((SearchFragmentActivity)v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                                } else if (v.getContext() instanceof MapSearchScopeResultActivity) {
                                    ((MapSearchScopeResultActivity)v.getContext()).startMeActivity(scopeItem.getOwner().getId(), scopeItem.getOwner().getAvatar());
                                }
                            }
                        }
                    });
                    holder.userName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the owner name runs the avatar's click listener, so both
                            // open the same profile.
                            tempHolder.ownerAvatar.performClick();
                        }
                    });

                } catch (Exception e) {
                    // Any other failure while binding is logged at debug level and the row is
                    // returned partly bound.
                    Log.d(TAG, e.toString());
                }
            }
        }
        return convertView;
    }

    public List<Scope> getEntries() {
        return entries;
    }

    public void setEntries(List<Scope> inEntries) {
        // clear leaves only the two headers, so generateDataset finds no old scopes and the result
        // holds only inEntries; the list is not told to redraw.
        this.clear();
        this.entries = generateDataset(inEntries, false);
    }

    public void updateEntries(List<Scope> inEntries) {
        // Same replacement as setEntries, then notifies the list so it redraws.
        this.clear();
        this.entries = generateDataset(inEntries, false);
        notifyDataSetChanged();
    }

    public void addEntries(List<Scope> inEntries) {
        if (inEntries != null && !inEntries.isEmpty()) {
            // Merges with the current scopes: old ones come first in each section, then new ones
            // not already present, e.g. [Pub, A, Priv, B] plus public C gives [Pub, A, C, Priv,
            // B].
            this.entries = generateDataset(inEntries, false);
            notifyDataSetChanged();
        }
    }

    public void addNewEntry(Scope inEntry) {
        if (inEntry != null) {
            List<Scope> inEntries = new ArrayList<Scope>();
            inEntries.add(inEntry);
            // isNewEntryFirst puts the new scope at the top of its section: [Pub, A, Priv, B] plus
            // public C gives [Pub, C, A, Priv, B].
            this.entries = generateDataset(inEntries, true);
            notifyDataSetChanged();
        }
    }

    public void removeEntry(long scopeId) {
        // Passing the sentinel id does nothing, so neither header can be removed.
        if ((entries != null) && (scopeId != SECTION_SCOPE_ID)) {
            for (Scope scopeItem : entries) {
                if (scopeItem.getId() != null && scopeItem.getId().longValue() == scopeId) {
                    // Only the first match is removed.
                    entries.remove(scopeItem);
                    notifyDataSetChanged();
                    // The loop must stop after removing, because the for-each iterator would throw
                    // ConcurrentModificationException on its next step.
                    break;
                }
            }
        }
    }

    public void updateEntry(long scopeId, String caption, String description) {
        if (entries != null) {
            int pos = 0;
            for (Scope scopeItem : entries) {
                // The public header's id is the sentinel too, so it is compared like any scope.
                if (scopeItem.getId().longValue() == scopeId) {
                    pos = entries.indexOf(scopeItem);
                    entries.remove(pos);

                    scopeItem.setCaption(caption);
                    scopeItem.setDescription(description);

                    // Puts the edited scope back at the index it left, so its row stays in place.
                    entries.add(pos, scopeItem);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void updateEntry(Scope item) {
        if (entries != null && item != null) {
            int pos = 0;
            for (Scope scopeItem : entries) {
                // Replaces the matching scope with the caller's object at the same index; the
                // break again keeps the for-each iterator from running after the list changes.
                if (scopeItem.getId().equals(item.getId())) {
                    pos = entries.indexOf(scopeItem);
                    entries.remove(pos);
                    entries.add(pos, item);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Copies only caption and cover image from the lighter ScopeBase onto the existing scope,
     * keeping its other fields.
     */
    public void updateEntry(ScopeBase item) {
        if (entries != null && item != null) {
            int pos = 0;
            for (Scope scopeItem : entries) {
                if (scopeItem.getId().equals(item.getId())) {
                    pos = entries.indexOf(scopeItem);
                    // A new cover URL differs from the holder's lastImageUrl, so the next bind
                    // reloads the cover.
                    scopeItem.setCaption(item.getCaption());
                    scopeItem.setCoverImage(item.getCoverImage());
                    entries.remove(pos);
                    entries.add(pos, scopeItem);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void clear() {
        // Empties the list in place, or creates it, then adds fresh public and private headers;
        // the list is not notified.
        if (null == entries) {
            entries = new ArrayList<Scope>();
        } else {
            entries.clear();
        }

        Scope scopePublic = new Scope();
        Scope scopePrivate = new Scope();

        scopePublic.setId(SECTION_SCOPE_ID);
        scopePublic.setShareType(ShareType.PUBLIC);

        scopePrivate.setId(SECTION_SCOPE_ID);
        scopePrivate.setShareType(ShareType.PRIVATE);

        entries.add(scopePublic);
        entries.add(scopePrivate);
    }

    private List<Scope> generateDataset(List<Scope> inEntries, boolean isNewEntryFirst) {
        // A local list that shadows the field; the field is still read below as the source of the
        // current scopes.
        List<Scope> entries = new ArrayList<Scope>();

        List<Scope> listPublic = new ArrayList<Scope>();
        List<Scope> listPrivate = new ArrayList<Scope>();

        List<Scope> oldListPublic = new ArrayList<Scope>();
        List<Scope> oldListPrivate = new ArrayList<Scope>();

        Scope scopePublic = new Scope();
        Scope scopePrivate = new Scope();

        scopePublic.setId(SECTION_SCOPE_ID);
        scopePublic.setShareType(ShareType.PUBLIC);

        scopePrivate.setId(SECTION_SCOPE_ID);
        scopePrivate.setShareType(ShareType.PRIVATE);

        // Scopes whose share type is not PUBLIC, including null, go to the private section.
        if (inEntries != null) {
            for (Scope scopeItem : inEntries) {
                if (scopeItem.getShareType() == ShareType.PUBLIC) {
                    listPublic.add(scopeItem);
                } else {
                    listPrivate.add(scopeItem);
                }
            }
        }
        // collect the current entries, skipping section headers
        if (this.entries != null && !this.entries.isEmpty()) {
            // Reads the current list before the caller replaces it, so scopes already shown
            // survive the rebuild.
            for (Scope scopeItem : this.entries) {
                if (scopeItem.getId().longValue() != SECTION_SCOPE_ID) {
                    if (scopeItem.getShareType() == ShareType.PUBLIC) {
                        oldListPublic.add(scopeItem);
                    } else {
                        oldListPrivate.add(scopeItem);
                    }
                }
            }
        }

        // adding new records
        entries.add(scopePublic);
        // The order of the two adds decides which object wins a duplicate: old first keeps the
        // displayed object and skips the incoming copy, while new first keeps the incoming object.
        if (isNewEntryFirst) {
            if (!listPublic.isEmpty()) {
                this.addWithoutDuplicate(entries, listPublic);
            }
            if (!oldListPublic.isEmpty()) {
                this.addWithoutDuplicate(entries, oldListPublic);
            }
        } else {
            if (!oldListPublic.isEmpty()) {
                this.addWithoutDuplicate(entries, oldListPublic);
            }
            if (!listPublic.isEmpty()) {
                this.addWithoutDuplicate(entries, listPublic);
            }
        }

        // The private header always follows every public scope, even when either section is empty.
        entries.add(scopePrivate);
        if (isNewEntryFirst) {
            if (!listPrivate.isEmpty()) {
                this.addWithoutDuplicate(entries, listPrivate);
            }
            if (!oldListPrivate.isEmpty()) {
                this.addWithoutDuplicate(entries, oldListPrivate);
            }
        } else {
            if (!oldListPrivate.isEmpty()) {
                this.addWithoutDuplicate(entries, oldListPrivate);
            }
            if (!listPrivate.isEmpty()) {
                this.addWithoutDuplicate(entries, listPrivate);
            }
        }
        // The result always has both headers, even for null or empty input and no old scopes.
        return entries;
    }

    private void addWithoutDuplicate(List<Scope> oldList, List<Scope> items) {
        if (oldList != null && items != null) {
            for (Scope scopeItem : items) {
                // Duplicates are detected with List.contains, so they depend on Scope.equals;
                // scopes with no equal already in the list are appended in input order.
                if (oldList.contains(scopeItem) == false) {
                    oldList.add(scopeItem);
                }
            }
        }
    }

}
