/*
 * Binds UserItemFollowInfo rows to a list, each showing a name, an optional signature, an avatar
 * and a follow or following button. A tap updates the row and its model first, marking the user
 * followed or not and moving mFollowingCountChange, then forwards the request to the host by
 * checking the view's context type. Unfollowing needs confirmation in a bottom-anchored dialog.
 * mMyId, read from the host's shared preference when the host is one of two activity base types,
 * hides both buttons on the user's own row. The list can be replaced, appended to, converted from
 * UserInfo, or cleared, and getUnfollowingCount counts rows not marked followed.
 */
package com.jalnotix.android.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.search.SearchActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.UserInfo;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class UsersListViewAdapter extends BaseAdapter {

    protected static final String TAG = "UsersListViewAdapter";

    /**
     * Cached in the row view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView description;
        TextView username;
        ImageView avatar;
        TextView follow;
        TextView following;

    }

    private Context mContext;
    /**
     * +1 for each follow tap and -1 for each confirmed unfollow; following two users and
     * unfollowing one leaves +1.
     */
    private int mFollowingCountChange = 0;
    /**
     * Stays -1 when the context is neither base type or its preference is null.
     */
    private long mMyId = -1;
    private LayoutInflater l_Inflater;
    /**
     * The caller's list itself, not a copy; may be null, which getCount and getItem treat as
     * empty.
     */
    private ArrayList<UserItemFollowInfo> userList;

    private DisplayImageOptions mDisplayOptionsAvatar;
    private ImageLoader mImageLoader;

    public UsersListViewAdapter(Context context, ArrayList<UserItemFollowInfo> results) {
        this.mContext = context;
        userList = results;
        l_Inflater = LayoutInflater.from(context);
        // Each base activity type is checked on its own, and the preference is read only when it
        // is non-null.
        if (context instanceof AbstractAsyncActivity) {
            if (((AbstractAsyncActivity) context).getScopeUserSharedPreference() != null)
                mMyId = ((AbstractAsyncActivity) context).getScopeUserSharedPreference().getUserId();
        } else if (context instanceof AbstractAsyncFragmentActivity) {
            if (((AbstractAsyncFragmentActivity) context).getScopeUserSharedPreference() != null)
                mMyId = ((AbstractAsyncFragmentActivity) context).getScopeUserSharedPreference().getUserId();
        }
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // One default avatar covers loading, an empty URI and failure; RGB_565 stores two bytes
        // per pixel, and images are cached in memory and on disk. new Handler() binds to the
        // constructing thread's looper, so that thread must have one, such as the main thread.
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

    @Override
    public int getCount() {
        return userList == null ? 0 : userList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position, negative or too large, yields null instead of throwing.
        UserItemFollowInfo info = null;
        try {
            info = userList == null ? null : userList.get(position);
        } catch (IndexOutOfBoundsException ioobe) {
        }
        return info;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its views cached in a holder; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {

            convertView = l_Inflater.inflate(
                    R.layout.user_common_listview_simple_row, null);
            holder = new ViewHolder();
            holder.description = (TextView) convertView
                    .findViewById(R.id.tv_user_description);
            holder.username = (TextView) convertView
                    .findViewById(R.id.row_user_name);
            holder.avatar = (RoundedImageView) convertView
                    .findViewById(R.id.row_user_avatar);
            holder.follow = (TextView) convertView
                    .findViewById(R.id.row_user_follow);
            holder.following = (TextView) convertView
                    .findViewById(R.id.row_user_following);


            ((RoundedImageView) holder.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(35, convertView.getContext()));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves the row unbound, still holding whatever a recycled view last showed.
        final UserItemFollowInfo user = (UserItemFollowInfo) this.getItem(position);

        if (user != null) {
            holder.username.setText(user.getName());
            // With no signature the name is centred vertically; otherwise a 0 anchor removes that
            // rule. Both branches must set it because recycled rows keep the previous row's layout
            // params.
            if (TextUtils.isEmpty(user.signature)) {
                holder.description.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) holder.username.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, R.id.row_user_name);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) holder.username.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
                holder.description.setText(user.signature);
            }
            if (mImageLoader != null) {
                mImageLoader.displayImage(user.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
            }
            // The own row hides both buttons; other rows show exactly one, chosen by isFollowing.
            // INVISIBLE keeps their space so rows line up.
            if (user.getId() == mMyId) {
                holder.follow.setVisibility(View.INVISIBLE);
                holder.following.setVisibility(View.INVISIBLE);
            } else if (user.isFollowing()) {
                holder.follow.setVisibility(View.INVISIBLE);
                holder.following.setVisibility(View.VISIBLE);
            } else {
                holder.follow.setVisibility(View.VISIBLE);
                holder.following.setVisibility(View.INVISIBLE);
            }

            // Listeners are set on every bind so they capture this position's user and holder, not
            // a recycled row's.
            holder.follow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row and model flip first, then the request goes to the first matching
                    // host type; if no type matches, nothing is sent but the row and counter have
                    // still changed.
                    holder.follow.setVisibility(View.INVISIBLE);
                    holder.following.setVisibility(View.VISIBLE);
                    if (user != null) {
                        user.setFollowing(true);
                        mFollowingCountChange++;
                        if (v.getContext() instanceof SearchActivity) {
                            ((SearchActivity) v.getContext()).followUser(user.getId());
                        } else if (v.getContext() instanceof SearchFragmentActivity) {
                            ((SearchFragmentActivity) v.getContext()).followUser(user.getId());
                        } else if (v.getContext() instanceof UserFollowersActivity) {
                            ((UserFollowersActivity) v.getContext()).followUser(user.getId());
                        } else if (v.getContext() instanceof UserFollowingActivity) {
                            ((UserFollowingActivity) v.getContext()).followUser(user.getId());
                        } else if (v.getContext() instanceof PantoFollowUserAsyncTaskCallback) {
                            ((PantoFollowUserAsyncTaskCallback) v.getContext()).followUser(user.getId());
                        }
                    }
                }
            });
            holder.following.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The confirmation dialog uses its own animated style; its positive button
                    // gets the text from R.string.me_other_activity_following.
                    final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // Casts the context to Activity to use its inflater, so the host must be an
                    // Activity.
                    View dialogView = ((Activity) v.getContext()).getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);


                    TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                    LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);

                    delete.setText(v.getContext().getResources().getString(R.string.me_other_activity_following));
                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(true);

                    delete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reverses what a follow tap did, decrements the counter, then
                            // dispatches by host type as above.
                            holder.follow.setVisibility(View.VISIBLE);
                            holder.following.setVisibility(View.INVISIBLE);
                            if (user != null) {
                                user.setFollowing(false);
                                mFollowingCountChange--;
                                if (v.getContext() instanceof SearchActivity) {
                                    ((SearchActivity) v.getContext()).unfollowUser(user.getId());
                                } else if (v.getContext() instanceof SearchFragmentActivity) {
                                    ((SearchFragmentActivity) v.getContext()).unfollowUser(user.getId());
                                } else if (v.getContext() instanceof UserFollowersActivity) {
                                    ((UserFollowersActivity) v.getContext()).unfollowUser(user.getId());
                                } else if (v.getContext() instanceof UserFollowingActivity) {
                                    ((UserFollowingActivity) v.getContext()).unfollowUser(user.getId());
                                } else if (v.getContext() instanceof PantoUnfollowUserAsyncTaskCallback) {
                                    ((PantoUnfollowUserAsyncTaskCallback) v.getContext()).unfollowUser(user.getId());
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Window attributes are copied and set to full width at the bottom; they are
                    // applied after show(), and the transparent window background lets the
                    // layout's own background show.
                    final LayoutParams lp = new LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = LayoutParams.MATCH_PARENT;
                    lp.height = LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            });
        }

        return convertView;
    }

    /**
     * Replaces the list by reference; the cast throws ClassCastException unless an ArrayList or
     * null is passed.
     */
    public void updateUsers(List<UserItemFollowInfo> list) {
        userList = (ArrayList<UserItemFollowInfo>) list;
        this.notifyDataSetChanged();
    }

    /**
     * Used for List<UserItemFollowInfo> arguments, such as the following activity's pages; a null
     * argument makes addAll throw.
     */
    public void addUsers(List<UserItemFollowInfo> userInfoList) {
        if (this.userList == null)
            this.userList = new ArrayList<UserItemFollowInfo>();
        this.userList.addAll(userInfoList);
        this.notifyDataSetChanged();
    }

    /**
     * Copies only id, name and avatar from each UserInfo; other fields keep UserItemFollowInfo's
     * defaults. A null list is ignored and nothing is refreshed.
     */
    public void addUsers(ArrayList<UserInfo> userInfoList) {
        if (userInfoList != null) {
            if (this.userList == null)
                this.userList = new ArrayList<UserItemFollowInfo>();
            for (UserInfo userInfo : userInfoList) {
                UserItemFollowInfo obj = new UserItemFollowInfo();
                obj.setId(userInfo.getId());
                obj.setName(userInfo.getName());
                obj.setAvatar(userInfo.getAvatar());
                this.userList.add(obj);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Does not refresh the view; callers must call notifyDataSetChanged.
     */
    public void clear() {
        if (this.userList == null) {
            this.userList = new ArrayList<UserItemFollowInfo>();
        } else {

            this.userList.clear();
        }
    }

    /**
     * Counts every row not marked followed now, not only those unfollowed here: of 5 rows with 2
     * unmarked, the result is 2.
     */
    public int getUnfollowingCount() {
        int count = 0;
        if (userList != null) {
            for (UserItemFollowInfo userInfo : userList) {
                if (!userInfo.isFollowing()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Net change from follow and unfollow taps, independent of getUnfollowingCount.
     */
    public int getFollowingCountChange() {
        return mFollowingCountChange;
    }


}
