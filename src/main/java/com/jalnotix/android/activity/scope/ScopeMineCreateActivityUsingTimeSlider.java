/*
 * Builds a new scope from a form and sends it to the server in the background, then returns the
 * created scope to the calling screen. onCreate finds the widgets and attaches the listeners. The
 * share, range and day tabs keep mIsPublic, mIsEveryone and mIsSingleDay, and which sections are
 * shown, in step with mScope. Text watchers copy the name and description into mScope. Two
 * horizontal date lists snap their centred item into the start and end dates, and a minute-of-day
 * range bar gives the times for a single day. Done checks the form, clears fields the chosen type
 * does not use, sets the dates through setScopeDate and calls createScope.
 */
package com.jalnotix.android.activity.scope;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.customview.ControlPanel;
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

/**
 * Holds the form state for one scope being created. mScope is the object that the listeners change
 * and that Done finally sends, so any new form field must be written into it.
 */
public class ScopeMineCreateActivityUsingTimeSlider extends AbstractAsyncActivity {

    /**
     * Used as the request code for every screen launched from here. onActivityResult tells the
     * result kinds apart by their extras, not by this code, so a new screen launched with it must
     * set one of the checked result extras or it falls into the name and description branch.
     */
    private static final int REQUEST_CHANGE_COVER_IMAGE = 10;

    private EditText mScopeName;
    private EditText mScopeDescription;

    private ImageView mScopeEditBack;
    private ImageView mScopeEditDone;

    /**
     * True until the date switch is first turned on. initScopeDateUI then centres both lists once,
     * so later toggles keep the user's scroll positions.
     */
    private boolean initDateUI = true;
    /**
     * Width of one date list item in dp. onCreate converts it into childWidth in pixels, which
     * sets the side padding of the lists and the snap offset. Example: at density 3.0, 70 dp gives
     * (int)(210 + 0.5) = 210 px.
     */
    private float childWidthInDp = 70.0f;
    int childWidth = 0;

    private ScopeMineMemberListViewAdapter mImageAdapter;
    protected DisplayImageOptions mDisplayOptionsAvatar;
    private long mMyId;

    private PantoOperations pantoOperations;

    private ScopeDateListViewAdapter mScopeStartDateListViewAdapter;
    private ScopeDateListViewAdapter mScopeEndDateListViewAdapter;

    private RelativeLayout mScopeTypeHolder;
    private RelativeLayout mScopeRangeHolder;
    private RelativeLayout mScopeSetLocationHolder;
    private LinearLayout mScopeAllDateHolder;
    private RelativeLayout mScopeSetDateHolder;
    private LinearLayout mScopeSetDayTabHolder;
    private LinearLayout mScopeDateHolder;

    private TextView mScopeLocation;

    private TextView mScopeTypePublic;
    private TextView mScopeTypePrivate;
    private TextView mScopeRangeEveryone;
    private TextView mScopeRangeMembers;
    private TextView mScopeRangeTypeDescription;
    private TextView mScopeSetLocation;

    private TextView mScopeSingleDay;
    private TextView mScopeMultipleDays;

    /**
     * Chosen end and start dates. onCreate points both at the same current Date. Later snaps and
     * setScopeDate assign new Date objects rather than changing that one, so sharing it at the
     * start does no harm.
     */
    private Date mScopeEndDate;
    private Date mScopeStartDate;
    private HListView mScopeDateStartList;
    private HListView mScopeDateEndList;
    /**
     * Set when a list enters touch scroll or fling and cleared on idle. The snap logic therefore
     * runs only at the end of a real scroll, not on an idle report that no scroll came before.
     */
    private boolean startDateScrolling = false;
    private boolean endDateScrolling = false;
    /**
     * Adapter positions of the items under the screen's middle, updated while scrolling and again
     * on snap.
     */
    private int mCenterStartDatePosition = 0;
    private int mCenterEndDatePosition = 0;

    /**
     * Chooses how setScopeDate builds the times. True takes hours and minutes from the range bar
     * and applies them to the start date; false uses the two list dates as they are.
     */
    private boolean mIsSingleDay = true;
    private Switch mScopeSetDateSwitch;

    private RangeSeekBar<Long> mSeekBar;

    /**
     * Pixel sizes computed in onCreate and applied again to each pair of tab labels after their
     * backgrounds change.
     */
    private int mTabPaddingLeft;
    private int mTabPaddingRight;
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    private int mTabWidth;

    /**
     * Public share type and the everyone range are the defaults. They match the ShareType.PUBLIC
     * and ScopeSourceType.ALL that onCreate sets on mScope.
     */
    private boolean mIsPublic = true;
    private boolean mIsEveryone = true;
    private String mScopeNameText;
    private String mScopeDescriptionText;

    private Scope mScope;
    /**
     * Replaced only by a non-empty list from a curate result in onActivityResult; a null or empty
     * list keeps the current one.
     */
    protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();
    private ControlPanel mControlPanel;
    /**
     * Blocks a second submit while CreateScopeTask runs. createScope sets it, and it is cleared
     * only on failure, because success finishes the activity.
     */
    private boolean mCreating = false;

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session while the screen is visible; onStop ends it, so the two
        // calls stay paired.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 for both animations shows the screen with no enter transition.
        overridePendingTransition(0, 0);

        // Tab padding and width are converted from dp once here, so every tab handler uses the
        // same pixel values.
        mTabPaddingLeft = ScopeUtils.convertDpToPixel(10.0f, getBaseContext());
        mTabPaddingRight = ScopeUtils.convertDpToPixel(10.0f, getBaseContext());
        mTabPaddingTop = ScopeUtils.convertDpToPixel(5.0f, getBaseContext());
        mTabPaddingBottom = ScopeUtils.convertDpToPixel(5.0f, getBaseContext());
        mTabWidth = ScopeUtils.convertDpToPixel(120.0f, getBaseContext());

        getSharedPreferences("JalnoTixPrefsFile", MODE_PRIVATE);

        setContentView(R.layout.scope_mine_create_activity_layout);

        // Looks up the API client from the primary connection. Any failure is swallowed and leaves
        // pantoOperations null. A later create then throws inside doInBackground, which logs it
        // and returns null, so the user sees the retry toast.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        }catch (Exception e){

        }

        // These defaults (owned, all sources, public) match the initial tab flags. The tab
        // handlers and Done change them later.
        mScope = new Scope();
        mScope.setScopeRole(ScopeRole.OWN);
        mScope.setSourceType(ScopeSourceType.ALL);
        mScope.setShareType(ShareType.PUBLIC);

        Intent intent = getIntent();
        // Falls back to the field's current value, 0 on a fresh instance, when no UserId extra is
        // present.
        mMyId = intent.getLongExtra("UserId", mMyId);
        UserItem owner = new UserItem();
        owner.setId(mMyId);

        mScope.setOwner(owner);

        mScopeEditBack = (ImageView) findViewById(R.id.scope_create_back);
        mScopeEditDone = (ImageView) findViewById(R.id.scope_create_done);

        mScopeName = (EditText) findViewById(R.id.scope_mine_title);
        mScopeDescription = (EditText) findViewById(R.id.scope_mine_description);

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
        mScopeDateHolder = (LinearLayout) findViewById(R.id.scope_mine_date_holder);
        mScopeSetDayTabHolder = (LinearLayout) findViewById(R.id.scope_mine_date_tab_holder);
        mScopeSingleDay = (TextView) findViewById(R.id.scope_mine_single_day);
        mScopeMultipleDays = (TextView) findViewById(R.id.scope_mine_multiple_days);
        mScopeDateStartList = (HListView) findViewById(R.id.scope_mine_start_date_list);
        mScopeDateEndList = (HListView) findViewById(R.id.scope_mine_end_date_list);

        Date baseDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            baseDate = dateFormat.parse("1950-12-01");
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Date currentDate = new Date();

        // Setup the new range seek bar
        mSeekBar = new RangeSeekBar<Long>(0l, (24l * 60l), getBaseContext());

        // The end labels come from secFormatter applied to the bar's bounds, 0 and 24 * 60 = 1440.
        mSeekBar.setMinLabel(secFormatter(0l));
        mSeekBar.setMaxLabel(secFormatter((24l * 60l)));

        // Set the range listener.
        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                // Each change rewrites both labels through secFormatter. The selected values
                // themselves are read only later, in setScopeDate.
                Log.i(TAG, "User selected new date range: MIN=" + new Date(minValue) + ", MAX=" + new Date(maxValue));
                bar.setMinLabel(secFormatter(minValue));
                bar.setMaxLabel(secFormatter(maxValue));
            }
        });

        // The bar is added in code to this holder. Its visibility is then driven by the single-day
        // and multiple-days tabs.
        ViewGroup layout = (ViewGroup) findViewById(R.id.scope_mine_date_end_holder);
        layout.addView(mSeekBar);

        // One adapter per list. Each keeps its own centre position and centre date, which the
        // scroll listeners update.
        mScopeStartDateListViewAdapter = new ScopeDateListViewAdapter(this.getBaseContext());
        mScopeEndDateListViewAdapter = new ScopeDateListViewAdapter(this.getBaseContext());
        mScopeDateStartList.setAdapter(mScopeStartDateListViewAdapter);
        mScopeDateEndList.setAdapter(mScopeEndDateListViewAdapter);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources r = getResources();
        // The dp width is rounded to the nearest pixel by adding 0.5 before the int cast.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, r.getDisplayMetrics());
        childWidth = (int)(px + 0.5f);

        // Side padding of (screen width - item width) / 2 lets the first and last items scroll to
        // the middle. Turning off padding clipping keeps items drawn inside that padding. Example:
        // a 1080 px screen and a 210 px item give 435 px on each side.
        mScopeDateStartList.setClipToPadding(false);
        mScopeDateStartList.setPadding((metrics.widthPixels - childWidth)/2, 0, (metrics.widthPixels - childWidth)/2, 0);

        mScopeDateEndList.setClipToPadding(false);
        mScopeDateEndList.setPadding((metrics.widthPixels - childWidth)/2, 0, (metrics.widthPixels - childWidth)/2, 0);

        // For the start list: while it moves, tracks which item covers the screen's middle and
        // shows it unbolded. When it stops, it snaps that item to the centre, bolds it and takes
        // its date as the start date.
        mScopeDateStartList.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                // Only idle, touch scroll and fling are handled; touch scroll and fling share one
                // branch.
                switch (scrollState) {
                case HListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Real snapping for far scrolls
                    if(startDateScrolling){

                        // Half the screen width is the target point. An item is chosen when its
                        // left and right edges enclose that point, edges included, and the loop
                        // stops at the first match.
                        int center = metrics.widthPixels / 2;
                        // Child i of the list sits at adapter position firstPosition + i. This
                        // converts a visible child index into the adapter index used below.
                        int firstPosition = view.getFirstVisiblePosition();

                        for(int i = 0; i < view.getChildCount(); i++){
                            final int childLeft = view.getChildAt(i).getLeft();
                            final int childRight = view.getChildAt(i).getRight();
                            if(childLeft <= center && childRight >= center){

                                // Distance that brings the item's left edge onto the side padding,
                                // which centres the item. Example: a left edge at 500 with 435 px
                                // padding scrolls by 65 px; a negative value scrolls the other
                                // way.
                                int leftEdge = childLeft - (metrics.widthPixels - childWidth)/2;
                                view.smoothScrollBy(leftEdge, 300);
                                mCenterStartDatePosition = firstPosition + i;

                                // The adapter's item at that position must be a Date, or this cast
                                // throws.
                                Date centerDate = (Date)mScopeStartDateListViewAdapter.getItem(mCenterStartDatePosition);

                                mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);
                                mScopeStartDateListViewAdapter.setCenterDate(centerDate);
                                mScopeStartDate = centerDate;

                                // Each row is expected to be a RelativeLayout whose first child is
                                // the date TextView; any other row layout breaks these casts.
                                RelativeLayout relativeLayout = (RelativeLayout)view.getChildAt(i);
                                TextView tv = (TextView) relativeLayout.getChildAt(0);

                                // Wraps the current label in bold HTML tags so the snapped date
                                // stands out.
                                String text_view_str = "<b>" + tv.getText() + "</b>";
                                tv.setText(Html.fromHtml(text_view_str));
                                break;
                            }
                        }
                    }

                    // Cleared whether or not an item was found, so the next idle report does
                    // nothing until a new scroll starts.
                    startDateScrolling = false;
                    break;

                // While the finger drags or the list flings, only the centre position is tracked;
                // the date is taken at snap time.
                case HListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case HListView.OnScrollListener.SCROLL_STATE_FLING:

                    int center = metrics.widthPixels / 2;
                    int firstPosition = view.getFirstVisiblePosition();

                    for(int i = 0; i < view.getChildCount(); i++){
                        final int childLeft = view.getChildAt(i).getLeft();
                        final int childRight = view.getChildAt(i).getRight();
                        if(childLeft <= center && childRight >= center){
                            mCenterStartDatePosition = firstPosition + i;

                            mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);

                            RelativeLayout relativeLayout = (RelativeLayout)view.getChildAt(i);
                            TextView tv = (TextView) relativeLayout.getChildAt(0);

                            // Joining with an empty string turns the label into a plain String,
                            // which drops the bold span from an earlier snap. The item under the
                            // middle therefore shows unbolded while the list moves.
                            String text_view_str = "" + tv.getText();
                            tv.setText(Html.fromHtml(text_view_str));
                            break;
                        }
                    }

                    // Marks that a scroll is under way, so the next idle state runs the snap.
                    startDateScrolling = true;
                    break;
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });


        // For the end list: the same tracking and snapping as the start list, but through the end
        // adapter, writing mCenterEndDatePosition and mScopeEndDate.
        mScopeDateEndList.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                case HListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Real snapping for far scrolls
                    if(endDateScrolling){

                        int center = metrics.widthPixels / 2;
                        int firstPosition = view.getFirstVisiblePosition();

                        for(int i = 0; i < view.getChildCount(); i++){
                            final int childLeft = view.getChildAt(i).getLeft();
                            final int childRight = view.getChildAt(i).getRight();
                            if(childLeft <= center && childRight >= center){

                                int leftEdge = childLeft - (metrics.widthPixels - childWidth)/2;
                                view.smoothScrollBy(leftEdge, 300);
                                mCenterEndDatePosition = firstPosition + i;

                                Date centerDate = (Date)mScopeEndDateListViewAdapter.getItem(mCenterEndDatePosition);

                                mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);
                                mScopeEndDateListViewAdapter.setCenterDate(centerDate);
                                mScopeEndDate = centerDate;

                                RelativeLayout relativeLayout = (RelativeLayout)view.getChildAt(i);
                                TextView tv = (TextView) relativeLayout.getChildAt(0);

                                String text_view_str = "<b>" + tv.getText() + "</b>";
                                tv.setText(Html.fromHtml(text_view_str));

                                break;
                            }
                        }
                    }
                    endDateScrolling = false;
                    break;

                case HListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case HListView.OnScrollListener.SCROLL_STATE_FLING:

                    int center = metrics.widthPixels / 2;
                    int firstPosition = view.getFirstVisiblePosition();

                    for(int i = 0; i < view.getChildCount(); i++){
                        final int childLeft = view.getChildAt(i).getLeft();
                        final int childRight = view.getChildAt(i).getRight();
                        if(childLeft <= center && childRight >= center){
                            mCenterEndDatePosition = firstPosition + i;

                            mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);

                            RelativeLayout relativeLayout = (RelativeLayout)view.getChildAt(i);
                            TextView tv = (TextView) relativeLayout.getChildAt(0);

                            String text_view_str = "" + tv.getText();
                            tv.setText(Html.fromHtml(text_view_str));
                            break;
                        }
                    }

                    endDateScrolling = true;
                    break;
                }

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });


        // Keeps the soft keyboard hidden when the screen opens, even if the name field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        EndlessScrollListener scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        };

        // Every edit copies the trimmed name into mScope, so the value sent on Done matches the
        // field without reading it again.
        mScopeName.addTextChangedListener(new TextWatcher(){
            /**
             * This method is called to notify you that, within s, the count characters beginning
             * at start have just replaced old text that had length before
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * This method is called to notify you that, within s, the count characters beginning
             * at start are about to be replaced by new text with length after.
             */
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * This method is called to notify you that, somewhere within s, the text has been changed.
             * It is legitimate to make further changes to s from this callback, but be careful not to
             * get yourself into an infinite loop, because any changes you make will cause this method to be called again recursively.
             * (You are not told where the change took place because other afterTextChanged() methods may already have made other changes
             * and invalidated the position parameters.)
             */
            public void afterTextChanged(Editable s) {
                if (mScope != null)
                    mScope.setCaption(s.toString().trim());
            }
        });

        mScopeDescription.addTextChangedListener(new TextWatcher(){
            /**
             * This method is called to notify you that, within s, the count characters beginning
             * at start have just replaced old text that had length before
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * This method is called to notify you that, within s, the count characters beginning
             * at start are about to be replaced by new text with length after.
             */
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * This method is called to notify you that, somewhere within s, the text has been changed.
             * It is legitimate to make further changes to s from this callback, but be careful not to
             * get yourself into an infinite loop, because any changes you make will cause this method to be called again recursively.
             * (You are not told where the change took place because other afterTextChanged() methods may already have made other changes
             * and invalidated the position parameters.)
             */
            public void afterTextChanged(Editable s) {
                if (mScope != null)
                    mScope.setDescription(s.toString().trim());
            }
        });

        // Back closes the screen without setting a result.
        mScopeEditBack.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Done: checks the required fields, then sets share type, source type, times, radius and
        // location in mScope to fit the chosen tabs before submitting. A failed check only turns a
        // field red and returns, so the user can correct it and press again.
        mScopeEditDone.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mScope != null){

                    // A name that is blank after trimming spaces blocks the submit and turns the
                    // hint red.
                    if(mScopeName.getText().toString().trim().isEmpty()){
                        mScopeName.setHintTextColor(Color.RED);
                        return;
                    }else{
                        if(mIsPublic){
                            mScope.setShareType(ShareType.PUBLIC);
                            if(mIsEveryone){
                                // A public scope open to everyone needs a location. Only a
                                // location screen result sets one here.
                                if(mScope.getLocation() == null){
                                    mScopeSetLocation.setTextColor(Color.RED);
                                    return;
                                }
                                mScope.setSourceType(ScopeSourceType.ALL);
                                // With the date switch on, setScopeDate fills the start and end
                                // times. With it off, any earlier times are cleared.
                                if(mScopeSetDateSwitch.isChecked()){
                                    setScopeDate();
                                }else{
                                    mScope.setStartTime(null);
                                    mScope.setEndTime(null);
                                }
                            }else{
                                // Member-only and private scopes carry no time window and no
                                // place, so these fields are cleared even if they were set before
                                // the tab changed.
                                mScope.setSourceType(ScopeSourceType.MEMBER);
                                mScope.setStartTime(null);
                                mScope.setEndTime(null);
                                mScope.setRadius(null);
                                mScope.setLocation(null);
                            }
                        }else{
                            mScope.setShareType(ShareType.PRIVATE);
                            mScope.setSourceType(ScopeSourceType.MEMBER);
                            mScope.setStartTime(null);
                            mScope.setEndTime(null);
                            mScope.setRadius(null);
                            mScope.setLocation(null);
                        }

                        // createScope ignores the call while an earlier submit is still running.
                        createScope(mScope);
                    }
                }else{
                    finish();
                }
            }
        });

        // Opens the map screen with the current scope. Its answer comes back in onActivityResult
        // with AdjustLocationResult set to 0.
        mScopeSetLocationHolder.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ScopeMineAdjustGaodeMapLocationActivity.class);
                intent.putExtra("Scope", mScope);
                intent.putExtra("ScopeLocationOperationType", ScopeLocationOperationType.CREATE);
                startActivityForResult(intent, REQUEST_CHANGE_COVER_IMAGE);
            }
        });

        // Shows or hides the date pickers, and switches the range description between the location
        // text and the location-and-time text.
        mScopeSetDateSwitch.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mScopeSetDateSwitch.isChecked()){
                    mScopeDateHolder.setVisibility(View.VISIBLE);

                    // Centring waits until the switch is first checked, so initScopeDateUI reads a
                    // holder width that has already been measured.
                    if(initDateUI){
                        initScopeDateUI();
                        initDateUI = false;
                    }

                }else{
                    mScopeDateHolder.setVisibility(View.GONE);
                }

                mScopeRangeTypeDescription.setText(getString(mScopeSetDateSwitch.isChecked() ?
                        R.string.scope_info_activity_public_scope_with_location_time :
                        R.string.scope_info_activity_public_scope_with_location));
            }
        });

        // The tab handlers are attached after all views are found, because each one uses several
        // of them.
        typeButtonListeners();
        dateButtonListeners();
        rangeButtonListeners();

        // Both dates start at the current time; the date lists and the range bar refine them
        // later.
        mScopeStartDate = new Date();
        mScopeEndDate = mScopeStartDate;

        // Starts with the plain public description. The range and switch handlers replace it as
        // the choices change.
        mScopeRangeTypeDescription.setText(getString(R.string.scope_info_activity_public_scope));
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * All launched screens share one request code. The handler picks a branch by which result
     * extra equals 0, checked in this order: cover photo, curated photos, adjusted location, and
     * otherwise name and description.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CHANGE_COVER_IMAGE) {

            if (resultCode == RESULT_OK) {

                // A missing extra defaults to -1, so only an explicit 0 selects a branch.
                if (data.getIntExtra("ScopeChangeCoverPhotoResult", -1) == 0) {
                    String mediaUrl = data.getStringExtra("MediaUrl");
                    if (mediaUrl != null && mScope != null) {
                        mScope.setCoverImage(mediaUrl);
                    }
                }else if(data.getIntExtra("ScopeCuratePhotoResutl", -1) == 0){
                    // Reads the serializable extra as a list of ImageInfo. A null or empty list
                    // leaves mediaToBeCurated unchanged.
                    ArrayList<ImageInfo> medList = (ArrayList<ImageInfo>) data.getSerializableExtra("MediaDetailsList");

                    if(medList != null && !medList.isEmpty()){
                        mediaToBeCurated = medList;
                    }
                }else if(data.getIntExtra("AdjustLocationResult", -1) == 0){
                    // The returned Scope replaces mScope, and from here on the watchers and tab
                    // handlers write into this new object.
                    Scope scope = (Scope)data.getSerializableExtra("Scope");
                    if(null != scope){
                        mScope = scope;

                        // Any exception while updating the labels is swallowed. mScope stays
                        // replaced even if the text does not refresh.
                        try{
                            // A set location turns the red warning from Done back to black.
                            if(mScope.getLocation() != null){
                                mScopeSetLocation.setTextColor(Color.BLACK);
                                mScopeSetLocation.setText(getResources().getString(R.string.scope_mine_create_activity_scope_location));
                            }
                            mScopeLocation.setText(mScope.getLocation() == null ? "" : mScope.getLocation().getAddress());
                        }catch (Exception e){

                        }
                    }
                }
                else {
                    // Restores both fields. Setting the text fires the watchers, which copy the
                    // values into mScope.
                    mScopeNameText = data.getStringExtra("ScopeName");
                    mScopeDescriptionText = data.getStringExtra("ScopeDescription");
                    mScopeName.setText(mScopeNameText);
                    mScopeDescription.setText(mScopeDescriptionText);
                }
            }
        }
    }

    /**
     * Sends the scope back with CreateScope set to 0 and RESULT_OK, then closes. It is called only
     * after a successful create.
     */
    private void returnIntent() {
        Intent _result = new Intent();
        _result.putExtra("CreateScope", 0);
        _result.putExtra("Scope", mScope);
        setResult(RESULT_OK, _result);
        finish();
    }


    /**
     * Runs the server create off the UI thread and handles the outcome back on it.
     */
    private class CreateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ScopeResponse doInBackground(Scope... params) {
            ScopeResponse result = null;
            try {
                // Any exception, including one from a null client, is logged and ends as a null
                // result.
                result = pantoOperations.createScope(params[0]);
            } catch (Exception e) {
                Log.e(ScopeMineCreateActivityUsingTimeSlider.TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ScopeResponse result) {
            // On success the server's copy of the scope goes back to the caller. On failure the
            // screen stays open with the entered values so Done can be pressed again.
            if (result != null) {
                mScope = result.getScope();
                returnIntent();
            }else{
                // Resets the guard so that createScope accepts the next Done press.
                mCreating = false;
                Toast.makeText(ScopeMineCreateActivityUsingTimeSlider.this, "Could not create the scope. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns at once while mCreating is true. The flag is set before the task starts, so a quick
     * double tap starts only one task.
     */
    private void createScope(Scope param) {
        if (mCreating)
            return;
        mCreating = true;
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time. The thread pool is used
        // there so this task does not wait behind others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new CreateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        else
            new CreateScopeTask().execute(param);
    }

    /**
     * Public and Private tabs: each highlights its own label, dims the other and sets the share
     * type. Private also forces member sources and hides the range, location and date sections.
     * Public shows the range again, and brings back location and dates only when the everyone
     * range is selected.
     */
    public void typeButtonListeners(){

        mScopeTypePublic.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsPublic = true;
                if(mScope != null){
                    mScope.setShareType(ShareType.PUBLIC);
                }

                int color = getResources().getColor(R.color.white);
                mScopeTypePublic.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeTypePrivate.setTextColor(color);

                // Gravity, width and padding are set again after the backgrounds change, so both
                // tabs keep the same size whichever drawable they now use.
                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_right);
                mScopeTypePrivate.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_left);
                mScopeTypePublic.setBackgroundDrawable(bg);

                mScopeTypePublic.setGravity(Gravity.CENTER);
                mScopeTypePrivate.setGravity(Gravity.CENTER);

                mScopeTypePublic.setWidth(mTabWidth);
                mScopeTypePrivate.setWidth(mTabWidth);

                mScopeTypePublic.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeTypePrivate.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);


                mScopeRangeHolder.setVisibility(View.VISIBLE);

                // Location and date sections come back only if everyone was the last range chosen,
                // since member scopes do not use them.
                if(mIsEveryone){
                    mScopeSetLocationHolder.setVisibility(View.VISIBLE);
                    mScopeAllDateHolder.setVisibility(View.VISIBLE);
                }

            }
        });

        mScopeTypePrivate.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsPublic = false;
                if(mScope != null){
                    mScope.setShareType(ShareType.PRIVATE);
                    mScope.setSourceType(ScopeSourceType.MEMBER);
                }

                int color = getResources().getColor(R.color.white);
                mScopeTypePrivate.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeTypePublic.setTextColor(color);

                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);
                mScopeTypePublic.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeTypePrivate.setBackgroundDrawable(bg);

                mScopeTypePublic.setGravity(Gravity.CENTER);
                mScopeTypePrivate.setGravity(Gravity.CENTER);

                mScopeTypePublic.setWidth(mTabWidth);
                mScopeTypePrivate.setWidth(mTabWidth);

                mScopeTypePublic.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeTypePrivate.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                // Hiding the range holder along with location and dates leaves the private form
                // with only name and description.
                mScopeRangeHolder.setVisibility(View.GONE);
                mScopeSetLocationHolder.setVisibility(View.GONE);
                mScopeAllDateHolder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Everyone and Members tabs set the source type and show or hide the location and date
     * sections. The description follows the choice, and for everyone it also depends on the date
     * switch.
     */
    public void rangeButtonListeners(){

        mScopeRangeEveryone.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsEveryone = true;
                if(mScope != null)
                    mScope.setSourceType(ScopeSourceType.ALL);

                int color = getResources().getColor(R.color.white);
                mScopeRangeEveryone.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeRangeMembers.setTextColor(color);

                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_right);
                mScopeRangeMembers.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_left);
                mScopeRangeEveryone.setBackgroundDrawable(bg);

                mScopeRangeEveryone.setGravity(Gravity.CENTER);
                mScopeRangeMembers.setGravity(Gravity.CENTER);

                mScopeRangeEveryone.setWidth(mTabWidth);
                mScopeRangeMembers.setWidth(mTabWidth);

                mScopeRangeEveryone.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeRangeMembers.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mScopeSetLocationHolder.setVisibility(View.VISIBLE);
                mScopeAllDateHolder.setVisibility(View.VISIBLE);

                // Description text for the everyone range depends on whether the date switch is
                // on, matching the switch's own handler.
                mScopeRangeTypeDescription.setText(getString(mScopeSetDateSwitch.isChecked() ?
                        R.string.scope_info_activity_public_scope_with_location_time :
                        R.string.scope_info_activity_public_scope_with_location));
            }
        });

        mScopeRangeMembers.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsEveryone = false;
                if(mScope != null)
                    mScope.setSourceType(ScopeSourceType.MEMBER);

                int color = getResources().getColor(R.color.white);
                mScopeRangeMembers.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeRangeEveryone.setTextColor(color);

                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);
                mScopeRangeEveryone.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeRangeMembers.setBackgroundDrawable(bg);

                mScopeRangeEveryone.setGravity(Gravity.CENTER);
                mScopeRangeMembers.setGravity(Gravity.CENTER);

                mScopeRangeEveryone.setWidth(mTabWidth);
                mScopeRangeMembers.setWidth(mTabWidth);

                mScopeRangeEveryone.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mScopeRangeMembers.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);

                mScopeSetLocationHolder.setVisibility(View.GONE);
                mScopeAllDateHolder.setVisibility(View.GONE);

                // Member range resets to the plain public description, because location and time
                // do not apply.
                mScopeRangeTypeDescription.setText(getString(R.string.scope_info_activity_public_scope));
            }
        });
    }

    /**
     * Single day shows the time range bar and hides the end date list; multiple days does the
     * reverse. The flag they set decides how setScopeDate reads the pickers.
     */
    public void dateButtonListeners(){

        mScopeSingleDay.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsSingleDay = true;

                int color = getResources().getColor(R.color.white);
                mScopeSingleDay.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeMultipleDays.setTextColor(color);

                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_right);
                mScopeMultipleDays.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_left);
                mScopeSingleDay.setBackgroundDrawable(bg);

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

        mScopeMultipleDays.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mIsSingleDay = false;

                int color = getResources().getColor(R.color.white);
                mScopeMultipleDays.setTextColor(color);

                color = getResources().getColor(R.color.pantoblue3);
                mScopeSingleDay.setTextColor(color);

                Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_button_normal_left);
                mScopeSingleDay.setBackgroundDrawable(bg);

                bg = getResources().getDrawable(R.drawable.round_rect_shape_button_selected_right);
                mScopeMultipleDays.setBackgroundDrawable(bg);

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
     * Scrolls both lists so the items for the current start and end dates sit centred, and tells
     * each adapter which date to treat as the centre.
     */
    private void initScopeDateUI() {

        // Offset from the holder's left edge that centres one item. Example: a 1080 px holder and
        // a 210 px item give 435 px.
        int center = (mScopeSetDateHolder.getWidth() - childWidth)/2;

        mScopeStartDateListViewAdapter.setCenterDate(mScopeStartDate);
        mScopeEndDateListViewAdapter.setCenterDate(mScopeEndDate);
        // getItemId maps a date to its list position, which is cast to int for
        // setSelectionFromLeft.
        mScopeDateStartList.setSelectionFromLeft((int) mScopeStartDateListViewAdapter.getItemId(mScopeStartDate), center);
        mScopeDateEndList.setSelectionFromLeft((int) mScopeEndDateListViewAdapter.getItemId(mScopeEndDate), center);
    }

    /**
     * Writes start and end times into mScope from the pickers. In single-day mode it first
     * rebuilds both dates on the start date's day from the range bar. In either mode, an end
     * earlier than the start is replaced by the start.
     */
    private void setScopeDate(){

        Date sdate = mScopeStartDate;
        Date edate = mScopeEndDate;

        if(mIsSingleDay){

            // Seek bar values are minutes of the day
            long mins = mSeekBar.getSelectedMinValue().longValue();
            long maxs = mSeekBar.getSelectedMaxValue().longValue();

            // Only hour and minute are set, so year, month, day, seconds and milliseconds all come
            // from the start date.
            Calendar cal = new GregorianCalendar();
            cal.setTime(sdate);
            // The bar's minute value is split into hours and minutes. Example: 570 gives hour 9
            // and minute 30, so 09:30.
            cal.set(Calendar.HOUR_OF_DAY, (int)(mins/60l));
            cal.set(Calendar.MINUTE, (int)(mins%60l));

            // getTime returns a new Date, so changing cal afterwards does not alter sdate.
            sdate = cal.getTime();

            // A value of 1440 sets hour 24. A lenient GregorianCalendar, which is the default,
            // rolls that to 00:00 on the next day.
            cal.set(Calendar.HOUR_OF_DAY, (int)(maxs/60l));
            cal.set(Calendar.MINUTE, (int)(maxs%60l));

            edate = cal.getTime();

            mScopeStartDate = sdate;
            mScopeEndDate = edate;
        }

        // If the start is later than the end, both times become the start, so a reversed window is
        // never sent. Example: start 18:00 and end 09:00 send 18:00 for both.
        if (sdate.after(edate)){
            mScope.setStartTime(mScopeStartDate);
            mScope.setEndTime(mScopeStartDate);
        }else{
            mScope.setStartTime(mScopeStartDate);
            mScope.setEndTime(mScopeEndDate);
        }
    }

    /**
     * Splits the count into whole units of 60 (kept modulo 60) and the remainder, padding the
     * second part to two digits. Example: 605 gives 10:05, 1440 gives 24:00 and 0 gives 0:00.
     */
    private String secFormatter(long totalSecs) {
        int secs = (int) (totalSecs % 60);
        int mins = (int) ((totalSecs / 60) % 60);
        String seconds = Integer.valueOf(secs).toString();
        String minutes = Integer.valueOf(mins).toString();
        // Only the second part is zero-padded; the first part is written with as many digits as it
        // has.
        return new StringBuilder().append(minutes).append(":")
            .append(seconds.length() == 1 ? "0" + seconds : seconds).toString();
    }

}
