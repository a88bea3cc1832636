/*
 * Lists every hot topic in a vertical list and opens a topic's detail page when one is tapped.
 * initView builds the list around an adapter that starts empty, then initData asks NetworkApi for
 * the topic history and gives the response to the adapter through setNewData. A failed request
 * leaves the list empty, because the error callback does nothing. A tapped item reports its topic
 * id to analytics and starts TopicDetailActivity with that id.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.widget.SpacesItemDecoration;
import com.jalnotix.android.prepare.adapter.AllHotTopicRecyclerViewAdapter;
import com.jalnotix.android.prepare.bean.TopicInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.UmengClickUtils;

import java.util.ArrayList;

/**
 * 全部热门活动页面
 */

public class HotTopicAllActivity extends BaseActivity implements View.OnClickListener {

    //backBtn
    private ImageView back;
    //RecyclerView控件
    private RecyclerView mRecyclerView;
    //热门话题
    private ArrayList<TopicInfoBean> mFoundItemTopics = new ArrayList<>();
    /**
     * Created before initData runs, because the response callback calls setNewData on it.
     */
    private AllHotTopicRecyclerViewAdapter hotTopicRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_topic_all);
        initView();
    }

    //初始化数据
    private void initData() {
        NetworkApi.getTopicHistory(new Response.Listener<ArrayList<TopicInfoBean>>() {
            @Override
            public void onResponse(ArrayList<TopicInfoBean> response) {
                // The field is replaced by the response list rather than filled in place, so the
                // adapter is handed the new list.
                mFoundItemTopics = response;
                hotTopicRecyclerViewAdapter.setNewData(mFoundItemTopics);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    //View布局初始化
    private void initView() {
        back = (ImageView) findViewById(R.id.iv_hot_topic_back);
        back.setOnClickListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.rlv_all_hot_topic);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        hotTopicRecyclerViewAdapter = new AllHotTopicRecyclerViewAdapter(mFoundItemTopics, this);
        mRecyclerView.setAdapter(hotTopicRecyclerViewAdapter);
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(0, 0, 22, 0, "hotTopic");
        mRecyclerView.addItemDecoration(spacesItemDecoration);

        // Must follow the adapter's creation, since the response can arrive only after this call.
        initData();

        //RecyclerView item的点击事件
        hotTopicRecyclerViewAdapter.setOnItemClickListener(new AllHotTopicRecyclerViewAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, TopicInfoBean data) {
                // Only the topic's id is passed on; the detail page works from that id.
                topicItemClick(data.id);
            }
        });
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_hot_topic_back:
                finish();
                break;
            default:
                break;
        }
    }

   /**
     *跳转到热门Topic详情
     */
    private void topicItemClick(long topicId) {
        UmengClickUtils.findTopicClick(this, topicId);

        Intent mIntent = new Intent(this, TopicDetailActivity.class);
        // Sent as a long under "topicId".
        mIntent.putExtra("topicId", topicId);
        startActivity(mIntent);
    }
}
