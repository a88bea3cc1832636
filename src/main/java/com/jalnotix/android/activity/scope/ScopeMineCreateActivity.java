/*
 * Builds and submits a new scope owned by the user whose id arrives in the launching intent's
 * "UserId" extra. onCreate wires every control so that edits flow into one shared draft, mScope.
 * They also flow into the flags mIsPublic, mIsEveryone and mIsSingleDay and into the dates
 * mScopeStartDate and mScopeEndDate, while the location comes back from a map screen through
 * onActivityResult. Pressing Done re-derives share type, source type, location and time window
 * from those flags, validates them, and hands the draft to CreateScopeTask, which calls the server
 * off the main thread. With a response, the returned scope goes back to the caller with RESULT_OK;
 * otherwise the activity just finishes.
 */
package com.jalnotix.android.activity.scope;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.DateTimeWheelPicker;
import com.jalnotix.android.customview.RangeSeekBar;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ScopeMineCreateActivity extends AbstractAsyncActivity {

    private ControlPanel mControlPanel;
    private ScopeMineMemberListViewAdapter mImageAdapter;
    /**
     * Owner id read from the "UserId" extra; it stays 0 when the extra is absent, because the
     * field's own current value is passed as the fallback.
     */
    private long mMyId;
    private RelativeLayout mScopeTypeHolder;
    private Switch mScopeSetDateSwitch;
    private TextView mScopeTypePublic, mScopeTypePrivate, mScopeRangeEveryone, mScopeRangeMembers, mScopeSetLocation, mScopeLocation;
    private TextView mScopeRangeTypeDescription;
    private RelativeLayout mScopeRangeHolder, mScopeSetLocationHolder, mScopeSetDateHolder;
    private LinearLayout mScopeAllDateHolder, mScopeDateHolder, mScopeSetDayTabHolder;
    private TextView mScopeSingleDay, mScopeMultipleDays;
    private HListView mScopeDateStartList, mScopeDateEndList;
    private ImageView mScopeEditDone, mScopeEditBack;
    private EditText mScopeName, mScopeDescription;

    /**
     * Pixel sizes converted once in onCreate from 10, 10, 5, 5 and 120 dp, then reapplied to both
     * buttons of a segmented toggle every time its selection changes.
     */
    private int mTabPaddingLeft, mTabPaddingRight, mTabPaddingTop, mTabPaddingBottom, mTabWidth;

    /**
     * Filled only in the fallback branch of onActivityResult and then copied into the name and
     * description fields.
     */
    private String mScopeNameText;
    private String mScopeDescriptionText;

    /**
     * Server API looked up in onCreate; it stays null if that lookup throws, in which case the
     * create call fails inside CreateScopeTask and the activity finishes without a result.
     */
    private PantoOperations pantoOperations;

    /**
     * The draft being built: created in onCreate with owner, OWN role, ALL source and PUBLIC
     * share, replaced wholesale by the scope returned from the location screen, and finally by the
     * server's copy.
     */
    private Scope mScope;

    private ScrollView mScopeEditScrollView;

    /**
     * True until the date switch is first turned on; initScopeDateUI runs only on that first turn,
     * so later toggles keep the user's scroll positions.
     */
    private boolean initDateUI = true;
    private ScopeDateListViewAdapter mScopeStartDateListViewAdapter, mScopeEndDateListViewAdapter;
    /**
     * Width of one date list cell in dp; childWidth holds the same width in pixels and drives both
     * the lists' side padding and the snap offset.
     */
    private float childWidthInDp = 70f;
    int childWidth = 0;
    /**
     * Set when a list enters touch scroll or fling, so that only an idle state that follows real
     * scrolling triggers the snap and commits a date.
     */
    private boolean startDateScrolling = false;
    private boolean endDateScrolling = false;
    /**
     * Picks a span within one day, in minutes from midnight, from 0 to 1440; read only by
     * setScopeDate when mIsSingleDay is true.
     */
    private RangeSeekBar<Long> mSeekBar;
    /**
     * Adapter positions of the cells last found under the screen centre, passed to the adapters so
     * they can mark the centred cell.
     */
    private int mCenterStartDatePosition = 0;
    private int mCenterEndDatePosition = 0;
    /**
     * Working window shared by the pickers and the date lists: setStartDateTime and setEndDateTime
     * write these, and so does each list when it settles, so whichever ran last supplies the value
     * Done sees.
     */
    private Date mScopeStartDate, mScopeEndDate;

    /**
     * Mirror the three segmented toggles; the Done handler reads these flags, not the setters in
     * the toggle handlers, to decide what mScope finally holds.
     */
    private boolean mIsSingleDay = true;
    private boolean mIsPublic = true;
    private boolean mIsEveryone = true;

    // For EventCreate
    private RelativeLayout mEventStartHolder, mEventEndHolder;
    private TextView mEventStart, mEventEnd;
    protected TextView mEventStartTime;
    protected DateTimeWheelPicker mEventStartDateTimePicker;
    protected TextView mEventEndTime;
    protected DateTimeWheelPicker mEventEndDateTimePicker;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    /**
     * Replaced by a non-empty image list when a child activity reports a curate result of 0.
     */
    protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();

    /**
     * Opens the analytics session that onStop ends, so each visible period of the screen counts as
     * one session.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    /**
     * Ends the analytics session opened in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Order matters here: tab sizes are computed before the toggle handlers that use them, and
     * views are bound before listeners are attached. The date fields get their first value only at
     * the end, still before the user can touch the date switch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTabPaddingLeft = ScopeUtils.convertDpToPixel(10, getBaseContext());
        mTabPaddingRight = ScopeUtils.convertDpToPixel(10, getBaseContext());
        mTabPaddingTop = ScopeUtils.convertDpToPixel(5, getBaseContext());
        mTabPaddingBottom = ScopeUtils.convertDpToPixel(5, getBaseContext());
        mTabWidth =  ScopeUtils.convertDpToPixel(120, getBaseContext());

        getSharedPreferences("JalnoTixPrefsFile", 0);

        setContentView(R.layout.scope_mine_create_activity_layout);

        // Any failure here is swallowed, leaving pantoOperations null.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {}

        // These defaults match the initial toggle state, public and everyone, so a scope submitted
        // without touching the toggles agrees with the flags.
        mScope = new Scope();
        mScope.setScopeRole(ScopeRole.OWN);
        mScope.setSourceType(ScopeSourceType.ALL);
        mScope.setShareType(ShareType.PUBLIC);

        Intent intent = getIntent();
        mMyId = intent.getLongExtra("UserId", mMyId);

        // Construct UserItem
        UserItem owner = new UserItem();
        owner.setId(mMyId);
        mScope.setOwner(owner);

        mScopeEditBack = (ImageView) findViewById(R.id.scope_create_back);
        mScopeEditDone = (ImageView) findViewById(R.id.scope_create_done);
        mScopeName = (EditText) findViewById(R.id.scope_mine_title);

        mScopeDescription = (EditText) findViewById(R.id.scope_mine_description);
        mScopeEditScrollView = (ScrollView) findViewById(R.id.scope_mine_edit_scrollview);

        mScopeTypeHolder = (RelativeLayout) findViewById(R.id.scope_mine_type_holder);
        mScopeTypePublic = (TextView) findViewById(R.id.scope_mine_type_public);
        mScopeTypePrivate = (TextView) findViewById(R.id.scope_mine_type_private);

        mScopeRangeHolder = (RelativeLayout) findViewById(R.id.scope_mine_range_holder);
        mScopeRangeEveryone = (TextView) findViewById(R.id.scope_mine_range_everyone);
        mScopeRangeMembers = (TextView) findViewById(R.id.scope_mine_range_members);
        mScopeRangeTypeDescription = (TextView) findViewById(R.id.scope_mine_range_type_description);

        mScopeSetLocationHolder = (RelativeLayout) findViewById(R.id.scope_mine_set_location_holder);
        mScopeSetLocation = (TextView) findViewById(R.id.scope_mine_set_location);
        mScopeLocation = (TextView) findViewById(R.id.scope_mine_location);

        mScopeAllDateHolder = (LinearLayout) findViewById(R.id.scope_mine_all_date_holder);
        mScopeSetDateHolder = (RelativeLayout) findViewById(R.id.scope_mine_set_date_holder);
        mScopeSetDateSwitch = (Switch) findViewById(R.id.scope_mine_set_date_switch);

        mScopeDateHolder = (LinearLayout) findViewById(R.id.event_create_start_end_holder);
        mScopeSetDayTabHolder = (LinearLayout) findViewById(R.id.scope_mine_date_tab_holder);
        mScopeSingleDay = (TextView) findViewById(R.id.scope_mine_single_day);
        mScopeMultipleDays = (TextView) findViewById(R.id.scope_mine_multiple_days);
        mScopeDateStartList = (HListView) findViewById(R.id.scope_mine_start_date_list);
        mScopeDateEndList = (HListView) findViewById(R.id.scope_mine_end_date_list);

        mEventStart = (TextView) findViewById(R.id.event_create_start);
        mEventStartTime = (TextView) findViewById(R.id.event_create_start_time);
        mEventStartDateTimePicker = (DateTimeWheelPicker)findViewById(R.id.event_create_datetimepicker_start);
        mEventEnd = (TextView) findViewById(R.id.event_create_end);
        mEventEndTime = (TextView) findViewById(R.id.event_create_end_time);
        mEventEndDateTimePicker = (DateTimeWheelPicker)findViewById(R.id.event_create_datetimepicker_end);
        mEventStartHolder = (RelativeLayout) findViewById(R.id.event_create_start_holder);
        mEventEndHolder = (RelativeLayout) findViewById(R.id.event_create_end_holder);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        // Both labels start at the current time, in the same format that setStartDateTime and
        // setEndDateTime use later.
        mEventStartTime.setText(df.format(Calendar.getInstance().getTime()));
        mEventEndTime.setText(df.format(Calendar.getInstance().getTime()));
        // Tapping a holder toggles its wheel picker. Closing the picker commits its value; opening
        // it first closes and commits the other picker, so at most one picker is open and no
        // picked value is dropped.
        mEventStartHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
                    mEventStartDateTimePicker.setVisibility(View.GONE);
                    setStartDateTime(mEventStartDateTimePicker.getDateTime());
                } else {
                    mEventStartDateTimePicker.setVisibility(View.VISIBLE);
                    if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
                        mEventEndDateTimePicker.setVisibility(View.GONE);
                        setEndDateTime(mEventEndDateTimePicker.getDateTime());
                    }
                    // The delay gives the layout pass time to measure the newly shown picker;
                    // scrolling at once would stop short of its real bottom.
                    mScopeEditScrollView.postDelayed(
                            new Runnable() {
                                public void run() {
                                    mScopeEditScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }, 200L);
                }
            }
        });
        // Same as the start holder handler, with the roles of the two pickers swapped.
        mEventEndHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
                    mEventEndDateTimePicker.setVisibility(View.GONE);
                    setEndDateTime(mEventEndDateTimePicker.getDateTime());
                } else {
                    mEventEndDateTimePicker.setVisibility(View.VISIBLE);
                    if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
                        mEventStartDateTimePicker.setVisibility(View.GONE);
                        setStartDateTime(mEventStartDateTimePicker.getDateTime());
                    }
                    mScopeEditScrollView.postDelayed(
                            new Runnable() {
                                public void run() {
                                    mScopeEditScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }, 200L);
                }
            }
        });
        Date minDate = null, maxDate = null;
        try {
            minDate = new SimpleDateFormat("yyyy-MM-dd").parse("1950-12-01");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        maxDate = new Date();

        // The bar works in minutes of the day; secFormatter renders 0 as "0:00" and 1440 as
        // "24:00", so its labels read as hours and minutes.
        mSeekBar = new RangeSeekBar<Long>(0L, 1440L, getBaseContext());
        mSeekBar.setMinLabel(secFormatter(0L));
        mSeekBar.setMaxLabel(secFormatter(1440L));
        // Only the labels follow the thumbs; the selected values are read later, in setScopeDate.
        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                // handle changed range values
                Log.i(TAG, "User selected new date range: MIN=" + new Date(minValue) + ", MAX=" + new Date(maxValue));
                bar.setMinLabel(secFormatter(minValue));
                bar.setMaxLabel(secFormatter(maxValue));
            }
        });

        // The bar is built in code, so it is added to the end date holder by hand; it shares that
        // holder with the end date list, and the single and multiple day tabs show one and hide
        // the other.
        ViewGroup layout = (ViewGroup) findViewById(R.id.scope_mine_date_end_holder);
        layout.addView(mSeekBar);

        mScopeStartDateListViewAdapter = new ScopeDateListViewAdapter(getBaseContext());
        mScopeEndDateListViewAdapter = new ScopeDateListViewAdapter(getBaseContext());
        mScopeDateStartList.setAdapter(mScopeStartDateListViewAdapter);
        mScopeDateEndList.setAdapter(mScopeEndDateListViewAdapter);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources r = getResources();
        // Converts the cell width to pixels and rounds to the nearest one: at density 2.625, 70 dp
        // is 183.75 px, plus 0.5 gives 184.25, which truncates to 184.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,childWidthInDp,r.getDisplayMetrics());
        childWidth =  (int)(px + 0.5f);
        mScopeDateStartList.setClipToPadding(false);
        // Side padding of half the spare screen width lets even the first and last cells sit in
        // the centre, and with clipToPadding off their neighbours still draw inside that padding.
        // A 1080 px screen and a 210 px cell give 435 px on each side.
        mScopeDateStartList.setPadding((metrics.widthPixels - childWidth) /2,
                0,
                (metrics.widthPixels - childWidth) /2,
                0);

        mScopeDateEndList.setClipToPadding(false);
        mScopeDateEndList.setPadding((metrics.widthPixels - childWidth) /2,
                0,
                (metrics.widthPixels - childWidth) /2,
                0);
        mScopeDateStartList.setOnScrollListener(new AbsHListView.OnScrollListener() {
            // Snap to centre: while dragging or flinging, the cell under the screen's horizontal
            // middle is recorded and its label reset to plain text. When scrolling stops, that
            // cell is scrolled into the exact centre, its date committed and its label made bold.
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                    // The snap runs only if a touch scroll or fling came before this idle state;
                    // the flag is cleared afterwards either way.
                    case SCROLL_STATE_IDLE:
                        if (startDateScrolling) {

                            //Try to get the HListView's center position
                            int targetX = metrics.widthPixels / 2;
                            // Child coordinates are relative to the list while targetX is half the
                            // display width, so the hit test lines up only while the list spans
                            // the full screen width. A cell whose edge just touches the centre
                            // counts, and the first matching child wins.
                            int firstVisiblePosition = view.getFirstVisiblePosition();
                            int childCount = view.getChildCount();
                            int position = -1;
                            int left = 0, right = 0;
                            for (int x = 0; x < childCount; x++) {

                                left = view.getChildAt(x).getLeft();
                                right = view.getChildAt(x).getRight();

                                //Judge targetX's position
                                if (left <= targetX && right >= targetX) {
                                    //Here get the result, with this x is the View position; x +
                                    // firstVisiablePosition is the Adapter's view position.
                                    position = x;
                                    // Shifts the cell so its left edge lands on the side padding:
                                    // with 435 px padding and a cell whose left is 400, offset is
                                    // -35 and the list scrolls 35 px back, which centres it.
                                    int offset = left - (metrics.widthPixels - childWidth) / 2;
                                    view.smoothScrollBy(offset, 300);

                                    // x counts only the children on screen, so the first visible
                                    // position is added to get the absolute adapter position that
                                    // getItem needs.
                                    mCenterStartDatePosition = firstVisiblePosition + x;
                                    Date centerDate = (Date) mScopeStartDateListViewAdapter.getItem(mCenterStartDatePosition);
                                    mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);
                                    mScopeStartDateListViewAdapter.setCenterDate(centerDate);
                                    mScopeStartDate = centerDate;
                                    RelativeLayout rl_v = (RelativeLayout)view.getChildAt(position);
                                    TextView tv_vv = (TextView)rl_v.getChildAt(0);
                                    // Wrapping the label in bold tags and parsing it as HTML makes
                                    // the settled cell bold.
                                    String text_view_str = "<b>"+tv_vv.getText()+ "</b>";
                                    tv_vv.setText(Html.fromHtml(text_view_str));
                                    break;
                                }
                            }

                        }
                            startDateScrolling = false;

                        break;
                    // Touch scroll and fling share one branch: both only track the centred cell
                    // and arm the snap for the next idle state.
                    case SCROLL_STATE_TOUCH_SCROLL:
                    case SCROLL_STATE_FLING:
                        //Try to get the HListView's center position
                        int targetX1 = metrics.widthPixels / 2;
                        int firstVisiablePosition1 = view.getFirstVisiblePosition();
                        int childCount1 = view.getChildCount();
                        int position1 = -1;
                        int left1 = 0, right1 = 0;
                        for (int x = 0; x < childCount1; x++) {

                            left1 = view.getChildAt(x).getLeft();
                            right1 = view.getChildAt(x).getRight();

                            //Judge targetX's position
                            if (left1 <= targetX1 && right1 >= targetX1) {
                                position1 = x;
                                break;
                            }
                        }

                        // When no cell covers the centre nothing is recorded, but the snap is
                        // still armed below.
                        if (position1 != -1) {
                            mCenterStartDatePosition = firstVisiablePosition1 + position1;
                            mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);

                            RelativeLayout rl_v = (RelativeLayout)view.getChildAt(position1);
                            TextView tv_vv = (TextView)rl_v.getChildAt(0);
                            // Concatenating with an empty string turns the styled text into a
                            // plain String, so parsing it again drops the bold left by the last
                            // snap.
                            String text_view_str = ""+tv_vv.getText();
                            tv_vv.setText(Html.fromHtml(text_view_str));
                        }

                        startDateScrolling = true;

                        break;
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        // Same snap logic as the start list, writing mCenterEndDatePosition and mScopeEndDate
        // instead.
        mScopeDateEndList.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (endDateScrolling) {

                            //Try to get the HListView's center position
                            int targetX = metrics.widthPixels / 2;
                            int firstVisiblePosition = view.getFirstVisiblePosition();
                            int childCount = view.getChildCount();
                            int position = -1;
                            int left = 0, right = 0;
                            for (int x = 0; x < childCount; x++) {

                                left = view.getChildAt(x).getLeft();
                                right = view.getChildAt(x).getRight();

                                //Judge targetX's position
                                if (left <= targetX && right >= targetX) {
                                    //Here get the result, with this x is the View position; x +
                                    // firstVisiablePosition is the Adapter's view position.
                                    position = x;
                                    int offset = left - (metrics.widthPixels - childWidth) / 2;
                                    view.smoothScrollBy(offset, 300);

                                    mCenterEndDatePosition = firstVisiblePosition + x ;
                                    Date centerDate = (Date) mScopeEndDateListViewAdapter.getItem(mCenterEndDatePosition);
                                    mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);
                                    mScopeEndDateListViewAdapter.setCenterDate(centerDate);
                                    mScopeEndDate = centerDate;
                                    RelativeLayout rl_v = (RelativeLayout)view.getChildAt(position);
                                    TextView tv_vv = (TextView)rl_v.getChildAt(0);
                                    String text_view_str = "<b>"+tv_vv.getText()+ "</b>";
                                    tv_vv.setText(Html.fromHtml(text_view_str));

                                    break;
                                }
                            }

                        }
                            endDateScrolling = false;

                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                    case SCROLL_STATE_FLING:
                        //Try to get the HListView's center position
                        int targetX1 = metrics.widthPixels / 2;
                        int firstVisiablePosition1 = view.getFirstVisiblePosition();
                        int childCount1 = view.getChildCount();
                        int position1 = -1;
                        int left1 = 0, right1 = 0;
                        for (int x = 0; x < childCount1; x++) {

                            left1 = view.getChildAt(x).getLeft();
                            right1 = view.getChildAt(x).getRight();

                            //Judge targetX's position
                            if (left1 <= targetX1 && right1 >= targetX1) {
                                position1 = x;
                                break;
                            }
                        }

                        if (position1 != -1) {
                            mCenterEndDatePosition = firstVisiablePosition1 + position1;
                            mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);

                            RelativeLayout rl_v = (RelativeLayout)view.getChildAt(position1);
                            TextView tv_vv = (TextView)rl_v.getChildAt(0);
                            String text_view_str = ""+tv_vv.getText();
                            tv_vv.setText(Html.fromHtml(text_view_str));
                        }
                        endDateScrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        // Keep the soft keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        new EndlessScrollListener() {

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        };

        // Keeps the draft caption trimmed on every edit; the Done handler checks the field itself,
        // so a caption made only of spaces is rejected there.
        mScopeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setCaption(s.toString().trim());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Keeps the draft description trimmed on every edit; nothing checks it, so an empty
        // description is accepted.
        mScopeDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setDescription(s.toString().trim());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        mScopeEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Validates in order and stops at the first failure: an empty name turns the hint red, and
        // public plus everyone without a location turns the location label red. With the date
        // switch on, both dates must exist and start must not follow end, the last case shown as a
        // toast. Each branch then clears what does not apply; members and private scopes drop
        // times, radius and location before createScope.
        mScopeEditDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScope != null) {
                    if (mScopeName.getText().toString().trim().isEmpty()) {
                        mScopeName.setHintTextColor(Color.RED);
                        return;
                    }
                    else {
                        if (mIsPublic) {
                            mScope.setShareType(ShareType.PUBLIC);
                            if (mIsEveryone) {
                                if (mScope.getLocation() == null) {
                                    mScopeSetLocation.setTextColor(Color.RED);
                                    return;
                                }
                                mScope.setSourceType(ScopeSourceType.ALL);
                                if (mScopeSetDateSwitch.isChecked()) {

                                    // An open picker holds a value that has not been committed
                                    // yet; committing it here makes the checks below use what the
                                    // user sees on screen.
                                    if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
                                        setStartDateTime(mEventStartDateTimePicker.getDateTime());
                                    }
                                    if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
                                        setEndDateTime(mEventEndDateTimePicker.getDateTime());
                                    }

                                    if (mScopeStartDate == null || mScopeEndDate == null) {
                                        return;
                                    }

                                    if (mScopeStartDate.after(mScopeEndDate)) {
                                        Toast.makeText(
                                                v.getContext(),
                                                v.getResources()
                                                        .getString(
                                                                R.string.event_create_activity_datetime_error_msg),
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // In single-day mode this replaces hours and minutes with the
                                    // seek bar values, so the order check above compared the dates
                                    // before that adjustment.
                                    setScopeDate();
                                } else {
                                    // With the switch off the scope gets no time window, even if
                                    // dates were picked before.
                                    mScope.setStartTime(null);
                                    mScope.setEndTime(null);
                                }
                            } else {
                                mScope.setSourceType(ScopeSourceType.MEMBER);
                                mScope.setStartTime(null);
                                mScope.setEndTime(null);
                                mScope.setRadius(null);
                                mScope.setLocation(null);
                            }

                        } else {
                            mScope.setShareType(ShareType.PRIVATE);
                            mScope.setSourceType(ScopeSourceType.MEMBER);
                            mScope.setStartTime(null);
                            mScope.setEndTime(null);
                            mScope.setRadius(null);
                            mScope.setLocation(null);

                        }
                        createScope(mScope);
                    }

                } else {
                    onBackPressed();
                }

            }
        });

        // Opens the map screen with the current draft and CREATE as the operation type; its answer
        // arrives under request code 10 and is handled in the location branch of onActivityResult.
        mScopeSetLocationHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ScopeMineAdjustGaodeMapLocationActivity.class);
                intent.putExtra("Scope", mScope);
                intent.putExtra("ScopeLocationOperationType", ScopeLocationOperationType.CREATE);
                startActivityForResult(intent, 10);
            }
        });

        // Turning the switch on builds the lists' first positions once, then scrolls to the bottom
        // after the same 200 ms layout delay used for the pickers. Turning it off keeps the stored
        // dates, which the Done handler ignores while the switch is off.
        mScopeSetDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    mScopeDateHolder.setVisibility(View.VISIBLE);
                    if (initDateUI) {
                        initScopeDateUI();
                        initDateUI = false;

                    }
                    mScopeEditScrollView.postDelayed(
                            new Runnable() {
                                public void run() {
                                    mScopeEditScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }, 200L);

                } else {
                    mScopeDateHolder.setVisibility(View.GONE);
                }
                mScopeRangeTypeDescription.setText(getString(R.string.scope_mine_create_activity_scope_range_everyone_description));
            }
        });


        typeButtonListeners();
        dateButtonListeners();
        rangeButtonListeners();

        // Both fields start as one Date instance at the current time; later code assigns new
        // objects rather than changing this one, so the window starts with zero length until the
        // user picks dates.
        mScopeStartDate = new Date();
        mScopeEndDate = mScopeStartDate;

        mScopeRangeTypeDescription.setText(getString(R.string.scope_mine_create_activity_scope_range_everyone_description));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only request code 10 with RESULT_OK is handled. Each result extra defaults to -1, and 0
     * means that step succeeded; the first one at 0 in the order cover photo, curated photos,
     * location wins. A result with none of them at 0 is taken as returning name and description
     * text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 10) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                int changeCoverPhotoResult = data.getIntExtra("ScopeChangeCoverPhotoResult", -1);
                int curatePhotoResult = data.getIntExtra("ScopeCuratePhotoResutl", -1);
                int adjustLocationResult = data.getIntExtra("AdjustLocationResult", -1);

                // A null URL leaves the current cover image unchanged.
                if (changeCoverPhotoResult == 0) {
                        String mediaUrl = data.getStringExtra("MediaUrl");
                        if (mediaUrl != null && mScope != null) {
                            mScope.setCoverImage(mediaUrl);
                        }
                }
                else if (curatePhotoResult == 0) {
                    ArrayList<ImageInfo> mediaDetailsList = (ArrayList<ImageInfo>)data.getSerializableExtra("MediaDetailsList");
                    if (mediaDetailsList != null && !mediaDetailsList.isEmpty()) {
                        mediaToBeCurated = mediaDetailsList;
                    }

                }
                else if (adjustLocationResult == 0) {
                    // The whole draft is swapped for the returned one, so the location and
                    // anything else the map screen set take effect, and the location label loses
                    // its red error colour once a location exists.
                    Scope scope = (Scope)data.getSerializableExtra("Scope");
                    if (scope != null) {
                        mScope = scope;
                        try {
                            if (mScope.getLocation() != null) {
                                mScopeSetLocation.setTextColor(Color.BLACK);
                                mScopeSetLocation.setText(getResources().getString(R.string.scope_mine_create_activity_scope_location));
                            }
                            mScopeLocation.setText(mScope.getLocation() == null ? "" : mScope.getLocation().getAddress());
                        } catch (Exception e) {
                        }
                    }
                }
                else {
                    // setText fires the watchers registered in onCreate, so the restored name and
                    // description also reach mScope.
                    mScopeNameText = data.getStringExtra("ScopeName");
                    mScopeDescriptionText = data.getStringExtra("ScopeDescription");
                    mScopeName.setText(mScopeNameText);
                    mScopeDescription.setText(mScopeDescriptionText);


                }


            }
        }
    }

    /**
     * Reports success with "CreateScope" set to 0 and the server's scope under "Scope", then
     * closes the screen.
     */
    private void returnIntent() {
        Intent _result = new Intent();
        int result = 0;
        _result.putExtra("CreateScope", result);
        _result.putExtra("Scope", mScope);
        setResult(RESULT_OK, _result);
        finish();
    }

    /**
     * Public and private toggle. Each handler sets the flag, updates the draft and moves the white
     * text and the selected rounded drawable to the chosen side. It then restores the shared width
     * and padding, since setting a background drawable can replace the padding with the drawable's
     * own.
     */
    public void typeButtonListeners() {

        // Type button listeners
        mScopeTypePublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsPublic = true;
                if (mScope != null) {
                    mScope.setShareType(ShareType.PUBLIC);
                }
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeTypePublic.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeTypePrivate.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources()
                        .getDrawable(
                                R.drawable.round_rect_shape_button_normal_right);

                mScopeTypePrivate.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(
                        R.drawable.round_rect_shape_button_selected_left);
                mScopeTypePublic.setBackgroundDrawable(drawable);

                mScopeTypePublic.setGravity(Gravity.CENTER);
                mScopeTypePrivate.setGravity(Gravity.CENTER);
                mScopeTypePublic.setWidth(mTabWidth);
                mScopeTypePrivate.setWidth(mTabWidth);

                mScopeTypePublic.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeTypePrivate.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                // Public
                mScopeRangeHolder.setVisibility(View.VISIBLE);
                // Location and date sections come back only if everyone is still selected, because
                // the range choice is kept during a switch to private.
                if (mIsEveryone) {
                    mScopeSetLocationHolder.setVisibility(View.VISIBLE);
                    mScopeAllDateHolder.setVisibility(View.VISIBLE);
                }


            }
        });

        // Hides range, location and date sections; mIsEveryone is left as it was, so switching
        // back to public restores the earlier range layout.
        mScopeTypePrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsPublic = false;
                if (mScope != null) {
                    mScope.setShareType(ShareType.PRIVATE);
                    mScope.setSourceType(ScopeSourceType.MEMBER);
                }
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeTypePrivate.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeTypePublic.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);

                mScopeTypePublic.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeTypePrivate.setBackgroundDrawable(drawable);

                mScopeTypePublic.setGravity(Gravity.CENTER);
                mScopeTypePrivate.setGravity(Gravity.CENTER);
                mScopeTypePublic.setWidth(mTabWidth);
                mScopeTypePrivate.setWidth(mTabWidth);

                mScopeTypePublic.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeTypePrivate.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mScopeRangeHolder.setVisibility(View.GONE);
                mScopeSetLocationHolder.setVisibility(View.GONE);
                mScopeAllDateHolder.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Everyone and members toggle, shown only for public scopes: everyone shows the location and
     * date sections with its description, members hides them and shows the members description.
     */
    public void rangeButtonListeners() {

        // Range button listeners
        mScopeRangeEveryone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEveryone = true;
                if (mScope != null) {
                    mScope.setSourceType(ScopeSourceType.ALL);
                }
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeRangeEveryone.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeRangeMembers.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources()
                        .getDrawable(
                                R.drawable.round_rect_shape_button_normal_right);

                mScopeRangeMembers.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(
                        R.drawable.round_rect_shape_button_selected_left);
                mScopeRangeEveryone.setBackgroundDrawable(drawable);

                mScopeRangeEveryone.setGravity(Gravity.CENTER);
                mScopeRangeMembers.setGravity(Gravity.CENTER);
                mScopeRangeEveryone.setWidth(mTabWidth);
                mScopeRangeMembers.setWidth(mTabWidth);

                mScopeRangeEveryone.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeRangeMembers.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mScopeSetLocationHolder.setVisibility(View.VISIBLE);
                mScopeAllDateHolder.setVisibility(View.VISIBLE);
                mScopeRangeTypeDescription.setText(getString(R.string.scope_mine_create_activity_scope_range_everyone_description));

            }
        });

        mScopeRangeMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEveryone = false;
                if (mScope != null) {
                    mScope.setSourceType(ScopeSourceType.MEMBER);
                }
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeRangeMembers.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeRangeEveryone.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);

                mScopeRangeEveryone.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeRangeMembers.setBackgroundDrawable(drawable);

                mScopeRangeEveryone.setGravity(Gravity.CENTER);
                mScopeRangeMembers.setGravity(Gravity.CENTER);
                mScopeRangeEveryone.setWidth(mTabWidth);
                mScopeRangeMembers.setWidth(mTabWidth);

                mScopeRangeEveryone.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeRangeMembers.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mScopeSetLocationHolder.setVisibility(View.GONE);
                mScopeAllDateHolder.setVisibility(View.GONE);
                mScopeRangeTypeDescription.setText(getString(R.string.scope_mine_create_activity_scope_range_members_description));
            }
        });
    }

    /**
     * Single day shows the seek bar and hides the end date list, so the window is the start date
     * plus a time span; multiple days does the opposite. Only mIsSingleDay feeds the submitted
     * times, through setScopeDate.
     */
    public void dateButtonListeners() {

        mScopeSingleDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSingleDay = true;
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeSingleDay.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeMultipleDays.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources()
                        .getDrawable(
                                R.drawable.round_rect_shape_button_normal_right);

                mScopeMultipleDays.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(
                        R.drawable.round_rect_shape_button_selected_left);
                mScopeSingleDay.setBackgroundDrawable(drawable);

                mScopeSingleDay.setGravity(Gravity.CENTER);
                mScopeMultipleDays.setGravity(Gravity.CENTER);
                mScopeSingleDay.setWidth(mTabWidth);
                mScopeMultipleDays.setWidth(mTabWidth);

                mScopeSingleDay.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeMultipleDays.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mSeekBar.setVisibility(View.VISIBLE);
                mScopeDateEndList.setVisibility(View.GONE);

            }
        });

        mScopeMultipleDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSingleDay = false;
                int selectedTabIconColor = getResources().getColor(R.color.white);
                mScopeMultipleDays.setTextColor(selectedTabIconColor);
                selectedTabIconColor = getResources().getColor(R.color.pantoblue3);
                mScopeSingleDay.setTextColor(selectedTabIconColor);
                Drawable drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);

                mScopeSingleDay.setBackgroundDrawable(drawable);

                drawable = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeMultipleDays.setBackgroundDrawable(drawable);

                mScopeSingleDay.setGravity(Gravity.CENTER);
                mScopeMultipleDays.setGravity(Gravity.CENTER);
                mScopeSingleDay.setWidth(mTabWidth);
                mScopeMultipleDays.setWidth(mTabWidth);

                mScopeSingleDay.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeMultipleDays.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mSeekBar.setVisibility(View.GONE);
                mScopeDateEndList.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Tells each adapter which date to highlight and moves each list so the item whose adapter id
     * matches that date sits at the start, which the side padding puts in the centre. Both lists
     * use the dates current when the switch is first turned on.
     */
    private void initScopeDateUI() {
        // The list padding already centres an item placed at its start, so no extra left offset
        // is needed.
        int offset = 0;
        mScopeStartDateListViewAdapter.setCenterDate(mScopeStartDate);
        mScopeEndDateListViewAdapter.setCenterDate(mScopeEndDate);

        mScopeDateStartList.setSelectionFromLeft((int) mScopeStartDateListViewAdapter.getItemId(mScopeStartDate), offset);
        mScopeDateEndList.setSelectionFromLeft((int) mScopeEndDateListViewAdapter.getItemId(mScopeEndDate), offset);

    }

    /**
     * In single-day mode, keeps the start date's calendar day and sets hour and minute from the
     * seek bar: min 540 and max 1020 give 09:00 and 17:00 on that day. Seconds and milliseconds
     * stay as in the start date, and the new window is written back to the date fields before it
     * is copied into mScope.
     */
    private void setScopeDate() {
        Date newStartDate = mScopeStartDate, newEndDate = mScopeEndDate;
        if (mIsSingleDay) {
            long min = mSeekBar.getSelectedMinValue();
            long max = mSeekBar.getSelectedMaxValue();

            Calendar cal = new GregorianCalendar();
            cal.setTime(newStartDate);
            cal.set(Calendar.HOUR_OF_DAY, (int)(min/60));
            cal.set(Calendar.MINUTE, (int)(min%60));
            newStartDate = cal.getTime();
            // With max 1440 the hour becomes 24; GregorianCalendar is lenient by default, so this
            // rolls over to 00:00 of the next day.
            cal.set(Calendar.HOUR_OF_DAY, (int)(max/60));
            cal.set(Calendar.MINUTE, (int)(max%60));
            newEndDate = cal.getTime();

            mScopeStartDate = newStartDate;
            mScopeEndDate = newEndDate;

        }
        // If start still falls after end, the scope gets a zero-length window at the start time
        // instead of an inverted one.
        if (!newStartDate.after(newEndDate)) {
            mScope.setStartTime(mScopeStartDate);
            mScope.setEndTime(mScopeEndDate);
        }
        else {
            mScope.setStartTime(mScopeStartDate);
            mScope.setEndTime(mScopeStartDate);

        }

    }

    /**
     * executeOnExecutor exists from API 11, where plain execute runs tasks one at a time on a
     * shared serial executor; the thread pool keeps this request from waiting behind other tasks.
     */
    private void createScope(Scope param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new CreateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new CreateScopeTask().execute(param);
        }
    }


    private class CreateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Any exception, including one from a lookup that left pantoOperations null, is logged and
         * becomes a null response.
         */
        @Override
        protected ScopeResponse doInBackground(Scope... params) {
            ScopeResponse response = null;
            try {
                response = pantoOperations.createScope(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return response;
        }

        /**
         * Runs on the main thread; without a response the activity finishes without calling
         * setResult, so the caller receives RESULT_CANCELED.
         */
        @Override
        protected void onPostExecute(ScopeResponse result) {
            if (result != null) {
                mScope = result.getScope();
                returnIntent();

            } else {
                finish();
            }
        }


    }

    // secFormatter : format sec in string
    private String secFormatter(long totalSeconds) {
        // Splits the value, treated as seconds, into minutes and seconds and zero-pads only the
        // second part: 90 gives "1:30" and 1440 gives "24:00". Since the seek bar passes minutes,
        // the text reads as hours and minutes.
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        String sec = Integer.valueOf(seconds).toString();
        String min = Integer.valueOf(minutes).toString();

        String result = new StringBuilder().append(min).append(":").append(sec.length() == 1 ? "0" + sec : sec).toString();

        return result;
    }

    /**
     * Commits a picker value as the window start and shows it in the same pattern used in
     * onCreate, in the device's default locale.
     */
    private void setStartDateTime(Date startTime) {
        mScopeStartDate = startTime;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventStartTime.setText(df.format(startTime));
    }

    /**
     * End counterpart of setStartDateTime: stores the window end and updates its label in the same
     * format.
     */
    private void setEndDateTime(Date endTime) {
        mScopeEndDate = endTime;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventEndTime.setText(df.format(endTime));
    }

    /**
     * Called before opening or closing a picker, so the keyboard does not cover it.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = getCurrentFocus();
        // With nothing focused there is no window token to pass, so nothing is hidden;
        // HIDE_NOT_ALWAYS also leaves a keyboard the user opened explicitly.
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
