/*
 * Draws each rescoper as a row with a bold, HTML-escaped name and an avatar loaded through the
 * shared image loader. It reads straight from the list it was given, so users the activity appends
 * to that list show up once updateUsers runs. updateUsers can also swap in a different list.
 */
package com.jalnotix.android.activity.mediaRescopers;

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
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaRescopersListViewAdapter extends BaseAdapter {

    protected static final String TAG = "RescopersListViewAdapter";
    private LayoutInflater l_Inflater;
    /**
     * Held by reference, not copied; when null, the adapter reports no rows.
     */
    private ArrayList<UserItem> rescoperList;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptionsAvatar;

    public MediaRescopersListViewAdapter(Context context, ArrayList<UserItem> results, DisplayImageOptions displayOptionsAvatar) {
        rescoperList = results;
        l_Inflater = LayoutInflater.from(context);
        mDisplayOptionsAvatar = displayOptionsAvatar;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        return (rescoperList == null) ? 0 : rescoperList.size();
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        try {
            // An out-of-range position returns null instead of throwing.
            item = (rescoperList == null) ? null : (Object)rescoperList.get(position);
        }
        catch (IndexOutOfBoundsException e) {

        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so they do not follow a user when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new row is inflated only when none is offered, and its child views
        // are cached in a ViewHolder tag so reuse skips the lookups.
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.media_rescoper_listview_simple_row, null);
            holder = new ViewHolder();

            holder.username = (TextView) convertView.findViewById(R.id.row_rescoper_name);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.row_rescoper_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserItem user = (UserItem) getItem(position);
        // When the item is null, a recycled row keeps the name and avatar it last showed.
        if (user != null) {
            // The name is HTML-escaped before it is wrapped in bold tags, so markup in a name
            // shows as plain text; String.valueOf turns a null name into the text null.
            holder.username.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(user.getName())) + "</b>"));
            if (mImageLoader != null ) {
                mImageLoader.displayImage(user.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
            }
        }
        return convertView;
    }
    static class ViewHolder {
        TextView username;
        ImageView avatar;
    }
    /**
     * Ignores null or empty input, so the list cannot be cleared through here; any other list is
     * cast to ArrayList, so callers must pass one.
     */
    public void updateUsers(List<UserItem> userList) {
        if (userList != null && !userList.isEmpty()) {
            this.rescoperList = (ArrayList<UserItem>) userList;
            notifyDataSetChanged();
        }
    }
}
