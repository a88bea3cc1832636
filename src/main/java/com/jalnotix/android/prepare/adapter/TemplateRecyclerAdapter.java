/*
 * Shows ScopeTemplate thumbnails in a RecyclerView and tracks one selected template by id.
 * selectTemplateId starts at -1, so no row shows the selection flag until one is set, either
 * through setSelectTemplateId or by a tap. A tap stores the tapped template's id and rebinds every
 * row so that only rows with that id show the flag. It then reports the id to the listener if one
 * is set.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ScopeTemplate;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

/**
 * Package：com.jalnotix.android.prepare.adapter
 */
public class TemplateRecyclerAdapter extends RecyclerView.Adapter<TemplateRecyclerAdapter.TemplateHolder> {
    private LayoutInflater mInflater;
    private ArrayList<ScopeTemplate> mDataList;
    private ImageLoader mImageLoader;
    /**
     * -1 stands for no selection. Selection is matched by template id in onBindViewHolder, not by
     * position, so it survives reordering of the list.
     */
    private long selectTemplateId = -1;
    public OnChangeTemplateListener mListener;

    public TemplateRecyclerAdapter(Context context, ArrayList<ScopeTemplate> dataList) {
        mInflater = LayoutInflater.from(context);
        mDataList = dataList;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    public void setOnChangeTemplateListener(OnChangeTemplateListener listener) {
        mListener = listener;
    }

    /**
     * Setting the id from outside rebinds every row so that the flag moves to the matching
     * template.
     */
    public void setSelectTemplateId(long selectTemplateId) {
        this.selectTemplateId = selectTemplateId;
        notifyDataSetChanged();
    }

    public long getSelectTemplateId() {
        return selectTemplateId;
    }

    @Override
    public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_ attributes on the item layout's root are not
        // applied against the RecyclerView.
        return new TemplateHolder(mInflater.inflate(R.layout.item_template_layout, null));
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position) {
        final ScopeTemplate itemTemplate = mDataList.get(position);
        if (itemTemplate != null) {
            mImageLoader.displayImage(itemTemplate.url, holder.mImageView);
            // The flag is shown or hidden on every bind, so a recycled holder never keeps another
            // row's selection.
            holder.mFlagView.setVisibility(itemTemplate.id == selectTemplateId ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTemplateId = itemTemplate.id;
                    // A full refresh is needed because the previously flagged row, wherever it is,
                    // must be rebound to hide its flag.
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.changeTemplate(selectTemplateId);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class TemplateHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public View mFlagView;

        public TemplateHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_show);
            mFlagView = itemView.findViewById(R.id.iv_flag_select);
        }
    }

    public interface OnChangeTemplateListener {
        void changeTemplate(long templateId);
    }

}
