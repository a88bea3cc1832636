/*
 * Shows one group's detail page from the GroupInfoBean passed in the launching intent. The page
 * has a collapsing header with avatar, name, counts and follow button, a description that starts
 * at two lines and expands on tap, and two tabbed fragments built from the same bean. haveAdd
 * mirrors the bean's followStatus so the follow button knows which way to toggle, and
 * haveShowAllDescription records whether the description is expanded. mOffSetChangeListener fades
 * in a compact toolbar as the header collapses and allows pull-to-refresh only while enough of the
 * header is open; one refresh reloads both fragments.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.dialog.SelectPublishDialog;
import com.jalnotix.android.prepare.adapter.StarGroupInfoAdapter;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.fragment.StarGroupInfoAllFragment;
import com.jalnotix.android.prepare.fragment.StarGroupInfoRecommendFragment;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class StarGroupInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageLoader mImageLoader;
    private ImageView starGroupAvatar,back,toolbarBack;
    private ImageView editMyselfScope;
    private TextView starGroupName;
    private TextView isAdd;
    private TextView addNumber;
    private TextView fansNumber;
    private TextView groupDescription;
    private RelativeLayout toShowMore;
    private ImageView showMoreButton;
    /**
     * Set from followStatus in showView and flipped by each follow or unfollow; stays false when
     * no bean was passed.
     */
    private boolean haveAdd = false;
    /**
     * Starts false, so the description first shows collapsed.
     */
    private boolean haveShowAllDescription = false;

    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private GroupInfoBean mGroupInfoBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_group_info);
        Intent intent = getIntent();
        if(null != intent) {
            // May stay null when the extra is missing; showView then skips the header but still
            // builds both fragments with a null bean.
            mGroupInfoBean = (GroupInfoBean) intent.getSerializableExtra("GroupInfoBean");
        }
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        initView();
    }

    private void initView() {
        mAppBarLayout = findViewById(R.id.layout_appbar);
        mAppBarLayout.addOnOffsetChangedListener(mOffSetChangeListener);
        back = findViewById(R.id.iv_back);
        back.setOnClickListener(this);
        starGroupAvatar = findViewById(R.id.iv_star_group_avatar);
        starGroupName = findViewById(R.id.tv_star_group_name);
        isAdd = findViewById(R.id.tv_is_add);
        isAdd.setOnClickListener(this);
        addNumber = findViewById(R.id.tv_add_number);
        fansNumber = findViewById(R.id.tv_fans_number);
        groupDescription = findViewById(R.id.tv_star_group_descrption);
        toShowMore = findViewById(R.id.rl_show_all_description);
        toShowMore.setOnClickListener(this);
        showMoreButton = findViewById(R.id.iv_show_all_description_button);

        mToolbar = (Toolbar) findViewById(R.id.layout_toolbar);
        toolbarBack = findViewById(R.id.iv_other_back);
        toolbarBack.setOnClickListener(this);
        mTabLayout = (TabLayout) findViewById(R.id.ll_tab);
        mViewPager = (ViewPager) findViewById(R.id.vp_content);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_refresh);

        editMyselfScope = (ImageView) findViewById(R.id.iv_edit_myself_scope);
        editMyselfScope.setOnClickListener(this);
        showView();
    }

    /**
     * @Description 显示视图
     */
    private void showView(){
        if(null != mGroupInfoBean){
            mImageLoader.displayImage(mGroupInfoBean.profile, starGroupAvatar);
            starGroupName.setText(mGroupInfoBean.name);
            // scopeNum is shown as a plain number, while followNum goes through
            // ScopeUtils.countToString.
            addNumber.setText(mGroupInfoBean.scopeNum + "");
            fansNumber.setText(ScopeUtils.countToString(mGroupInfoBean.followNum));

            // Only the exact string "1" counts as followed; null or any other value shows the
            // not-followed state.
            if("1".equals(mGroupInfoBean.followStatus)){
                //已关注
                isAdd.setText(R.string.have_add);
                isAdd.setTextColor(getResources().getColor(R.color.star_group_have_add));
                isAdd.setBackgroundResource(R.drawable.shape_star_group_hava_add);
                haveAdd = true;
            }else{
                //未关注
                isAdd.setText(R.string.to_add);
                isAdd.setTextColor(getResources().getColor(R.color.star_group_to_add));
                isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
                haveAdd = false;
            }
            groupDescription.setText(mGroupInfoBean.mark);
            // The same two branches appear in the description toggle in onClick; 100 lines stands
            // for the expanded state, and 2 lines with an end ellipsis for the collapsed one.
            if(haveShowAllDescription){
                showMoreButton.setImageResource(R.drawable.show_more_up);
                groupDescription.setEllipsize(null);
                groupDescription.setMaxLines(100);
            }else{
                showMoreButton.setImageResource(R.drawable.show_more_down);
                groupDescription.setEllipsize(TextUtils.TruncateAt.END);
                groupDescription.setMaxLines(2);
            }
        }
        List<Fragment> fragments = new ArrayList<Fragment>();
        // Both fragments receive the same bean, which may be null here.
        final StarGroupInfoRecommendFragment starGroupInfoRecommendFragment = StarGroupInfoRecommendFragment.getInstance(mGroupInfoBean);
        final StarGroupInfoAllFragment starGroupInfoAllFragment = StarGroupInfoAllFragment.getInstance(mGroupInfoBean);
        fragments.add(starGroupInfoRecommendFragment);
        fragments.add(starGroupInfoAllFragment);
        mViewPager.setAdapter(new StarGroupInfoAdapter(getSupportFragmentManager(), fragments));
        // A limit of 2 exceeds the single other page, so with two tabs neither fragment's view is
        // dropped when switching tabs.
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout.setupWithViewPager(mViewPager);
        // One pull refreshes both fragments, each receiving the SwipeRefreshLayout itself.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                starGroupInfoAllFragment.refreshData(mSwipeRefreshLayout);
                starGroupInfoRecommendFragment.refreshData(mSwipeRefreshLayout);
            }
        });

    }


    private AppBarLayout.OnOffsetChangedListener mOffSetChangeListener = new AppBarLayout.OnOffsetChangedListener() {

        // Total scroll range, cached on the first callback; -1 marks it as not yet read.
        int scrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (scrollRange == -1) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }
            int threshold = 220;
            // verticalOffset is 0 with the header fully open and -scrollRange when fully
            // collapsed, so the sum is the header height still visible. Below 220 px the toolbar
            // shows, with alpha rising toward 1. For example, a range of 600 and an offset of -500
            // leave 100, giving alpha (220 - 100) / 220, about 0.55.
            if ((scrollRange + verticalOffset) < threshold) {
                float alpha = (float) (threshold - (scrollRange + verticalOffset)) / threshold;
                mToolbar.setAlpha(alpha);
                mToolbar.setVisibility(View.VISIBLE);
                // Pull-to-refresh therefore works only while at least 220 px of header remains
                // visible; with a total range under 220 the sum never reaches the threshold, so
                // the toolbar stays shown and refresh stays off.
                mSwipeRefreshLayout.setEnabled(false);
            } else {
                mToolbar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    };




    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            //退出当前页面
            case R.id.iv_back:
                onBackPressed();
                break;
            //关注/已关注
            case R.id.tv_is_add:
                // When already followed, a bottom confirmation dialog guards the unfollow;
                // otherwise following happens at once.
                if(haveAdd){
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
                            // Status, button look and haveAdd switch immediately, but followNum is
                            // decremented and the fans count redrawn only in the success listener,
                            // after the server replies; a followNum of 1200 becomes 1199 only
                            // then.
                            mGroupInfoBean.followStatus = "0";
                            isAdd.setText(R.string.to_add);
                            isAdd.setTextColor(getResources().getColor(R.color.star_group_to_add));
                            isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
                            haveAdd = false;

                            NetworkApi.groupOperation(mGroupInfoBean.id, false, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    mGroupInfoBean.followNum --;
                                    fansNumber.setText(ScopeUtils.countToString(mGroupInfoBean.followNum));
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

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Same bottom layout as the list screen's dialog: full width, anchored to the
                    // bottom, applied after show(), with a transparent background.
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;  //设置宽度
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;  //设置高度
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;  //底部显示



                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }else{
                    // Mirror of the unfollow path: status and button change now, and followNum
                    // rises by one only once the request succeeds.
                    mGroupInfoBean.followStatus = "1";
                    isAdd.setText(R.string.have_add);
                    isAdd.setTextColor(getResources().getColor(R.color.star_group_have_add));
                    isAdd.setBackgroundResource(R.drawable.shape_star_group_hava_add);
                    haveAdd = true;
                    NetworkApi.groupOperation(mGroupInfoBean.id, true, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            mGroupInfoBean.followNum ++;
                            fansNumber.setText(ScopeUtils.countToString(mGroupInfoBean.followNum));
                        }
                    });

                }
                break;
            case R.id.rl_show_all_description:
                // Toggles between the two description states set up in showView and records the
                // new one in haveShowAllDescription.
                if(haveShowAllDescription){
                    showMoreButton.setImageResource(R.drawable.show_more_down);
                    groupDescription.setEllipsize(TextUtils.TruncateAt.END);
                    groupDescription.setMaxLines(2);
                    haveShowAllDescription = false;
                }else{
                    showMoreButton.setImageResource(R.drawable.show_more_up);
                    groupDescription.setEllipsize(null);
                    groupDescription.setMaxLines(100);
                    haveShowAllDescription = true;
                }
                break;
            //退出当前页面
            case R.id.iv_other_back:
                // The toolbar's back icon, visible only while the header is mostly collapsed,
                // leaves the page like iv_back.
                onBackPressed();
                break;
            //编辑自采
            case R.id.iv_edit_myself_scope:
                // Needs the bean's id, so the publish dialog is skipped when no bean was passed.
                if(mGroupInfoBean!=null)
                    new SelectPublishDialog(mContext,mGroupInfoBean.id).show();
                break;

        }
    }
}
