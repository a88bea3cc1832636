/*
 * Binds notification items into two row kinds: news rows (type 1, EXTRA_NEWS) and standard
 * notification rows (type 0). getView picks the kind with getItemViewType, then inflates a row or
 * reuses a recycled one through the matching holder stored in its tag. For standard rows the
 * notification type decides the HTML text, whether a target thumbnail is shown, and whether accept
 * and decline buttons appear. Taps open user, news, media or scope screens or call back through
 * OnNotificationListener. removeItem, addData and clear change the same itemList that getCount,
 * getItem and getView read.
 */
package com.jalnotix.android.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuListView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.prepare.activity.NewsDetailActivity;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.NotificationTarget;
import com.jalnotix.shared.dto.NotificationType;
import com.jalnotix.shared.dto.ResponseType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.request.RequestResponse;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class NotificationListViewAdapter extends BaseAdapter {

    private static final String TAG = NotificationListViewAdapter.class.getSimpleName();

    /**
     * Implemented by the host. getSingleMediaDetails receives the target id of a media-type
     * notification. responseToScopeInvitation receives the scope id and a RequestResponse whose
     * request id is the notification id and whose response is ACCEPT or DENY.
     */
    public interface OnNotificationListener {
        public void getSingleMediaDetails(long mediaId);

        public void responseToScopeInvitation(long scopeId, RequestResponse response);
    }

    private LayoutInflater mInflater;
    private OnNotificationListener mNotificationListener;
    private ImageLoader mImageLoader;
    /**
     * Options for target thumbnails: a transparent placeholder for loading, empty URI and failure,
     * with power-of-two downsampling.
     */
    private DisplayImageOptions mDisplayOptions;
    /**
     * Options for sender avatars: the default avatar drawable stands in while loading, for a null
     * URL and on failure.
     */
    private DisplayImageOptions mDisplayOptionsAvatar;
    /**
     * Set every time a standard row is bound, so it holds the media flag of the row bound last,
     * not of any particular position.
     */
    private boolean showsSingleMedia = false;
    /**
     * Formats creation times as month, the 月 character, day, then hour:minute; one instance is
     * shared by every row.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM月dd HH:mm");
    /**
     * The list passed to the constructor or to addData (when no list is held yet) is kept by
     * reference, so removeItem and clear change the caller's list.
     */
    private List<NotificationItem> itemList;
    public Context context;

    /**
     * Holder for standard notification rows.
     */
    private class ViewHolder {
        LinearLayout holder;
        ImageView avatar;
        TextView nameTv;
        TextView notification;
        TextView likedTime;
        TextView timeTv;
        ImageView likedPic;
        TextView accept;
        TextView decline;
        TextView subTextView;
        ImageView arrowIv;
    }

    /**
     * Holder for news rows.
     */
    private class NewsViewHolder {
        TextView flagTv;
        TextView titleTv;
        TextView contentTv;
        TextView timeTv;
        View containerView;
    }

    public NotificationListViewAdapter(List<NotificationItem> itemList, Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.itemList = itemList;
        mImageLoader = ScopeImageUtils.getImageLoader(context);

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

        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64)
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
    }

    public void setNotificationListener(OnNotificationListener listener) {
        mNotificationListener = listener;
    }

    /**
     * Must match the two values getItemViewType returns (0 and 1), so the ListView only passes
     * back a recycled view of the same kind and the tag cast in getView finds the right holder
     * class.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        NotificationItem item = itemList.get(position);
        return item.getType() == NotificationType.EXTRA_NEWS ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int type = this.getItemViewType(position);
        ViewHolder vh = null;
        NewsViewHolder newsVh = null;
        if (convertView == null) {
            if (type == 1) {
                // News rows are inflated with no parent, unlike standard rows, which are inflated
                // against the parent without attaching.
                convertView = mInflater.inflate(R.layout.item_news_layout, null);
                newsVh = new NewsViewHolder();
                newsVh.containerView = convertView.findViewById(R.id.view_container);
                newsVh.flagTv = (TextView) convertView.findViewById(R.id.tv_item_flag);
                newsVh.titleTv = (TextView) convertView.findViewById(R.id.tv_item_title);
                newsVh.contentTv = (TextView) convertView.findViewById(R.id.tv_item_content);

                newsVh.timeTv = (TextView) convertView.findViewById(R.id.item_tv_time);
                convertView.setTag(newsVh);
            } else {
                convertView = mInflater.inflate(R.layout.notification_list_view_simple_row, parent, false);
                vh = new ViewHolder();
                vh.holder = (LinearLayout) convertView.findViewById(R.id.notificationholder);
                vh.subTextView = (TextView) convertView.findViewById(R.id.tv_sub_text);
                vh.notification = (TextView) convertView.findViewById(R.id.notificationtext);
                vh.likedTime = (TextView) convertView.findViewById(R.id.timeliked);
                vh.timeTv = (TextView) convertView.findViewById(R.id.item_tv_time);
                vh.avatar = (RoundedImageView) convertView.findViewById(R.id.followeravatar);
                vh.likedPic = (ImageView) convertView.findViewById(R.id.likedpic);
                vh.accept = (TextView) convertView.findViewById(R.id.accept);
                vh.decline = (TextView) convertView.findViewById(R.id.decline);
                vh.nameTv = (TextView) convertView.findViewById(R.id.tv_nick_name);
                vh.arrowIv = (ImageView) convertView.findViewById(R.id.iv_comment_arrows);

                ((RoundedImageView) vh.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(50.0f, convertView.getContext()));
                convertView.setTag(vh);
            }
        } else {
            if (type == 1) {
                newsVh = (NewsViewHolder) convertView.getTag();
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
        }

        try {
            if (type == 1) {
                final NotificationItem item = itemList.get(position);
                newsVh.titleTv.setText(item.getComment());
                newsVh.contentTv.setText(item.getData());
                newsVh.timeTv.setText(mFormat.format(itemList.get(position).getCreationTime()));
                // A user count of 0 paints the flag orange-red and anything else grey. The click
                // sets the count to 1 and greys the flag at once, so the row stays grey when it is
                // bound again.
                if (item.getUserCount() == 0) {
                    newsVh.flagTv.setTextColor(Color.parseColor("#fe644a"));
                } else {
                    newsVh.flagTv.setTextColor(Color.parseColor("#b2b2b2"));
                }
                // Copied to a final local so the click listener can reach this row's flag view.
                final NewsViewHolder holder = newsVh;
                newsVh.containerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setUserCount(1);
                        holder.flagTv.setTextColor(Color.parseColor("#b2b2b2"));
                        Intent mNewsDetailIntent = new Intent(context, NewsDetailActivity.class);
                        mNewsDetailIntent.putExtra("newsId",item.getId());
                        context.startActivity(mNewsDetailIntent);
                    }
                });
            } else {
                // With no list or no item at this position, the recycled row is returned without
                // being rebound.
                final NotificationItem item = itemList == null ? null : itemList.get(position);
                if (item == null)
                    return convertView;

                String comment = item.getComment();
                UserItem sender = item.getSender();
                String ownerName = item.getOwnerName();
                NotificationTarget target = item.getTarget();
                NotificationType notificationType = item.getType();
                String targetName = (target == null) ? null : target.getTargetName();

                // A missing sender gives a null URL, which the avatar options turn into the
                // default avatar.
                String avatarUrl = sender == null ? null : sender.getAvatar();
                mImageLoader.displayImage(avatarUrl, vh.avatar, mDisplayOptionsAvatar);

                String stat = "";
                vh.nameTv.setText((sender != null && sender.getName() != null) ? sender.getName() : "");

                boolean showSingleMedia = false;
                boolean showScope = false;
                boolean showEvent = false;
                boolean showScopeInvitation = false;

                // Comment-type rows show the sub-text and arrow. Every other type hides them and
                // clears the text, so a recycled row does not keep a previous label.
                if (notificationType != null) {
                    if (notificationType == NotificationType.COMMENT
                            || notificationType == NotificationType.COMMENT_SCOPE
                            || notificationType == NotificationType.COMMENT_MIXED) {
                        vh.subTextView.setVisibility(View.VISIBLE);
                        vh.arrowIv.setVisibility(View.VISIBLE);
                        switch (notificationType) {
                            case COMMENT:
                                vh.subTextView.setText(R.string.notification_comment);
                                break;
                            case COMMENT_SCOPE:
                                vh.subTextView.setText(R.string.notification_comment_scope);
                                break;
                            case COMMENT_MIXED:
                                vh.subTextView.setText(R.string.notification_comment_mixed);
                                break;
                            default:
                        }

                        // The arrow toggles the swipe menu for this position only when the list is
                        // a SwipeMenuListView; elsewhere the tap does nothing.
                        vh.arrowIv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parent instanceof SwipeMenuListView) {
                                    ((SwipeMenuListView) parent).smoothSwitchMenu(position);
                                }
                            }
                        });
                    } else {
                        vh.subTextView.setText(null);
                        vh.subTextView.setVisibility(View.GONE);
                        vh.arrowIv.setVisibility(View.GONE);
                    }

                    // stat is used as a format string below, so '%' in user text is escaped
                    switch (notificationType) {
                        case LIKE:
                            stat += context.getString(R.string.notification_like);
                            showSingleMedia = true;
                            break;

                        case VERIFY_EMAIL:
                            stat = context.getString(R.string.notification_verify);
                            break;

                        case SHARE_MEDIA:
                            stat += context.getString(R.string.notification_share_media);
                            showSingleMedia = true;
                            break;

                        case RESCOPE:
                            stat += context.getString(R.string.notification_rescope);
                            showSingleMedia = true;
                            break;

                        case FOLLOW:
                            stat += context.getString(R.string.notification_follow);
                            break;

                        case COMMENT:
                            // The comment text comes from item data; it is HTML-escaped so that
                            // Html.fromHtml renders any tags in it as literal text.
                            if (!TextUtils.isEmpty(item.getData())) {
                                stat += TextUtils.htmlEncode(item.getData()).replace("%", "%%");
                            }
                            showSingleMedia = true;
                            break;

                        case COMMENT_OTHER:
                            stat += context.getString(R.string.notification_comment_other);
                            showSingleMedia = true;
                            break;

                        case COMMENT_SCOPE:
                        case COMMENT_MIXED:
                            if (!TextUtils.isEmpty(item.getData())) {
                                stat += TextUtils.htmlEncode(item.getData()).replace("%", "%%");
                            }
                            showScope = true;
                            break;

                        case FRIEND_MATCH:
                            stat += context.getString(R.string.notification_friend_match);
                            break;

                        case MENTION:
                            stat += context.getString(R.string.notification_mention);
                            break;

                        case SHARE_SCOPE:
                            stat += context.getString(R.string.notification_share_scope);
                            showScope = true;
                            break;

                        case FOLLOW_SCOPE:
                            stat += context.getString(R.string.notification_follow_scope);
                            // Appends the scope name inside a font tag whose color is the %s
                            // placeholder. For example, "A&B" becomes " : <font
                            // color="#%s">A&amp;B</font>", and the later format call turns the
                            // color into #C25745.
                            stat += (targetName != null && !targetName.isEmpty())
                                    ? " : <font color=\"#%s\">"
                                    + TextUtils.htmlEncode(targetName).replace("%", "%%")
                                    + "</font>"
                                    : "";
                            showScope = true;
                            break;

                        case MAPMARK_UPDATES:
                            stat = context.getString(R.string.notification_mapmark_update);
                            break;

                        case HEART_MIXED:
                            stat += context.getString(R.string.notification_heart_mixed);
                            break;

                        case HEART_SCOPE:
                            stat += context.getString(R.string.notification_heart_scope);
                            break;

                        case VIEWCOUNT_BENCHMARK:
                            // The view count is placed between two strings. With null data, stat
                            // stays "", so the row shows no text.
                            if (item.getData() != null) {
                                stat = context.getString(R.string.notification_viewcount_benchmark)+TextUtils.htmlEncode(item.getData()).replace("%", "%%")+
                                        context.getString(R.string.notification_viewcount_benchmark1);
                            }
                            break;

                        case SCOPE_INVITATION:
                            stat += context.getString(R.string.notification_scope_invite);
                            // With a scope name, the name is shown in the highlight color; without
                            // one, a fallback string is appended instead.
                            stat += (targetName != null && !targetName.isEmpty())
                                    ? "<font color=\"#%s\">"
                                    + TextUtils.htmlEncode(targetName).replace("%", "%%")
                                    + "</font>"
                                    : context.getString(R.string.notification_scope_invite1);

                            showScopeInvitation = true;
                            break;

                        case FRIEND_INVITATION:
                            stat += context.getString(R.string.notification_friend_invite);
                            break;

                        case SCOPE_INVITATION_ACCEPT:
                            stat += context.getString(R.string.notification_accept_invitation);
                            break;

                        case SCOPE_INVITATION_DECLINE:
                            stat += context.getString(R.string.notification_decline_invitation);
                            break;

                        case SCOPE_ACCESS_QUIT:
                            stat += context.getString(R.string.notification_access_out);
                            break;

                        case SCOPE_ACCESS_REMOVE:
                            stat += context.getString(R.string.notification_remove_manage);
                            break;

                        case EVENT_SUBSCRIBE:
                            stat += context.getString(R.string.notification_event_subscribe);
                            showEvent = true;
                            break;

                        default:
                            break;
                    }
                }

                // Any of the three target flags makes the row show its target thumbnail.
                boolean showTarget = showSingleMedia | showScope | showEvent;
                showsSingleMedia = showSingleMedia;

                // A null target still goes through the loader with a null URL, so the view shows
                // the transparent placeholder instead of an old image.
                if (showTarget) {
                    vh.likedPic.setVisibility(View.VISIBLE);
                    if (target != null) {
                        String iconUrl = target.getIcon();
                        mImageLoader.displayImage(iconUrl, vh.likedPic, mDisplayOptions);
                    } else {
                        mImageLoader.displayImage(null, vh.likedPic, mDisplayOptions);
                    }
                } else {
                    vh.likedPic.setVisibility(View.GONE);
                }

                // Only invitation rows show the accept and decline buttons; every other type hides
                // them.
                if (showScopeInvitation) {
                    vh.accept.setVisibility(View.VISIBLE);
                    vh.decline.setVisibility(View.VISIBLE);
                    vh.likedPic.setVisibility(View.GONE);

                    if (target != null) {

                        final long scopeId = target.getTargetId();
                        // One RequestResponse is made per binding and shared by both buttons;
                        // whichever is tapped sets its response type before the callback.
                        // removeItem runs first, so the row leaves the list even when no listener
                        // is set.
                        final RequestResponse response = new RequestResponse();
                        response.setRequestId(item.getId());

                        vh.accept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item != null) {
                                    if (response != null) {
                                        removeItem(item);
                                        response.setResponse(ResponseType.ACCEPT);
                                        if (mNotificationListener != null) {
                                            mNotificationListener.responseToScopeInvitation(scopeId, response);
                                        }
                                    }
                                }
                            }
                        });

                        vh.decline.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item != null) {
                                    if (response != null) {
                                        removeItem(item);
                                        response.setResponse(ResponseType.DENY);
                                        if (mNotificationListener != null) {
                                            mNotificationListener.responseToScopeInvitation(scopeId, response);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // Clears the listeners so buttons on a recycled row cannot act on an
                        // earlier item.
                        vh.accept.setOnClickListener(null);
                        vh.decline.setOnClickListener(null);
                    }
                } else {
                    vh.accept.setVisibility(View.GONE);
                    vh.decline.setVisibility(View.GONE);
                }

                // Color.parseColor gives 0xFFC25745; "%X" prints FFC25745, and substring(2) drops
                // the alpha byte, leaving C25745 for the font tags.
                int color = Color.parseColor("#c25745");
                String colorStr = String.format("%X", color).substring(2);
                // String.format puts colorStr into every %s in stat and turns each escaped %% back
                // into %. Html.fromHtml then renders the font tags. When stat has no %s, the extra
                // argument is ignored.
                vh.notification.setText(Html.fromHtml(String.format(stat, colorStr)));

                // likedTime shows the short relative time, while timeTv shows the absolute time
                // from mFormat.
                String timestamp = ScopeTimeUtil.TimeToShortString((itemList.get(position)).getCreationTime(), context);
                vh.likedTime.setText(timestamp);
                vh.timeTv.setText(mFormat.format(itemList.get(position).getCreationTime()));

                // Opens the sender's profile with their id and avatar URL; when the sender is null
                // the tap does nothing.
                vh.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sender != null) {
                            Intent mIntent = new Intent(context, MeActivity.class);
                            mIntent.putExtra("UserId", sender.getId());
                            mIntent.putExtra("MediaUrl", sender.getAvatar());
                            context.startActivity(mIntent);
                        }
                    }
                });

                final ViewHolder holder = vh;

                // Routes a row tap by type. Media types pass the target id to the listener, and
                // scope-forum types build a Scope and open ScopeMineActivity. Without a target,
                // FOLLOW and FOLLOW_SCOPE rows act as an avatar tap, and every other type does
                // nothing.
                vh.holder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("Notification view image selected");
                        if (target != null) {
                            if (showSingleMedia(notificationType)) {
                                if (mNotificationListener != null) {
                                    long targerId = target.getTargetId();
                                    mNotificationListener.getSingleMediaDetails(targerId);
                                }
                            } else if (showScopeForum(notificationType)) {
                                Scope scope = new Scope();
                                scope.setId(target.getTargetId());
                                scope.setCoverImage(target.getIcon());
                                scope.setCaption(target.getTargetName());
                                if (notificationType == NotificationType.COMMENT_MIXED ||
                                        notificationType == NotificationType.HEART_MIXED) {
                                    // Only COMMENT_MIXED and HEART_MIXED mark the scope content as
                                    // MIXED; COMMENT_SCOPE leaves the field unset.
                                    scope.contentType = "MIXED";
                                }
                                if (item != null) {
                                    // The owner carries only the receiver id, so the owner name
                                    // put in the extras below is whatever that bare UserItem
                                    // returns.
                                    UserItem user = new UserItem();
                                    user.setId(item.getReceiverId());
                                    scope.setOwner(user);
                                }

                                if (scope.getOwner() != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, ScopeMineActivity.class);
                                    intent.putExtra("is_open_comment", true);
                                    intent.putExtra("Scope", scope);
                                    intent.putExtra("ScopeId", scope.getId());
                                    // An exception while adding these extras is printed and the
                                    // activity still starts with the extras set so far.
                                    try {
                                        intent.putExtra("ScopeName", scope.getCaption());
                                        intent.putExtra("ScopeCoverImage", scope.getCoverImage());
                                        intent.putExtra("ScopeDescription", scope.getDescription());
                                        intent.putExtra("ScopeOwnerName", scope.getOwner().getName());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            if (notificationType == NotificationType.FOLLOW
                                    || notificationType == NotificationType.FOLLOW_SCOPE) {

                                holder.avatar.performClick();

                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception during binding is printed, and the partly bound row is still returned.
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList == null ? null : itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Does nothing for a null or empty list, a null item or an item not in the list (matched by
     * equals). The view refreshes only when something was removed.
     */
    public void removeItem(NotificationItem item) {
        if (itemList == null || itemList.isEmpty())
            return;

        if (item != null && itemList.remove(item)) {
            notifyDataSetChanged();
        }
    }

    /**
     * When no list is held yet, the given list itself is adopted; otherwise its items are
     * appended. The view is refreshed in both cases.
     */
    public void addData(List<NotificationItem> itemList) {

        if (this.itemList == null) {
            this.itemList = itemList;
        } else {
            this.itemList.addAll(itemList);
        }

        notifyDataSetChanged();
    }

    /**
     * Gives true for LIKE, SHARE_MEDIA, COMMENT, COMMENT_OTHER and RESCOPE, the same types that
     * set showSingleMedia in getView; row taps use it to send the target id to the listener.
     */
    private boolean showSingleMedia(NotificationType type) {
        boolean isMedia = false;

        switch (type) {
            case LIKE:
            case SHARE_MEDIA:
            case COMMENT:
            case COMMENT_OTHER:
            case RESCOPE:
                isMedia = true;
                break;

            default:
                break;
        }

        return isMedia;
    }

    /**
     * Gives true for COMMENT_SCOPE, COMMENT_MIXED and HEART_MIXED. HEART_MIXED opens the scope on
     * tap even though getView does not set showScope for it.
     */
    private boolean showScopeForum(NotificationType type) {
        boolean isForum = false;
        if (type == NotificationType.COMMENT_SCOPE
                || type == NotificationType.COMMENT_MIXED
                || type == NotificationType.HEART_MIXED) {
            isForum = true;
        }
        return isForum;
    }

    /**
     * Empties the list in place but does not call notifyDataSetChanged, so the ListView updates
     * only when something else notifies it.
     */
    public void clear() {
        if (itemList != null) {
            this.itemList.clear();
        }
    }

}
