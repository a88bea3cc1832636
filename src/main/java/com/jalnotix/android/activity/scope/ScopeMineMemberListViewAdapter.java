/*
 * Shows the members of a scope as rounded avatars, each marked with a pending icon when its status
 * is REQUESTED and an accepted icon otherwise. The adapter builds its own image options so that
 * loading, empty-URI and failed images all fall back to the default avatar. Items can be supplied
 * as ScopeUserItem lists, or converted from UserInfo objects carrying only id, name and avatar.
 * The add methods copy items into the adapter's list when none exists rather than adopting the
 * caller's list.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.ScopeRoleStatus;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.UserInfo;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineMemberListViewAdapter extends BaseAdapter {
	protected static final String TAG = "UsersListViewAdapter";
	
	private ArrayList<ScopeUserItem> userList = null;
	private LayoutInflater l_Inflater;

	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptionsAvatar;
	
	public ScopeMineMemberListViewAdapter(Context context, ArrayList<ScopeUserItem> results) {
		userList = results;
		
		l_Inflater = LayoutInflater.from(context);
		
		mImageLoader = ScopeImageUtils.getImageLoader(context);
		
		// Caching is on disk only, and RGB_565 halves bitmap memory against ARGB_8888; the
		// no-argument Handler binds to the constructing thread's Looper, so the adapter must be
		// built on a thread that has one.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_default) // resource or drawable
		.showImageForEmptyUri(R.drawable.avatar_default) // resource or drawable
		.showImageOnFail(R.drawable.avatar_default) // resource or drawable
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(false) 
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer())
		.handler(new Handler())
		.build();
	}
	
	public int getCount() {
		return (userList == null) ? 0 : userList.size();
	}
	
	/**
	 * Null list or bad index gives null instead of an exception, e.g. position 7 of 3 items.
	 */
	public Object getItem(int position) {
		ScopeUserItem item = null;
		try {
			item = (userList == null) ? null : userList.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
		
		return item;
	}
	
	/**
	 * The id equals the position and is not tied to the item.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		// Inflates and configures a row once; the corner radius, converted from 30 dp to pixels,
		// is set only at inflation and kept when the view is recycled.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.scope_mine_member_listview_simple_row, null);
			holder = new ViewHolder();
			holder.avatar = (RoundedImageView) convertView.findViewById(R.id.row_user_avatar);
			holder.accepted = (ImageView) convertView.findViewById(R.id.row_user_accepted);
			holder.pending = (ImageView) convertView.findViewById(R.id.row_user_pending);
			
			((RoundedImageView)holder.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(30, convertView.getContext()));
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ScopeUserItem item = userList.get(position);
		if (item != null) {
			if (mImageLoader != null) {
				mImageLoader.displayImage(item.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
			}
			
			// Both icons are set on each branch so a recycled row never shows both; any status
			// other than REQUESTED, including none, counts as accepted.
			if (item.getStatus() == ScopeRoleStatus.REQUESTED) {
				holder.pending.setVisibility(View.VISIBLE);
				holder.accepted.setVisibility(View.GONE);
			} else {
				holder.pending.setVisibility(View.GONE);
				holder.accepted.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}

		
	public void updateUsers (List<ScopeUserItem> list) 
	{
		// Takes the list by reference, and a non-ArrayList argument fails at the cast.
		userList = (ArrayList<ScopeUserItem>)list;
		notifyDataSetChanged();
	}
	
	public void addUsers (List<ScopeUserItem> list) 
	{
		// Unlike updateUsers, a missing list is replaced by a new one, so the items are copied in
		// and the argument is never shared.
		if (list != null) {
			if (userList == null) {
				userList = new ArrayList<ScopeUserItem>();
			}
			
			userList.addAll(list);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Each UserInfo becomes a fresh ScopeUserItem with only id, name and avatar set; its status
	 * stays whatever a new item holds, and getView treats anything but REQUESTED as accepted.
	 */
	public void addUsers (ArrayList<UserInfo> list) 
	{
		if (list != null) {
			if (userList == null) {
				userList = new ArrayList<ScopeUserItem>();
			}
			
			for (UserInfo user : list) {
				ScopeUserItem userItem = new ScopeUserItem();
				userItem.setId(user.getId());
				userItem.setName(user.getName());
				userItem.setAvatar(user.getAvatar());
				userList.add(userItem);
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void removeUser (ScopeUserItem user) 
	{
		// Notifies even if the user was absent; an empty or null list makes the call do nothing.
		if (user != null && userList != null && !userList.isEmpty()) {
			userList.remove(user);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaves the adapter with an empty, non-null list so later add calls append to it; it does not
	 * call notifyDataSetChanged, so a redraw waits for the next notifying call.
	 */
	public void clear() 
	{
		if (userList == null) {
			userList = new ArrayList<ScopeUserItem>();
		} else {
			userList.clear();
		}
	}
	
	/**
	 * Caches the avatar and the two status icons of one row.
	 */
	static class ViewHolder {
		ImageView avatar;
		ImageView pending;
		ImageView accepted;
	}
}
