/*
 * Shows a user's notifications on two tabbed pages: comment notifications, which can be swiped to
 * reveal a reply action, and all other notifications mixed with news entries. A refresh first
 * fetches the news list in the background, then requests page 0 of notifications. The result
 * callback splits the items by type, fills both adapters, re-arms the scroll listeners and stops
 * the refresh spinner. Replying works in steps: the swipe menu stores the chosen comment and shows
 * the input box, then the reply button launches a background post. The static service and page
 * size must be set through newInstance before the view is created.
 */
package com.jalnotix.android.activity.feed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetNotificationsAsyncTaskCallback;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenu;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuCreator;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuItem;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuListView;
import com.jalnotix.android.prepare.adapter.PagerViewAdapter;
import com.jalnotix.android.prepare.view.ForbidViewPager;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.NewsInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.NotificationType;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationFragment extends Fragment implements
    PantoGetNotificationsAsyncTaskCallback {

  public static String TAG = NotificationFragment.class
      .getSimpleName();


  /**
   * Static, so it is shared by every instance and replaced by each newInstance call; onCreateView
   * and both background tasks depend on it being set first.
   */
  private static PantoOperations pantoOperations;
  private static PantoAsyncTasks pantoAsyncTasks;
  private long mCurrentUserId;
  private ImageLoader mImageLoader;
  private EndlessScrollListener mCommentScrollListener;
  private EndlessScrollListener mNotificationScrollListener;
  private NotificationListViewAdapter commentAdapter;
  private NotificationListViewAdapter notificationAdapter;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Page size for every notification request; it is set only by newInstance.
   */
  private static int mPageSize;
  private SwipeMenuListView mListView;
  private Context mContext;
  private FeedNotificationType mFeedNotiType;
  private ViewPager mPager;
  /**
   * The latest result of GetNewsListTask; it is null when that fetch failed, and then no news
   * entries are merged into the notification page.
   */
  private ArrayList<NewsInfo> mNewsInfo;
  private EditText mEditText;
  private LinearLayout editContainer;

  /**
   * Set by the swipe menu; the reply button will not post while it is null.
   */
  private NotificationItem mSelectItem;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.feed_notification_fragment, container, false);
    // A failure here is swallowed, which leaves pantoAsyncTasks as it was; getNotifications then
    // skips the request if it is null.
    try {
      pantoAsyncTasks = new PantoAsyncTasks(pantoOperations);
    } catch (Exception e) {

    }
    mContext = container.getContext();
    // The hosting activity must be an AsyncAppCompatActivity; this user id is sent with each
    // notification request.
    mCurrentUserId = ((AsyncAppCompatActivity) getActivity()).getScopeUserSharedPreference()
        .getUserId();
    mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());
    // Both adapters start empty and are filled only by onGetNotificationsAsyncTaskFinished.
    commentAdapter = new NotificationListViewAdapter( new ArrayList<NotificationItem>(),
        getActivity());
    notificationAdapter = new NotificationListViewAdapter(new ArrayList<NotificationItem>(),
        getActivity());
    mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.me_scope_swiperefresh);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
    mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(100,
        v.getContext()));
    // Inflated without a parent because the pager adapter, not this layout, places it as a page.
    View commentView = inflater.inflate(R.layout.layout_comment_notification, null);
    mListView = (SwipeMenuListView) commentView
        .findViewById(R.id.feedsNotificationsList);
    mListView.setEmptyView(commentView.findViewById(R.id.ll_empty_view));
    editContainer = (LinearLayout) v.findViewById(R.id.ll_container);
    mEditText = (EditText) v.findViewById(R.id.et_reply);
    // Blank input (after trimming) is rejected with a toast; otherwise the input box and keyboard
    // are hidden before posting.
    v.findViewById(R.id.tv_reply).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        if(TextUtils.isEmpty(mEditText.getText().toString().trim())){
          Toast.makeText(mContext,R.string.empty_comment,Toast.LENGTH_SHORT).show();
          return;
        }
        editContainer.setVisibility(View.GONE);
        hideSoftKeyboard();
        if(mSelectItem != null) {
          // The untrimmed text is sent, so leading or trailing spaces are kept in the reply.
          new PostCommentTask()
              .execute(new String[]{mEditText.getText().toString()});
        }
      }
    });
    mFeedNotiType = FeedNotificationType.NOTIFICATION;

    // step 1. create a MenuCreator
    SwipeMenuCreator creator = new SwipeMenuCreator() {

      @Override
      public void create(SwipeMenu menu, int position) {
        // Each row gets exactly one menu item, so the only index the click listener ever sees is
        // 0.
        SwipeMenuItem replyItem = new SwipeMenuItem(
            getActivity());
        // set item background
        replyItem.setBackground(new ColorDrawable(Color.parseColor("#bababa")));
        // set item width
        replyItem.setWidth(ScopeUtils.convertDpToPixel(60, getActivity()));
        // set item title
        replyItem.setTitle(R.string.reply);
        // set item title fontsize
        replyItem.setTitleSize(14);
        // set item title font color
        replyItem.setTitleColor(Color.WHITE);
        // add to menu
        menu.addMenuItem(replyItem);
      }
    };
    // set creator
    mListView.setMenuCreator(creator);

    // step 2. listener item click event
    mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index){
          case 0:
            // The position is looked up in commentAdapter because this menu belongs to the comment
            // list only.
            NotificationItem item = (NotificationItem) commentAdapter.getItem(position);
            if(item !=null) {
              mSelectItem = item;
              editContainer.setVisibility(View.VISIBLE);
              // The hint names the sender of the selected comment, so getSender() must be non-null
              // for items in this list.
              mEditText.setHint(String.format(getString(R.string.format_reply_hint),mSelectItem.getSender().getName()));
              mEditText.requestFocus();
            }
            break;
        }

        return false;
      }
    });
    mListView.setAdapter(commentAdapter);

    mCommentScrollListener = new EndlessScrollListener() {

      // Only clears the ready flag; onGetNotificationsAsyncTaskFinished sets it back when a result
      // arrives.
      @Override
      public void onLoadMoreAppend(int page, int totalItemsCount) {
        if (mCommentScrollListener != null) {
          mCommentScrollListener.setReady(false);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        super.onScroll(view,firstVisibleItem, visibleItemCount, totalItemCount);
        // Only the list on the current page (index 0 here) may toggle pull-to-refresh, so the
        // hidden list cannot override the visible one.
        if(mPager == null || mPager.getCurrentItem() == 0) {
          View firstView = view.getChildAt(firstVisibleItem);
          // Refresh is enabled only at the very top; for example, firstVisibleItem 0 with a top of
          // 0 enables it, but a top of -5 (scrolled 5 px) disables it.
          if (firstVisibleItem == 0
                  && (firstView == null || firstView.getTop() == 0)) {
            mSwipeRefreshLayout.setEnabled(true);
          } else {
            mSwipeRefreshLayout.setEnabled(false);
          }
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses during a fling and resumes in any other scroll state, which keeps
        // fast scrolling smooth.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.pause();
          }
        } else {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.resume();
          }
        }
      }

      @Override
      public void onLoadMoreInsert(int page, int totalItemsCount) {

      }
    };

    // Same behaviour as the comment listener, but it acts only when page 1 is current.
    mNotificationScrollListener = new EndlessScrollListener() {

      @Override
      public void onLoadMoreAppend(int page, int totalItemsCount) {
        if (mNotificationScrollListener != null) {
          mNotificationScrollListener.setReady(false);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        super.onScroll(view,firstVisibleItem, visibleItemCount, totalItemCount);
        if(mPager == null || mPager.getCurrentItem() == 1) {
          View firstView = view.getChildAt(firstVisibleItem);
          if (firstVisibleItem == 0
                  && (firstView == null || firstView.getTop() == 0)) {
            mSwipeRefreshLayout.setEnabled(true);
          } else {
            mSwipeRefreshLayout.setEnabled(false);
          }
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.pause();
          }
        } else {
          if (mImageLoader != null && mImageLoader.isInited()) {
            mImageLoader.resume();
          }
        }
      }

      @Override
      public void onLoadMoreInsert(int page, int totalItemsCount) {

      }
    };

    // Runs only after both scroll listeners exist, because the result callback and
    // onRefreshComplete dereference them.
    initiateRefresh();

    // A pull repeats the whole sequence, fetching the news first and then notification page 0.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        initiateRefresh();
      }
    });
    mListView.setOnScrollListener(mCommentScrollListener);

    View notificationView = inflater.inflate(R.layout.layout_notification,null);
    ListView notificationLv = (ListView) notificationView.findViewById(R.id.feedsNotificationsList);
    notificationLv.setEmptyView(notificationView.findViewById(R.id.ll_empty_view));
    notificationLv.setAdapter(notificationAdapter);
    notificationLv.setOnScrollListener(mNotificationScrollListener);
    // The list order fixes the page indices: 0 for comments and 1 for notifications, matching the
    // checks in both onScroll methods.
    ArrayList<View> dataList = new ArrayList<>();
    dataList.add(commentView);
    dataList.add(notificationView);
    String[] tabString = getResources().getStringArray(R.array.tab_notification);

    mPager = (ViewPager) v.findViewById(R.id.vp_notification);
    ((ForbidViewPager)mPager).setForbid(true);
    mPager.setAdapter(new PagerViewAdapter(dataList,tabString));
    TabLayout tabLayout = (TabLayout) v.findViewById(R.id.feed_notification_tabs);
    tabLayout.setupWithViewPager(mPager);
    return v;
  }


  /**
   * Writes the service and page size into static fields, so the last call wins for all instances.
   */
  public static NotificationFragment newInstance(PantoOperations panto, int pageSize, String text) {
    pantoOperations = panto;
    mPageSize = pageSize;
    NotificationFragment f = new NotificationFragment();
    Bundle b = new Bundle();
    b.putString("msg", text);
    f.setArguments(b);
    return f;
  }

  /**
   * Uses the reply field's window token, so it works while that field is attached.
   */
  private void hideSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
  }

  private void showSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
  }


  @Override
  public void onGetNotificationsAsyncTaskFinished(List<NotificationItem> notificationItems, int pageNo,
      boolean isLiveData) {

    // Page 0 means a fresh load, so both lists are emptied before the new data is added.
    if(pageNo == 0){
      if (commentAdapter != null) {
        commentAdapter.clear();
        notificationAdapter.clear();
      }
    }

    // A null or empty result adds nothing, but the listeners are still re-armed and the spinner
    // still stops below.
    if (notificationItems != null && !notificationItems.isEmpty() && commentAdapter != null) {
      ArrayList<NotificationItem> commentData = new ArrayList<>();
      ArrayList<NotificationItem> notificationData = new ArrayList<>();
      for(NotificationItem item : notificationItems){
        // These five comment types go to the comment page; every other type, including any
        // unlisted one, goes to the notification page.
        if((item.getType() == NotificationType.COMMENT)||(item.getType() == NotificationType.COMMENT_SCOPE)
                || (item.getType() == NotificationType.COMMENT_MIXED)
                || (item.getType() == NotificationType.COMMENT_EVENT)
                || (item.getType() == NotificationType.COMMENT_OTHER)){
          commentData.add(item);
          continue;
        }
        notificationData.add(item);
      }
      // News entries are converted into EXTRA_NEWS items, with the read flag stored as a user
      // count of 1 or 0, and merged only into the notification page.
      if(mNewsInfo != null ){
        ArrayList<NotificationItem> newsItemList = new ArrayList<>();
        for(NewsInfo info : mNewsInfo){
          NotificationItem item = new NotificationItem();
          item.setId(info.id);
          item.setType(NotificationType.EXTRA_NEWS);
          item.setComment(info.caption);
          item.setData(info.content);
          item.setCreationTime(info.publishTime);
          item.setUserCount(info.counts.read?1:0);
          newsItemList.add(item);
        }
        notificationData.addAll(newsItemList);
        // Only the merged notification list is sorted; the comment list keeps the order in which
        // it arrived.
        Collections.sort(notificationData, new Comparator<NotificationItem>(){

          @Override
          public int compare(NotificationItem lhs, NotificationItem rhs) {
            // Sorts newest first by comparing the longs directly rather than subtracting them,
            // which avoids int overflow; for example, times 5 and 9 order the 9 item first.
            return lhs.getCreationTime().getTime() > rhs.getCreationTime().getTime() ? -1 : (lhs.getCreationTime().getTime() < rhs.getCreationTime().getTime() ) ? 1 : 0;
          }
        });
      }
      commentAdapter.addData(commentData);
      notificationAdapter.addData(notificationData);
    }
    // A null list, which signals a failed request, leaves both ready flags unchanged.
    if (mNotificationScrollListener != null && notificationItems != null) {
      mNotificationScrollListener.setReady(true);
      mCommentScrollListener.setReady(true);
    }
    // Always runs, so a failed or empty load still ends the refresh.
    onRefreshComplete();
  }

  /**
   * Does nothing when pantoAsyncTasks is null; otherwise the result comes back through
   * onGetNotificationsAsyncTaskFinished.
   */
  private void getNotifications(int pageNo, int pageSize) {
    if (pantoAsyncTasks != null) {
      pantoAsyncTasks.getNotifications(this, mContext, pageNo, pageSize, mCurrentUserId);
    }

  }




  /**
   * The news list is loaded first so that mNewsInfo is current when the notification result is
   * merged.
   */
  public void initiateRefresh() {
    new GetNewsListTask().execute();
  }

  /**
   * Clears the loading state on both lists and stops the spinner only if it is showing.
   */
  private void onRefreshComplete() {
    mNotificationScrollListener.setLoading(false);
    mCommentScrollListener.setLoading(false);
    if (mSwipeRefreshLayout.isRefreshing()) {
      mSwipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Fetches up to 1000 news entries from offset 0 off the main thread; after any exception it
   * returns null.
   */
  private class GetNewsListTask extends AsyncTask<Void, Void, ArrayList<NewsInfo>>{

    @Override
    protected ArrayList<NewsInfo> doInBackground(Void... params) {
      ArrayList<NewsInfo> newsInfos = null;
      try {
        newsInfos = pantoOperations.getNewsInfos(0, 1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return newsInfos;
    }

    @Override
    protected void onPostExecute(ArrayList<NewsInfo> newsInfos) {
      super.onPostExecute(newsInfos);
      mNewsInfo = newsInfos;
      // Page 0 is requested even when the news fetch failed, so the notifications still load, just
      // without news.
      getNotifications(0, mPageSize);
    }
  }
  /**
   * Returns the service's result on success or -1 on any failure, and onPostExecute shows the
   * matching toast.
   */
  private class PostCommentTask extends AsyncTask<String, Void, Long> {

    private String comment;
    /**
     * Initialised when the task is constructed on the UI thread, so a later swipe on another row
     * does not change the target.
     */
    private final NotificationItem selectItem = mSelectItem;
    @Override
    protected Long doInBackground(String... params) {
      try {
        // Empty text returns -1 without any network call.
        if (mEditText == null || params[0].isEmpty()) {
          return -1L;
        }
        comment = params[0];
        // Only COMMENT and COMMENT_SCOPE can be replied to. COMMENT_MIXED, COMMENT_EVENT and
        // COMMENT_OTHER fall through to -1 and are reported as failures. The selected item is
        // captured when the task is created, at the time the reply was tapped.
        if(selectItem.getType() == NotificationType.COMMENT) {
          // Sends the target id, the reply text and the id of the comment being answered.
          return pantoOperations.comment(selectItem.getTarget().getTargetId(),comment,selectItem.commentData.commentId);
        }else if(selectItem.getType() == NotificationType.COMMENT_SCOPE) {
          return pantoOperations.addScopeComment(selectItem.getTarget().getTargetId(),comment,selectItem.commentData.commentId);
        }
      } catch (Exception e) {
        // Any exception, including a missing target or comment data, is logged and reported as a
        // failure.
        Log.e(TAG, e.getLocalizedMessage(), e);
      }
      return -1L;
    }

    @Override
    protected void onPostExecute(Long result) {
      // The input is cleared whatever the result, so failed text is not kept for a retry.
      mEditText.setText(null);
      if(result != -1L){
        Toast.makeText(mContext, R.string.reply_success,Toast.LENGTH_SHORT).show();
      }else{
        Toast.makeText(mContext, R.string.reply_failed,Toast.LENGTH_SHORT).show();
      }

    }
  }
}
