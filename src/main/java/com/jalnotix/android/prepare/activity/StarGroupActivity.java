/*
 * Lists groups in a grid and lets the user follow or unfollow each one, or open its detail page.
 * getData loads the list once and hands it to StarGroupAdapter through setNewData. The adapter's
 * item callbacks then edit entries in the shared info list in place and push the list back to the
 * adapter. Each change is sent with NetworkApi.groupOperation without waiting for the result, so a
 * follow count changes on screen before the server answers, and the response is ignored.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.adapter.StarGroupAdapter;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StarGroupActivity extends BaseActivity implements View.OnClickListener{

    private ImageView back;
    private GridView starGroupGridView;
    private TextView title;
    /**
     * Shared with the adapter and read by every click callback at call time, so the callbacks see
     * whatever list getData later puts in its place.
     */
    private List<GroupInfoBean> info = new ArrayList<>();
    private StarGroupAdapter mStarGroupAdapter;
    /**
     * Holds only the direction of the latest follow change.
     */
    private boolean isAdd;
    private String myTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_group);
        Intent intent = getIntent();
        // The title extra is optional; an empty or missing one falls back to R.string.star in
        // initView.
        if (intent != null) {
            myTitle = intent.getStringExtra("title");
        }
        initView();
        getData();
    }

    private void initView() {
        starGroupGridView = findViewById(R.id.gv_star_group);
        back = findViewById(R.id.iv_star_group_back);
        title =findViewById(R.id.tv_star_group_title);
        if(!TextUtils.isEmpty(myTitle))
            title.setText(myTitle);
        else
            title.setText(getString(R.string.star));

        back.setOnClickListener(this);
        mStarGroupAdapter = new StarGroupAdapter(this,info);
        starGroupGridView.setAdapter(mStarGroupAdapter);
        mStarGroupAdapter.setOnItemClickListener(new StarGroupAdapter.OnResultIntemClickListener() {
            @Override
            public void addToGroup(final int position) {
                // A followStatus of "1" means followed: tapping then asks for confirmation before
                // unfollowing, while any other value follows at once.
                if("1".equals(info.get(position).followStatus)){
                    //已关注 点击弹窗显示
                    final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = View.inflate(mContext, R.layout.dialog_common_positive_negative, null);
                    TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                    delete.setText(getResources().getString(R.string.me_other_activity_following));

                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(true);
                    //取消关注
                    delete.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // The entry is marked "0" and its count drops by one before the
                            // request is sent; a count of 10 shows 9 immediately, whatever the
                            // server replies.
                            info.get(position).followStatus = "0";
                            info.get(position).followNum--;
                            mStarGroupAdapter.setNewData(info);
                            isAdd = false;
                            NetworkApi.groupOperation(info.get(position).id, isAdd, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {

                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    //不取消，不做任何动作
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // The params are copied from the dialog window, widened to full width and
                    // anchored to the bottom, then applied after show(); ColorDrawable(0) makes
                    // the window background fully transparent, so only the inflated layout is
                    // drawn.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置宽度
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;  //设置高度
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;  //底部显示



                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }else{
                    //点击加关注
                    info.get(position).followStatus = "1";
                    info.get(position).followNum++;
                    mStarGroupAdapter.setNewData(info);
                    isAdd = true;
                    NetworkApi.groupOperation(info.get(position).id, isAdd, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {

                        }
                    });
                }
            }

            @Override
            public void onIntemClickListener(int position) {
                Intent intent = new Intent(mContext, StarGroupInfoActivity.class);
                // The bean travels as a Serializable extra under the key GroupInfoBean, which
                // StarGroupInfoActivity reads back in onCreate.
                intent.putExtra("GroupInfoBean",(Serializable)info.get(position));
                startActivity(intent);
            }
        });
    }

    public void getData(){
        // A progress dialog covers the load and is dismissed on both success and error.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.show();
        NetworkApi.getAllGroupList(new Response.Listener<ArrayList<GroupInfoBean>>() {
            @Override
            public void onResponse(ArrayList<GroupInfoBean> response) {
                // A null or empty response keeps the current list; otherwise the old list is
                // cleared and the field is pointed at the response list, which is then given to
                // the adapter.
                if(null != response && response.size() > 0){
                    info.clear();
                    info = response;
                    mStarGroupAdapter.setNewData(info);
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                // Errors only show a toast; the grid keeps whatever it already held.
                ToastUtil.show(mContext,getString(R.string.network_error));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            //返回
            case R.id.iv_star_group_back:
                onBackPressed();
                break;
        }
    }
}
