/*
 * Shows a list of scope members as rows, each with a round avatar and one of two status icons:
 * pending for members whose status is REQUESTED and accepted for everyone else. The adapter keeps
 * its own list reference. updateUsers, both addUsers overloads and removeUser change that list and
 * call notifyDataSetChanged so the RecyclerView rebinds its rows. A null list counts as empty.
 * Avatars are loaded through the shared image loader, with a default drawable shown while loading
 * and on failure.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ScopeMineMemberRecyclerViewAdapter
		extends RecyclerView.Adapter<ScopeMineMemberRecyclerViewAdapter.ViewHolder>
{
	protected final static String TAG = "UsersListViewAdapter";
	
    /**
     * May be null until the first update; getCount treats null as zero, and the add methods create
     * the list on demand.
     */
    private ArrayList<ScopeUserItem> userList;
    private LayoutInflater l_Inflater;
    private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptionsAvatar;

    public ScopeMineMemberRecyclerViewAdapter(Context context, ArrayList<ScopeUserItem> results) 
    {
    	userList = results;
        l_Inflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
		// The same default avatar covers loading, an empty URI and a failed load. Images are
		// cached on disk only, not in memory, and decoded as RGB_565.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_default)
		.showImageForEmptyUri(R.drawable.avatar_default)
		.showImageOnFail(R.drawable.avatar_default)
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
        return userList == null ? 0 : userList.size();
    }

    /**
     * Returns null instead of throwing when the list is null or the position is out of range, e.g.
     * position 5 in a 3-item list.
     */
    public Object getItem(int position) {
		ScopeUserItem item = null;
		try {
			item = userList == null ? null : userList.get(position);
		} catch (IndexOutOfBoundsException e) {
		}
        return item;
    }

    @Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scope_mine_member_listview_simple_row, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		ScopeUserItem item = userList == null ? null : userList.get(position);
		if(item != null)
		{
			if (mImageLoader != null)
			{
				// If no loader was obtained, the avatar view is left as it is.
				mImageLoader.displayImage(item.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
			}
			// Both icons are set on every bind because holders are recycled; without this, a
			// reused row could keep the icon of the member it showed before.
			if(item.getStatus() == ScopeRoleStatus.REQUESTED)
			{
				holder.pending.setVisibility(View.VISIBLE);
				holder.accepted.setVisibility(View.GONE);
			
			}
			else
			{
				holder.pending.setVisibility(View.GONE);
				holder.accepted.setVisibility(View.VISIBLE);
			}
	
		}
		
	}
	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so a member's id changes when an earlier row is removed.
		return position;
	}
	
	@Override
	public int getItemCount()
	{
		return getCount();
	}


    public static class ViewHolder extends RecyclerView.ViewHolder {

		ImageView avatar;
		ImageView pending;
		ImageView accepted;

		public ViewHolder(View v) {
			super(v);
			// The avatar view in the row layout must be a RoundedImageView, or this cast fails.
			// Its corner radius is 30dp converted to pixels for the device.
			avatar = (RoundedImageView)v.findViewById(R.id.row_user_avatar);
			accepted = (ImageView)v.findViewById(R.id.row_user_accepted);
			pending = (ImageView)v.findViewById(R.id.row_user_pending);
			((RoundedImageView) avatar).setCornerRadius(ScopeUtils.convertDpToPixel(30.0f, v.getContext()));						
		}
	}
	
	public void updateUsers(List <ScopeUserItem> list)
	{	
		// The argument must be an ArrayList or this cast throws. The adapter then uses the
		// caller's list object directly, so later adds and removes also change that list.
		userList = (ArrayList<ScopeUserItem>)list;
	
		notifyDataSetChanged();
	}
	
	public void addUsers(List <ScopeUserItem> list)
	{
		if(list != null)
		{
			if(userList== null)
			{
				userList = new ArrayList<ScopeUserItem>();
			}
			userList.addAll(list);
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Each UserInfo is turned into a new ScopeUserItem that copies only the id, name and avatar;
	 * the status is not set here.
	 */
	public void addUsers(ArrayList <UserInfo> list)
	{
		if(list != null)
		{
			if(userList== null)
			{
				userList = new ArrayList<ScopeUserItem>();
			}
			for(UserInfo user : list)
			{
				ScopeUserItem userItem = new ScopeUserItem();
				userItem.setId(user.getId());
				userItem.setName(user.getName());
				userItem.setAvatar(user.getAvatar());
				userList.add(userItem);
			}
			notifyDataSetChanged();	
		}
	}
	
	
	public void removeUser(ScopeUserItem user)
	{
		if(user != null && userList != null)
		{
			if(!userList.isEmpty())
			{
				// ScopeUserItem.equals decides which item is removed; the list is refreshed even
				// if nothing matched.
				userList.remove(user);
				
				notifyDataSetChanged();	
			}
		}
	}
	
	public void clear()
	{
		// Creates an empty list if there is none, otherwise empties the existing one; it does not
		// call notifyDataSetChanged.
		if(userList== null)
		{
			userList = new ArrayList<ScopeUserItem>();
		}
		else
		{
			userList.clear();
		}
			
	}
	
}
