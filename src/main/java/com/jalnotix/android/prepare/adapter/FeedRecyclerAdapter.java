/*
 * Binds a list of Feed entries into card rows that show the uploader, a relative upload time and
 * the feed's media. The media appears in one of three forms: a text card for MIXED scopes, one
 * large picture, or a grid backed by FeedImageAdapter. Taps on media open MySingleMediaActivity
 * with the feed's images, taps on the avatar open MeActivity, and taps on the scope name or card
 * header open ScopeMineActivity. The feed list is shared by reference with the caller, so clear
 * and addData change the caller's list too.
 */
package com.jalnotix.android.prepare.adapter;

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
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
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
     * Screen width minus 10 dp, measured once in the constructor from the default display.
     */
    private final int displayWidth;//总宽度
    public List<Feed> feedList;
    public Context context;
    /**
     * Static, so all instances share it; each constructor overwrites it with 4 dp converted for
     * the current context.
     */
    private static int imageMargin;
    private String addPictureFormat;
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private String countFormat;
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DisplayImageOptions mDisplayOptionsAvatar, mDisplayOptionImage;

    public FeedRecyclerAdapter(List<Feed> feedList, Context context) {
        this.context = context;
        this.feedList = feedList;
        addPictureFormat = context.getResources().getString(R.string.format_add_picture);
        imageMargin = ScopeUtils.dpToPixel(4, context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        countFormat = mContext.getResources().getString(R.string.format_view_count);

        // Avatars use the default avatar while loading, for an empty URI and on failure. They
        // decode as RGB_565, which uses half the memory per pixel of ARGB_8888, and are cached in
        // memory and on disk. new Handler() binds to the looper of the constructing thread, so the
        // adapter must be built on a thread that has one, such as the main thread.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .handler(new Handler()).build();
        // Same settings as the avatar options, but with a light gray color as the placeholder.
        mDisplayOptionImage = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .handler(new Handler()).build();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x - ScopeUtils.convertDpToPixel(10, context);

    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new MyHolder(mInflater.inflate(R.layout.feed_list_view_simple_row, null));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        // feedList is null only if it was passed as null; getItemCount then reports zero, matching
        // this guard.
        if (feedList != null) {
            final Feed item = feedList.get(position);
            // addData never stores feeds that fail this check, so only entries from the
            // constructor's list can reach this return.
            if (item == null || item.getMediaList() == null)
                return;
            final List<ImageInfo> mediaList = item.getMediaList();
            UserItem user = item.getUser();
            // Stays null without a user, which later sends a null URL to the avatar view.
            String avatar = (user == null) ? null : user.getAvatar();
            final Scope scopeItem = item.getScope();
          //handel text pic feed 处理
            if (scopeItem != null) {
                // A MIXED scope shows the text card in place of the grid, single picture and
                // bottom bar. The card is filled when there is at least one media item.
                if ("MIXED".equals(scopeItem.contentType)) {
                    holder.mGridView.setVisibility(View.GONE);
                    holder.singleLayout.setVisibility(View.GONE);
                    holder.scopeBottomLayout.setVisibility(View.GONE);
                    holder.mTextContainerView.setVisibility(View.VISIBLE);
                    // The view count is written even when the media list is empty, unlike the
                    // other text-card fields.
                    holder.mTextCountView.setText(String.format(countFormat, scopeItem.viewCount));
                    // The early return already ensures a non-null list, so this test only rules
                    // out an empty one.
                    if (mediaList != null && mediaList.size() >= 1) {
                        holder.mTextTimeView.setText(mTimeFormat.format(item.getLastUpdate()));
                        holder.mTextUserView.setText(user == null ? "" : user.getName());
                        holder.mTextScopeTv.setText(scopeItem.getCaption());
                        // The scope's cover image is used first; otherwise the first media item's
                        // thumbnail, or a null URL when it has none.
                        if (!TextUtils.isEmpty(scopeItem.getCoverImage())) {
                            mImageLoader.displayImage(scopeItem.getCoverImage(), holder.mTextImageView);
                        } else {
                            mImageLoader.displayImage(mediaList.get(0).getThumbnail() == null ? null :
                                    mediaList.get(0).getThumbnail().getUrl(), holder.mTextImageView);
                        }
                        // A card tap logs mainFeedClick and opens ScopeMineActivity with the Scope
                        // as the "Scope" extra.
                        holder.mTextContainerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                UmengClickUtils.mainFeedClick(context);
                                Intent intent = new Intent();
                                intent.setClass(mContext, ScopeMineActivity.class);
                                intent.putExtra("Scope", scopeItem);
                                mContext.startActivity(intent);
                            }
                        });

                    }
                } else {
                    // Non-MIXED rows show the bottom bar and hide the text card. Each branch below
                    // sets the visibility of both the grid and the single picture, because holders
                    // are recycled between rows of different shapes.
                    holder.scopeBottomLayout.setVisibility(View.VISIBLE);
                    holder.mTextContainerView.setVisibility(View.GONE);
                    if (mediaList == null || mediaList.size() == 0) {
                        // hide the media if there're no images
                        holder.mGridView.setVisibility(View.GONE);
                        holder.singleLayout.setVisibility(View.GONE);
                    } else if (mediaList.size() == 1) {
                        holder.mGridView.setVisibility(View.GONE);
                        holder.singleLayout.setVisibility(View.VISIBLE);
                        // The video badge is set both ways for the same reuse reason.
                        if (mediaList.get(0).getMediaType() == MediaType.VIDEO) {
                            holder.videoTag.setVisibility(View.VISIBLE);
                        } else {
                            holder.videoTag.setVisibility(View.GONE);
                        }

                        // Opens MySingleMediaActivity at position 0 with the feed's whole media
                        // list.
                        holder.singleLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UmengClickUtils.mainFeedClick(context);
                                if (item == null || item.getMediaList() == null)
                                    return;
                                Intent intent = new Intent(v.getContext(), MySingleMediaActivity.class);
                                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                intent.putExtra("MediaSearchId", item.getMediaList().get(0).getId());
                                intent.putExtra("Position", 0);
                                if (scopeItem != null) {
                                    // Each image whose scope list is non-null but empty gets this
                                    // feed's scope, so the images passed on carry it. The lists
                                    // belong to the Feed, so the change persists and a later tap
                                    // adds nothing.
                                    for (ImageInfo imageInfo : item.getMediaList()) {
                                        if (imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty())
                                            imageInfo.getScopes().add(scopeItem);
                                    }
                                }
                                // The cast requires getMediaList to return an ArrayList at
                                // runtime; any other List type throws ClassCastException here.
                                intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) item.getMediaList());
                                v.getContext().startActivity(intent);
                            }
                        });

                        mImageLoader.displayImage(mediaList.get(0).getThumbnail() == null ? null : mediaList.get(0)
                                .getThumbnail().getUrl(), holder.singleImageView);
                    } else {
                        holder.mGridView.setVisibility(View.VISIBLE);
                        holder.singleLayout.setVisibility(View.GONE);
                        // A new FeedImageAdapter is created on every bind, so the grid shows at
                        // most eight cells of this feed.
                        holder.mGridView.setAdapter(new FeedImageAdapter(context, mediaList));
                        holder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                UmengClickUtils.mainFeedClick(context);
                                if (item == null || item.getMediaList() == null)
                                    return;
                                Intent intent = new Intent(view.getContext(), MySingleMediaActivity.class);
                                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                // The cell index is also the index into the full media list, since
                                // the grid shows the list's first items in order.
                                intent.putExtra("MediaSearchId", item.getMediaList().get(position).getId());
                                intent.putExtra("Position", position);
                                if (scopeItem != null) {
                                    for (ImageInfo imageInfo : item.getMediaList()) {
                                        if (imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty())
                                            imageInfo.getScopes().add(scopeItem);
                                    }
                                }

                                // Example: a feed with 70 images sends a new list of images 0 to
                                // 49, and the tapped Position, at most 7, falls inside it. A feed
                                // with 50 or fewer sends its own list, through the same cast as
                                // the single-picture branch.
                                if(item.getMediaList().size()>50){// pass at most the first 50 items
                                    ArrayList<ImageInfo> imageData = new ArrayList<>();
                                    for(int i=0;i<50;i++){
                                        imageData.add(item.getMediaList().get(i));
                                    }
                                    intent.putExtra("MediaDetailsSerialized", imageData);
                                }else{
                                    intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) item.getMediaList());
                                }

                                view.getContext().startActivity(intent);
                            }
                        });
                    }
                }

                // Both scope labels show the caption for MIXED and other rows alike; the upper one
                // wraps it in double quotes, so a caption of Trip shows as "Trip".
                holder.scopeName.setText("\"" + scopeItem.getCaption() + "\"");
                holder.scopeBottomName.setText(scopeItem.getCaption());
            }
           //normal pic feed 普通 处理
            if (user!=null) {
                holder.userNameTv.setText(user.getName());
                holder.imageCountTv.setText(String.format(addPictureFormat, mediaList.size()));
            } else {
                holder.userNameTv.setText("");
                holder.imageCountTv.setText("");
            }

            // Relative time text built by ScopeTimeUtil from the feed's last update.
            holder.uploadTime.setText(ScopeTimeUtil.TimeDifferenceToShortString(item.getLastUpdate(), context));

            // With an empty URL the default avatar is shown.
            if (!TextUtils.isEmpty(avatar)) {
                mImageLoader.displayImage(avatar, holder.avatar, mDisplayOptionsAvatar);
            } else {
                // Passing null, instead of skipping the call, also replaces whatever avatar a
                // recycled holder was showing.
                mImageLoader.displayImage(null, holder.avatar, mDisplayOptionsAvatar);
            }
            // The user is read again from the captured feed at tap time; without a user the tap
            // does nothing.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null && item.getUser() != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, MeActivity.class);
                        intent.putExtra("UserId", item.getUser().getId());
                        intent.putExtra("MediaUrl", item.getUser().getAvatar());
                        mContext.startActivity(intent);
                    }

                }
            });
            // Needs both a scope and a scope owner; otherwise the tap does nothing.
            holder.scopeBottomName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scopeItem != null && scopeItem.getOwner() != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ScopeMineActivity.class);
                        intent.putExtra("Scope", scopeItem);
                        intent.putExtra("ScopeId", scopeItem.getId());
                        // The caption, cover, description and owner name also go as separate
                        // extras next to the serialized Scope. An exception here is swallowed, so
                        // the activity still starts with whatever extras were added before it.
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

            // Same behavior as the bottom scope name, bound to the whole upper header.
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
        // A null list counts as empty.
        return (feedList == null) ? 0 : feedList.size();
    }

    /**
     * Empties the shared list in place, so the caller's list empties too; does nothing while the
     * list is null.
     */
    public void clear() {
        if (feedList != null) {
            feedList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Example: given A with two images, a null entry and B with an empty media list, only A is
     * appended. A null feedList is replaced by the filtered list; otherwise the filtered feeds go
     * to its end. Each non-null call notifies a full data change, even when nothing passed the
     * filter.
     */
    public void addData(List<Feed> items) {
        if (items != null) {

            List<Feed> newList = new ArrayList<>();
            for (Feed feed : items) {
                if (feed == null || feed.getMediaList() == null || feed.getMediaList().isEmpty())
                    continue;
                newList.add(feed);
            }
            if (feedList == null) {
                feedList = newList;
            } else {
                feedList.addAll(newList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holds every child view that onBindViewHolder touches, looked up once per inflated row.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        public CardView feedCardView;
        public LinearLayout superViewHolder;

        //Upper layer information: title image and user info
        public RelativeLayout feedUpperHolder;
        public TextView uploadTime;
        public TextView scopeName;
        public TextView scopeBottomName;
        public TextView userNameTv;
        public TextView imageCountTv;
        public ImageView avatar;

        // Middle layer pictures
        public ImageView singleImageView;
        public GridView mGridView;

        public RelativeLayout singleLayout;
        public ImageView videoTag;

        // Bottom layer desciption
        public LinearLayout scopeBottomLayout;//下

        public LinearLayout mTextContainerView;
        public TextView mTextScopeNameView;
        public TextView mTextUserView;
        public TextView mTextCountView;
        public TextView mTextTimeView;
        public ImageView mTextImageView;
        public TextView mTextScopeTv;


        public MyHolder(View itemView) {
            super(itemView);

            this.feedCardView = (CardView) itemView.findViewById(R.id.feed_cardview);
            this.superViewHolder = (LinearLayout) itemView.findViewById(R.id.superViewHolder);

            this.feedUpperHolder = (RelativeLayout) itemView.findViewById(R.id.feedholder);
            this.uploadTime = (TextView) itemView.findViewById(R.id.uploadtime);
            this.scopeName = (TextView) itemView.findViewById(R.id.tv_scope_name);
            this.scopeBottomName = (TextView) itemView.findViewById(R.id.tv_scope_bottom_name);
            this.userNameTv = (TextView) itemView.findViewById(R.id.albumname);
            this.imageCountTv = (TextView) itemView.findViewById(R.id.tv_count);
            // Cast to RoundedImageView, so the layout must use that class for this id; its corner
            // radius is set to 35 dp below.
            this.avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);

            this.singleImageView = (ImageView) itemView.findViewById(R.id.iv_single_picture);
            this.mGridView = (GridView) itemView.findViewById(R.id.gv_pictures);

            this.singleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_singlePicture);
            this.videoTag = (ImageView) itemView.findViewById(R.id.iv_tag_video);

            ((RoundedImageView) avatar).setCornerRadius(ScopeUtils.convertDpToPixel(35, itemView.getContext()));
            //底部
            scopeBottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom_layout);

            //text 模块
            mTextContainerView = (LinearLayout) itemView.findViewById(R.id.ll_text_container);
            mTextScopeNameView = (TextView) itemView.findViewById(R.id.tv_text_scope_title);
            mTextUserView = (TextView) itemView.findViewById(R.id.tv_text_name);
            mTextCountView = (TextView) itemView.findViewById(R.id.tv_text_count);
            mTextTimeView = (TextView) itemView.findViewById(R.id.tv_text_time);
            mTextImageView = (ImageView) itemView.findViewById(R.id.iv_text_image);
            // onBindViewHolder writes the scope caption through this field.
            mTextScopeTv = (TextView) itemView.findViewById(R.id.tv_text_scope_title);
        }
    }
}
