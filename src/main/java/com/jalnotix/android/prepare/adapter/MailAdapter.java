/*
 * Shows GoBuyBean entries as rows, each with a cover image loaded by the shared image loader and a
 * caption. The list comes in through the constructor and can be swapped later with setNewData.
 * getView binds each row by position and reuses rows through a holder kept in each row's tag.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.GoBuyBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

/**
 * 首邮界面Adapter
 */
public class MailAdapter extends BaseAdapter {

    private ArrayList<GoBuyBean> mList;
    private Context mContext;
    private ImageLoader mImageLoader;

    public MailAdapter(Context context, ArrayList<GoBuyBean> goBuyBeen) {
        mList = goBuyBeen;
        mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    /**
     * Stores the given list itself and asks the attached list view to redraw, so every visible row
     * is bound again from the new list.
     */
    public void setNewData(ArrayList<GoBuyBean> newData){
        mList = newData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks getView or getItem for a
        // position.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailHolder mailHolder;
        // Only a new row is inflated and given a holder. A recycled row already carries its holder
        // in its tag, so findViewById is not repeated.
        if (convertView == null){
            convertView = View.inflate(mContext, R.layout.item_mail,null);
            mailHolder = new MailHolder(convertView);
            convertView.setTag(mailHolder);
        }else {
            mailHolder = (MailHolder)convertView.getTag();
        }
        // The image and the caption are set on every bind because a recycled row still shows the
        // previous item's values.
        mImageLoader.displayImage(mList.get(position).cover, mailHolder.coverImage);
        mailHolder.description.setText(mList.get(position).caption);

        return convertView;
    }

    private class MailHolder {
        private ImageView coverImage;
        private TextView description;

        public MailHolder(View view){
            coverImage = (ImageView)view.findViewById(R.id.iv_mail_cover);
            description = (TextView)view.findViewById(R.id.tv_itme_mail_description);
        }
    }
}
