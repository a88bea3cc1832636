/*
 * Shows a discovery screen with hot topics, groups, recommended users, feature cards, clickable
 * scope tags and a rotating recommendation line, all filled from a single FoundResponse. On view
 * creation it first draws the last response cached in SharedPreferences as JSON, then fetches a
 * fresh one in GetFindDataTask. updateFindData hands each response to initDate, which refills the
 * shared lists the adapters were built on and rebuilds the tags and the rotating line. Clicks
 * start other activities with ids or objects as extras. Follow clicks change the user model at
 * once and run FollowUserTask, which puts the old state back when the call fails.
 */
package com.jalnotix.android.activity.find.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.adapter.FindItRecyclerViewAdapter;
import com.jalnotix.android.activity.find.adapter.HotTopicRecyclerViewAdapter;
import com.jalnotix.android.activity.find.layoutmanager.FullyLinearLayoutManager;
import com.jalnotix.android.activity.find.utils.FontDisplayUtil;
import com.jalnotix.android.activity.find.widget.SpacesItemDecoration;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.prepare.activity.FeatureListActivity;
import com.jalnotix.android.prepare.activity.HotTopicAllActivity;
import com.jalnotix.android.prepare.activity.StarGroupActivity;
import com.jalnotix.android.prepare.activity.TopicDetailActivity;
import com.jalnotix.android.prepare.adapter.FindFeatureGridAdapter;
import com.jalnotix.android.prepare.adapter.FindGroupRecyclerAdapter;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.view.AutoVerticalScrollTextView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.FoundItemFeature;
import com.jalnotix.shared.dto.FoundItemGroup;
import com.jalnotix.shared.dto.FoundItemScope;
import com.jalnotix.shared.dto.FoundItemTopic;
import com.jalnotix.shared.dto.FoundItemUser;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.TopSearch;
import com.jalnotix.shared.response.FoundResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Several widgets and runnables reach these fields from the main thread, so views must be bound in
 * onCreateView before any data is applied.
 */
public class FindFragment extends Fragment implements View.OnClickListener {
    private View foundView;
    private Context mContext;
    private PantoOperations mPantoOperations;
    private SwipeRefreshLayout mRefreshLayout;
    /*点击更多热门话题*/
    private ImageView moreHotTopic;
    /**
     * These five lists are passed by reference to the adapters; initDate clears and refills them
     * in place, so replacing a list object would leave its adapter showing stale data.
     */
    private ArrayList<FoundItemTopic> mTopicList = new ArrayList<>();
    private ArrayList<FoundItemUser> mUsersList = new ArrayList<>();
    private ArrayList<FoundItemScope> mScopesList = new ArrayList<>();
    private ArrayList<FoundItemGroup> mGroupList = new ArrayList<>();
    private ArrayList<FoundItemFeature> mFeatureList = new ArrayList<>();
    private HotTopicRecyclerViewAdapter hotTopicRecyclerViewAdapter;
    private FindItRecyclerViewAdapter findItRecyclerViewAdapter;
    private FindGroupRecyclerAdapter mGroupAdapter;
    private FindFeatureGridAdapter mFeatureAdapter;
    private RecyclerView rvHotTopic;
    private ImageView image;
    private TextView mSearchEt;
    private TextView text;
    private String recyclerViewType;
    private RecyclerView rvFoundIt;
    private FlowLayout flSearchMost;
    private FoundResponse mFoundResponse;
    private SharedPreferences mSharedPreferences;
    private LinearLayout mFindToSearch;
    /*我随手拿推荐*/
    private AutoVerticalScrollTextView tujiaRecommend;
    /**
     * A tag's background is picked by its index modulo 3 from one of these arrays, depending on
     * the scope's content type.
     */
    private int[] scopeResArray = {R.drawable.shape_item_find_search_most, R.drawable.shape_item_find_search_most_02, R.drawable.shape_item_find_search_most_03};
    private int[] textResArray = {R.drawable.shape_item_find_search_most_04, R.drawable.shape_item_find_search_most_05, R.drawable.shape_item_find_search_most_06};
    private boolean isRuning = true;
    /**
     * Drives the five-second rotation of the recommendation line; the same runnable is removed
     * before each repost and again in onDestroy.
     */
    private Handler mLooperHandler = new Handler();
    /**
     * Counts up without wrapping in mCountDownTask; every read takes it modulo the scope count, so
     * it always maps to a valid index while the list is non-empty.
     */
    private int tujiaRecommendPosition = 0;
    /**
     * For what 111, shows the caption at the current position and then advances, wrapping to 0
     * after the last scope; with 3 scopes the position goes 0, 1, 2, 0.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 111) {
                tujiaRecommend.next();
                tujiaRecommend.setText(mScopesList.get(tujiaRecommendPosition).caption);
                if (tujiaRecommendPosition == mScopesList.size() - 1) {
                    tujiaRecommendPosition = 0;
                } else {
                    tujiaRecommendPosition++;
                }
            }
        }
    };
    private LayoutInflater mInflater;
    /**
     * Increments before reading, so the first tick after initTuJiaRecommend shows item 1; with 3
     * scopes the ticks show items 1, 2, 0, 1. It reposts itself, so it keeps running until its
     * callbacks are removed.
     */
    private Runnable mCountDownTask = new Runnable() {

        @Override
        public void run() {
            tujiaRecommend.next();
            tujiaRecommendPosition = tujiaRecommendPosition + 1;
            tujiaRecommend.setText(mScopesList.get(tujiaRecommendPosition % mScopesList.size()).caption);
            mLooperHandler.postDelayed(mCountDownTask, 5000);
        }
    };
    /**
     * Stays null until a response with a non-empty IMAGE list arrives, so the search click may
     * pass a null extra.
     */
    private TopSearch topSearch;
    /**
     * A pull to refresh runs a new fetch; GetFindDataTask stops the spinner when it finishes.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            getData();
        }
    };
    /**
     * The grid adapter is built on mFeatureList, so the clicked position indexes that same list.
     */
    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent mIntent = new Intent(mContext, FeatureListActivity.class);
            mIntent.putExtra("featureInfo", (Serializable) mFeatureList.get(position));
            startActivity(mIntent);
        }
    };

    /**
     * Captures the context, inflater, API client and the cache file before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mInflater = LayoutInflater.from(mContext);
        // If the connection lookup throws, mPantoOperations stays null; later calls on it then
        // throw inside the tasks' try blocks, so those tasks return null.
        try {
            mPantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSharedPreferences = mContext.getSharedPreferences("lastTimeFindData", Context.MODE_PRIVATE);
    }

    /**
     * Binds the views, builds every adapter on the empty shared lists, applies the cached
     * response, and then starts a network fetch.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        foundView = inflater.inflate(R.layout.fragment_find, container, false);
        mRefreshLayout = (SwipeRefreshLayout) foundView.findViewById(R.id.layout_refresh);
        moreHotTopic = (ImageView) foundView.findViewById(R.id.iv_more_hot_topic);
        moreHotTopic.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSearchEt = (TextView) foundView.findViewById(R.id.et_search);
        foundView.findViewById(R.id.iv_more_group).setOnClickListener(this);

        // These must run before updateFindData, because initDate notifies the adapters and
        // rebuilds the tags that they create.
        initHotTopicRecyclerView();
        initGroupRecyclerView();
        // Builds the tags from mScopesList as it stands when the view is created. initDate
        // calls this again, so newly loaded scopes rebuild the tags.
        initSearchMostData();
        initFoundItRecyclerView();
        initFeatureGridView();
        initTuJiaRecommend();

        // Draws the last saved response at once so the screen is not empty while the fetch is in
        // progress.
        String lastData = mSharedPreferences.getString("LastFindData", null);
        if (lastData != null) {
            FoundResponse lastFindData = new Gson().fromJson(lastData, FoundResponse.class);
            updateFindData(lastFindData);
        }

        // Its result replaces the cached data when it arrives, and only if the fragment is still
        // added.
        getData();

        mFindToSearch = (LinearLayout) foundView.findViewById(R.id.ll_findview_to_search);
        mFindToSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SearchFragmentActivity.class);
                intent.putExtra("topSearch", topSearch);
                startActivity(intent);
            }
        });
        return foundView;
    }

    /**
     * Handles the two "more" icons registered in onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more_hot_topic:
                Intent intent = new Intent(mContext, HotTopicAllActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_more_group:
                Intent intent1 = new Intent(mContext, StarGroupActivity.class);
                // The group list screen receives its title as a string extra.
                intent1.putExtra("title", getResources().getString(R.string.hot_group));
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the rotating line and restarts its loop for the current mScopesList; initDate calls it
     * after each reload.
     */
    private void initTuJiaRecommend() {
        tujiaRecommend = (AutoVerticalScrollTextView) foundView.findViewById(R.id.tv_tujia_recommend);
        tujiaRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to open before any recommendation has been loaded
                if (mScopesList.size() > 0) {
                    searchItemClick(mScopesList.get(tujiaRecommendPosition % mScopesList.size()));
                }
            }
        });
        // Clears any pending tick first, so repeated reloads never leave two loops running.
        mLooperHandler.removeCallbacks(mCountDownTask);
        if (mScopesList.size() > 0) {
            tujiaRecommend.setText(mScopesList.get(0).caption);
            tujiaRecommendPosition = 0;
            // The loop starts only when there is at least one scope; the runnable takes the size
            // modulo, which would fail on an empty list.
            mLooperHandler.postDelayed(mCountDownTask, 5000);
        }
    }

    /**
     * Stops the self-reposting rotation so it no longer runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLooperHandler != null) {
            mLooperHandler.removeCallbacks(mCountDownTask);
        }
    }

    /**
     * Each call starts a new task; results are applied in whatever order the tasks finish.
     */
    public void getData() {
        new GetFindDataTask().execute();
    }

    /**
     * Does nothing while mFoundResponse is null. Groups and features are optional in the response,
     * but topics, users and scopes are added without a null check.
     */
    public void initDate() {
        if (mFoundResponse != null) {
            mTopicList.clear();
            mUsersList.clear();
            mScopesList.clear();
            mGroupList.clear();
            mFeatureList.clear();
            if (mFoundResponse.groups != null) {
                mGroupList.addAll(mFoundResponse.groups);
                mGroupAdapter.notifyDataSetChanged();
            }
            if (mFoundResponse.features != null) {
                mFeatureList.addAll(mFoundResponse.features);
                mFeatureAdapter.notifyDataSetChanged();
            }
            // Topic, user and scope adapters are notified only after every list has been refilled.
            mTopicList.addAll(mFoundResponse.topics);
            mUsersList.addAll(mFoundResponse.users);
            mScopesList.addAll(mFoundResponse.scopes);
            hotTopicRecyclerViewAdapter.notifyDataSetChanged();
            findItRecyclerViewAdapter.notifyDataSetChanged();
            // The tags and the rotating line are not adapter-backed, so they are rebuilt from
            // mScopesList here.
            initSearchMostData();
            initTuJiaRecommend();
        }
    }

    /**
     * The vertical topic list uses FullyLinearLayoutManager, and a click opens the topic by its
     * id.
     */
    private void initHotTopicRecyclerView() {
        rvHotTopic = (RecyclerView) foundView.findViewById(R.id.recyclerview_hot_topic);
        rvHotTopic.setLayoutManager(new FullyLinearLayoutManager(mContext, LinearLayout.VERTICAL, false));
        rvHotTopic.setHasFixedSize(true);
        // Turning off saved state means the list is rebuilt from mTopicList rather than restored.
        rvHotTopic.setSaveEnabled(false);
        //设置适配器
        hotTopicRecyclerViewAdapter = new HotTopicRecyclerViewAdapter(mTopicList, mContext);
        rvHotTopic.setAdapter(hotTopicRecyclerViewAdapter);
        recyclerViewType = "hotTopic";
        // The "hotTopic" type and 22 tell SpacesItemDecoration which spacing to apply to this
        // list.
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(0, 0, 22, 0, recyclerViewType);
        rvHotTopic.addItemDecoration(spacesItemDecoration);
        hotTopicRecyclerViewAdapter.setOnItemClickListener(new HotTopicRecyclerViewAdapter.onRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, FoundItemTopic data) {
                topicItemClick(data.id);
            }
        });
    }

    /**
     * Same vertical list setup as the topics, backed by mGroupList; this method sets no click
     * listener.
     */
    private void initGroupRecyclerView() {
        RecyclerView mGroupView = (RecyclerView) foundView.findViewById(R.id.rv_group);
        mGroupView.setLayoutManager(new FullyLinearLayoutManager(mContext, LinearLayout.VERTICAL, false));
        mGroupView.setHasFixedSize(true);
        mGroupView.setSaveEnabled(false);
        //设置适配器
        mGroupAdapter = new FindGroupRecyclerAdapter(mContext, mGroupList);
        mGroupView.setAdapter(mGroupAdapter);
        recyclerViewType = "hotTopic";
    }

    /**
     * A horizontal user strip whose item listener checks which child was clicked, by view id.
     */
    private void initFoundItRecyclerView() {
        rvFoundIt = (RecyclerView) foundView.findViewById(R.id.recyclerview_found_it);
        rvFoundIt.setLayoutManager(new FullyLinearLayoutManager(mContext, LinearLayout.HORIZONTAL, false));
        rvFoundIt.setHasFixedSize(true);
        //设置适配器
        findItRecyclerViewAdapter = new FindItRecyclerViewAdapter(mUsersList, mContext);
        rvFoundIt.setAdapter(findItRecyclerViewAdapter);
        recyclerViewType = "foundIt";
        // The horizontal strip uses the "foundIt" type with 22 passed as the first spacing value.
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(22, 0, 0, 0, recyclerViewType);
        rvFoundIt.addItemDecoration(spacesItemDecoration);
        findItRecyclerViewAdapter.setOnItemClickListener(new FindItRecyclerViewAdapter.onRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, FoundItemUser data) {
                // The FoundItemUser comes from the clicked view's tag, not from the callback
                // argument.
                int id = view.getId();
                FoundItemUser user = (FoundItemUser) view.getTag();
                switch (id) {
                    case R.id.ll_find_it_avatar:
                        userAvatarClick(user.id);
                        break;
                    case R.id.ll_found_it_follow:
                        followClicked(user.id, user.following, view);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The feature grid uses mItemClick, which passes the clicked feature to FeatureListActivity.
     */
    private void initFeatureGridView() {
        GridView mFeatureView = (GridView) foundView.findViewById(R.id.gv_feature);
        mFeatureAdapter = new FindFeatureGridAdapter(mContext, mFeatureList);
        mFeatureView.setAdapter(mFeatureAdapter);
        mFeatureView.setOnItemClickListener(mItemClick);
    }

    /**
     * Clears and rebuilds one tag per scope, so calling it again never duplicates tags.
     */
    private void initSearchMostData() {
        FlowLayout.LayoutParams flowTagLP = new FlowLayout.LayoutParams(
                FontDisplayUtil.dip2px(mContext, 10), FontDisplayUtil.dip2px(mContext, 8));
        flSearchMost = (FlowLayout) foundView.findViewById(R.id.flowlayout_search_most);
        // Removing old tags first matters because this runs both at view creation and after each
        // reload.
        flSearchMost.removeAllViews();
        if (mScopesList.size() > 0) {
            for (int i = 0; i < mScopesList.size(); i++) {
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FontDisplayUtil.dip2px(mContext, 26)));
                textView.setText(mScopesList.get(i).caption);
                textView.setTextSize(FontDisplayUtil.sp2px(mContext, 4));
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setPadding(FontDisplayUtil.dip2px(mContext, 10), FontDisplayUtil.dip2px(mContext, 3), FontDisplayUtil.dip2px(mContext, 10), FontDisplayUtil.dip2px(mContext, 3));
                // The tag stores the list index, which the click listener reads back to find its
                // scope.
                textView.setTag(i);
                // MIXED scopes use the second drawable set; for i = 4 the index is 1, giving
                // shape_item_find_search_most_05 or _02.
                if ("MIXED".equals(mScopesList.get(i).contentType)) {
                    textView.setBackgroundResource(textResArray[i % 3]);
                } else {
                    textView.setBackgroundResource(scopeResArray[i % 3]);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchItemClick(mScopesList.get((Integer) v.getTag()));
                    }
                });
                // Each tag is added with the shared flowTagLP, built from 10dp and 8dp.
                flSearchMost.addView(textView, flowTagLP);
            }
        }
    }

    /**
     * Logs the click, then opens the topic detail screen with the id as a long extra.
     */
    private void topicItemClick(long topicId) {
        UmengClickUtils.findTopicClick(mContext, topicId);
        Intent mIntent = new Intent(mContext, TopicDetailActivity.class);
        mIntent.putExtra("topicId", topicId);
        mContext.startActivity(mIntent);
    }

    /**
     * Logs an avatar click, then opens the user's profile with the id under "UserId".
     */
    private void userAvatarClick(long userId) {
        UmengClickUtils.findUserClick(mContext, "avatar_click");
        Intent mAvatarIntent = new Intent(mContext, MeActivity.class);
        mAvatarIntent.putExtra("UserId", userId);
        mContext.startActivity(mAvatarIntent);
    }

    /**
     * A null scope is ignored. Otherwise its id, URL and content type are copied into a new Scope,
     * which is sent along with its id as a separate extra.
     */
    private void searchItemClick(FoundItemScope itemScope) {
        if (itemScope != null) {
            UmengClickUtils.findSeeClick(mContext);
            Scope scope = new Scope();
            scope.setId(itemScope.id);
            scope.setH5Url(itemScope.url);
            scope.contentType = itemScope.contentType;
            Intent intent = new Intent(mContext, ScopeMineActivity.class);
            intent.putExtra("Scope", scope);
            intent.putExtra("ScopeId", scope.getId());
            mContext.startActivity(intent);
        }
    }

    /**
     * Following updates the text, background and model at once, before the server replies.
     * Unfollowing asks for confirmation first and changes them only when the user confirms. The
     * model is restored and the list redrawn only when the server call fails.
     */
    private void followClicked(final long mUserId, boolean isFollowed, final View view) {
        // The view is the follow button, and its tag holds the same FoundItemUser object that sits
        // in mUsersList, so setting following here changes the list entry.
        final FoundItemUser foundItemUser = (FoundItemUser) view.getTag();
        // Kept in a field so the dialog's click listener can reach the label after this method
        // returns.
        text = (TextView) view.findViewById(R.id.tv_found_it_follow);
        UmengClickUtils.findUserClick(mContext, "follow_click");
        if (isFollowed) {
            // Unfollowing first opens a bottom sheet style dialog; the positive button's label is
            // set from me_other_activity_following.
            final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = mInflater.inflate(R.layout.dialog_common_positive_negative, null);
            TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
            TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
            delete.setText(getResources().getString(R.string.me_other_activity_following));
            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the button to unfollowed and starts the task with false; a failure
                    // later sets following back to true.
                    text.setText(R.string.attention);
                    view.setBackgroundResource(R.drawable.shape_item_find_it_unchecked);
                    foundItemUser.following = false;
                    dialog.dismiss();
                    new FollowUserTask(mUserId, false).execute();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Width, height and bottom gravity are copied into new params and applied after show,
            // with a transparent background so only the inflated layout is visible.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } else {
            // Following starts the request without a dialog; the label and model change right
            // away.
            new FollowUserTask(mUserId, true).execute();
            text.setText(R.string.attentioned);
            foundItemUser.following = true;
            view.setBackgroundResource(R.drawable.shape_item_find_it_checked);
        }
    }

    /**
     * Picks a random search hint, then stores the response and spreads it over the lists and
     * views.
     */
    private void updateFindData(FoundResponse foundResponse) {
        if (foundResponse.topSearches != null && foundResponse.topSearches.IMAGE.size() > 0) {
            topSearch = foundResponse.topSearches;
            // Math.random() times the size, truncated, gives an index from 0 to size - 1; with 4
            // entries and 0.9 it picks index 3.
            String randomSearch = String.format(getResources().getString(R.string.format_search), foundResponse.topSearches.IMAGE.get((int) (Math.random() * foundResponse.topSearches.IMAGE.size())));
            mSearchEt.setText(randomSearch);
        }
        // The new response always replaces the old one; initDate then reads only mFoundResponse.
        if (mFoundResponse != null) {
            mFoundResponse = null;
        }
        mFoundResponse = foundResponse;
        initDate();
    }

    /**
     * Fetches the discovery data off the main thread and returns null on any exception, including
     * a missing API client.
     */
    private class GetFindDataTask extends AsyncTask<Void, Void, FoundResponse> {
        @Override
        protected FoundResponse doInBackground(Void... params) {
            FoundResponse foundData = null;
            try {
                foundData = mPantoOperations.getFoundData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return foundData;
        }

        @Override
        protected void onPostExecute(FoundResponse foundResponse) {
            super.onPostExecute(foundResponse);
            // Skips all view and resource work once the fragment is detached, because getResources
            // would throw then.
            if (FindFragment.this.isAdded()){
                if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
                // A null result leaves the current data and the cache as they are; only a
                // successful response is saved.
                if (foundResponse != null) {
                    updateFindData(foundResponse);
                    // commit writes synchronously, so the next onCreateView can read this JSON as
                    // the cached response.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    String data = new Gson().toJson(foundResponse);
                    editor.putString("LastFindData", data);
                    editor.commit();
                }
            }

        }
    }

    /**
     * Runs a follow or unfollow call for one user id; the view has already been changed by
     * followClicked.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {

        private long userId;
        private boolean isFollowing;

        FollowUserTask(long userId, boolean isFollowing) {
            this.userId = userId;
            this.isFollowing = isFollowing;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A null from the server or an exception both reach onPostExecute as null, which
                // is treated as failure.
                return isFollowing ? mPantoOperations.follow(userId) : mPantoOperations.unfollow(userId);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On failure, every user with this id goes back to the opposite of the requested
            // state, and the strip is redrawn from the model to undo the immediate change.
            if (result == null) {
                for (FoundItemUser user : mUsersList) {
                    if (user.id == userId) {
                        user.following = !isFollowing;
                    }
                }
                findItRecyclerViewAdapter.notifyDataSetChanged();
            }
            if (result != null) {
                if (result.equals(true)) {

                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
