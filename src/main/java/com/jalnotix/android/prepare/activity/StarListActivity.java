/*
 * Shows a star page with two tabs, sort and list, which swap a cached fragment into the
 * fl_star_container frame. onCreate gets both fragments from their getInstance factories before
 * initView runs, because initView commits the sort fragment straight away. Later tab clicks
 * replace the container content and swap the chosen and unchosen text colours. The back arrow and
 * the system back button both just finish the activity.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.StarListFragment;
import com.jalnotix.android.prepare.fragment.StarSortFragment;

/**
 * 明星列表页活动
 */
@SuppressWarnings("deprecation")
public class StarListActivity extends FragmentActivity implements View.OnClickListener{

    //明星分类
    private TextView starSort;
    //明星列表
    private TextView starList;
    private FrameLayout contain;
    private FragmentManager fragmentManager;
    private StarSortFragment mStarSortFragment;
    private StarListFragment mStarListFragment;
    //返回上一级
    private ImageView back;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_list);
        // Both fragments must exist before initView, since it commits mStarSortFragment at once
        // and onClick reuses these same instances on every tab switch.
        mStarSortFragment = StarSortFragment.getInstance();
        mStarListFragment = StarListFragment.getInstance();
        initView();
        initData();
    }

    private void initView() {
        starSort = (TextView) findViewById(R.id.tv_star_sort);
        starList = (TextView) findViewById(R.id.tv_star_list);
        back = (ImageView) findViewById(R.id.iv_star_list_back);
        fragmentManager = getSupportFragmentManager();
        // The sort tab is the first page shown; the starting text colours of the two tabs come
        // from the layout, as no colour is set here.
        fragmentManager.beginTransaction().replace(R.id.fl_star_container,mStarSortFragment).commit();
        starSort.setOnClickListener(this);
        starList.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    private void initData(){

    }
    
    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.tv_star_sort:
                //点击分类
                fragmentManager.beginTransaction().replace(R.id.fl_star_container, mStarSortFragment).commit();
                // Colours are always set as a pair, so exactly one tab looks chosen after any
                // click.
                starSort.setTextColor(getResources().getColor(R.color.starchoosed));
                starList.setTextColor(getResources().getColor(R.color.starunchoosed));
                break;
            case R.id.tv_star_list:
                //点击列表
                fragmentManager.beginTransaction().replace(R.id.fl_star_container, mStarListFragment).commit();
                starSort.setTextColor(getResources().getColor(R.color.starunchoosed));
                starList.setTextColor(getResources().getColor(R.color.starchoosed));
                break;
            case R.id.iv_star_list_back:
                onBackPressed();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
