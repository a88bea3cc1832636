/*
 * Backs a list of pending invitees, one row each, for the members-management screen. getView binds
 * each row's bold, HTML-escaped name and its avatar, and keeps the "sent" control visible. Tapping
 * that control opens a confirmation dialog anchored to the bottom of the screen. Confirming
 * appends the invitee to the cancelled-invitees list passed to the constructor, skipping
 * duplicates, and then drops it from the displayed list through removeUser. Because the adapter
 * keeps the caller's list object rather than a copy, the caller reads the cancellations from its
 * own reference.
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
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeMineManageMembersAwaitingListViewAdapter extends BaseAdapter {
	protected static final String TAG = "ScopeMineManageMembersListViewAdapter";
	
	private ArrayList<ScopeUserItem> userList = null;
	private LayoutInflater l_Inflater;
	/**
	 * Same object the caller passed in; confirmed cancellations are added here in place, each item
	 * at most once.
	 */
	private ArrayList<ScopeUserItem> mCancelledInvitees;
	private DisplayImageOptions mDisplayOptionsAvatar;

	private ImageLoader mImageLoader;
	
	public ScopeMineManageMembersAwaitingListViewAdapter(Context context,
			ArrayList<ScopeUserItem> results,
			ArrayList<ScopeUserItem> cancelledInvitees,
			DisplayImageOptions displayOptionsAvatar) {
		userList = results;
		l_Inflater = LayoutInflater.from(context);
		mCancelledInvitees = cancelledInvitees;
		mDisplayOptionsAvatar = displayOptionsAvatar;
		// The loader can be null; getView checks for that and then skips avatar loading.
		mImageLoader = ScopeImageUtils.getImageLoader(context);
	}
	
	public int getCount() {
		return (userList == null) ? 0 : userList.size();
	}
	
	/**
	 * Returns null instead of throwing when the list is null or the position is out of range, e.g.
	 * position 5 with 3 users; getView relies on this to skip binding.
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
	 * The id is just the position, so ids of later rows shift by one after a removal.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		// View-holder pattern: child views are looked up once at inflation and cached in the tag,
		// so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.scope_mine_manage_members_listview_simple_row, null);
			holder = new ViewHolder();
			holder.username = (TextView) convertView.findViewById(R.id.user_member_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.user_member_avatar);
			holder.sent = (TextView) convertView.findViewById(R.id.user_member_inivitation_sent);
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ScopeUserItem scopeUserItem = (ScopeUserItem)getItem(position);
		if (scopeUserItem != null) {
			// The name is escaped before being wrapped in bold, so characters like < in a name
			// show as text; String.valueOf renders a null name as "null".
			holder.username.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(scopeUserItem.getName())) + "</b>"));
			
			if (mImageLoader != null) {
				mImageLoader.displayImage(scopeUserItem.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
			}
			
			// New members
			{
				holder.sent.setVisibility(View.VISIBLE);
				// The listener is set again on every bind, so a recycled row's control always
				// captures the item now shown in it.
				holder.sent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						
						// The cast requires the row's context to be an Activity.
						View dialogView = ((Activity)v.getContext()).getLayoutInflater().inflate(
								R.layout.dialog_common_positive_negative, null);
						
						TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
						TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
						LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
						
						delete.setText(v.getContext().getResources().getString(R.string.scope_mine_manage_memebers_activity_member_remove_invitation));
						
						dialog.setContentView(dialogView);
						dialog.setCanceledOnTouchOutside(true);
						
						delete.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								if (scopeUserItem != null) {
									// contains uses ScopeUserItem.equals, which keeps the
									// cancelled list free of repeats when the same row is
									// confirmed twice.
									if (!mCancelledInvitees.contains(scopeUserItem)) {
										mCancelledInvitees.add(scopeUserItem);
									}
									// removeUser notifies the adapter only when the item was
									// actually in the list, and the row then disappears.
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
						
						// Starts from the dialog window's current attributes, then makes it full
						// width, content height and anchored to the bottom.
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			            lp.copyFrom(dialog.getWindow().getAttributes());
			            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			            // The attributes and the transparent background (color 0) are applied to
			            // the window after show().
			            dialog.show();
			            dialog.getWindow().setAttributes(lp);
			            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					}
				});
			}
		}
		
		return convertView;
	}
	
	public void updateUsers (List<ScopeUserItem> list) 
	{
		// Replaces the list reference outright; the cast needs an ArrayList at runtime, and any
		// other List type throws ClassCastException.
		userList = (ArrayList<ScopeUserItem>)list;
		notifyDataSetChanged();
	}
	
	public void addUsers (List<ScopeUserItem> list) 
	{
		// With no list yet, the given list is adopted by reference; otherwise its items are
		// appended to the current list.
		if (userList == null) {
			userList = (ArrayList<ScopeUserItem>)list;
		} else {
			userList.addAll(list);
		}
		
		notifyDataSetChanged();
	}
	
	public void removeUser (ScopeUserItem user) 
	{
		if (userList != null) {
			if (user != null) {
				if (userList.remove(user)) {
					notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Caches the three row views that getView fills in.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView sent;	
	}
}
