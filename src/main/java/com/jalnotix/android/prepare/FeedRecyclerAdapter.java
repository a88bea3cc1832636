/*
 * Binds a list of Feed entries to RecyclerView cards and wires clicks that open scope, media and
 * user screens. Each card is one of four forms: a text card, a single picture, a picture grid, or
 * no media. The constructor reads string formats, builds image-loading options and measures the
 * screen. onCreateViewHolder inflates one row layout, MyHolder looks up its views once, and
 * onBindViewHolder fills them on every bind. feedList is the caller's list held by reference:
 * clear empties it and addData appends filtered feeds to it, each followed by a full
 * notifyDataSetChanged.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedRecyclerAdapter extends RecyclerView.Adapter<FeedRecyclerAdapter.MyHolder> {

    /**
     * Same Context as mContext; both are set from the constructor argument and used
     * interchangeably below.
     */
    public Context context;
    /**
     * Public and held by reference, so outside code, clear and addData all work on one list;
     * getItemCount treats null as empty.
     */
    public List<Feed> feedList;
    /**
     * Format for the count line under the user name, filled with the feed's media count during
     * binding.
     */
    private String addPictureFormat;
    private LayoutInflater mInflater;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private DisplayImageOptions mDisplayOptionImage;
    private ImageLoader mImageLoader;
    private Context mContext;
    /**
     * Static, so every adapter instance shares one value, rewritten by each constructor from 4dp.
     */
    private static int imageMargin;
    /**
     * Format for the view count shown on MIXED-scope text cards.
     */
    private String countFormat;
    /**
     * Screen width in pixels minus ScopeUtils' conversion of 10dp, fixed at construction.
     */
    private final int displayWidth;
    /**
     * Date-only pattern for text cards, as opposed to the relative time shown in uploadTime.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");

    public FeedRecyclerAdapter(List<Feed> feedList, Context context) {
        this.context = context;
        this.feedList = feedList;
        this.addPictureFormat = context.getResources().getString(R.string.format_add_picture);
        this.imageMargin = ScopeUtils.dpToPixel(4.0F, context);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // Shared loader from ScopeImageUtils; every avatar and picture in the cards is loaded
        // through it.
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);
        this.countFormat = mContext.getResources().getString(R.string.format_view_count);

        // Avatars show the default avatar drawable while loading, for an empty URI and on failure,
        // and are decoded as RGB_565 and cached in memory and on disk. new Handler() binds to the
        // constructing thread's Looper, so the adapter must be built on a thread that has one,
        // such as the main thread.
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

        // Same caching and decoding as the avatar options, but with a light gray placeholder. The
        // picture displayImage calls during binding pass no options, so they use the loader's
        // configured defaults.
        mDisplayOptionImage = new DisplayImageOptions.Builder()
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

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // If convertDpToPixel gives 30 for 10dp on a 1080-pixel-wide display, displayWidth is
        // 1050. The display is measured only once, so a later rotation does not change the value.
        displayWidth = size.x - (int) ScopeUtils.convertDpToPixel(10.0F, context);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the row root's layout_* attributes are not resolved
        // against the RecyclerView. viewType is ignored because every feed uses this one layout.
        MyHolder vh = new MyHolder(mInflater.inflate(R.layout.feed_list_view_simple_row, null));
        return vh;

    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        if (feedList != null) {
            final Feed item = feedList.get(position);
            // Feeds with no media list are skipped before any view is touched. addData already
            // drops such feeds, but a list passed to the constructor is not filtered.
            if(item == null || item.getMediaList() == null) return;

            final List<ImageInfo> mediaList = item.getMediaList();
            UserItem user = item.getUser();
            // Null when the feed has no user; the avatar is then not requested further down.
            final String avatar = user == null ? null : user.getAvatar();
            final Scope scopeItem = item.getScope();

            // Layout variants are chosen only when the feed has a scope. Every path inside sets
            // the visibility of the text container, single picture, grid and bottom bar, because
            // holders are reused across feeds.
            if (scopeItem != null) {
                // Only a contentType exactly equal to "MIXED" gets the text card; the literal is
                // the receiver, so a null contentType is handled. Any other type uses the picture
                // layouts, chosen by media count.
                if ("MIXED".equals(scopeItem.contentType)) {
                    holder.mGridView.setVisibility(View.GONE);
                    holder.singleLayout.setVisibility(View.GONE);
                    holder.scopeBottomLayout.setVisibility(View.GONE);
                    holder.mTextContainerView.setVisibility(View.VISIBLE);
                    holder.mTextCountView.setText(String.format(countFormat, scopeItem.viewCount));
                    // With any other media count, the time and image are cleared.
                    holder.mTextUserView.setText(user == null ? null : user.getName());
                    holder.mTextScopeTv.setText(scopeItem.getCaption());
                    // With exactly one item, the card shows the feed's last update as yyyy-MM-dd
                    // and that item's thumbnail, or the loader's empty-URI image if the item has
                    // no thumbnail.
                    if (mediaList != null && mediaList.size() == 1) {
                        holder.mTextTimeView.setText(mTimeFormat.format(item.getLastUpdate()));

                        mImageLoader.displayImage(
                                mediaList.get(0).getThumbnail() == null ? null : mediaList.get(0).getThumbnail().getUrl(),
                                holder.mTextImageView);
                    } else {
                        holder.mTextTimeView.setText(null);
                        mImageLoader.displayImage(null, holder.mTextImageView);
                    }

                        // Passes only the Scope extra, unlike the bottom-name and header
                        // listeners, which also send ScopeId and descriptive fields.
                        holder.mTextContainerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ScopeMineActivity.class);
                                intent.putExtra("Scope", scopeItem);
                                mContext.startActivity(intent);
                            }
                        });
                } else {
                    holder.scopeBottomLayout.setVisibility(View.VISIBLE);
                    holder.mTextContainerView.setVisibility(View.GONE);
                    // Zero items hide both media views and leave only the header and bottom bar.
                    if (mediaList == null || mediaList.size() == 0) {
                        holder.mGridView.setVisibility(View.GONE);
                        holder.singleLayout.setVisibility(View.GONE);
                    } else if (mediaList.size() == 1) {
                        holder.mGridView.setVisibility(View.GONE);
                        holder.singleLayout.setVisibility(View.VISIBLE);
                        // The video badge is set both ways so a recycled holder never keeps the
                        // previous feed's badge.
                        if (mediaList.get(0).getMediaType() == MediaType.VIDEO) {
                            holder.videoTag.setVisibility(View.VISIBLE);
                        } else {
                            holder.videoTag.setVisibility(View.GONE);
                        }
                        holder.singleLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(item == null || item.getMediaList() == null) return;

                                Intent intent = new Intent(v.getContext(), SingleMediaActivity.class);
                                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                // SingleMediaActivity gets the first item's id, start index 0 and
                                // the whole list, so it can page through all of the feed's media.
                                intent.putExtra("MediaSearchId", item.getMediaList().get(0).getId());
                                intent.putExtra("Position", 0);
                                if (scopeItem != null) {
                                    // Each media item whose scope list exists but is empty gets
                                    // this feed's scope appended, which changes the shared
                                    // ImageInfo objects. A filled list is no longer empty, so
                                    // repeated clicks add the scope at most once. Items with a
                                    // null or non-empty list keep what they have.
                                    for (ImageInfo imageInfo : item.getMediaList()) {
                                        if (imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty()) {
                                            imageInfo.getScopes().add(scopeItem);
                                        }
                                    }
                                }
                                // The cast selects the Serializable putExtra overload and requires
                                // getMediaList to return an ArrayList; any other List type throws
                                // ClassCastException on click.
                                intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) item.getMediaList());
                                v.getContext().startActivity(intent);

                            }
                        });

                        // A missing thumbnail passes a null URI, so the single image shows the
                        // loader's empty-URI image instead of a stale picture.
                        mImageLoader.displayImage(
                                mediaList.get(0).getThumbnail() == null ? null : mediaList.get(0).getThumbnail().getUrl(),
                                holder.singleImageView);

                    } else {
                        holder.mGridView.setVisibility(View.VISIBLE);
                        holder.singleLayout.setVisibility(View.GONE);
                        // A new FeedImageAdapter is created on every bind, so the grid always
                        // shows this feed's list.
                        holder.mGridView.setAdapter(new FeedImageAdapter(context, mediaList));
                        holder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if(item == null || item.getMediaList() == null) return;

                                Intent intent = new Intent(view.getContext(), SingleMediaActivity.class);
                                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                // The grid position indexes the feed's media list directly; for
                                // example, tapping the third cell sends that item's id and
                                // Position 2.
                                intent.putExtra("MediaSearchId", item.getMediaList().get(position).getId());
                                intent.putExtra("Position", position);
                                // Same scope-filling step as in the single-picture click.
                                if (scopeItem != null) {
                                    for (ImageInfo imageInfo : item.getMediaList()) {
                                        if (imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty()) {
                                            imageInfo.getScopes().add(scopeItem);
                                        }
                                    }
                                }
                                intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) item.getMediaList());
                                view.getContext().startActivity(intent);

                            }
                        });
                    }
                }

                // scopeItem is non-null here. A caption Trip appears as "Trip" with quotes in the
                // header and without quotes in the bottom bar; a null caption becomes "null"
                // through string concatenation.
                holder.scopeName.setText("\"" + scopeItem.getCaption() + "\"");
                holder.scopeBottomName.setText(scopeItem.getCaption());
            }

            if (user != null) {
                holder.userNameTv.setText(user.getName());
                // mediaList is non-null because of the early return above, so for three items the
                // format is filled with 3.
                holder.imageCountTv.setText(String.format(addPictureFormat, mediaList.size()));
            }

            // Relative time computed by ScopeTimeUtil from the last update, unlike the absolute
            // date on text cards.
            holder.uploadTime.setText(ScopeTimeUtil.TimeDifferenceToShortString(item.getLastUpdate(), context));

            // The avatar is requested only for a non-empty URL; a null or empty URL skips the
            // loader call.
            if (!TextUtils.isEmpty(avatar)) {
                mImageLoader.displayImage(avatar, holder.avatar, mDisplayOptionsAvatar);
            }

            // Listeners are replaced on each bind, so each closure refers to the feed currently
            // shown in this holder.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the user's profile with the user's id and avatar URL; nothing happens
                    // when the feed has no user.
                    if (item != null && item.getUser() != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, MeActivity.class);
                        intent.putExtra("UserId", item.getUser().getId());
                        intent.putExtra("MediaUrl", item.getUser().getAvatar());
                        mContext.startActivity(intent);
                    }
                }
            });

            holder.scopeBottomName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An owner is required because ScopeOwnerName reads it. Scope and ScopeId are
                    // put before the try block, so they are sent even if a later extra throws.
                    if (scopeItem != null && scopeItem.getOwner() != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ScopeMineActivity.class);
                        intent.putExtra("Scope", scopeItem);
                        intent.putExtra("ScopeId", scopeItem.getId());
                        // Any exception while adding these descriptive extras is swallowed, and
                        // the activity still starts with whatever extras were already set.
                        try {
                            intent.putExtra("ScopeName", scopeItem.getCaption());
                            intent.putExtra("ScopeCoverImage", scopeItem.getCoverImage());
                            intent.putExtra("ScopeDescription", scopeItem.getDescription());
                            intent.putExtra("ScopeOwnerName", scopeItem.getOwner().getName());
                        } catch (Exception e) {
                        }
                        mContext.startActivity(intent);
                    }

                }
            });

            // The header opens the same scope screen with the same extras as the bottom name.
            holder.feedUpperHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (scopeItem != null && scopeItem.getOwner() != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ScopeMineActivity.class);
                        intent.putExtra("Scope", scopeItem);
                        intent.putExtra("ScopeId", scopeItem.getId());
                        try {
                            intent.putExtra("ScopeName", scopeItem.getCaption());
                            intent.putExtra("ScopeCoverImage", scopeItem.getCoverImage());
                            intent.putExtra("ScopeDescription", scopeItem.getDescription());
                            intent.putExtra("ScopeOwnerName", scopeItem.getOwner().getName());
                        } catch (Exception e) {
                        }
                        mContext.startActivity(intent);
                    }

                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return feedList == null ? 0 : feedList.size();
    }

    /**
     * Holds the row's views, looked up once at creation. The row contains all three layout
     * variants, and binding switches between them by visibility.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public LinearLayout superViewHolder;
        public CardView feedCardView;
        public RelativeLayout feedUpperHolder;
        public TextView uploadTime, scopeName, scopeBottomName, userNameTv, imageCountTv;
        public ImageView avatar;
        public ImageView singleImageView;
        public GridView mGridView;
        public RelativeLayout singleLayout;
        public ImageView videoTag;

        public LinearLayout scopeBottomLayout;

        public LinearLayout mTextContainerView;
        public TextView mTextScopeNameView, mTextUserView, mTextCountView, mTextTimeView, mTextScopeTv;
        public ImageView mTextImageView;

        public MyHolder(View itemView) {
            super(itemView);
            feedCardView = (CardView) itemView.findViewById(R.id.feed_cardview);
            superViewHolder = (LinearLayout) itemView.findViewById(R.id.superViewHolder);
            feedUpperHolder = (RelativeLayout) itemView.findViewById(R.id.feedholder);
            uploadTime = (TextView) itemView.findViewById(R.id.uploadtime);
            scopeName = (TextView) itemView.findViewById(R.id.tv_scope_name);
            scopeBottomName = (TextView) itemView.findViewById(R.id.tv_scope_bottom_name);
            userNameTv = (TextView) itemView.findViewById(R.id.albumname);
            imageCountTv = (TextView) itemView.findViewById(R.id.tv_count);
            // The layout must supply a RoundedImageView here, since both this cast and the
            // corner-radius cast below depend on it.
            avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            singleImageView = (ImageView) itemView.findViewById(R.id.iv_single_picture);
            mGridView = (GridView) itemView.findViewById(R.id.gv_pictures);
            singleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_singlePicture);
            videoTag = (ImageView) itemView.findViewById(R.id.iv_tag_video);

            ((RoundedImageView) avatar).setCornerRadius(ScopeUtils.convertDpToPixel(35.0F, itemView.getContext()));

            scopeBottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom_layout);
            mTextContainerView = (LinearLayout) itemView.findViewById(R.id.ll_text_container);
            mTextScopeNameView = (TextView) itemView.findViewById(R.id.tv_text_scope_title);
            mTextUserView = (TextView) itemView.findViewById(R.id.tv_text_name);
            mTextCountView = (TextView) itemView.findViewById(R.id.tv_text_count);
            mTextTimeView = (TextView) itemView.findViewById(R.id.tv_text_time);
            mTextImageView = (ImageView) itemView.findViewById(R.id.iv_text_image);
            // mTextScopeNameView and mTextScopeTv both resolve tv_text_scope_title and so refer to
            // the same view; binding sets the caption through mTextScopeTv.
            mTextScopeTv = (TextView) itemView.findViewById(R.id.tv_text_scope_title);
        }

    }

    /**
     * Empties the shared list in place, so the list passed to the constructor is emptied too. With
     * a null list nothing happens and no refresh is sent.
     */
    public void clear() {
        if (this.feedList != null) {
            this.feedList.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Keeps only feeds with a non-empty media list: [A with 2 items, null, B with 0 items] appends
     * just A. A null argument does nothing, and a null feedList is replaced by the filtered list.
     */
    public void addData(List<Feed> items) {
        if (items != null) {
            List<Feed> newList = new ArrayList<>();
            for (Feed feed : items) {
                if (feed != null && feed.getMediaList() != null && !feed.getMediaList().isEmpty()) {
                    newList.add(feed);
                }
            }
            if (this.feedList == null) {
                this.feedList = newList;
            } else {
                // Appending also changes the caller's list, and notifyDataSetChanged redraws every
                // row, not just the new range.
                this.feedList.addAll(newList);
            }
            this.notifyDataSetChanged();
        }
    }
}
