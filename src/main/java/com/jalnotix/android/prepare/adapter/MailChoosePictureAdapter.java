/*
 * Fills a picture-choice grid from a list of local media items, drawing each as a rounded square
 * image through the shared image loader. Cells are reused through a holder kept in the view tag.
 * setNewData swaps the list and triggers a redraw of the grid.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.customview.ImageView.SelectableRoundedSquareScopeImageView;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * 首邮选择图片Adapter
 */
public class MailChoosePictureAdapter extends BaseAdapter {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<LocalMediaItem> mLocalMediaItems;

    public MailChoosePictureAdapter(Context context, List<LocalMediaItem> localMediaItems) {
        mContext = context;
        mLocalMediaItems = localMediaItems;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }
    @Override
    public int getCount() {

        // A null list gives a count of 0, so no cell is bound and getItem is never reached.
        return mLocalMediaItems == null ? 0 : mLocalMediaItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mLocalMediaItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailHolder mailHolder ;
        // A new cell is inflated and tagged with its holder; a recycled cell reuses the holder
        // from its tag.
        if (convertView == null){
            convertView = View.inflate(mContext,R.layout.item_mail_choose_picture,null);
            mailHolder = new MailHolder(convertView);
            convertView.setTag(mailHolder);
        }else {
            mailHolder = (MailHolder)convertView.getTag();
        }
        // An empty thumbnail path falls back to the full image path, so an item without a
        // thumbnail still shows its picture. Only the empty string triggers the fallback.
        mImageLoader.displayImage(mLocalMediaItems.get(position).getThumbnailPath().equals("") ?
                mLocalMediaItems.get(position).getFullImagePath() : mLocalMediaItems.get(position).getThumbnailPath(), mailHolder.mImageView);
        return convertView;
    }

    /**
     * Replaces the list reference and notifies the grid, which binds all visible cells again from
     * the new list.
     */
    public void setNewData(List<LocalMediaItem> localMediaItems){
        mLocalMediaItems = localMediaItems;
        notifyDataSetChanged();
    }
    /**
     * Keeps the cell's image view so rebinding a recycled cell skips the lookup.
     */
    class MailHolder{
        private SelectableRoundedSquareScopeImageView mImageView;

        public MailHolder(View view){
            mImageView = (SelectableRoundedSquareScopeImageView)view.findViewById(R.id.mail_grid_image);
        }
    }
}
