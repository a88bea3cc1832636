/*
 * Backs the search results shown when adding members to a scope. Each row shows a bold, escaped
 * name and an avatar. An "add" control and an "invited" control swap with each other for users who
 * are not the current user and have no status in the scope. Taps toggle the two controls directly
 * on the row and add or remove the user in the invited-users list passed to the constructor. Each
 * bind rereads membership in that list, so the toggle state survives row recycling and re-binding.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineManageMembersSearchResultListViewAdapter extends BaseAdapter {
	protected static final String TAG = "ScopeMineManageMembersListViewAdapter";
	
	private ArrayList<ScopeUserItem> userList = null;
	private LayoutInflater l_Inflater;
	private long mMyUserId;
	/**
	 * Caller-owned list of users chosen for invitation; it may be null, and then rows show the add
	 * control and taps only change the row's visibility.
	 */
	private ArrayList<ScopeUserItem> mInvitedUsers;
	private DisplayImageOptions mDisplayOptionsAvatar;

	private ImageLoader mImageLoader;
	/**
	 * Stored but not read by any of this class's methods.
	 */
	private Context mContext;
	
	public ScopeMineManageMembersSearchResultListViewAdapter(Context context,
			ArrayList<ScopeUserItem> results,
			long myUserId,
			ArrayList<ScopeUserItem> invitedUsers,
			DisplayImageOptions displayOptionsAvatar) {
		mContext = context;
		userList = results;
		l_Inflater = LayoutInflater.from(context);
		mMyUserId = myUserId;
		mInvitedUsers = invitedUsers;
		mDisplayOptionsAvatar = displayOptionsAvatar;
		mImageLoader = ScopeImageUtils.getImageLoader(context);
	}
	
	public int getCount() {
		return (userList == null) ? 0 : userList.size();
	}
	
	/**
	 * Returns null rather than throwing when the list is null or the index is out of bounds, for
	 * example index 2 of a 2-item list.
	 */
	public Object getItem(int position) {
		ScopeUserItem item = null;
		try {
			item = (userList == null) ? null : userList.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		
		return item;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		// Declared final so the click listeners below can capture it and flip this row's controls.
		final ViewHolder holder;
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.scope_mine_add_member_listview_simple_row, null);
			holder = new ViewHolder();
			holder.username = (TextView) convertView.findViewById(R.id.user_member_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.user_member_avatar);
			holder.add = (TextView) convertView.findViewById(R.id.user_member_add);
			holder.invited = (TextView) convertView.findViewById(R.id.user_member_invited);
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ScopeUserItem scopeUserItem = (ScopeUserItem)getItem(position);
		if (scopeUserItem != null) {
			holder.username.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(scopeUserItem.getName())) + "</b>"));
			
			if (mImageLoader != null) {
				mImageLoader.displayImage(scopeUserItem.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
			}
			
			// Members (not me)
			if (mMyUserId != scopeUserItem.getId() && scopeUserItem.getStatus() == null) { // Show button only when the user is not assigned any roles in my scope
				boolean isInvited = mInvitedUsers != null && mInvitedUsers.contains(scopeUserItem);
				holder.add.setVisibility(isInvited ? View.GONE : View.VISIBLE);
				holder.invited.setVisibility(isInvited ? View.VISIBLE : View.GONE);
			} else {
				holder.add.setVisibility(View.GONE);
				holder.invited.setVisibility(View.GONE);
			}
			
			// New members
			holder.add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.add.setVisibility(View.GONE);
					holder.invited.setVisibility(View.VISIBLE);
					// The contains check keeps the invited list free of duplicates when add is
					// tapped again after a rebind.
					if (mInvitedUsers != null && scopeUserItem != null && !mInvitedUsers.contains(scopeUserItem)) {
						mInvitedUsers.add(scopeUserItem);
					}
				}
			});
						
			// Undoes an invitation: swaps the controls back and drops the user from the shared
			// list, matching by equals.
			holder.invited.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.invited.setVisibility(View.GONE);
					holder.add.setVisibility(View.VISIBLE);
					if (mInvitedUsers != null && scopeUserItem != null &&  mInvitedUsers.contains(scopeUserItem)) {
						mInvitedUsers.remove(scopeUserItem);
					}
				}
			});
		}
		
		return convertView;
	}
	
	public void updateUsers (List<ScopeUserItem> list) 
	{
		// Swaps in the given list by reference; it must be an ArrayList at runtime.
		userList = (ArrayList<ScopeUserItem>)list;
		notifyDataSetChanged();
	}
	
	public void addUsers (List<ScopeUserItem> list) 
	{
		// Null input is ignored; an empty adapter adopts the list, otherwise the items are
		// appended.
		if (list != null) {
			if (userList == null) {
				userList = (ArrayList<ScopeUserItem>)list;
			} else {
				userList.addAll(list);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties the current list in place; if that list came from the caller, the caller's object is
	 * emptied as well.
	 */
	public void clearUsers () {
		if (userList != null) {
			userList.clear();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Caches the four row views so recycled rows avoid repeated lookups.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView add;	
		TextView invited;	
	}
}
