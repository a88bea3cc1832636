/*
 * Lists user search results for adding members. Each row has a bold name, an avatar, and an add
 * icon that switches to an added icon. Tapping add on a user with no status and no invitation
 * marks the user REQUESTED and puts them in the invited list passed to the constructor. Tapping
 * added on a REQUESTED user with no invitation undoes this. The row icons switch right away,
 * without a data-set refresh. Both the results list and the invited list are the caller's own
 * objects, so the caller sees every change made here.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.ScopeRoleStatus;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineAddMemberSearchResultListViewAdapter extends BaseAdapter {
        protected static final String TAG = "ScopeMineManageMembersListViewAdapter";
        private LayoutInflater l_Inflater;
        private ArrayList<ScopeUserItem> userList;
        private DisplayImageOptions mDisplayOptionsAvatar;
        private ImageLoader mImageLoader;
        private Context mContext;
        private long mMyUserId;
        /**
         * The same list object the caller passed in. The row click handlers add to and remove from
         * it, so it must be non-null before a row is tapped.
         */
        private ArrayList<ScopeUserItem> mInvitedUsers;

        public ScopeMineAddMemberSearchResultListViewAdapter(Context context, ArrayList<ScopeUserItem> results, long myUserId, ArrayList<ScopeUserItem> invitedUsers, DisplayImageOptions displayOptionsAvatar) {
            mContext = context;
            userList = results;
            l_Inflater = LayoutInflater.from(context);
            mMyUserId = myUserId;
            mInvitedUsers = invitedUsers;
            mDisplayOptionsAvatar = displayOptionsAvatar;
            mImageLoader = ScopeImageUtils.getImageLoader(context);
        }
        
        @Override
        public int getCount() {
            // A null list shows zero rows.
            return ((userList == null) ? 0 : userList.size());
        }

        @Override
        public Object getItem(int position) {
            // A position out of range gives null instead of throwing, and getView leaves a null
            // item's row unfilled.
            ScopeUserItem item = null;
            try {
                item = (userList == null ? null : userList.get(position));
            } catch (IndexOutOfBoundsException e) {
                // just ignore
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The position is the row id, so ids shift when the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // With a null parent, the layout params of the row's root view in the layout file
                // are not applied.
                convertView = l_Inflater.inflate(R.layout.scope_mine_add_member_listview_simple_row, null);
                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(R.id.user_member_name);
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.user_member_avatar);
                holder.add = (ImageView) convertView.findViewById(R.id.user_member_add);
                holder.added = (ImageView) convertView.findViewById(R.id.user_member_added);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ScopeUserItem item = (ScopeUserItem) getItem(position);
            if (item != null) {
                // The name is HTML-escaped before being wrapped in bold tags, so markup characters
                // in a name show literally. A null name shows as the text "null" because of
                // String.valueOf.
                holder.username.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(item.getName()))+"</b>"));
                if (mImageLoader != null) {
                    mImageLoader.displayImage(item.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
                }
                // ADDED and REQUESTED both show the added icon. Any other status, including null,
                // shows the add icon.
                if (item.getStatus() == ScopeRoleStatus.ADDED
                        || item.getStatus() == ScopeRoleStatus.REQUESTED) {
                    holder.add.setVisibility(View.GONE);
                    holder.added.setVisibility(View.VISIBLE);
                } else {
                    holder.add.setVisibility(View.VISIBLE);
                    holder.added.setVisibility(View.GONE);
                }
                // Final copy of the holder for the click listeners.
                final ViewHolder rowHolder = holder;
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("add member button tapped");

                        // Only users with no status and no invitation id can be requested, so an
                        // ADDED user or one with an invitation ignores the tap.
                        if (item != null
                                && item.getStatus() == null
                                && item.getInvitationId() == null) {
                            rowHolder.add.setVisibility(View.GONE);
                            rowHolder.added.setVisibility(View.VISIBLE);

                            item.setStatus(ScopeRoleStatus.REQUESTED);
                            // The contains check uses ScopeUserItem.equals, which keeps a user
                            // from being added to the invited list twice.
                            if (mInvitedUsers.contains(item) == false) {
                                mInvitedUsers.add(item);
                            }
                        }
                    }
                });
                holder.added.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only REQUESTED users without an invitation id can be undone, so users
                        // with an invitation id stay marked.
                        if (item != null
                                && item.getStatus() == ScopeRoleStatus.REQUESTED
                                && item.getInvitationId() == null) {
                            rowHolder.added.setVisibility(View.GONE);
                            rowHolder.add.setVisibility(View.VISIBLE);

                            // Clearing the status back to null lets the add tap accept this user
                            // again.
                            item.setStatus(null);
                            if (mInvitedUsers.contains(item) == true) {
                                mInvitedUsers.remove(item);
                            }
                        }
                    }
                });
            }

            return convertView;
        }
        
        public void updateUsers(List<ScopeUserItem> list) {
            // Replaces the list outright. The cast means the runtime type must be an ArrayList, or
            // a ClassCastException is thrown.
            userList = (ArrayList<ScopeUserItem>) list;
            notifyDataSetChanged();
        }

        public void addUsers(List<ScopeUserItem> list) {
            // The first call adopts the given list object itself, and later calls append copies of
            // its elements.
            if (userList == null) {
                userList = (ArrayList<ScopeUserItem>) list;
            } else {
                userList.addAll(list);
            }
            notifyDataSetChanged();
        }
        
        public void clearUsers() {
            // Empties the list in place, which also empties the caller's list object. There is no
            // notify when the list is null.
            if (userList != null) {
                userList.clear();
                notifyDataSetChanged();
            }
        }
        
        static class ViewHolder {
            TextView username;
            RoundedImageView avatar;
            ImageView add;
            ImageView added;
        }
    }
