/*
 * Loads the user's notifications and news items from panto in the background and shows them in one
 * list that the user can pull to refresh. Each load runs GetNewsListTask first, and its
 * onPostExecute then starts GetNotificationTask, which reads the mNewsInfo field that the first
 * task wrote. GetNotificationTask drops comment-type notifications and wraps each news item as a
 * notification before both are written into mDataList. The adapter holds mDataList and reads it
 * after notifyDataSetChanged. Taps in the list go back through a listener that either opens a
 * single image in SingleMediaActivity or answers a scope invitation.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NewsInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.request.RequestResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the user's notifications merged with news items in one list, newest first when news is
 * present. panto is set by newInstance, or in onCreateView for an instance the system recreates.
 */
public class NotificationFragment extends Fragment {

    private NotificationListViewAdapter mNotificationAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * The adapter is built on this very list object, so the list is only cleared and refilled in
     * place and never reassigned, or the adapter would go on showing the old list.
     */
    private ArrayList<NotificationItem> mDataList = new ArrayList<>();
    private Context mContext;
    /**
     * Written by GetNewsListTask and read by GetNotificationTask; it is null when the last news
     * fetch failed.
     */
    private ArrayList<NewsInfo> mNewsInfo;
    private PantoOperations panto;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept from onCreate because the adapter and the intent in GetSingleMediaTask need it.
        this.mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View notificationView = inflater.inflate(R.layout.layout_notification, null);
        mRefreshLayout = (SwipeRefreshLayout) notificationView.findViewById(R.id.ll_swipe);
        ListView notificationLv = (ListView) notificationView.findViewById(R.id.feedsNotificationsList);
        notificationLv.setEmptyView(notificationView.findViewById(R.id.ll_empty_view));
        // The scroll listener decides whether a downward pull starts a refresh or just scrolls the
        // list.
        notificationLv.setOnScrollListener(mScrollListener);
        mNotificationAdapter = new NotificationListViewAdapter(mDataList, mContext);
        mNotificationAdapter.setNotificationListener(mNotificationListener);
        notificationLv.setAdapter(mNotificationAdapter);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before reloading; GetNotificationTask then replaces the contents of
                // mDataList.
                mDataList.clear();
                mNotificationAdapter.notifyDataSetChanged();
                new GetNewsListTask().execute();
            }
        });
        // An instance that the system recreates has not been through newInstance.
        if (panto == null) {
            try {
                panto = MainApplication.getContext().getConnectionRepository()
                        .findPrimaryConnection(PantoOperations.class).getApi();
            } catch (Exception e) {
            }
        }
        // Loads again each time the view is built, not just the first time.
        new GetNewsListTask().execute();
        return notificationView;
    }

    /**
     * Sets panto straight on the new object rather than through fragment arguments, so an instance
     * the system rebuilds comes without it.
     */
    public static NotificationFragment newInstance( PantoOperations mPantoOperations) {
        NotificationFragment mFragment = new NotificationFragment();
        mFragment.panto = mPantoOperations;
        return mFragment;

    }

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // When firstVisibleItem is 0 this looks up the first child view, so refresh is on only
            // while the list sits at the very top. For example, with firstVisibleItem 3 it is
            // turned off.
            View firstView = view.getChildAt(firstVisibleItem);
            if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                mRefreshLayout.setEnabled(true);
            } else {
                mRefreshLayout.setEnabled(false);
            }

        }
    };

    /**
     * Each callback starts a new background task, so several taps can run several requests at
     * once.
     */
    private NotificationListViewAdapter.OnNotificationListener mNotificationListener = new NotificationListViewAdapter.OnNotificationListener() {
        @Override
        public void getSingleMediaDetails(long mediaId) {
            new GetSingleMediaTask().execute(mediaId);
        }

        @Override
        public void responseToScopeInvitation(long scopeId, RequestResponse response) {
            new ResponseToScopeInvitationTask(scopeId, response).execute();
        }
    };

    /**
     * Does nothing before onCreateView has built the adapter, or when given null. Otherwise it
     * copies the given items into the list the adapter shows.
     */
    public void updateData(ArrayList<NotificationItem> dataList) {
        if (mNotificationAdapter != null && dataList != null) {
            mDataList.clear();
            mDataList.addAll(dataList);
            mNotificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs first in each load; its result is needed before the merge in GetNotificationTask can be
     * done.
     */
    private class GetNewsListTask extends AsyncTask<Void, Void, ArrayList<NewsInfo>> {
        @Override
        protected ArrayList<NewsInfo> doInBackground(Void... voids) {
            ArrayList<NewsInfo> newsInfos;
            try {
                // Any exception, including a null panto, turns into a null result rather than a
                // crash.
                newsInfos = panto.getNewsInfos(0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
                newsInfos = null;
            }
            return newsInfos;
        }

        @Override
        protected void onPostExecute(ArrayList<NewsInfo> newsInfos) {
            super.onPostExecute(newsInfos);
            // A null result is stored as well, and the notification fetch starts either way, so a
            // failed news call only leaves out news.
            mNewsInfo = newsInfos;
            new GetNotificationTask().execute();
        }
    }

    private class GetNotificationTask extends AsyncTask<Void, Void, List<NotificationItem>> {


        protected List<NotificationItem> doInBackground(Void... params) {
            List<NotificationItem> notificationItems;
            try {
                notificationItems = panto.getNotifications(0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
                notificationItems = null;
            }
            return notificationItems;
        }

        @Override
        protected void onPostExecute(List<NotificationItem> result) {
            // Stops the refresh spinner whether or not the fetch worked.
            mRefreshLayout.setRefreshing(false);
            // On a failed fetch the list keeps its current contents, which a pull-to-refresh has
            // already cleared.
            if (result != null) {
                ArrayList<NotificationItem> notificationData = new ArrayList<>();
                for (NotificationItem item : result) {
                    // Leaves out the five comment notification types and keeps every other type.
                    if (!(item.getType() == com.jalnotix.shared.dto.NotificationType.COMMENT
                            || item.getType() == com.jalnotix.shared.dto.NotificationType.COMMENT_SCOPE
                            || item.getType() == com.jalnotix.shared.dto.NotificationType.COMMENT_MIXED
                            || item.getType() == com.jalnotix.shared.dto.NotificationType.COMMENT_EVENT
                            || item.getType() == com.jalnotix.shared.dto.NotificationType.COMMENT_OTHER)) {
                        notificationData.add(item);
                    }
                }
                // With no news, notifications keep the order the server sent and are not sorted.
                if (mNewsInfo != null ) {
                    ArrayList<NotificationItem> newsItemList = new ArrayList<>();
                    for (NewsInfo info : mNewsInfo) {
                        // Each news item becomes an EXTRA_NEWS entry. The caption goes into
                        // comment, content into data, and publishTime into creation time. The read
                        // flag becomes userCount 1 or 0.
                        NotificationItem item = new NotificationItem();
                        item.setId(info.id);
                        item.setType(com.jalnotix.shared.dto.NotificationType.EXTRA_NEWS);
                        item.setComment(info.caption);
                        item.setData(info.content);
                        item.setCreationTime(info.publishTime);
                        item.setUserCount(info.counts.read ? 1 : 0);
                        newsItemList.add(item);
                    }
                    notificationData.addAll(newsItemList);
                    // Sorts by creation time in milliseconds, newest first. For times 2000 and
                    // 1000, compare returns -1, so the 2000 item comes first. Equal times return
                    // 0, and Collections.sort is stable, so an equal notification stays ahead of
                    // the news item added after it.
                    Collections.sort(notificationData, new Comparator<NotificationItem>() {
                        @Override
                        public int compare(NotificationItem lhs, NotificationItem rhs) {
                            return lhs.getCreationTime().getTime() > rhs.getCreationTime().getTime() ? -1 : (lhs.getCreationTime().getTime() < rhs.getCreationTime().getTime()) ? 1 : 0;
                        }
                    });
                }
                    // Only reached when the notification fetch worked, so the old contents are
                    // replaced only by a full new result.
                    mDataList.clear();
                    mDataList.addAll(notificationData);
                    mNotificationAdapter.notifyDataSetChanged();

                }

            }
        }

    private class GetSingleMediaTask extends AsyncTask<Long, Void, ImageInfo> {

        /**
         * ids[0] is the mediaId handed to execute. It stays null when the call throws, and then no
         * screen opens.
         */
        protected ImageInfo doInBackground(Long... ids) {
            ImageInfo image = null;
            try {
                image = panto.getImage(ids[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        protected void onPostExecute(ImageInfo mediaDetails) {
            if (mediaDetails != null) {
                // SingleMediaActivity receives a one-item list of the fetched image with position
                // 0, along with that image's id.
                Intent intent = new Intent();
                intent.setClass(mContext, SingleMediaActivity.class);
                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                intent.putExtra("MediaSearchId", mediaDetails.getId());
                intent.putExtra("Position", 0);
                ArrayList<ImageInfo> medium = new ArrayList<>();
                medium.add(mediaDetails);
                intent.putExtra("MediaDetailsSerialized", medium);
                startActivity(intent);
            }
        }
    }


    /**
     * scopeId and response come in through the constructor, and execute is called with no
     * arguments.
     */
    private class ResponseToScopeInvitationTask extends AsyncTask<Long, Void, Boolean> {

        private long scopeId;
        private RequestResponse response;

        ResponseToScopeInvitationTask(long scopeId, RequestResponse response) {
            this.scopeId = scopeId;
            this.response = response;
        }

        protected Boolean doInBackground(Long... ids) {
            // Stays false when the call throws, so a failure looks the same as a false answer from
            // the server.
            Boolean result = false;
            try {
                result = panto.respondToScopeInvitation(scopeId, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean scope) {
            if (scope != null && scope.equals(true)) {
                // TODO What to do?
            }
        }
    }
}
