/*
 * Shows a RecyclerView list of groups, each with an avatar, name, description, follower count,
 * content count and a follow toggle. Tapping a row opens the group's detail screen with its data
 * converted to a GroupInfoBean. Tapping the toggle follows at once, or first asks for confirmation
 * in a bottom dialog before unfollowing. In both cases the item's followState is changed in the
 * shared list and the list is redrawn before the request from NetworkApi.groupOperation is sent,
 * so the screen reflects the change without waiting for the server. The response listeners are
 * empty, so the reply does not affect what is shown.
 */
package com.jalnotix.android.prepare.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.activity.StarGroupInfoActivity;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.shared.dto.FoundItemGroup;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * 热门明星
 */
public class FindGroupRecyclerAdapter extends RecyclerView.Adapter<FindGroupRecyclerAdapter.GroupHolder> {

    /**
     * Held by reference; the click handlers write followState back into this same list.
     */
    private List<FoundItemGroup> data;
    /**
     * Needed to build dialogs, read colours and strings, and start the detail activity.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public FindGroupRecyclerAdapter(Context context, List<FoundItemGroup> groupInfoBeen) {
        mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.data = groupInfoBeen;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(mInflater.inflate(R.layout.item_star_group, null));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, final int position) {

        // This item object is also captured by the click listeners below, so it is the one they
        // read and update.
        final FoundItemGroup itemGroup = data.get(position);
        holder.name.setText(itemGroup.name);
        mImageLoader.displayImage(itemGroup.profile, holder.groupAvatar);
        holder.groupDescription.setText(itemGroup.mark);
        holder.fansNumber.setText(String.valueOf(itemGroup.followNum));
        holder.containNumber.setText(String.valueOf(itemGroup.scopeNum));

        // A followState of "1" means the group is followed; any other value, null included, shows
        // the follow prompt with its own text, colour and background.
        if ("1".equals(itemGroup.followState)) {
            holder.isAdd.setText(R.string.have_add);
            holder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_add));
            holder.isAdd.setBackgroundResource(R.drawable.shape_search_group_have_add);
        } else {
            holder.isAdd.setText(R.string.to_add);
            holder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_not_add));
            holder.isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
        }

        // The divider under the last row is hidden; with 5 items, only position 4 hides it. Both
        // branches set visibility, so a recycled row does not keep an earlier state.
        if (position == data.size() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on each bind, replacing the one left by the row's earlier
        // item.
        holder.llAddToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the button is pressed, not at bind time, so it sees any change made
                // since the row was drawn.
                if ("1".equals(itemGroup.followState)) {
                    //取消关注

                    final Dialog dialog = new Dialog(mContext,R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    final View dialogView = View.inflate(mContext, R.layout.dialog_common_positive_negative,null);
                    final TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);

                    delete.setText(mContext.getResources().getString(R.string.me_other_activity_following));
                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(true);

                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets the state locally before the request; notifyDataSetChanged
                            // rebinds the rows so the button switches to the follow style.
                            data.get(position).followState = "0";
                            notifyDataSetChanged();
                            // The false argument goes with unfollowing here and true with
                            // following below.
                            NetworkApi.groupOperation(itemGroup.groupId, false, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                }
                            });
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Copies the dialog window's current attributes, then sets full width, content
                    // height and bottom-centre gravity.
                    android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity= Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // The copied attributes are applied after show(), so the width, height and
                    // gravity above replace whatever the window has at that point. The background
                    // is then set to a transparent colour.
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                } else {
                    //关注
                    data.get(position).followState = "1";
                    // Following needs no confirmation: the state becomes "1" and the list is
                    // redrawn before the request is sent.
                    notifyDataSetChanged();
                    NetworkApi.groupOperation(itemGroup.groupId, true, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    });
                }

            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StarGroupInfoActivity.class);

                // The detail screen gets the group under the key "GroupInfoBean", in the form
                // built by GroupInfoBean.transData.
                intent.putExtra("GroupInfoBean", GroupInfoBean.transData(itemGroup));
                mContext.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    /**
     * Keeps the row's views, found once by id when the row layout is inflated.
     */
    class GroupHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView groupDescription;
        private TextView isAdd;
        private ImageView groupAvatar;
        private TextView containNumber;
        private TextView fansNumber;
        private ImageView line;
        private LinearLayout llAddToGroup;

        public GroupHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tv_group_name);
            groupAvatar = (ImageView) view.findViewById(R.id.iv_group_star_avatar);
            groupDescription = (TextView) view.findViewById(R.id.tv_group_description);
            containNumber = (TextView) view.findViewById(R.id.tv_msg_contain_number);
            fansNumber = (TextView) view.findViewById(R.id.tv_group_fans_number);
            isAdd = (TextView) view.findViewById(R.id.tv_group_add_comment);
            llAddToGroup = (LinearLayout) view.findViewById(R.id.ll_add_to_group);
            line = (ImageView) view.findViewById(R.id.iv_line);
        }


    }


}
