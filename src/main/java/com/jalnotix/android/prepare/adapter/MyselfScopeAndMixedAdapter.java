package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.SimpleImageInfo;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the current user's scopes to RecyclerView cards. The type string passed to the constructor
 * picks one of three footers: "DRAFT" shows only the date, "LIKED" adds the owner's name, and any
 * other value shows the date with view and like counts. Scopes whose contentType is neither
 * "MIXED" nor "draft" show a grid of attached thumbnails; the others show one cover image. Card
 * clicks and thumbnail clicks both go to the listener set through setOnItemClickListener, together
 * with the bound Scope. A group status badge is added when the scope carries a status.
 */
public class MyselfScopeAndMixedAdapter extends RecyclerView.Adapter<MyselfScopeAndMixedAdapter.MyselfHolder> implements View.OnClickListener{

    private List<Scope> mScopeList;
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Compared with the draft and liked constants on every bind, so it must not be null.
     */
    private String type;
    private String draft = "DRAFT";//草稿
    private String liked = "LIKED";//喜欢过得列表
    /**
     * Clicks are dropped until a listener is set.
     */
    private onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;
    public MyselfScopeAndMixedAdapter(Context context,String type,List<Scope> list) {

        mContext = context;
        mScopeList = list;
        this.type = type;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }
    @Override
    public void onClick(View v) {

        if(mOnRecyclerViewItemClickListener != null){
            mOnRecyclerViewItemClickListener.onItemClick(v, (Scope)v.getTag());
        }
    }

    public void setOnItemClickListener(onRecyclerViewItemClickListener onItemClickListener){

        this.mOnRecyclerViewItemClickListener = onItemClickListener;
    }

    @Override
    public MyselfHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_myself_scope_mixed,null);
        return new MyselfHolder(view);
    }

    @Override
    public void onBindViewHolder(MyselfHolder holder, int position) {
        final Scope scope = mScopeList.get(position);
        // The adapter is the click handler for every card. The Scope tag is refreshed on each
        // bind, so a recycled card reports its current item.
        holder.mView.setOnClickListener(MyselfScopeAndMixedAdapter.this);
        holder.mView.setTag(scope);
        // Any contentType other than "MIXED" or "draft" goes to the thumbnail grid. This includes
        // a null contentType.
        if (!"MIXED".equals(scope.contentType) && !"draft".equals(scope.contentType)) {
            holder.mSingleLayout.setVisibility(View.GONE);

            if (scope.attachImages != null && scope.attachImages.size() > 0) {
                // Each SimpleImageInfo becomes an ImageInfo with its thumbnail URL, width and
                // height. The grid adapter gets the total media count, or -1 when there are no
                // stats.
                ArrayList<ImageInfo> transInfos = new ArrayList<>();
                for (SimpleImageInfo itemInfo : scope.attachImages) {
                    transInfos.add(new ImageInfo(itemInfo.tImgUrl, itemInfo.tWidth, itemInfo.tHeight));
                }
                holder.mGridLayout.setVisibility(View.VISIBLE);
                holder.mGridLayout.setAdapter(new LiveImageAdapter(mContext, transInfos,
                        scope.getStats() == null ? -1 : scope.getStats().mediaCount));

                // A thumbnail tap reports the tapped cell view together with the whole scope, not
                // the cell's position.
                holder.mGridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mOnRecyclerViewItemClickListener != null) {
                            mOnRecyclerViewItemClickListener.onItemClick(view, scope);
                        }
                    }
                });
            } else {
                holder.mGridLayout.setVisibility(View.GONE);
            }
        } else {
            // Without a cover image both the single and grid blocks are hidden, so the card shows
            // only text.
            if (!TextUtils.isEmpty(scope.getCoverImage())) {
                mImageLoader.displayImage(scope.getCoverImage(),holder.photo);
                holder.mGridLayout.setVisibility(View.GONE);
                holder.mSingleLayout.setVisibility(View.VISIBLE);
            } else {
                holder.mGridLayout.setVisibility(View.GONE);
                holder.mSingleLayout.setVisibility(View.GONE);
            }
        }

        if(TextUtils.isEmpty(scope.getCaption())){

            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            // The caption is trimmed of leading and trailing whitespace before display.
            holder.title.setText(scope.getCaption().toString().trim());
        }

        // The creation time is formatted as year-month-day in the device's default locale and time
        // zone, and the result is used by both footers.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String time = simpleDateFormat.format(scope.getCreationTime());
        // Draft cards show only the draft date row. All other types show the published footer, and
        // only "LIKED" also shows the owner's name, which is empty when there is no owner.
        if( type.equals(draft)){
            holder.llScopeOrMixed.setVisibility(View.GONE);
            holder.llDraftSendTime.setVisibility(View.VISIBLE);
            holder.tvDraftSentTime.setText(time);
        }else {
            holder.llScopeOrMixed.setVisibility(View.VISIBLE);
            holder.llDraftSendTime.setVisibility(View.GONE);
            holder.sendTime.setText(time);
            if(type.equals(liked)){
                holder.llLikedList.setVisibility(View.VISIBLE);
                if(scope.getOwner() != null){
                    holder.owerName.setText(scope.getOwner().getName());
                }else {
                    holder.owerName.setText("");
                }
            }else {
                holder.llLikedList.setVisibility(View.GONE);
            }
            // Counts are converted to text by string concatenation. Missing stats clear both
            // fields so a recycled card does not keep old numbers.
            if(scope.getStats() != null){
                holder.visitNumber.setText(""+scope.getStats().getViewCount());
                holder.likedNumber.setText(""+scope.getStats().heartCount);
            }else {
                holder.visitNumber.setText("");
                holder.likedNumber.setText("");
            }
        }

        /**显示加入小组的界面*/
        if (!TextUtils.isEmpty(scope.scopeStatus) && !"-1".equals(scope.scopeStatus)) {
            holder.mGroupInfoView.setVisibility(View.VISIBLE);
            holder.mGroupNameTv.setText(scope.groupName);
            if ("0".equals(scope.scopeStatus)) {
                holder.mGroupFlagTv.setText(R.string.check_in);
                holder.mGroupFlagTv.setBackgroundResource(R.drawable.shape_flag_orange);
            } else if ("1".equals(scope.scopeStatus)) {
                holder.mGroupFlagTv.setText(R.string.have_pass);
                holder.mGroupFlagTv.setBackgroundResource(R.drawable.shape_flag_blue);
            } else {
                holder.mGroupFlagTv.setText(R.string.have_reject);
                holder.mGroupFlagTv.setBackgroundResource(R.drawable.shape_flag_red);
            }
        } else {
            holder.mGroupInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id. RecyclerView only uses it when stable ids are turned
        // on.
        return position;
    }

    @Override
    public int getItemCount() {
        return mScopeList !=null? mScopeList.size():0;
    }

    /**
     * Caches the card's views. mView and itemView refer to the same inflated view.
     */
    class MyselfHolder extends RecyclerView.ViewHolder{

        private TextView title;
        private TextView sendTime;
        private TextView visitNumber;
        private TextView likedNumber;
        private ImageView photo;
        /**草稿和发布的类型体*/
        private LinearLayout llScopeOrMixed;
        /**草稿的发送的时间*/
        private LinearLayout llDraftSendTime;
        /**草稿的Text时间*/
        private TextView tvDraftSentTime;
        /**喜欢过得列表*/
        private LinearLayout llLikedList;
        /**喜欢过得列表的名字*/
        private TextView owerName;
        /**当前的View*/
        private View mView;

        /** 单图与多图布局 */
        public View mSingleLayout;
        public GridView mGridLayout;

        /** 小组信息 */
        public View mGroupInfoView;
        public TextView mGroupNameTv;
        public TextView mGroupFlagTv;

        public MyselfHolder(View view) {
            super(view);
            mView = view;
            photo = (ImageView)view.findViewById(R.id.item_iv_image);
            title = (TextView)view.findViewById(R.id.tv_title);
            sendTime = (TextView)view.findViewById(R.id.tv_send_time);
            visitNumber = (TextView)view.findViewById(R.id.tv_visit_number);
            likedNumber = (TextView)view.findViewById(R.id.tv_liked_number);
            llScopeOrMixed = (LinearLayout)view.findViewById(R.id.ll_scope_or_mixed);
            llDraftSendTime = (LinearLayout)view.findViewById(R.id.ll_draft_send_time);
            tvDraftSentTime = (TextView)view.findViewById(R.id.tv_draft_send_time);
            llLikedList = (LinearLayout)view.findViewById(R.id.ll_liked_list);
            owerName = (TextView)view.findViewById(R.id.tv_ower_name);


            mSingleLayout = itemView.findViewById(R.id.view_single);
            mGridLayout = (GridView) itemView.findViewById(R.id.gv_pic_all);

            mGroupInfoView = itemView.findViewById(R.id.ll_group);
            mGroupNameTv = (TextView) itemView.findViewById(R.id.tv_group_name);
            mGroupFlagTv = (TextView) itemView.findViewById(R.id.tv_flag);
        }
    }
    //点击事件
    public interface onRecyclerViewItemClickListener{
        void onItemClick(View view, Scope scope);
    }

}
