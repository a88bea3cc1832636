/*
 * Shows a group search pane. Before any query it shows hot-topic tags built from the static list
 * passed to newInstance. After a query it hides those tags and shows the server's matching groups
 * in a list, with a count, or a no-result or error message. A query starts when the host calls
 * setSearchInfo or the user taps a hot tag; both store the text in the static searchInfo and call
 * getData. Each result row can be followed or unfollowed, and unfollowing first asks for
 * confirmation in a bottom dialog. The static instance, context, topic list and query are shared
 * between calls until onDestroy clears the instance and context.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.activity.StarGroupInfoActivity;
import com.jalnotix.android.prepare.adapter.SearchGroupAdapter;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索tab   搜索话题dialog中的  Fragment
 */
public class SearchGroupFragment extends Fragment {

    /**
     * Single shared instance handed out by newInstance. onDestroy nulls it, so the next
     * newInstance call builds a fresh fragment.
     */
    private static SearchGroupFragment mSearchGroupFragment;
    /**
     * Context used to inflate the view, tags and dialogs. Each newInstance call sets it, and
     * onDestroy of the shared instance nulls it, so newInstance must run again before a new
     * instance builds its view.
     */
    private static Context mContext;
    /**
     * Hot-topic strings; null or empty entries are skipped when tags are built.
     */
    private static ArrayList<String> mGroup;
    /**
     * Last query text. It is static, so it is shared with whatever instance newInstance returns.
     */
    private static String searchInfo;

    private LinearLayout hotSearch;     //热门搜索linearlayout
    private FlowLayout hotMsg;         //热门话题详情显示的flowlayout
    private LinearLayout noResponse;    //无返回结果linearlayout
    private TextView noResponseMsg;     //显示无返回信息
    private ListView groupSearchResult; //搜索结果listview
    private SearchGroupAdapter mSearchGroupAdapter;  //搜索结果的adapter
    private TextView resultNumber;     //显示搜索结果个数

    /**
     * Each non-empty response replaces this list, so row taps and follow toggles index into the
     * latest response.
     */
    private List<GroupInfoBean> searchResult = new ArrayList<>();  //搜索结果

    private FlowLayout.LayoutParams flowTagLP;  //动态添加tab时间的layoutparam
    /**
     * Pixel sizes derived from density in initHotSearch. At density 2.0, padding is 10 px, each
     * side padding is 28 px and tag gaps are 20 px.
     */
    private int padding,paddingLeft,paddingRight;  //动态添加的tab相关内容

    /**
     * Returns the same fragment on every call until that instance is destroyed. The context and
     * hot-topic list given here are the ones initHotSearch reads when the view is next built.
     */
    public static SearchGroupFragment newInstance(Context context, ArrayList<String> GROUP){
        mContext = context;
        mGroup = GROUP;
        if (mSearchGroupFragment == null){
            mSearchGroupFragment = new SearchGroupFragment();
        }
        return mSearchGroupFragment;
    }

    /**
     * The view must already exist, because hotSearch is hidden before the request is sent. Once
     * hidden, the hot tags stay hidden for this view.
     */
    public void setSearchInfo(String content){
        hotSearch.setVisibility(View.GONE);
        searchInfo = content;
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the instance still held as the shared one resets the statics, so destroying an
        // older instance leaves a newer one in place.
        if (mSearchGroupFragment == this) {
            mSearchGroupFragment = null;
            mContext = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with the static mContext and no parent, so newInstance must have set the
        // context first.
        View view = View.inflate(mContext, R.layout.fragment_search_group,null);
        initView(view);
        return view;
    }

    private void initView(View view){
        hotSearch = (LinearLayout)view.findViewById(R.id.ll_top_container);
        hotMsg = (FlowLayout) view.findViewById(R.id.layout_user_search);
        noResponse = (LinearLayout) view.findViewById(R.id.ll_no_response);
        noResponseMsg = (TextView) view.findViewById(R.id.tv_no_response);
        groupSearchResult = (ListView) view.findViewById(R.id.lv_group_search_result);
        // The adapter starts with the current list; later results reach it through setNewData.
        mSearchGroupAdapter = new SearchGroupAdapter(getContext(),searchResult);
        groupSearchResult.setAdapter(mSearchGroupAdapter);
        resultNumber = (TextView) view.findViewById(R.id.tv_group_result_number);

        // Runs after hotMsg is found, because the tags are added to it.
        initHotSearch();

        mSearchGroupAdapter.setOnItemClickListener(new SearchGroupAdapter.OnResultIntemClickListener() {
            @Override
            public void addToGroup(final int position) {
                // "1" marks a followed group. Any other value, null included, takes the follow
                // branch.
                if ("1".equals(searchResult.get(position).followStatus)){
                    final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View dialogview = View.inflate(mContext, R.layout.dialog_common_positive_negative, null);
                    TextView mSure  = (TextView) dialogview.findViewById(R.id.dialog_common_postive_action);
                    TextView mCancel = (TextView) dialogview.findViewById(R.id.dialog_common_negative_action);
                    mSure.setText(getResources().getString(R.string.me_other_activity_following));

                    dialog.setContentView(dialogview);
                    dialog.setCanceledOnTouchOutside(true);

                    mSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row shows the unfollowed state before the request is sent. The
                            // toast appears only if a response arrives while the fragment is still
                            // attached.
                            searchResult.get(position).followStatus = "0";
                            mSearchGroupAdapter.setNewData(searchResult);
                            NetworkApi.groupOperation(searchResult.get(position).id, false, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (isAdded()) {
                                        ToastUtil.show(mContext,getString(R.string.cacle_comment));
                                    }
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    mCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Copies the window's current attributes, so only width, height and gravity
                    // change. Together with the transparent background below, this gives a
                    // full-width panel at the bottom of the screen.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }else {
                    // The follow state is set locally and shown at once, and the response body is
                    // ignored.
                    searchResult.get(position).followStatus = "1";
                    mSearchGroupAdapter.setNewData(searchResult);
                    NetworkApi.groupOperation(searchResult.get(position).id, true, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    });
                }
            }

            @Override
            public void onIntemClickListener(int position) {
                Intent intent = new Intent(mContext,StarGroupInfoActivity.class);
                // The whole bean is passed under "GroupInfoBean"; the cast needs it to implement
                // Serializable.
                intent.putExtra("GroupInfoBean",(Serializable)searchResult.get(position));
                startActivity(intent);
            }
        });
    }


    //加载热门搜索数据
    private void initHotSearch(){
        // Converts dp values to pixels by multiplying by density and truncating to int.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        padding = (int) (5 * dm.density);
        paddingLeft = (int) (14 * dm.density);
        paddingRight = (int) (14 * dm.density);
        flowTagLP = new FlowLayout.LayoutParams(padding * 2, padding * 2);

        // With no topic list, no tags are added.
        if (mGroup != null){
            for (final String item : mGroup){
                if (TextUtils.isEmpty(item)){
                    continue;
                }

                TextView itemView = new TextView(mContext);
                itemView.setTextColor(Color.parseColor("#888888"));
                itemView.setText(item);
                itemView.setBackgroundResource(R.drawable.shape_tag_corner);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                itemView.setPadding(paddingLeft, padding, paddingRight, padding);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                         // Tapping a tag runs the same search as a query sent through
                         // setSearchInfo.
                         setSearchInfo(item);
                    }
                });
                // Tags are appended, so each view build adds one tag per non-empty topic.
                hotMsg.addView(itemView, flowTagLP);
            }
        }
    }


    //请求数据
    public void getData(){
        // Sends the stored query. Results arrive later in one of the two callbacks.
        NetworkApi.searchGroupList(searchInfo, new Response.Listener<ArrayList<GroupInfoBean>>() {
            @Override
            public void onResponse(ArrayList<GroupInfoBean> response) {
                // A fragment closed before the answer came has no resources to show it with.
                if (!isAdded()) {
                    return;
                }
                resultNumber.setVisibility(View.VISIBLE);
                // A non-empty list shows the results; a null or empty list shows the no-result
                // message. For example, 3 groups make the list visible and format the count text
                // with 3.
                if (response != null && response.size() > 0){
                    // The previous list is emptied and then the response object takes its place.
                    searchResult.clear();
                    searchResult = response;
                    groupSearchResult.setVisibility(View.VISIBLE);
                    mSearchGroupAdapter.setNewData(searchResult);
                    noResponse.setVisibility(View.GONE);
                    resultNumber.setVisibility(View.VISIBLE);
                    resultNumber.setText(String.format(getString(R.string.group_search_number), searchResult.size()));
                }else {
                    groupSearchResult.setVisibility(View.GONE);
                    noResponse.setVisibility(View.VISIBLE);
                    noResponseMsg.setText(getResources().getString(R.string.search_no_resopnse));
                    resultNumber.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // On failure the error text is shown, and the list and count keep their previous
                // state.
                noResponse.setVisibility(View.VISIBLE);
                noResponseMsg.setText(getResources().getString(R.string.search_error));
            }
        });

    }
}
