/*
 * Shows the groups one user follows and lets the viewer follow or unfollow each of them. onCreate
 * reads the user id from the arguments and starts the fetch in getData, and onCreateView builds
 * the list, the adapter and the empty view over the shared mGroupInfoBeen list. Unfollowing asks
 * for confirmation in a bottom dialog, but following does not. Both paths change followStatus
 * locally, redraw the list, then send the change. Tapping a row opens the group's detail screen
 * with its bean.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.activity.StarGroupInfoActivity;
import com.jalnotix.android.prepare.adapter.GroupFollowingAdapter;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupFollowingFragment extends Fragment {
    private ListView mGroupComment;
    private GroupFollowingAdapter mGroupFollowingAdapter;
    private Context mContext;
    private long userId;

    /**
     * Shared by the adapter, both click handlers and getData. Click positions index into this
     * list, so it has to be the same list the adapter was last given through setNewData.
     */
    private List<GroupInfoBean> mGroupInfoBeen = new ArrayList<>();
    private LinearLayout emptyView;

    /**
     * Every call returns a new instance that keeps the user id in its arguments, so getData loads
     * that user's list and the views are inflated with the hosting activity.
     */
    public static GroupFollowingFragment newInstance(Context context, long id) {
        GroupFollowingFragment fragment = new GroupFollowingFragment();
        Bundle args = new Bundle();
        args.putLong("userId", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Relies on the fragment coming from newInstance: without arguments getArguments() returns
        // null and this line throws.
        userId = getArguments().getLong("userId");
        // The request starts here, before onCreateView has created the adapter that the response
        // callback refreshes.
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(mContext, R.layout.fragment_group_following, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mGroupComment = (ListView) view.findViewById(R.id.lv_group_comment);
        emptyView = (LinearLayout) view.findViewById(R.id.ll_empty_view);
        mGroupFollowingAdapter = new GroupFollowingAdapter(mContext, mGroupInfoBeen);
        mGroupComment.setAdapter(mGroupFollowingAdapter);
        // ListView shows ll_empty_view instead of rows whenever the adapter reports zero items.
        mGroupComment.setEmptyView(emptyView);
        mGroupFollowingAdapter.setOnItemClickListener(new GroupFollowingAdapter.OnResultIntemClickListener() {
            @Override
            public void addToGroup(final int position) {
                // A followed row (followStatus "1") asks for confirmation before unfollowing. Any
                // other value, including null, takes the else branch and follows at once.
                if("1".equals(mGroupInfoBeen.get(position).followStatus)) {
                    final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View view = View.inflate(mContext, R.layout.dialog_common_positive_negative, null);

                    TextView delete = (TextView) view.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) view.findViewById(R.id.dialog_common_negative_action);

                    delete.setText(getResources().getString(R.string.me_other_activity_following));
                    dialog.setContentView(view);
                    dialog.setCanceledOnTouchOutside(true);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is set to "0" and redrawn before the request goes out, so
                            // the list changes without waiting for the server. The toast comes
                            // only from the response listener.
                            mGroupInfoBeen.get(position).followStatus = "0";
                            mGroupFollowingAdapter.setNewData(mGroupInfoBeen);
                            NetworkApi.groupOperation(mGroupInfoBeen.get(position).id, false, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    ToastUtil.show(mContext, "取消关注");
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

                    // Copies the window's current attributes, then makes the dialog full width
                    // with content height and pins it to the bottom centre.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                    dialog.show();

                    // These attributes are applied after show(), and ColorDrawable(0) is fully
                    // transparent, so the layout's own background replaces the default dialog
                    // frame.
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } else {
                    // Following needs no confirmation: the row becomes "1", is redrawn, and the
                    // request is sent with an empty listener, so nothing reacts to its response.
                    mGroupInfoBeen.get(position).followStatus = "1";
                    mGroupFollowingAdapter.setNewData(mGroupInfoBeen);
                    NetworkApi.groupOperation(mGroupInfoBeen.get(position).id, true, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    });
                }
            }

            @Override
            public void onIntemClickListener(int position) {
                Intent intent = new Intent(mContext, StarGroupInfoActivity.class);
                // Passes the whole bean. The cast throws ClassCastException at runtime if
                // GroupInfoBean does not implement Serializable.
                intent.putExtra("GroupInfoBean", (Serializable)mGroupInfoBeen.get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Can be called again to reload. Each non-null response replaces all shown rows rather than
     * merging with them.
     */
    public void getData() {
        NetworkApi.getGroupFollowList(userId, new Response.Listener<ArrayList<GroupInfoBean>>() {
            @Override
            public void onResponse(ArrayList<GroupInfoBean> response) {
                if(response != null) {
                    // Replaces the list reference, so later clicks index into the newest response.
                    // A null response keeps the previous list, and errors show a message.
                    mGroupInfoBeen = response;
                    mGroupFollowingAdapter.setNewData(mGroupInfoBeen);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(mContext, "加载失败");
            }
        });
    }
}
