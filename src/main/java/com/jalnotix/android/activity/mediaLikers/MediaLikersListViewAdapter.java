/*
 * Renders liker rows, each with a bold escaped name and an avatar fetched by the image loader. It
 * reads from a list reference shared with its owner; updateUsers swaps that reference and calls
 * notifyDataSetChanged so the ListView redraws. Rows are recycled through a ViewHolder kept in the
 * view's tag, so the child views are looked up only once per inflated row.
 */
package com.jalnotix.android.activity.mediaLikers;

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

public class MediaLikersListViewAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView username;
        ImageView avatar;
    }

    protected static final String TAG = "LikersListViewAdapter";
    private LayoutInflater l_Inflater;
    private ArrayList<UserItem> likerList;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptionsAvatar;

    public MediaLikersListViewAdapter(Context context, ArrayList<UserItem> results,
                                      DisplayImageOptions displayOptionsAvatar) {
        likerList = results;
        l_Inflater = LayoutInflater.from(context);
        mDisplayOptionsAvatar = displayOptionsAvatar;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return likerList == null ? 0 : likerList.size();
    }

    @Override
    public Object getItem(int position) {
        UserItem val = null;
        try {
            // Positions outside the list return null instead of throwing. getView then leaves a
            // recycled row's previous contents in place.
            val = likerList == null ? null : likerList.get(position);
        } catch (IndexOutOfBoundsException e) {
        }
        return val;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = l_Inflater.inflate(R.layout.media_liker_listview_simple_row, null);
            holder = new ViewHolder();
            holder.username = (TextView) convertView.findViewById(R.id.row_liker_name);
            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.row_liker_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserItem item = (UserItem) getItem(position);
        // A null name becomes the text "null" through String.valueOf before it is escaped.
        if (item != null) {
            // The escaped name is wrapped in bold markup and parsed as HTML.
            holder.username.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(item.getName())) + "</b>"));
            // The avatar is loaded only if a loader was obtained in the constructor.
            if (mImageLoader != null) {
                mImageLoader.displayImage(item.getAvatar(), holder.avatar, mDisplayOptionsAvatar);
            }
        }

        return convertView;
    }

    public void updateUsers(List<UserItem> list) {
        if (list != null) {
            // The cast requires callers to pass an ArrayList, or a ClassCastException is thrown. A
            // null list is ignored and the current data is kept.
            likerList = (ArrayList<UserItem>) list;
            notifyDataSetChanged();
        }

    }
}
