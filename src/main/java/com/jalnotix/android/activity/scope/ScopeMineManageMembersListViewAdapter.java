/*
 * Backs the list of current members on the members-management screen. getView binds each member's
 * bold, escaped name and avatar, and shows a remove control except for members whose role is OWN.
 * Tapping remove opens a bottom-anchored confirmation dialog. Confirming records the member in the
 * removed-members list given to the constructor, when that list exists, then deletes the member
 * from the displayed list. The removed list is the caller's own object, so the caller reads
 * removals from its reference.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineManageMembersListViewAdapter extends BaseAdapter {
	protected static final String TAG = "ScopeMineManageMembersListViewAdapter";
	
	private ArrayList<ScopeUserItem> userList = null;
	private LayoutInflater l_Inflater;
	private long mMyUserId;
	/**
	 * Caller-owned list that collects confirmed removals; it may be null, in which case removals
	 * only update the display.
	 */
	private ArrayList<ScopeUserItem> mRemovedMembers;
	private DisplayImageOptions mDisplayOptionsAvatar;

	private ImageLoader mImageLoader;
	
	public ScopeMineManageMembersListViewAdapter(Context context,
			ArrayList<ScopeUserItem> results,
			long myUserId,
			ArrayList<ScopeUserItem> removedMembers,
			DisplayImageOptions displayOptionsAvatar) {
		userList = results;
		l_Inflater = LayoutInflater.from(context);
		mMyUserId = myUserId;
		mRemovedMembers = removedMembers;
		mDisplayOptionsAvatar = displayOptionsAvatar;
		mImageLoader = ScopeImageUtils.getImageLoader(context);
	}
	
	public int getCount() {
		return (userList == null) ? 0 : userList.size();
	}
	
	/**
	 * Yields null for a null list or an out-of-range index, e.g. index 4 of a 4-item list; getView
	 * then leaves the row unbound.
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
	 * Position doubles as id, so ids are not stable across removals.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		// Inflates a row only when no recycled view is offered and keeps its child views in a
		// ViewHolder tag.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.scope_mine_manage_members_listview_simple_row, null);
			holder = new ViewHolder();
			holder.username = (TextView) convertView.findViewById(R.id.user_member_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.user_member_avatar);
			holder.remove = (TextView) convertView.findViewById(R.id.user_member_remove);
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ScopeUserItem scopeUserItem = (ScopeUserItem)getItem(position);
		if (scopeUserItem != null) {
			// Escaping before adding bold tags keeps markup in a name from being interpreted; a
			// null name shows as "null".
			holder.username.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(scopeUserItem.getName())) + "</b>"));
			
			if (mImageLoader != null) {
				mImageLoader.displayImage(scopeUserItem.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
			}
			
			// Visibility is set on both branches because rows are recycled; a row that last showed
			// a member must hide the control when it next shows an owner.
			if (scopeUserItem.getScopeRole() != ScopeRole.OWN) {
				holder.remove.setVisibility(View.VISIBLE);
			} else {
				holder.remove.setVisibility(View.GONE);
			}
			
			// Members (not me)
			holder.remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					// Needs the row's context to be an Activity for this cast to succeed.
					View dialogView = ((Activity)v.getContext()).getLayoutInflater().inflate(
							R.layout.dialog_common_positive_negative, null);
					
					TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
					TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
					LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
					
					delete.setText(v.getContext().getResources().getString(R.string.scope_mine_manage_memebers_activity_member_remove_member));
					
					dialog.setContentView(dialogView);
					dialog.setCanceledOnTouchOutside(true);
					
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							if (scopeUserItem != null) {
								// The null check allows the adapter to be built without a
								// removed-members list, and contains avoids listing the same
								// member twice.
								if (mRemovedMembers != null && !mRemovedMembers.contains(scopeUserItem)) {
									mRemovedMembers.add(scopeUserItem);
								}
								// The row vanishes only if the member was found; removeUser
								// notifies the adapter solely on a successful remove.
								removeUser(scopeUserItem);
							}
							
							dialog.dismiss();
						}
					});
					
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					// Copies the window's attributes, then sets full width, content height and
					// bottom-centre gravity.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		            lp.copyFrom(dialog.getWindow().getAttributes());
		            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		            // The layout parameters and the transparent background are set on the window
		            // once show() has run.
		            dialog.show();
		            dialog.getWindow().setAttributes(lp);
		            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				}
			});
		}
		
		return convertView;
	}
	
	public void updateUsers (List<ScopeUserItem> list) 
	{
		// The list is taken by reference; the argument must really be an ArrayList or the cast
		// throws.
		userList = (ArrayList<ScopeUserItem>)list;
		notifyDataSetChanged();
	}
	
	public void addUsers (List<ScopeUserItem> list) 
	{
		// A null argument is ignored; otherwise the list is adopted when none exists yet, or its
		// items are appended.
		if (list != null) {
			if (userList == null) {
				userList = (ArrayList<ScopeUserItem>)list;
			} else {
				userList.addAll(list);
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void removeUser (ScopeUserItem user) 
	{
		// Matching uses equals, and the adapter is notified only when an element was really
		// removed.
		if (user != null && userList != null) {
			if (userList.remove(user)) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Holds the avatar, name and remove views of one row.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView remove;	
	}
}
