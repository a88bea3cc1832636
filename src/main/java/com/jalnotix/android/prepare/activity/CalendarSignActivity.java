/*
 * Shows a month calendar of sign records and lets the user step between months. currentCalendar is
 * the month cursor shared by the header text, the adapter and loadData. Each arrow press moves the
 * adapter and the cursor, updates the header and reloads. loadData asks NetworkApi for the records
 * inside the cursor's month and hands only the newest answer to mListener, which fills the
 * adapter. A separate request started in onCreate fetches the star image shown on iv_star_list,
 * which opens StarListActivity.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.CalendarBaseAdapter;
import com.jalnotix.android.prepare.bean.ScoreItemInfo;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CalendarSignActivity extends Activity implements View.OnClickListener {

    /**
     * Formats the header as year followed by month; it is used both for the first header and for
     * every month change.
     */
    private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy年MM月");

    private CalendarBaseAdapter mCalendarAdapter;

    /**
     * Starts at the current moment; only its month matters, because loadData normalises a copy to
     * the month's first instant.
     */
    private Calendar currentCalendar = Calendar.getInstance();

    private ProgressDialog mLoadingDialog;

    /**
     * Incremented by each loadData call so that only the latest request's answer reaches the
     * adapter.
     */
    private int mRequestSeq;

    private TextView mMonthTv;

    private ImageView mStarIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_sign);
        initView();
        NetworkApi.getStarInfo(mStarListener);
        loadData();
    }

    private void initView() {
        mMonthTv = (TextView) findViewById(R.id.tv_month);
        // new Date() and currentCalendar are both taken at creation, so the first header matches
        // the cursor's month.
        mMonthTv.setText(mMonthFormat.format(new Date()));
        GridView mContentGv = (GridView) findViewById(R.id.gv_calendar);
        mCalendarAdapter = new CalendarBaseAdapter(this);
        mContentGv.setAdapter(mCalendarAdapter);
        findViewById(R.id.iv_scope_mixed_back).setOnClickListener(this);
        mStarIv = (ImageView) findViewById(R.id.iv_star_list);
        mStarIv.setOnClickListener(this);
        findViewById(R.id.iv_up_month).setOnClickListener(this);
        findViewById(R.id.iv_down_month).setOnClickListener(this);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setMessage(getString(R.string.general_loading_message));
    }

    private void loadData() {
        mLoadingDialog.show();
        // Query from the start of the current month up to the last millisecond before the next month
        Calendar paramsCalendar = (Calendar) currentCalendar.clone();
        // Resetting to day 1 before adding a month avoids day clamping, so endTime is always one
        // millisecond before the next month's first day. MILLISECOND is reset too, so startTime
        // falls exactly on the month's first millisecond.
        paramsCalendar.set(Calendar.DATE, 1);
        paramsCalendar.set(Calendar.HOUR_OF_DAY, 0);
        paramsCalendar.set(Calendar.MINUTE, 0);
        paramsCalendar.set(Calendar.SECOND, 0);
        paramsCalendar.set(Calendar.MILLISECOND, 0);
        long startTime = paramsCalendar.getTimeInMillis();
        paramsCalendar.add(Calendar.MONTH, 1);
        long endTime = paramsCalendar.getTimeInMillis() - 1;

        // Example: the first load is request 1, and paging twice quickly issues requests 2 and 3.
        // If request 2 answers after 3 has started, its requestSeq 2 no longer equals mRequestSeq
        // 3 and its list is dropped, so an older month never overwrites the one shown. A dropped
        // answer also leaves the loading dialog open until the latest answer arrives.
        final int requestSeq = ++mRequestSeq;
        NetworkApi.getSignDetailList(startTime, endTime, new Response.Listener<ArrayList<ScoreItemInfo>>() {
            @Override
            public void onResponse(ArrayList<ScoreItemInfo> response) {
                if (requestSeq == mRequestSeq) {
                    mListener.onResponse(response);
                }
            }
        });
    }

    private Response.Listener<ArrayList<ScoreItemInfo>> mListener = new Response.Listener<ArrayList<ScoreItemInfo>>() {
        @Override
        public void onResponse(ArrayList<ScoreItemInfo> response) {
            // The dialog is dismissed even when the response is null, so a null list still ends
            // the loading state.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            if (mCalendarAdapter != null && response != null) {
                mCalendarAdapter.setInfoList(response);
            }

        }
    };

    private Response.Listener<String> mStarListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject starJson = new JSONObject(response);
                    // getString throws when the url key is missing; the catch below absorbs that
                    // and leaves the icon as it is. An empty url hides the icon instead.
                    if (TextUtils.isEmpty(starJson.getString("url"))) {
                        mStarIv.setVisibility(View.GONE);
                    } else {
                        ScopeImageUtils.getImageLoader(CalendarSignActivity.this).displayImage(starJson.getString("url"), mStarIv);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_scope_mixed_back:
                finish();
                break;
            case R.id.iv_down_month:
                mCalendarAdapter.changeMonthCalendar(false);
                // Moves the cursor back one month, and the header and the record request both
                // follow from the new cursor.
                currentCalendar.add(Calendar.MONTH, -1);
                mMonthTv.setText(mMonthFormat.format(currentCalendar.getTime()));
                loadData();
                break;
            case R.id.iv_up_month:
                mCalendarAdapter.changeMonthCalendar(true);
                // Forward counterpart of the case above, moving the cursor one month ahead.
                currentCalendar.add(Calendar.MONTH, 1);
                mMonthTv.setText(mMonthFormat.format(currentCalendar.getTime()));
                loadData();
                break;
            case R.id.iv_star_list:
                Intent intent = new Intent(this, StarListActivity.class);
                startActivity(intent);
                break;

        }
    }
}
