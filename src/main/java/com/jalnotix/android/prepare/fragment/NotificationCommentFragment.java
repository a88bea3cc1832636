/*
 * Lists comment notifications. Each load calls getNotifications(0, 1000) in a background
 * AsyncTask, keeps only the five comment types and replaces the contents of mDataList, the list
 * the adapter was built on. Loads run when the view is created and on pull-to-refresh. Refresh is
 * enabled only while the list sits at its top. updateData lets a caller push a list in directly
 * once the adapter exists.
 */
package com.jalnotix.android.prepare.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.feed.NotificationListViewAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.NotificationType;

import java.util.ArrayList;
import java.util.List;

public class NotificationCommentFragment extends Fragment {
    private NotificationListViewAdapter mCommentAdapter;
    private PantoOperations panto;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The adapter is given this instance and it is only changed in place, never reassigned, so
     * notifyDataSetChanged always refers to the data shown.
     */
    private ArrayList<NotificationItem> mDataList = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View commentView = inflater.inflate(R.layout.layout_comment_notification,null);
        mRefreshLayout = (SwipeRefreshLayout) commentView.findViewById(R.id.ll_swipe);
        ListView mListView = (ListView) commentView.findViewById(R.id.feedsNotificationsList);
        mListView.setEmptyView(commentView.findViewById(R.id.ll_empty_view));
        mCommentAdapter = new NotificationListViewAdapter(mDataList,getActivity());
        mListView.setAdapter(mCommentAdapter);
        mListView.setOnScrollListener(mScrollListener);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears before reloading; onPostExecute then replaces the contents of mDataList.
                mDataList.clear();
                mCommentAdapter.notifyDataSetChanged();
                // The spinner started by the swipe is stopped in onPostExecute, whether or not the
                // load succeeded.
                new GetNotificationTask().execute();
            }
        });
        // An instance that the system recreates has not been through newInstance.
        if (panto == null) {
            // If the lookup throws, panto stays null; the task's call then fails inside its try
            // block and returns null, so the list stays empty.
            try {
                panto = MainApplication.getContext().getConnectionRepository()
                        .findPrimaryConnection(PantoOperations.class).getApi();
            } catch (Exception e) {
            }
        }
        new GetNotificationTask().execute();
        return commentView;
    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // getChildAt counts from the first visible child, and this child is used only when
            // firstVisibleItem is 0, where it is the top row.
            View firstView = view.getChildAt(firstVisibleItem);
            // Refresh is allowed only when the first row is flush with the top or the list has no
            // rows, e.g. scrolled to row 3 it is disabled, so a downward scroll moves the list
            // instead of refreshing.
            if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                mRefreshLayout.setEnabled(true);
            } else {
                mRefreshLayout.setEnabled(false);
            }
        }
    };

    public static NotificationCommentFragment newInstance(PantoOperations mPantoOperations) {
        // panto is set here, not through arguments. An instance the system recreates takes the
        // signed-in connection's in onCreateView.
        NotificationCommentFragment mFragment = new NotificationCommentFragment();
        mFragment.panto = mPantoOperations;
        return mFragment;
    }

    /**
     * Ignored before onCreateView has built the adapter or when dataList is null. The items are
     * copied into mDataList, so later changes to the caller's list do not show.
     */
    public void updateData(ArrayList<NotificationItem> dataList){
        if (mCommentAdapter != null && dataList != null){
            mDataList.clear();
            mDataList.addAll(dataList);
            mCommentAdapter.notifyDataSetChanged();
        }
    }

    private class GetNotificationTask extends AsyncTask<Void, Void, List<NotificationItem>>{

        @Override
        protected List<NotificationItem> doInBackground(Void... params) {
            List<NotificationItem> notifications;
            try {
                // Any exception from the call is printed and turned into a null result, which
                // onPostExecute treats as "leave the list as it is".
                notifications = panto.getNotifications(0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
                notifications = null;
            }
            return notifications;
        }

        @Override
        protected void onPostExecute(List<NotificationItem> notificationItems) {
            // The spinner is stopped before the null check so it also ends when the load failed.
            mRefreshLayout.setRefreshing(false);
            if (notificationItems!=null) {
                ArrayList<NotificationItem> commentData = new ArrayList<>();
                for (NotificationItem item : notificationItems) {
                    // Only COMMENT, COMMENT_SCOPE, COMMENT_MIXED, COMMENT_EVENT and COMMENT_OTHER
                    // pass; every other type of the fetched batch is dropped.
                    if (item.getType() == NotificationType.COMMENT || item.getType() == NotificationType.COMMENT_SCOPE || item.getType() == NotificationType.COMMENT_MIXED || item.getType() == NotificationType.COMMENT_EVENT || item.getType() == NotificationType.COMMENT_OTHER) {
                        commentData.add(item);
                    }
                }
                mDataList.clear();
                mDataList.addAll(commentData);
                mCommentAdapter.notifyDataSetChanged();
            }
        }
    }
}
