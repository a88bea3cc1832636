/*
 * Turns a list of Feed records into ListView rows. Each row shows the poster's avatar and name,
 * the scope caption, a relative upload time and a media count, and then either one large picture
 * or a grid of thumbnails. getView inflates a row or reuses one, keeps its child views in a
 * ViewHolder stored as the row's tag, and binds the feed at that position. It also wires clicks
 * that open SingleMediaActivity or ask the hosting FeedNotificationFragmentActivity to show a user
 * or a scope. addData and clear change the shared feedList and call notifyDataSetChanged so the
 * list redraws. setupFeedImageView uses twoImageHeight, threeImageHeight and imageWidth to lay out
 * up to nine images in rows whose heights are chosen so each row fills displayWidth.
 */
package com.jalnotix.android.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.customview.ImageView.SelectableRoundedScopeImageView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.prepare.adapter.FeedImageAdapter;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter for a ListView of feeds. Apart from the ViewHolder in each row's tag, it keeps no
 * state per row. Everything a row shows is recomputed from feedList on each getView call, so the
 * bind branches overwrite texts, visibilities and listeners left over from a previous feed.
 */
public class FeedListViewAdapter extends BaseAdapter {
    /**
     * Used for string resources, inflation and the image loader. The click handlers use the
     * clicked view's context instead, and for the avatar and scope handlers that context must be a
     * FeedNotificationFragmentActivity.
     */
    public Context context;
    /**
     * Stored by reference and not copied, so addData and clear also change the caller's list. May
     * be null, in which case getCount reports 0 and getView binds nothing.
     */
    public List<Feed> feedList;
    /**
     * Shared loader obtained from ScopeImageUtils. It loads bitmaps asynchronously and sets them
     * on the target view.
     */
    private ImageLoader mImageLoader;
    /**
     * Localized format string that takes one integer, the number of media items in a feed. It is
     * read once, in the constructor.
     */
    private String addPictureFormat;
    /**
     * Usable row width in pixels: the display width minus 10dp. It is computed once in the
     * constructor, so it keeps the width the display had then. Every size in setupFeedImageView
     * and in the row-height helpers is derived from it.
     */
    private final int displayWidth;
    /**
     * Gap of 4dp, in pixels, between adjacent images and between stacked rows. The field is
     * static, so each new adapter overwrites the value that all instances see.
     */
    private static int imageMargin;
    /**
     * Placeholder and caching settings for avatar loads. They are built once in the constructor
     * and passed to every avatar displayImage call in getView.
     */
    private DisplayImageOptions mDisplayOptionsAvatar;
    /**
     * Display settings with a light gray placeholder, built in the constructor next to the avatar
     * options.
     */
    private DisplayImageOptions mDisplayOptionImage;

    /**
     * Prepares everything rows need before the first bind: the format string, margin, loader,
     * display options and row width. It must run on a thread with a Looper, because both option
     * builders create a Handler with the no-argument constructor.
     */
    public FeedListViewAdapter(List<Feed> feedList, Context context) {
        this.context = context;
        this.feedList = feedList;
        // Loaded once here so getView does not look the resource up for every row.
        addPictureFormat = context.getResources().getString(R.string.format_add_picture);
        // Written to the static field, so this adapter's density also applies to any other live
        // instance.
        imageMargin = ScopeUtils.dpToPixel(4.0f, context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

        // A load in progress, a null or empty avatar URI and a failed load all show the default
        // avatar drawable. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and drops
        // transparency. EXIF orientation is honoured, and results go to both the memory cache and
        // the disk cache.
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

        // Same settings as the avatar options, except that a light gray color resource is the
        // placeholder while loading, for an empty URI and on failure.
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

        // Reads the display size through WindowManager. getSize reports the usable area in pixels
        // for the current orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Subtracts 10dp of horizontal padding. For example, if convertDpToPixel turns 10dp into
        // 30px on a display 1080px wide, displayWidth is 1050.
        displayWidth = size.x - ScopeUtils.convertDpToPixel(10.0f,context);

    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row. It is stored as
     * the row's tag when the row is inflated and read back when the row is reused.
     */
    private static class ViewHolder {
        CardView feedCardView;
        LinearLayout superViewHolder;
        /**
         * Header area of the row. Tapping it opens the feed's scope.
         */
        RelativeLayout feedUpperHolder;
        /**
         * Container that setupFeedImageView fills and resizes. It must be assigned before that
         * method is called.
         */
        RelativeLayout imageHolder;
        TextView uploadTime;
        TextView userNameTv;
        TextView scopeName;
        TextView imageCountTv;
        ImageView avatar;
        ImageView singleImageView;
        /**
         * Thumbnail grid, used when a feed has two or more media items.
         */
        GridView mGridView;
        /**
         * Large single-picture area, used when a feed has exactly one media item.
         */
        RelativeLayout singleLayout;
        ImageView videoTag;
    }

    /**
     * Binds the feed at position into a recycled or newly inflated row. Inflation and the holder
     * lookups run outside the try block, so a layout problem there propagates. Everything after
     * them is caught and logged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // With no recycled row, a new one is inflated. Passing parent with attachToRoot false lets
        // the row's layout parameters resolve against the list while the list still adds the view
        // itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.feed_list_view_simple_row, parent, false);

            vh = new ViewHolder();
            vh.feedCardView = (CardView) convertView.findViewById(R.id.feed_cardview);
            vh.superViewHolder = (LinearLayout) convertView.findViewById(R.id.superViewHolder);
            vh.feedUpperHolder = (RelativeLayout) convertView.findViewById(R.id.feedholder);
            vh.uploadTime = (TextView) convertView.findViewById(R.id.uploadtime);
            vh.scopeName = (TextView) convertView.findViewById(R.id.tv_scope_name);
            vh.userNameTv = (TextView) convertView.findViewById(R.id.albumname);
            vh.imageCountTv = (TextView) convertView.findViewById(R.id.tv_count);
            // The view at R.id.avatar must be a RoundedImageView, both here and for the corner
            // radius set just below, or the cast throws.
            vh.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
            vh.singleImageView = (ImageView) convertView.findViewById(R.id.iv_single_picture);
            vh.mGridView = (GridView) convertView.findViewById(R.id.gv_pictures);
            vh.singleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_singlePicture);
            vh.videoTag = (ImageView)convertView.findViewById(R.id.iv_tag_video);
            ((RoundedImageView)vh.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(35.0f, convertView.getContext()));
            // The holder is attached as the tag once, so a reused row skips all the lookups above.
            // The 35dp avatar corner radius is likewise set only on inflation.
            convertView.setTag(vh);

        } else {
            // A recycled row still shows the previous feed, so the binding below has to overwrite
            // its texts, images, visibilities and listeners.
            vh = (ViewHolder) convertView.getTag();
        }

        // Binding failures of any kind are logged and not rethrown. The row is then returned partly bound,
        // showing whatever it showed before.
        try {
            // With no list, the row is returned untouched: blank if it was just inflated, stale if
            // it was recycled.
            if (feedList != null) {
                // Positions come from getCount, so they stay inside feedList while the list is
                // unchanged. An out-of-range index would throw here and be caught below.
                final Feed feed = feedList.get(position);
                // A null feed or a null media list clears the row instead of binding it.
                if(feed != null && feed.getMediaList() != null) {
                    List<ImageInfo> mediaList = feed.getMediaList();
                    UserItem user = feed.getUser();
                    // A missing user leaves the avatar URI null, and the avatar options turn a
                    // null URI into the default avatar drawable.
                    String avatar = user == null ? null : user.getAvatar();
                    final Scope scopeItem = feed.getScope();
                    // Shows the scope caption in double quotes. Java string concatenation turns a
                    // null caption into the text null between the quotes.
                    if (scopeItem != null) {
                        vh.scopeName.setText("\"" + scopeItem.getCaption() + "\"");
                    } else {
                        // Cleared when there is no scope, so a recycled row does not keep another
                        // feed's caption.
                        vh.scopeName.setText("");
                    }
                    // The name and the media count are shown only when there is a user. For a feed
                    // with 3 media items, the count line is the format string applied to 3.
                    if (user != null) {
                        vh.userNameTv.setText(user.getName());
                        vh.imageCountTv.setText(String.format(addPictureFormat, mediaList.size()));
                    } else {
                        // Both texts are cleared when there is no user, for the same recycling
                        // reason.
                        vh.userNameTv.setText("");
                        vh.imageCountTv.setText("");
                    }
                    // Relative time since the feed's last update, formatted by ScopeTimeUtil.
                    vh.uploadTime.setText(ScopeTimeUtil.TimeDifferenceToShortString(feed.getLastUpdate(), context));

                    // Requested on every bind so a recycled row replaces the previous feed's
                    // avatar.
                    mImageLoader.displayImage(avatar, vh.avatar, mDisplayOptionsAvatar);
                    // The outer check already ensures the media list is not null, so only an empty
                    // list reaches the branch that hides both picture areas.
                    if (mediaList != null && mediaList.size() != 0) {
                        // Exactly one item uses the large single-picture area. Two or more use the
                        // thumbnail grid.
                        if (mediaList.size() == 1) {
                            // The grid is hidden so a recycled row that showed several images does
                            // not keep showing it.
                            vh.mGridView.setVisibility(View.GONE);
                            vh.singleLayout.setVisibility(View.VISIBLE);
                            // Shows the video badge only when the single item is a VIDEO. Setting
                            // it to GONE otherwise clears a badge left by a recycled row.
                            if(mediaList.get(0).getMediaType() == MediaType.VIDEO){
                                vh.videoTag.setVisibility(View.VISIBLE);
                            } else {
                                vh.videoTag.setVisibility(View.GONE);
                            }
                            // A new listener, capturing this feed and scope, is set on each bind,
                            // so a recycled row never opens the previous feed's media.
                            vh.singleLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(feed != null && feed.getMediaList() != null) {
                                        // Opens SingleMediaActivity in FEED mode at index 0,
                                        // passing the id of the only item and the whole media
                                        // list.
                                        Intent intent = new Intent(view.getContext(), SingleMediaActivity.class);
                                        // These extra keys are strings that SingleMediaActivity
                                        // must read back with exactly the same spelling.
                                        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                        intent.putExtra("MediaSearchId", feed.getMediaList().get(0).getId());
                                        intent.putExtra("Position", 0);
                                        // Before launching, each media item whose scopes list
                                        // exists but is empty gets this feed's scope. The
                                        // ImageInfo objects belong to feedList, so the change
                                        // persists. A second tap finds the lists non-empty and
                                        // adds nothing, and items with a null scopes list stay
                                        // untouched.
                                        if(scopeItem != null){
                                            for(ImageInfo imageInfo : feed.getMediaList()){
                                                if(imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty()){
                                                    imageInfo.getScopes().add(scopeItem);
                                                }
                                            }
                                        }
                                        // The cast selects the Serializable overload of putExtra.
                                        // It requires the feed's media list to be an ArrayList at
                                        // runtime; otherwise the cast throws inside the click
                                        // handler.
                                        intent.putExtra("MediaDetailsSerialized", (ArrayList)feed.getMediaList());
                                        view.getContext().startActivity(intent);
                                    }
                                }
                            });

                            // When the scope has a non-empty cover image, it is shown in place of
                            // the item's own thumbnail. These two loads pass no options, so the
                            // loader's default options apply.
                            if(scopeItem != null && !TextUtils.isEmpty(scopeItem.getCoverImage())){
                                mImageLoader.displayImage(scopeItem.getCoverImage(),vh.singleImageView);
                            } else {
                                // Falls back to the single item's thumbnail URL. A missing
                                // thumbnail gives a null URI.
                                mImageLoader.displayImage(mediaList.get(0).getThumbnail() == null ? null : mediaList.get(0).getThumbnail().getUrl(), vh.singleImageView);
                            }
                        } else {
                            // For two or more items, the grid is shown and the single-picture area
                            // is hidden.
                            vh.mGridView.setVisibility(View.VISIBLE);
                            vh.singleLayout.setVisibility(View.GONE);
                            // A new FeedImageAdapter over this feed's media list is created on
                            // each bind. It replaces whatever a recycled row's grid showed.
                            vh.mGridView.setAdapter(new FeedImageAdapter(context, mediaList));
                            vh.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    if (feed != null && feed.getMediaList() != null) {
                                        Intent intent = new Intent(view.getContext(), SingleMediaActivity.class);
                                        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                                        intent.putExtra("MediaSearchId", feed.getMediaList().get(position).getId());
                                        intent.putExtra("Position", position);
                                        // The same scope back-fill as in the single-picture
                                        // handler, applied to the whole list and not just the
                                        // tapped item.
                                        if(scopeItem != null){
                                            for(ImageInfo imageInfo : feed.getMediaList()){
                                                if(imageInfo.getScopes() != null && imageInfo.getScopes().isEmpty()){
                                                    imageInfo.getScopes().add(scopeItem);
                                                }
                                            }
                                        }
                                        // The same ArrayList requirement applies as in the
                                        // single-picture handler.
                                        intent.putExtra("MediaDetailsSerialized", (ArrayList) feed.getMediaList());
                                        view.getContext().startActivity(intent);
                                    }
                                }
                            });
                        }
                    } else {
                        // A feed with an empty media list shows neither the single picture nor the
                        // grid. Such feeds can only come from the list given to the constructor,
                        // because addData drops them.
                        vh.mGridView.setVisibility(View.GONE);
                        vh.singleLayout.setVisibility(View.GONE);
                    }

                    // Logs a FlurryAgent event, then asks the hosting activity to show the
                    // poster's profile. The view's context must be a
                    // FeedNotificationFragmentActivity or the cast throws. When there is no user,
                    // only the event is logged.
                    vh.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlurryAgent.logEvent("feed user button tapped");
                            if (feed != null && feed.getUser() != null) {
                                ((FeedNotificationFragmentActivity) view.getContext()).startMeActivity(feed.getUser().getId(), feed.getUser().getAvatar());
                            }
                        }
                    });

                    // Tapping the header logs an event and then opens the feed's scope. A feed
                    // without a scope only logs the event.
                    vh.feedUpperHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlurryAgent.logEvent("feed scope button tapped");
                            if(scopeItem != null) {
                              ((FeedNotificationFragmentActivity) view.getContext()).startScopeActivity(scopeItem);
                            }
                        }
                    });
                } else {
                    // A null feed or a null media list blanks all four texts and resets the avatar
                    // to the default drawable through a null URI. It also hides both picture areas
                    // and removes both click listeners, so the row cannot act on a feed it no
                    // longer shows.
                    vh.userNameTv.setText("");
                    vh.scopeName.setText("");
                    vh.imageCountTv.setText("");
                    vh.uploadTime.setText("");
                    mImageLoader.displayImage(null, vh.avatar, mDisplayOptionsAvatar);
                    vh.mGridView.setVisibility(View.GONE);
                    vh.singleLayout.setVisibility(View.GONE);
                    vh.avatar.setOnClickListener(null);
                    vh.feedUpperHolder.setOnClickListener(null);
                }
            }
        } catch (Exception e) {
            // Logged with the row position; the exception is not rethrown.
            Log.e("FeedListViewAdapter", "Failed to bind feed row at position " + position, e);
        }

        // The row is returned in every case, including after a caught failure.
        return convertView;
    }

    /**
     * Appends feeds, skipping any null feed and any feed whose media list is null or empty.
     * synchronized only serializes concurrent addData calls, since getView, clear and getCount
     * take no lock. notifyDataSetChanged makes the list redraw, so this belongs on the main thread
     * like other adapter changes.
     */
    public synchronized void addData(List<Feed> items) {
        if (items != null) {
            // Filtered into a new list first, so feedList is changed by a single addAll. For the
            // input A with 3 items, null, B with no items and C with a null list, only A is
            // appended.
            List<Feed> newList = new ArrayList<>();
            for (Feed feed : items) {
                if (feed != null && feed.getMediaList() != null && !feed.getMediaList().isEmpty()) {
                    newList.add(feed);
                }
            }
            // With no list yet, the filtered list becomes feedList. Otherwise it is appended in
            // place to the existing list, which may be the caller's list from the constructor.
            if (feedList == null) {
                this.feedList = newList;
            } else {
                this.feedList.addAll(newList);
            }
            // Runs even when filtering left nothing to add. A null items argument returns without
            // notifying.
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The row count equals the list size, so a null list shows no rows.
        return feedList == null ? 0 : feedList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so code that needs a row's Feed reads feedList
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Empties the list in place and redraws, so a list shared with the caller is emptied too. With
     * a null list nothing happens and no notification is sent.
     */
    public void clear() {
        if (feedList != null) {
            feedList.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Builds a mosaic of up to nine images inside vh.imageHolder and sets the holder's height. For
     * two or more items, images are grouped into rows, and within a row every image shares one
     * height chosen so the widths plus the gaps add up to displayWidth. The last image of each row
     * uses MATCH_PARENT to the right of its neighbour, so it takes whatever width rounding left.
     * Views are only added and never removed, so the holder should start empty. No bitmaps are
     * loaded here, and every thumbnail that is used must be non-null.
     */
    public void setupFeedImageView(Feed feed, ViewHolder vh, View convertView){
        List<ImageInfo> mediaList = feed.getMediaList();
        if (mediaList != null) {
            // Row patterns by count: 2 gives one row of two and 3 one row of three; 4 gives two
            // rows of two; 5 gives three then two; 6 gives three and three; 7 gives three, then
            // two, then two; 8 gives three, three, then two; nine or more gives three rows of
            // three.
            switch(mediaList.size()){
                case 0:
                    // With no items, the holder collapses to zero height.
                    vh.imageHolder.getLayoutParams().height = 0;
                    break;
                case 1:

                    // One item is shown as a square half the row width, centred in the holder.
                    // With displayWidth 1050 the square is 525 by 525.
                    ImageInfo info = mediaList.get(0);
                    SelectableRoundedScopeImageView firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    vh.imageHolder.addView(firstImageView);
                    // Integer division rounds down, so an odd width of 1051 also gives 525.
                    int singleImageWidth = displayWidth / 2;
                    int singleImageHeight = displayWidth / 2;
                    // Fixed square parameters plus CENTER_IN_PARENT place the image in the middle
                    // of the holder.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(singleImageWidth, singleImageHeight);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    firstImageView.setLayoutParams(lp);
                    // The holder is only as tall as the square.
                    vh.imageHolder.getLayoutParams().height = singleImageHeight;
                    break;
                case 2:
                    ImageInfo firstImageInfo = mediaList.get(0);
                    ImageInfo secondImageInfo = mediaList.get(1);
                    // Shared height for the row; twoImageHeight shows how it is derived.
                    float imageHeight = twoImageHeight(firstImageInfo,secondImageInfo);
                    // The first image gets its proportional width, and the second fills the rest
                    // of the row.
                    int firstImageWidth = imageWidth(firstImageInfo, imageHeight);
                    // Span expected to remain for the second image: the row width minus the first
                    // image and one gap. With widths 1050 and 664 and a 12px gap, this is 374.
                    int leftover = displayWidth - firstImageWidth - imageMargin;
                    // The holder is as tall as the single row, truncated to whole pixels.
                    vh.imageHolder.getLayoutParams().height = (int) imageHeight;
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    // The ids let the RIGHT_OF rules below refer to siblings. They only need to be
                    // unique inside one holder, so every holder reuses the same resource ids.
                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    // The corner calls go to the first and second views, each with the 5 in a
                    // different argument position. The other views get no setCornerRadiiDP call.
                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    secondImageView.setCornerRadiiDP(0,5,0,0);

                    // CENTER_CROP fills each frame and crops any overflow, since rounding can make
                    // a frame's proportions differ slightly from the image's.
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The views are added before their layout parameters are set. The
                    // setLayoutParams calls below replace the defaults that addView gives them.
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);

                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)imageHeight);
                    firstImageView.setLayoutParams(lp1);
                    // MATCH_PARENT with a RIGHT_OF rule makes the second view span from the first
                    // view's right edge, plus the left margin, to the holder's right edge,
                    // absorbing rounding leftovers.
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)imageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    break;
                case 3:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    ImageInfo thirdImageInfo = mediaList.get(2);
                    // One row of three sharing a height from threeImageHeight. The first two
                    // images get proportional widths and the third fills the rest.
                    imageHeight = threeImageHeight(firstImageInfo, secondImageInfo,thirdImageInfo);
                    firstImageWidth = imageWidth(firstImageInfo, imageHeight);
                    int secondImageWidth = imageWidth(secondImageInfo, imageHeight);
                    // A row of three has two gaps. With the example in threeImageHeight, 1050
                    // minus 342, 342 and 24 leaves 342.
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    vh.imageHolder.getLayoutParams().height = (int) imageHeight;
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());

                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    // In a row of three, the corner calls go to the first and third views; the
                    // middle view gets none.
                    thirdImageView.setCornerRadiiDP(0,5,0,0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)imageHeight);
                    firstImageView.setLayoutParams(lp1);

                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)imageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    // Each view is chained to its left neighbour. These rules resolve only because
                    // of the ids set above.
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)imageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    // The third view is chained to the second and fills to the right edge.
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    break;
                case 4:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    ImageInfo fourthImageInfo = mediaList.get(3);
                    // Two rows of two, each with its own height, so a row of wide images can be
                    // shorter than a row of tall ones.
                    float rowOneImageHeight = twoImageHeight(firstImageInfo,secondImageInfo);
                    float rowTwoImageHeight = twoImageHeight(thirdImageInfo, fourthImageInfo);
                    // Each row's first image takes its proportional width at that row's height,
                    // and the second image fills the rest of the row.
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - imageMargin;
                    int thirdImageWidth = imageWidth(thirdImageInfo, rowTwoImageHeight);
                    leftover = displayWidth - thirdImageWidth - imageMargin;
                    // The holder height is both rows plus one gap. With rows of 498.24 and 300.5
                    // and a 12px gap, this is 810.74, truncated to 810.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + (imageMargin));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    // The corner calls go only to the two views of the top row.
                    secondImageView.setCornerRadiiDP(0,5,0,0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(thirdImageWidth, (int)rowTwoImageHeight);
                    // Rows are stacked by top margin from the holder's top rather than by BELOW
                    // rules, so the second row starts one row-one height plus one gap down. The
                    // row-one views' heights and this offset use the same truncated height, so
                    // they line up.
                    lp3.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    thirdImageView.setLayoutParams(lp3);
                    RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    // The fourth view gets the same top offset plus a left gap and is chained to
                    // the third.
                    lp4.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp4.addRule(RelativeLayout.RIGHT_OF,R.id.feed_image_3);
                    fourthImageView.setLayoutParams(lp4);
                    break;
                case 5:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    fourthImageInfo = mediaList.get(3);
                    ImageInfo fifthImageInfo = mediaList.get(4);
                    // Five items: a row of three over a row of two.
                    rowOneImageHeight = threeImageHeight(firstImageInfo,secondImageInfo,thirdImageInfo);
                    rowTwoImageHeight = twoImageHeight(fourthImageInfo, fifthImageInfo);
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    secondImageWidth = imageWidth(secondImageInfo,rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    int fourthImageWidth = imageWidth(fourthImageInfo, rowTwoImageHeight);
                    leftover = displayWidth - fourthImageWidth - imageMargin;
                    // One gap separates the two rows.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + (imageMargin));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView fifthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    fifthImageView.setId(R.id.feed_image_5);
                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    // As in the three-image case, the corner calls go to the first and third
                    // views, at the ends of the top row.
                    thirdImageView.setCornerRadiiDP(0, 5, 0, 0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fifthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);
                    vh.imageHolder.addView(fifthImageView);

                    // Top row: the first two images get proportional widths, then the third fills
                    // to the edge.
                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    lp4 = new RelativeLayout.LayoutParams(fourthImageWidth, (int)rowTwoImageHeight);
                    // The second row starts below the first row plus one gap, and the fourth view
                    // begins it at the left edge.
                    lp4.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    fourthImageView.setLayoutParams(lp4);
                    RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    lp5.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp5.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_4);
                    fifthImageView.setLayoutParams(lp5);
                    break;
                case 6:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    fourthImageInfo = mediaList.get(3);
                    fifthImageInfo = mediaList.get(4);
                    ImageInfo sixthImageInfo = mediaList.get(5);
                    // Six items: two rows of three, each with its own height.
                    rowOneImageHeight = threeImageHeight(firstImageInfo,secondImageInfo,thirdImageInfo);
                    rowTwoImageHeight = threeImageHeight(fourthImageInfo, fifthImageInfo,sixthImageInfo);
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    secondImageWidth = imageWidth(secondImageInfo,rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    fourthImageWidth = imageWidth(fourthImageInfo,rowTwoImageHeight);
                    int fifthImageWidth = imageWidth(fifthImageInfo,rowTwoImageHeight);
                    leftover = displayWidth - fourthImageWidth - fifthImageWidth- imageMargin*2;
                    // Two rows need one gap between them.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + (imageMargin));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fifthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView sixthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());

                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    fifthImageView.setId(R.id.feed_image_5);
                    sixthImageView.setId(R.id.feed_image_6);

                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    thirdImageView.setCornerRadiiDP(0, 5, 0, 0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fifthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    sixthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);
                    vh.imageHolder.addView(fifthImageView);
                    vh.imageHolder.addView(sixthImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    lp4 = new RelativeLayout.LayoutParams(fourthImageWidth, (int)rowTwoImageHeight);
                    // The fourth view begins the second row at the left edge, one gap below the
                    // first row.
                    lp4.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    fourthImageView.setLayoutParams(lp4);
                    lp5 = new RelativeLayout.LayoutParams(fifthImageWidth, (int)rowTwoImageHeight);
                    lp5.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp5.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_4);
                    fifthImageView.setLayoutParams(lp5);
                    RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    lp6.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp6.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_5);
                    sixthImageView.setLayoutParams(lp6);
                    break;
                case 7:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    fourthImageInfo = mediaList.get(3);
                    fifthImageInfo = mediaList.get(4);
                    sixthImageInfo = mediaList.get(5);
                    ImageInfo seventhImageInfo = mediaList.get(6);
                    // Seven items: three on top, then two rows of two.
                    rowOneImageHeight = threeImageHeight(firstImageInfo,secondImageInfo,thirdImageInfo);
                    rowTwoImageHeight = twoImageHeight(fourthImageInfo, fifthImageInfo);
                    float rowThreeImageHeight = twoImageHeight(sixthImageInfo, seventhImageInfo);
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    secondImageWidth = imageWidth(secondImageInfo,rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    fourthImageWidth = imageWidth(fourthImageInfo,rowTwoImageHeight);
                    leftover = displayWidth - fourthImageWidth - imageMargin;
                    int sixthImageWidth = imageWidth(sixthImageInfo, rowThreeImageHeight);
                    leftover = displayWidth - sixthImageWidth - imageMargin;
                    // Three rows need two gaps. With rows of 256.5, 498.24 and 300.5 and a 12px
                    // gap, the holder is 1079.24, truncated to 1079.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + rowThreeImageHeight + (imageMargin*2));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fifthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    sixthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView seventhImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());

                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    fifthImageView.setId(R.id.feed_image_5);
                    sixthImageView.setId(R.id.feed_image_6);
                    seventhImageView.setId(R.id.feed_image_7);

                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    thirdImageView.setCornerRadiiDP(0, 5, 0, 0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fifthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    sixthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    seventhImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);
                    vh.imageHolder.addView(fifthImageView);
                    vh.imageHolder.addView(sixthImageView);
                    vh.imageHolder.addView(seventhImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    lp4 = new RelativeLayout.LayoutParams(fourthImageWidth, (int)rowTwoImageHeight);
                    lp4.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    fourthImageView.setLayoutParams(lp4);
                    lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    lp5.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp5.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_4);
                    fifthImageView.setLayoutParams(lp5);
                    lp6 = new RelativeLayout.LayoutParams(sixthImageWidth, (int)rowThreeImageHeight);
                    // The third row's offset truncates the whole float sum of both rows and two
                    // gaps once. With rows of 256.5 and 498.24 and a 12px gap, it starts at 778.
                    lp6.setMargins(0,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    sixthImageView.setLayoutParams(lp6);
                    RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowThreeImageHeight);
                    lp7.setMargins(imageMargin,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    lp7.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_6);
                    seventhImageView.setLayoutParams(lp7);
                    break;
                case 8:
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    fourthImageInfo = mediaList.get(3);
                    fifthImageInfo = mediaList.get(4);
                    sixthImageInfo = mediaList.get(5);
                    seventhImageInfo = mediaList.get(6);
                    ImageInfo eighthImageInfo = mediaList.get(7);
                    // Eight items: two rows of three over a row of two.
                    rowOneImageHeight = threeImageHeight(firstImageInfo,secondImageInfo,thirdImageInfo);
                    rowTwoImageHeight = threeImageHeight(fourthImageInfo, fifthImageInfo,sixthImageInfo);
                    rowThreeImageHeight = twoImageHeight(seventhImageInfo,eighthImageInfo);
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    secondImageWidth = imageWidth(secondImageInfo,rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    fourthImageWidth = imageWidth(fourthImageInfo,rowTwoImageHeight);
                    fifthImageWidth = imageWidth(fifthImageInfo,rowTwoImageHeight);
                    leftover = displayWidth - fourthImageWidth - fifthImageWidth- imageMargin*2;
                    int seventhImageWidth = imageWidth(seventhImageInfo, rowThreeImageHeight);
                    leftover = displayWidth - seventhImageWidth - imageMargin;
                    // Two gaps separate the three rows, as in the seven-item case.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + rowThreeImageHeight + (imageMargin*2));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fifthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    sixthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    seventhImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView eighthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());

                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    fifthImageView.setId(R.id.feed_image_5);
                    sixthImageView.setId(R.id.feed_image_6);
                    seventhImageView.setId(R.id.feed_image_7);
                    eighthImageView.setId(R.id.feed_image_8);

                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    thirdImageView.setCornerRadiiDP(0, 5, 0, 0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fifthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    sixthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    seventhImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    eighthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);
                    vh.imageHolder.addView(fifthImageView);
                    vh.imageHolder.addView(sixthImageView);
                    vh.imageHolder.addView(seventhImageView);
                    vh.imageHolder.addView(eighthImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    lp4 = new RelativeLayout.LayoutParams(fourthImageWidth, (int)rowTwoImageHeight);
                    lp4.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    fourthImageView.setLayoutParams(lp4);
                    lp5 = new RelativeLayout.LayoutParams(fifthImageWidth, (int)rowTwoImageHeight);
                    lp5.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp5.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_4);
                    fifthImageView.setLayoutParams(lp5);
                    lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    lp6.setMargins(imageMargin, (int) rowOneImageHeight + imageMargin, 0, 0);
                    lp6.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_5);
                    sixthImageView.setLayoutParams(lp6);
                    lp7 = new RelativeLayout.LayoutParams(seventhImageWidth, (int)rowThreeImageHeight);
                    lp7.setMargins(0,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    seventhImageView.setLayoutParams(lp7);
                    RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowThreeImageHeight);
                    lp8.setMargins(imageMargin,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    lp8.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_7);
                    eighthImageView.setLayoutParams(lp8);
                    break;
                // Nine or more items: only the first nine are laid out, in three rows of three.
                // Any further items get no view here.
                default:
                    // Indices 0 to 8 exist because all smaller sizes are handled by the cases
                    // above.
                    firstImageInfo = mediaList.get(0);
                    secondImageInfo = mediaList.get(1);
                    thirdImageInfo = mediaList.get(2);
                    fourthImageInfo = mediaList.get(3);
                    fifthImageInfo = mediaList.get(4);
                    sixthImageInfo = mediaList.get(5);
                    seventhImageInfo = mediaList.get(6);
                    eighthImageInfo = mediaList.get(7);
                    ImageInfo ninthImageinfo = mediaList.get(8);
                    rowOneImageHeight = threeImageHeight(firstImageInfo,secondImageInfo,thirdImageInfo);
                    rowTwoImageHeight = threeImageHeight(fourthImageInfo, fifthImageInfo,sixthImageInfo);
                    rowThreeImageHeight = threeImageHeight(seventhImageInfo, eighthImageInfo,ninthImageinfo);
                    firstImageWidth = imageWidth(firstImageInfo, rowOneImageHeight);
                    secondImageWidth = imageWidth(secondImageInfo,rowOneImageHeight);
                    leftover = displayWidth - firstImageWidth - secondImageWidth - imageMargin*2;
                    fourthImageWidth = imageWidth(fourthImageInfo,rowTwoImageHeight);
                    fifthImageWidth = imageWidth(fifthImageInfo,rowTwoImageHeight);
                    leftover = displayWidth - fourthImageWidth - fifthImageWidth- imageMargin*2;
                    seventhImageWidth = imageWidth(seventhImageInfo,rowThreeImageHeight);
                    int eighthImageWidth = imageWidth(eighthImageInfo,rowThreeImageHeight);
                    leftover = displayWidth - seventhImageWidth - eighthImageWidth - imageMargin*2;
                    // Three rows of three need two gaps.
                    vh.imageHolder.getLayoutParams().height = (int)(rowOneImageHeight + rowTwoImageHeight + rowThreeImageHeight + (imageMargin*2));
                    firstImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    secondImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    thirdImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fourthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    fifthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    sixthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    seventhImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    eighthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());
                    SelectableRoundedScopeImageView ninthImageView = new SelectableRoundedScopeImageView(vh.imageHolder.getContext());

                    firstImageView.setId(R.id.feed_image_1);
                    secondImageView.setId(R.id.feed_image_2);
                    thirdImageView.setId(R.id.feed_image_3);
                    fourthImageView.setId(R.id.feed_image_4);
                    fifthImageView.setId(R.id.feed_image_5);
                    sixthImageView.setId(R.id.feed_image_6);
                    seventhImageView.setId(R.id.feed_image_7);
                    eighthImageView.setId(R.id.feed_image_8);
                    ninthImageView.setId(R.id.feed_image_9);

                    firstImageView.setCornerRadiiDP(5,0,0,0);
                    thirdImageView.setCornerRadiiDP(0, 5, 0, 0);
                    firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thirdImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fourthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fifthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    sixthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    seventhImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    eighthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ninthImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vh.imageHolder.addView(firstImageView);
                    vh.imageHolder.addView(secondImageView);
                    vh.imageHolder.addView(thirdImageView);
                    vh.imageHolder.addView(fourthImageView);
                    vh.imageHolder.addView(fifthImageView);
                    vh.imageHolder.addView(sixthImageView);
                    vh.imageHolder.addView(seventhImageView);
                    vh.imageHolder.addView(eighthImageView);
                    vh.imageHolder.addView(ninthImageView);

                    lp1 = new RelativeLayout.LayoutParams(firstImageWidth, (int)rowOneImageHeight);
                    firstImageView.setLayoutParams(lp1);
                    lp2 = new RelativeLayout.LayoutParams(secondImageWidth, (int)rowOneImageHeight);
                    lp2.setMargins(imageMargin,0,0,0);
                    lp2.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_1);
                    secondImageView.setLayoutParams(lp2);
                    lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowOneImageHeight);
                    lp3.setMargins(imageMargin,0,0,0);
                    lp3.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_2);
                    thirdImageView.setLayoutParams(lp3);
                    lp4 = new RelativeLayout.LayoutParams(fourthImageWidth, (int)rowTwoImageHeight);
                    lp4.setMargins(0,(int)rowOneImageHeight + imageMargin, 0, 0);
                    fourthImageView.setLayoutParams(lp4);
                    lp5 = new RelativeLayout.LayoutParams(fifthImageWidth, (int)rowTwoImageHeight);
                    lp5.setMargins(imageMargin,(int)rowOneImageHeight + imageMargin , 0, 0);
                    lp5.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_4);
                    fifthImageView.setLayoutParams(lp5);
                    lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowTwoImageHeight);
                    lp6.setMargins(imageMargin, (int) rowOneImageHeight + imageMargin, 0, 0);
                    lp6.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_5);
                    sixthImageView.setLayoutParams(lp6);
                    lp7 = new RelativeLayout.LayoutParams(seventhImageWidth, (int)rowThreeImageHeight);
                    lp7.setMargins(0,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    seventhImageView.setLayoutParams(lp7);
                    lp8 = new RelativeLayout.LayoutParams(eighthImageWidth, (int)rowThreeImageHeight);
                    lp8.setMargins(imageMargin,(int)(rowOneImageHeight + rowTwoImageHeight + imageMargin*2) , 0, 0);
                    lp8.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_7);
                    eighthImageView.setLayoutParams(lp8);
                    RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)rowThreeImageHeight);
                    // The ninth view closes the bottom row and fills to the right edge.
                    lp9.setMargins(imageMargin, (int) (rowOneImageHeight + rowTwoImageHeight + imageMargin * 2), 0, 0);
                    lp9.addRule(RelativeLayout.RIGHT_OF, R.id.feed_image_8);
                    ninthImageView.setLayoutParams(lp9);
            }



        }

    }

    /**
     * Finds the shared height h at which two images, each scaled to keep its aspect ratio, plus
     * one gap exactly fill displayWidth: r1·h + r2·h + gap = displayWidth, so h = (displayWidth −
     * gap) / (r1 + r2). For 800×600 and 600×800 thumbnails, displayWidth 1050 and a 12px gap, this
     * is 1038 / (1.3333 + 0.75), about 498.24.
     */
    public float twoImageHeight(ImageInfo firstImageInfo, ImageInfo secondImageInfo){
        float firstImageWidth = firstImageInfo.getThumbnail().getWidth();
        float firstImageHeight = firstImageInfo.getThumbnail().getHeight();
        float secondImageWidth = secondImageInfo.getThumbnail().getWidth();
        float secondImageHeight = secondImageInfo.getThumbnail().getHeight();
        // This is float division, so a zero thumbnail height gives an infinite ratio instead of an
        // exception, which makes the row height 0. Zero divided by zero gives NaN.
        float imageOneRadio = firstImageWidth / firstImageHeight;
        float imageTwoRadio = secondImageWidth / secondImageHeight;
        // Two images in a row have one gap between them.
        float totalWidth = displayWidth - imageMargin;
        float imageHeight = ((totalWidth) / (imageOneRadio + imageTwoRadio));
        return imageHeight;

    }

    /**
     * Same derivation with three images and two gaps: h = (displayWidth − 2·gap) / (r1 + r2 + r3).
     * Three 4:3 thumbnails with displayWidth 1050 and a 12px gap give 1026 / 4 = 256.5.
     */
    public float threeImageHeight(ImageInfo firstImageInfo, ImageInfo secondImageInfo, ImageInfo thirdImageInfo){
        float firstImageWidth = firstImageInfo.getThumbnail().getWidth();
        float firstImageHeight = firstImageInfo.getThumbnail().getHeight();
        float secondImageWidth = secondImageInfo.getThumbnail().getWidth();
        float secondImageHeight = secondImageInfo.getThumbnail().getHeight();
        float thirdImageWidth = thirdImageInfo.getThumbnail().getWidth();
        float thirdImageHeight = thirdImageInfo.getThumbnail().getHeight();
        float imageOneRadio = firstImageWidth / firstImageHeight;
        float imageTwoRadio = secondImageWidth / secondImageHeight;
        float imageThreeRadio = thirdImageWidth / thirdImageHeight;
        // Three images in a row have two gaps between them.
        float totalWidth = displayWidth - (imageMargin * 2);
        float imageHeight = ((totalWidth) / (imageOneRadio + imageTwoRadio+imageThreeRadio));
        return imageHeight;

    }

    /**
     * Width of an image scaled to the given row height while keeping its aspect ratio, rounded to
     * the nearest pixel by adding 0.5 and truncating. At height 498.24, an 800×600 thumbnail gives
     * 664.32, rounded to 664, and a 600×800 one gives 373.68, rounded to 374.
     */
    public int imageWidth(ImageInfo imageInfo, float imageHeight){
        float actuallyWidth = imageInfo.getThumbnail().getWidth();
        float actuallyHeight = imageInfo.getThumbnail().getHeight();
        float imageRadio = actuallyWidth / actuallyHeight;
        float width = (imageRadio * (imageHeight));
        // The int cast maps NaN to 0 and values above the int range to Integer.MAX_VALUE, so
        // unusual thumbnail sizes yield 0 or a very large width instead of an exception.
        return (int)(0.5f + width);
    }


}
