/*
 * Edits one scope that arrives as a serialized extra on the host activity's intent. onCreate
 * copies its fields into local state, and onCreateView builds the form, wires the controls, then
 * shows, hides or disables sections by the user's role and the share type. Edits land either on
 * the shared mScope object or in working fields such as mScopeStartDate, and they set the
 * mHasUpdate and mHasCoverUpdate flags; child screens opened with startActivityForResult report
 * back through onActivityResult. The Done handler validates and picks one of three server calls
 * run as AsyncTasks, and returnIntent hands the changed scope back to the activity before leaving.
 * Member removal, invitations and deletion go to the server as soon as the user confirms them.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.DateTimeWheelPicker;
import com.jalnotix.android.customview.RangeSeekBar;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeCoverImage;
import com.jalnotix.android.prepare.activity.ChoosePictureActivity;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeRoleStatus;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.request.ScopeInvitationRequest;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment hosted by an activity that must implement ScopeMineEditFragmentListener, which onAttach
 * enforces. It implements DownloadImageAsyncTaskCallback so that the cover download started by
 * UpdateScopeCoverTask through pat can report back to it. Server calls run in doInBackground of
 * the inner tasks, while their onPostExecute steps update views and the shared fields on the UI
 * thread.
 */
public class ScopeMineEditFragment extends Fragment implements DownloadImageAsyncTaskCallback {
    public static String TAG = ScopeMineEditFragment.class.getSimpleName();

    private ImageView mScopeEditBack;
    private ImageView mScopeEditDone;
    private TextView mScopeEditSave;

    private EditText mScopeName;
    private EditText mScopeDescription;
    private ScrollView mScopeEditScrollView;
    private RelativeLayout mScopeChangeCoverPhotoHolder;
    private TextView mScopeChangeCoverPhoto;
    private RelativeLayout mScopeCurateHolder;
    private TextView mScopeCurate;
    private RelativeLayout mScopeAddMemberHolder;
    private ImageView mScopeAddMember;
    private HListView mScopeMemberList;
    private RelativeLayout mScopeSetDateHolder;
    private LinearLayout mScopeDateHolder;
    private RelativeLayout mScopeAdjustLocationHolder;
    private TextView mScopeLocation;
    private RelativeLayout mScopeChangeHashtagHolder;
    private Switch mScopeSetDateSwitch;
    private RelativeLayout mScopeOtherSourcesHolder;
    private LinearLayout mScopePullOtherSourceOptionsHolder;
    private Switch mScopeOtherSourcesSwitch;
    private LinearLayout mScopeSetDayTabHolder;
    private TextView mScopeHashtag;
    private TextView mScopeSingleDay;
    private TextView mScopeMultipleDays;
    private TextView mScopeDelete;
    private TextView mScopeRemoveMeFromScope;
    private Switch mOpenSwitch;
    private HListView mScopeDateStartList;
    private HListView mScopeDateEndList;
    private ScopeDateListViewAdapter mScopeStartDateListViewAdapter;
    private ScopeDateListViewAdapter mScopeEndDateListViewAdapter;
    private RangeSeekBar<Long> mSeekBar;

    protected DateTimeWheelPicker mEventStartDateTimePicker;
    protected DateTimeWheelPicker mEventEndDateTimePicker;
    protected TextView mEventStartTime;
    protected TextView mEventEndTime;
    protected DisplayImageOptions mDisplayOptionsAvatar;
    private TextView mEventEnd;
    private TextView mEventStart;
    private RelativeLayout mEventStartHolder;
    private RelativeLayout mEventEndHolder;

    private Context mContext;
    private PantoOperations pantoOperations;
    /**
     * Share and source type start as PRIVATE and MEMBER and are overwritten in onCreate only when
     * the intent carries a scope; without one, mScopeId also keeps 0 and the member request in
     * onCreateView is made with that id.
     */
    private ShareType mScopeShareType = ShareType.PRIVATE;
    private ScopeSourceType mScopeSourceType = ScopeSourceType.MEMBER;
    private long mScopeId = 0;
    private Scope mScope;
    /**
     * mHasUpdate marks changes to the scope's own fields and mHasCoverUpdate marks a cover picked
     * under request code 10. The Done handler combines the two to choose between
     * updateScopeAndCover, updateScope, updateScopeCover or simply going back, and returnIntent
     * sets a result only when at least one of them is true.
     */
    private boolean mHasUpdate = false;
    private boolean mHasCoverUpdate = false;
    /**
     * Written from the server response by UpdateScopeTask and UpdateScopeAndCoverTask, and read by
     * UpdateScopeCoverTask before it decides to return to the caller.
     */
    private boolean mUpdateScopeSucceed = true;
    private boolean mIsSingleDay = false;
    /**
     * Mirrors the other-sources switch. onCreateView assigns it before checking that switch in
     * code, so the switch listener sees no change and does not flag an update. While it is true,
     * Done requires a public scope to carry a location or a tag.
     */
    private boolean mIsFromOtherSource = false;

    private String mScopeNameText;
    private String mScopeDescriptionText;
    private String mScopeLocationText;
    private String mScopeHashtagText;
    /**
     * Working copies of the scope's start and end. The wheel pickers, the date lists and
     * setStartDateTime/setEndDateTime write here, and dateChanged copies them into mScope only
     * after the Done checks have passed.
     */
    private Date mScopeStartDate;
    private Date mScopeEndDate;

    private ControlPanel mControlPanel;
    private PantoAsyncTasks pat;
    private ProgressDialog mProgressDialog;

    /**
     * Page size of the single member request made from onCreateView for page 0.
     */
    int mPageSize = 50;

    /**
     * True until the date switch is first turned on, so initScopeDateUI runs at most once per
     * created view.
     */
    private boolean initDateUI = true;
    /**
     * Width of one date list cell in dp; onCreateView converts it to pixels in childWidth, which
     * sets the side padding of both date lists and the snap offset.
     */
    private float childWidthInDp = 70;
    private int childWidth = 0;
    private int mWidth = 0;
    /**
     * Set while a date list is dragged or flung and cleared on idle, so the idle handler snaps and
     * commits a centered date only after the user has moved the list.
     */
    private boolean startDateScrolling = false;
    private boolean endDateScrolling = false;
    /**
     * Adapter positions of the date cells last found under the screen center; they are handed to
     * the adapters as the highlighted position.
     */
    private int mCenterStartDatePosition = 0;
    private int mCenterEndDatePosition = 0;

    private ScopeMineEditFragmentListener mCallback;
    /**
     * Cover chosen on a child screen under request code 10. Done sends its image id and crop
     * rectangle to the server; a cover without ImageInfo is not sent.
     */
    private ScopeCoverImage mNewCoverImage;
    private ScopeMineMemberListViewAdapter mImageAdapter;
    /**
     * Starts empty and is replaced by the members of the intent's scope. The member adapter is
     * built from this list, and the raw ArrayList cast in onCreateView requires getMembers to
     * return an ArrayList.
     */
    private List<ScopeUserItem> mScopeMembers = new ArrayList<ScopeUserItem>();
    /**
     * Replaced by the list from the curate screen's result, which also flags an update.
     */
    protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();
    /**
     * Signed-in user id. It is compared with the owner's id to decide whether member rows can be
     * removed, and it is the user sent to the server when the remove-me action is confirmed.
     */
    private long mMyId;
    /**
     * Non-null only when the intent has a path_array extra; the cover holder click forwards it
     * unchanged to ChoosePictureActivity.
     */
    private ArrayList<String> pathList;

    // Request code for picking a new cover picture
    private final int Code_Change_Cover = 200;

    /**
     * Reached from the download that UpdateScopeCoverTask.onPostExecute starts through pat; a null
     * result is ignored, and an IOException from reading the file's EXIF data is only printed.
     */
    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem result, String lowResPath) {
        if (result != null) {
            try {
                ExifInterface exif = new ExifInterface(result.getPath());
                int nOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback the host activity must implement. The hashtag holder click passes the scope's
     * current tag through it, and setHashtag is the public method for writing a new tag back.
     */
    public interface ScopeMineEditFragmentListener {
        public void OnChangeHashtagClick(String hashtag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user id comes from the activity's shared preference when the activity is an
        // AbstractAsyncFragmentActivity with one; otherwise, or when that yields 0, the user_id
        // argument is read with 0 as its default.
        if (getActivity() instanceof AbstractAsyncFragmentActivity) {
            if (((AbstractAsyncFragmentActivity) getActivity()).getScopeUserSharedPreference() != null) {
                this.mMyId = ((AbstractAsyncFragmentActivity) getActivity()).getScopeUserSharedPreference().getUserId();
            }
        }

        if(this.mMyId == 0) {
            this.mMyId = getArguments().getLong("user_id", 0);
        }

        mContext = getActivity().getBaseContext();
        try {
            // A host that is not an AsyncAppCompatActivity, or any failure in the connection
            // lookup, lands in the empty catch and leaves pantoOperations and pat null;
            // UpdateScopeCoverTask checks pat for null before starting its download.
            pantoOperations = ((AsyncAppCompatActivity) getActivity()).getApplicationContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {

        }

        mWidth = getResources().getDisplayMetrics().widthPixels;

        Intent intent = getActivity().getIntent();
        // The scope comes from the activity's intent, not from fragment arguments. Without
        // pathList the cover is picked from the scope's photos.
        this.mScope = (Scope) intent.getSerializableExtra("Scope");
        this.pathList = intent.getStringArrayListExtra("path_array");
        // Without a scope every field keeps its default: id 0, PRIVATE, MEMBER, null texts and an
        // empty member list.
        if (this.mScope != null) {
            mScopeId = this.mScope.getId();
            mScopeNameText = this.mScope.getCaption();
            mScopeDescriptionText = this.mScope.getDescription();
            // On a fresh fragment both date fields are null here and take the scope's times, which
            // may themselves be null; onCreateView then fills any gap with the current time.
            if (this.mScopeStartDate == null) {
                this.mScopeStartDate = this.mScope.getStartTime();
            }
            if (this.mScopeEndDate == null) {
                this.mScopeEndDate = this.mScope.getEndTime();
            }
            mScopeShareType = this.mScope.getShareType();
            mScopeSourceType = this.mScope.getSourceType();

            // A null tag leaves mScopeHashtagText null; onCreateView shows that as an empty
            // string.
            if (this.mScope.getTag() != null) {
                mScopeHashtagText = this.mScope.getTag();
            }
            this.mScopeMembers = this.mScope.getMembers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.scope_mine_edit_fragment, container, false);

        mScopeEditBack = (ImageView) v.findViewById(R.id.scope_edit_back);
        mScopeEditDone = (ImageView) v.findViewById(R.id.scope_edit_done);
        mScopeEditSave = (TextView) v.findViewById(R.id.scope_edit_save);
        mScopeDelete = (TextView) v.findViewById(R.id.scope_edit_delete);
        mScopeRemoveMeFromScope = (TextView) v.findViewById(R.id.scope_edit_remove_me_from_scope);
        mScopeName = (EditText) v.findViewById(R.id.scope_mine_title);
        mScopeDescription = (EditText) v.findViewById(R.id.scope_mine_description);
        mScopeEditScrollView = (ScrollView) v.findViewById(R.id.scope_mine_edit_scrollview);
        mScopeSetDateSwitch = (Switch) v.findViewById(R.id.scope_mine_set_date_switch);
        mScopeChangeCoverPhotoHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_change_cover_photo_holder);
        mScopeChangeCoverPhoto = (TextView) v.findViewById(R.id.scope_mine_change_cover_photo);
        mScopeCurateHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_curate_holder);
        mScopeCurate = (TextView) v.findViewById(R.id.scope_mine_curate);
        mScopeAddMemberHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_add_member_holder);
        mScopeSetDateHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_set_date_holder);
        mScopeDateHolder = (LinearLayout) v.findViewById(R.id.event_create_start_end_holder);
        mScopeAdjustLocationHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_adjust_location_holder);
        mScopeLocation = (TextView) v.findViewById(R.id.scope_mine_location);
        mScopePullOtherSourceOptionsHolder = (LinearLayout) v.findViewById(R.id.scope_mine_pull_other_source_options_holder);
        mScopeChangeHashtagHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_change_hashtag_holder);
        mScopeOtherSourcesHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_other_source_holder);
        mScopeOtherSourcesSwitch = (Switch) v.findViewById(R.id.scope_mine_other_source_switch);
        mScopeHashtag = (TextView) v.findViewById(R.id.scope_mine_hashtag);
        mScopeSetDayTabHolder = (LinearLayout) v.findViewById(R.id.scope_mine_date_tab_holder);
        mScopeSingleDay = (TextView) v.findViewById(R.id.scope_mine_single_day);
        mScopeMultipleDays = (TextView) v.findViewById(R.id.scope_mine_multiple_days);
        mScopeDateStartList = (HListView) v.findViewById(R.id.scope_mine_start_date_list);
        mScopeDateEndList = (HListView) v.findViewById(R.id.scope_mine_end_date_list);
        mScopeAddMember = (ImageView) v.findViewById(R.id.scope_mine_add_member);
        mScopeMemberList = (HListView) v.findViewById(R.id.scope_mine_member_list);
        mOpenSwitch = (Switch) v.findViewById(R.id.switch_open_source);
        mEventStart = (TextView) v.findViewById(R.id.event_create_start);
        mEventStartTime = (TextView) v.findViewById(R.id.event_create_start_time);
        mEventStartDateTimePicker = (DateTimeWheelPicker) v.findViewById(R.id.event_create_datetimepicker_start);
        mEventEnd = (TextView) v.findViewById(R.id.event_create_end);
        mEventEndTime = (TextView) v.findViewById(R.id.event_create_end_time);
        mEventEndDateTimePicker = (DateTimeWheelPicker) v.findViewById(R.id.event_create_datetimepicker_end);
        mEventStartHolder = (RelativeLayout) v.findViewById(R.id.event_create_start_holder);
        mEventEndHolder = (RelativeLayout) v.findViewById(R.id.event_create_end_holder);

        mScopeName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mScopeDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        Log.d(TAG, "createview1 startDate=" + this.mScopeStartDate + " text=" + mEventStartTime.getText().toString());
        // Missing dates default to the same current moment for both ends. If the Done date checks
        // run with them untouched, the gap is 0 ms, below the 60 000 ms minimum, and the
        // equal-time error appears.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date now = Calendar.getInstance().getTime();
        if (this.mScopeStartDate == null) {
            this.mScopeStartDate = now;
        }
        mEventStartTime.setText(df.format(this.mScopeStartDate));

        if (this.mScopeEndDate == null) {
            this.mScopeEndDate = now;
        }
        mEventEndTime.setText(df.format(this.mScopeEndDate));

        // The wheels start at the working dates so that closing one without scrolling commits the
        // same value back.
        mEventStartDateTimePicker.setDateTime(this.mScopeStartDate);
        mEventEndDateTimePicker.setDateTime(this.mScopeEndDate);
        Log.d(TAG, "createview2 startDate=" + this.mScopeStartDate + " text=" + mEventStartTime.getText().toString());

        // Tapping the start row toggles its wheel. Closing commits the picked value through
        // setStartDateTime; opening first closes and commits the end wheel so at most one is open,
        // then scrolls the form to the bottom 200 ms later so the expanded wheel is in view.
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
                    mScopeEditScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScopeEditScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
            }
        });

        // Same toggle for the end row, with the two wheels' roles swapped: closing commits through
        // setEndDateTime, and opening closes and commits the start wheel first.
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
                    mScopeEditScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScopeEditScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
            }
        });
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date parsed = null;
        try {
            parsed = formatter.parse("1950-12-01");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final Date minDate = parsed;
        Date maxDate = new Date();
        // Range bar from 0 to 1440 whose end labels come from secFormatter, so they first read
        // 0:00 and 24:00: for 1440, 1440 % 60 gives 0 seconds and 1440 / 60 % 60 gives 24 minutes.
        mSeekBar = new RangeSeekBar<Long>(0L, 1440L, mContext);
        mSeekBar.setMinLabel(secFormatter(0));
        mSeekBar.setMaxLabel(secFormatter(1440));
        // 注册监听器
        mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                // Each change relabels both ends through secFormatter; a max of 90, for example,
                // reads 1:30.
                Log.i(TAG, "User selected new date range: MIN=" + new Date(minValue)
                        + ", MAX=" + new Date(maxValue));
                bar.setMinLabel(secFormatter(minValue));
                bar.setMaxLabel(secFormatter(maxValue));
            }
        });

        // 添加并display
        ViewGroup layout = (ViewGroup) v.findViewById(R.id.scope_mine_date_end_holder);
        // The bar is added in code to the end-date holder; the single-day and multiple-days tabs
        // later swap its visibility with that of the end-date list.
        layout.addView(mSeekBar);

        // The member strip starts with the members carried by the intent's scope;
        // GetScopeMembersTask later clears the adapter and refills it when the server returns a
        // non-empty page.
        mImageAdapter = new ScopeMineMemberListViewAdapter(mContext, (ArrayList)mScopeMembers);
        mScopeMemberList.setAdapter(mImageAdapter);
        // Each date list gets its own adapter so the start and end lists keep separate centered
        // positions and dates.
        mScopeStartDateListViewAdapter = new ScopeDateListViewAdapter(mContext);
        mScopeEndDateListViewAdapter = new ScopeDateListViewAdapter(mContext);
        mScopeDateStartList.setAdapter(mScopeStartDateListViewAdapter);
        mScopeDateEndList.setAdapter(mScopeEndDateListViewAdapter);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Convert dp to px
        Resources r = getResources();
        // childWidth rounds the dp width to the nearest pixel: 70 dp at a density of 2.625 is
        // 183.75 px, and adding 0.5 before truncating gives 184.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, r.getDisplayMetrics());
        childWidth = (int) (px + 0.5f);

        mScopeDateStartList.setClipToPadding(false);
        // A side padding of (screen width - cell width) / 2, with clipping off, lets the first and
        // last cells reach the exact screen center; a 1080 px screen with 184 px cells gets 448 px
        // on each side.
        mScopeDateStartList.setPadding((metrics.widthPixels - childWidth) / 2, 0, (metrics.widthPixels - childWidth) / 2, 0);
        mScopeDateEndList.setClipToPadding(false);
        mScopeDateEndList.setPadding((metrics.widthPixels - childWidth) / 2, 0, (metrics.widthPixels - childWidth) / 2, 0);

        // Start list snapping. While the user drags or flings, the cell under the screen center is
        // tracked and shown plain; when scrolling stops after such movement, that cell is scrolled
        // to the exact center, becomes mScopeStartDate and is shown bold.
        mScopeDateStartList.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                    case AbsHListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (startDateScrolling) {
                            // A cell counts as centered when it straddles the screen midpoint; on
                            // a 1080 px screen the midpoint is 540, so a cell spanning 500 to 684
                            // is chosen, and the loop stops at the first match.
                            int centerOfScreen = metrics.widthPixels / 2;
                            int firstVisiblePosition = view.getFirstVisiblePosition();
                            for (int i = 0; i < view.getChildCount(); i++) {
                                int left = view.getChildAt(i).getLeft();
                                int right = view.getChildAt(i).getRight();

                                if (left <= centerOfScreen && right >= centerOfScreen) {
                                    // Distance from the cell's left edge to where a centered
                                    // cell's left edge belongs; with 448 px padding, a cell whose
                                    // left is 500 is moved by a 52 px smooth scroll over 300 ms.
                                    int offset = left - (metrics.widthPixels - childWidth) / 2;
                                    view.smoothScrollBy(offset, 300);
                                    // Child index i counts from the first visible cell, so the
                                    // adapter position adds firstVisiblePosition: the third child
                                    // (i = 2) with 14 cells scrolled off is position 16.
                                    mCenterStartDatePosition = firstVisiblePosition + i;
                                    Date centerDate = (Date) mScopeStartDateListViewAdapter.getItem(mCenterStartDatePosition);
                                    mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);
                                    mScopeStartDateListViewAdapter.setCenterDate(centerDate);
                                    mScopeStartDate = centerDate;

                                    TextView tv = (TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0);
                                    // The committed cell's text is wrapped in bold markup to mark
                                    // the chosen date.
                                    String text_view_str = "" + "<b>" + tv.getText() + "</b>" + "";
                                    tv.setText(Html.fromHtml(text_view_str));
                                    break;
                                }
                            }
                        }
                        // Cleared even when no cell straddled the center, so a later idle without
                        // user movement does not snap.
                        startDateScrolling = false;
                        break;
                    case AbsHListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsHListView.OnScrollListener.SCROLL_STATE_FLING:
                        int centerOfScreen = metrics.widthPixels / 2;
                        int firstVisiblePosition = view.getFirstVisiblePosition();
                        for (int i = 0; i < view.getChildCount(); i++) {
                            int left = view.getChildAt(i).getLeft();
                            int right = view.getChildAt(i).getRight();

                            if (left <= centerOfScreen && right >= centerOfScreen) {
                                mCenterStartDatePosition = firstVisiblePosition + i;
                                mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);

                                TextView tv = (TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0);
                                // String concatenation turns the bold Spanned text back into a
                                // plain String, so the cell under the center loses its bold while
                                // the list is moving.
                                String text_view_str = "" + tv.getText() + "";
                                tv.setText(Html.fromHtml(text_view_str));
                                break;
                            }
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

        // End list snapping, the same as the start list but writing mCenterEndDatePosition, the
        // end adapter and mScopeEndDate.
        mScopeDateEndList.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                switch (scrollState) {
                    case AbsHListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (endDateScrolling) {
                            int centerOfScreen = metrics.widthPixels / 2;
                            int firstVisiblePosition = view.getFirstVisiblePosition();
                            for (int i = 0; i < view.getChildCount(); i++) {
                                int left = view.getChildAt(i).getLeft();
                                int right = view.getChildAt(i).getRight();

                                if (left <= centerOfScreen && right >= centerOfScreen) {
                                    int offset = left - (metrics.widthPixels - childWidth) / 2;
                                    view.smoothScrollBy(offset, 300);
                                    mCenterEndDatePosition = firstVisiblePosition + i;
                                    Date centerDate = (Date) mScopeEndDateListViewAdapter.getItem(mCenterEndDatePosition);
                                    mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);
                                    mScopeEndDateListViewAdapter.setCenterDate(centerDate);
                                    mScopeEndDate = centerDate;

                                    TextView tv = (TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0);
                                    String text_view_str = "" + "<b>" + tv.getText() + "</b>" + "";
                                    tv.setText(Html.fromHtml(text_view_str));
                                    break;
                                }
                            }
                        }
                        endDateScrolling = false;
                        break;
                    case AbsHListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsHListView.OnScrollListener.SCROLL_STATE_FLING:
                        int centerOfScreen = metrics.widthPixels / 2;
                        int firstVisiblePosition = view.getFirstVisiblePosition();
                        for (int i = 0; i < view.getChildCount(); i++) {
                            int left = view.getChildAt(i).getLeft();
                            int right = view.getChildAt(i).getRight();

                            if (left <= centerOfScreen && right >= centerOfScreen) {
                                mCenterEndDatePosition = firstVisiblePosition + i;
                                mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);

                                TextView tv = (TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0);
                                String text_view_str = "" + tv.getText() + "";
                                tv.setText(Html.fromHtml(text_view_str));
                                break;
                            }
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

        // Filled before the TextWatchers below are attached, so loading the scope's texts does not
        // set mHasUpdate.
        mScopeName.setText(mScopeNameText);
        mScopeDescription.setText(mScopeDescriptionText);
        // The form opens with the soft keyboard hidden even though the name field is editable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        EndlessScrollListener endlessListener = new EndlessScrollListener() {

            @Override
            public void onLoadMoreAppend(final int page, final int totalItemsCount) {
            }

            @Override
            public void onLoadMoreInsert(final int page, final int totalItemsCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        };
        // Requests page 0 with up to mPageSize members; GetScopeMembersTask replaces the adapter
        // content only when that page is non-empty.
        getScopeMembers(mScopeId, 0, mPageSize);

        // Only the scope owner, whose id equals mMyId, gets a removal dialog, and never for the
        // row with role OWN; a missing scope or owner makes the tap do nothing.
        mScopeMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (mImageAdapter != null) {
                    final ScopeUserItem item = (ScopeUserItem) mImageAdapter.getItem(position);

                    if (item != null) {
                        if (mScope == null || mScope.getOwner() == null) {
                            return;
                        }
                        if (mScope.getOwner().getId() == mMyId) {
                            if (item.getScopeRole() != ScopeRole.OWN) {
                                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.dialog_common_positive_negative_with_title, null);

                                TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                                TextView title = (TextView) dialogView.findViewById(R.id.dialog_common_title);
                                LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
                                delete.setText(getResources().getString(R.string.scope_mine_edit_activity_remove_member));
                                title.setText(item.getName());

                                dialog.setContentView(dialogView);
                                dialog.setCanceledOnTouchOutside(true);
                                delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // The row leaves the adapter at once, before the server
                                        // call. A still-pending invitation (status REQUESTED) is
                                        // cancelled by the invitation id that
                                        // InviteUserToScopeTask stored on the item; any other
                                        // member is removed by user id.
                                        if (mImageAdapter != null && item != null) {
                                            mImageAdapter.removeUser(item);
                                            if (item.getStatus() == ScopeRoleStatus.REQUESTED) {
                                                cancelUserScopeInvitation(mScopeId, item.getInvitationId());
                                            } else {
                                                removeUserFromScope(mScopeId, item.getId());
                                            }
                                        }
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });

                                // The dialog window is stretched to full width, pinned to the
                                // bottom edge and given a transparent background before it is
                                // shown.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(dialog.getWindow().getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                                dialog.getWindow().setAttributes(lp);
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                dialog.show();
                            }
                        }
                    }
                }
            }
        });

        // Opens the add-member screen under request code 10; its UsersInvitedResult comes back
        // through onActivityResult, which adds and invites the chosen users.
        mScopeAddMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Scope add member");

                Intent intent = new Intent();
                intent.setClass(mContext, ScopeAddMemberActivity.class);
                intent.putExtra("ScopeId", mScopeId);
                startActivityForResult(intent, 10);
            }
        });

        // Every edit copies the trimmed caption into mScope and flags an update, even when the
        // final text equals the original.
        mScopeName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setCaption(s.toString().trim());
                }
                mHasUpdate = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same for the description: trimmed into mScope, update flagged.
        mScopeDescription.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setDescription(s.toString().trim());
                }
                mHasUpdate = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mScopeEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Save path: commit any open wheel, validate, adjust mScope, then choose a server call
        // from the two flags. Any failed check shows an alert and returns without a server call.
        mScopeEditDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Save button tap");
                // performClick on a holder whose wheel is open closes it and commits its value, so
                // the date checks below read what the wheel shows.
                if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
                    mEventStartHolder.performClick();
                }
                if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
                    mEventEndHolder.performClick();
                }
                // A blank caption, spaces only included, stops the save: the hint turns red and an
                // alert explains why.
                if (mScopeName.getText().toString().trim().isEmpty()) {
                    mScopeName.setHintTextColor(Color.RED);
                    showAlertDialog(v.getResources().getString(R.string.scope_mine_create_activity_scope_caption_validation_message), v.getContext());
                } else {
                    // Public scopes only. With other sources on, a location or a tag is required;
                    // otherwise the open switch decides between OPEN and MEMBER and the update is
                    // flagged whether or not the type changed.
                    if (mScope != null && mScope.getShareType() == ShareType.PUBLIC) {
                        if (mIsFromOtherSource) {
                            if (mScope.getLocation() == null && mScope.getTag() == null) {
                                showAlertDialog(v.getResources().getString(R.string.scope_mine_create_activity_scope_other_sources_validation_message), v.getContext());
                                return;
                            }
                        } else {
                            mScope.setSourceType(mOpenSwitch.isChecked() ? ScopeSourceType.OPEN : ScopeSourceType.MEMBER);
                            mHasUpdate = true;
                        }
                    }

                    // The date checks apply only when the other-sources switch is on, the date
                    // section is visible and the date switch is on.
                    if (mScopeOtherSourcesSwitch.isChecked() && mScopeSetDateHolder.getVisibility() == View.VISIBLE) {
                        if (mScopeSetDateSwitch.isChecked()) {
                            if (mScopeStartDate.after(mScopeEndDate)) {
                                showAlertDialog(v.getResources().getString(R.string.scope_mine_create_activity_scope_date_validation_message), v.getContext());
                                return;
                            }
                            // Start and end must be at least one minute apart
                            long diff = mScopeEndDate.getTime() - mScopeStartDate.getTime();
                            if (diff < 60 * 1000) {
                                showAlertDialog(v.getResources().getString(R.string.event_create_activity_datetime_equal_error_msg), v.getContext());
                                return;
                            }
                            // dateChanged writes both dates into mScope and reports whether either
                            // differed from what the scope held.
                            if (dateChanged()) {
                                mHasUpdate = true;
                            }
                        }
                    }

                    // A visible date section whose switch is off clears both times on mScope when
                    // it had a start time, and that counts as an update.
                    if (mScope != null && mScopeSetDateHolder.getVisibility() == View.VISIBLE && !mScopeSetDateSwitch.isChecked() && mScope.getStartTime() != null) {
                        mScope.setStartTime(null);
                        mScope.setEndTime(null);
                        mHasUpdate = true;
                    }

                    // Both flags: one combined task; only the scope flag: UpdateScopeTask; only
                    // the cover flag: UpdateScopeCoverTask; neither: leave without saving. With
                    // both flags set but no ImageInfo on the new cover, nothing is sent and the
                    // screen stays open.
                    if (mScope != null && mHasUpdate && mHasCoverUpdate) {
                        if (mNewCoverImage != null && mNewCoverImage.getImageInfo() != null) {
                            updateScopeAndCover(mScope, mNewCoverImage.getImageInfo().getId(), mNewCoverImage.getX(), mNewCoverImage.getY(),
                                    mNewCoverImage.getWidth(), mNewCoverImage.getHeight());
                        }
                    } else if (mScope != null && mHasUpdate) {
                        updateScope(mScope);
                    } else if (mScope != null && mHasCoverUpdate) {
                        if (mNewCoverImage != null && mNewCoverImage.getImageInfo() != null) {
                            updateScopeCover(mScope.getId(), mNewCoverImage.getImageInfo().getId(), mNewCoverImage.getX(), mNewCoverImage.getY(),
                                    mNewCoverImage.getWidth(), mNewCoverImage.getHeight());
                        } else {
                            // A cover flag whose cover has no ImageInfo sends nothing and the
                            // screen closes without a result.
                            getActivity().onBackPressed();
                        }
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        mScopeEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Save text runs the Done handler, so both controls share one validation and
                // save path.
                if (mScopeEditDone != null) {
                    mScopeEditDone.performClick();
                }
            }
        });

        mScopeChangeCoverPhotoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a path list from the intent the picture is cropped in ChoosePictureActivity
                // and returned under Code_Change_Cover; otherwise one of the scope's photos is
                // picked and returned under code 10.
                if (pathList != null) {
                    Intent changeCoverIntent = new Intent(mContext, ChoosePictureActivity.class);
                    changeCoverIntent.putStringArrayListExtra("path_array", pathList);
                    changeCoverIntent.putExtra("need_crop", true);
                    startActivityForResult(changeCoverIntent, Code_Change_Cover);
                } else {
                    startActivityForResult(new Intent(mContext, ScopeMineChooseCoverPhotoActivity.class).putExtra("ScopeId", mScopeId), 10);
                }
            }
        });

        // Passes the whole scope to the curate screen under code 10; its result may carry a
        // curated list and a replacement scope.
        mScopeCurateHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("scope curate button tapped");

                Intent intent = new Intent();
                intent.setClass(mContext, ScopeMineCuratePhotoActivity.class);
                intent.putExtra("Scope", mScope);
                startActivityForResult(intent, 10);
            }
        });

        // Opens the map screen in ADJUST mode under code 10; an AdjustLocationResult replaces
        // mScope and the shown address.
        mScopeAdjustLocationHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("scope adjust location button tapped");

                Intent intent = new Intent();
                intent.setClass(mContext, ScopeMineAdjustGaodeMapLocationActivity.class);
                intent.putExtra("Scope", mScope);
                intent.putExtra("ScopeLocationOperationType", ScopeLocationOperationType.ADJUST);
                startActivityForResult(intent, 10);
            }
        });

        mScopeChangeHashtagHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored when no callback was attached; otherwise the scope's current tag is
                // handed to the host.
                if (mCallback == null) {
                    return;
                }
                mCallback.OnChangeHashtagClick(mScope.getTag());
            }
        });

        // Sets the scope's source type at once, ALL when on and MEMBER when off, and shows or
        // hides the source options. An update is flagged only when the new state differs from
        // mIsFromOtherSource.
        mScopeOtherSourcesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("scope set other sources switch tapped");
                if (isChecked) {
                    mScope.setSourceType(ScopeSourceType.ALL);
                    mScopePullOtherSourceOptionsHolder.setVisibility(View.VISIBLE);
                    if (!mIsFromOtherSource) {
                        mHasUpdate = true;
                    }
                    mIsFromOtherSource = true;
                } else {
                    mScope.setSourceType(ScopeSourceType.MEMBER);
                    mScopePullOtherSourceOptionsHolder.setVisibility(View.GONE);
                    if (mIsFromOtherSource) {
                        mHasUpdate = true;
                    }
                    mIsFromOtherSource = false;
                }
            }
        });

        mScopeSetDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgent.logEvent("scope set date switch tapped");
                // The first time the date section is shown, initScopeDateUI also seeds the labels
                // and wheels; later toggles only change visibility.
                if (isChecked) {
                    mScopeDateHolder.setVisibility(View.VISIBLE);
                    if (initDateUI) {
                        initScopeDateUI();
                        initDateUI = false;
                    }
                } else {
                    mScopeDateHolder.setVisibility(View.GONE);
                }
            }
        });

        mScopeDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirmation sheet for deleting the scope; DeleteScopeTask leaves the screen
                // only when the server confirms the deletion.
                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_common_positive_negative, null);

                TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(true);
                delete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("scope deleted");
                        dialog.dismiss();
                        deleteScope(mScopeId);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                // Same bottom-sheet window settings as the member dialog, applied here right after
                // show().
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        });

        mScopeRemoveMeFromScope.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leave-scope sheet, reachable by admins since the role rules below show this
                // action for them; confirming asks the server to remove mMyId, and the outcome is
                // reported only by a toast.
                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_common_positive_negative, null);

                TextView remove = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
                remove.setText(R.string.scope_mine_edit_activity_remove_me_from_scope);
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(true);
                remove.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("scope removed a member");
                        dialog.dismiss();
                        removeUserFromScope(mScopeId, mMyId);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            }
        });

        // Wires the single-day and multiple-days tabs.
        buttonlistener();

        // The open switch is set before its listener is attached below, so the location check does
        // not run during setup. mIsFromOtherSource is assigned before setChecked fires the
        // other-sources listener, which then sees no change and leaves mHasUpdate false.
        if (mScope != null) {
            mOpenSwitch.setChecked(mScope.getSourceType() == ScopeSourceType.ALL || mScope.getSourceType() == ScopeSourceType.OPEN);
            mIsFromOtherSource = mScope.getSourceType() == ScopeSourceType.ALL;
            mScopeOtherSourcesSwitch.setChecked(mIsFromOtherSource);
        }

        // Owners of public scopes see the date, location and hashtag sections filled from the
        // scope; owners of other scopes lose those sections. Admins get read-only name,
        // description, cover and curate controls and see Remove me instead of Delete. Any other
        // role keeps the layout as inflated.
        if (mScope != null && mScope.getScopeRole() == ScopeRole.OWN) {
            if (mScope.getShareType() == ShareType.PUBLIC) {

                if (mScope.getStartTime() != null && mScope.getEndTime() != null) {
                    // performClick toggles the switch and runs its listener, which opens and seeds
                    // the date section when the switch turns on.
                    mScopeSetDateSwitch.performClick();
                }

                if (mScope.getLocation() != null) {
                    // A location without an address shows an empty label.
                    mScopeLocation.setText(mScope.getLocation().getAddress() == null ? "" : mScope.getLocation().getAddress());
                }

                mScopeHashtag.setText(mScopeHashtagText == null ? "" : mScopeHashtagText);
            } else {
                // Scope is not public, so hide all the other source areas
                mScopeOtherSourcesHolder.setVisibility(View.GONE);
                mScopePullOtherSourceOptionsHolder.setVisibility(View.GONE);
                mScopeAdjustLocationHolder.setVisibility(View.GONE);
                mScopeSetDateHolder.setVisibility(View.GONE);
            }

        } else if (mScope != null && mScope.getScopeRole() == ScopeRole.ADMIN) {
            mScopeName.setEnabled(false);
            mScopeDescription.setEnabled(false);
            mScopeChangeCoverPhotoHolder.setEnabled(false);
            mScopeCurateHolder.setEnabled(false);
            mScopeChangeCoverPhoto.setEnabled(false);
            mScopeCurate.setEnabled(false);
            mScopeSetDateHolder.setVisibility(View.GONE);
            mScopeAdjustLocationHolder.setVisibility(View.GONE);
            mScopeDelete.setVisibility(View.GONE);
            mScopeRemoveMeFromScope.setVisibility(View.VISIBLE);
            // Other source options are hidden from admins
            mScopeOtherSourcesHolder.setVisibility(View.GONE);
            mScopePullOtherSourceOptionsHolder.setVisibility(View.GONE);
        }

        // Turning the open switch on needs a shown location. With an empty location label a toast
        // appears and the switch is set back off, which re-enters this listener with isChecked
        // false and does nothing more.
        mOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && TextUtils.isEmpty(mScopeLocation.getText())) {
                    Toast.makeText(mContext, R.string.empty_open_location, Toast.LENGTH_SHORT).show();
                    mOpenSwitch.setChecked(false);
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ScopeMineEditFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ScopeMineEditFragmentListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getIntExtra("ScopeChangeCoverPhotoResult", -1) == 0) {
                    // A ScopeCoverImage carries the crop rectangle. The cover flag is set only
                    // when one of the two extras produced an image.
                    mNewCoverImage = (ScopeCoverImage) data.getSerializableExtra("ScopeCoverImage");
                    if (data.hasExtra("MediaItem")) // a photo of the scope, taken whole
                        mNewCoverImage = new ScopeCoverImage((ImageInfo) data.getSerializableExtra("MediaItem"), null);
                    if (mNewCoverImage != null) {
                        mHasCoverUpdate = true;
                    }
                } else if (data.getIntExtra("ScopeCuratePhotoResutl", -1) == 0) {
                    // An empty or missing curated list leaves mediaToBeCurated as it was.
                    ArrayList<ImageInfo> curateList = (ArrayList<ImageInfo>) data.getSerializableExtra("MediaDetailsList");
                    if (curateList != null && !curateList.isEmpty()) {
                        this.mediaToBeCurated = curateList;
                        mHasUpdate = true;
                    }
                    // A returned scope replaces mScope outright and flags an update; later edits
                    // then apply to the new object.
                    Scope scope = (Scope) data.getSerializableExtra("Scope");
                    if (scope != null) {
                        this.mScope = scope;
                        mHasUpdate = true;
                    }
                } else if (data.getIntExtra("UsersInvitedResult", -1) == 0) {
                    // New users appear in the member strip right away; each InviteUserToScopeTask
                    // later writes the server's invitation id onto its item.
                    ArrayList<ScopeUserItem> addMembers = (ArrayList<ScopeUserItem>) data.getSerializableExtra("UsersInvitedList");
                    if (addMembers != null && !addMembers.isEmpty()) {
                        if (mImageAdapter != null) {
                            mImageAdapter.addUsers(addMembers);
                        }
                        // Every invitee is invited with the ADMIN role, one request per user.
                        for (ScopeUserItem item : addMembers) {
                            ScopeInvitationRequest request = new ScopeInvitationRequest();
                            request.setInviteeId(item.getId());
                            request.setRole(ScopeRole.ADMIN);
                            inviteUserToScope(mScopeId, item, request);
                        }
                    }
                } else if (data.getIntExtra("AdjustLocationResult", -1) == 0) {

                    // The returned scope replaces mScope. A location without an address shows the
                    // unknown-address text, and no location clears the label, which then keeps the
                    // open switch from turning on.
                    Scope scope = (Scope) data.getSerializableExtra("Scope");
                    if (scope != null) {
                        this.mScope = scope;
                        if (this.mScope.getLocation() != null) {
                            mScopeLocation.setText(TextUtils.isEmpty(this.mScope.getLocation().getAddress()) ? getResources().getString(R.string.unknow_address) : this.mScope.getLocation().getAddress());
                        } else {
                            mScopeLocation.setText("");
                        }
                        mHasUpdate = true;
                    }
                } else { // otherwise update the text fields
                    // Setting the fields fires the TextWatchers, which copy the trimmed texts into
                    // mScope and flag the update again.
                    this.mScopeNameText = data.getStringExtra("ScopeName");
                    this.mScopeDescriptionText = data.getStringExtra("ScopeDescription");
                    mScopeName.setText(this.mScopeNameText);
                    mScopeDescription.setText(this.mScopeDescriptionText);
                    mHasUpdate = true;
                }
            }
        }else if(requestCode == Code_Change_Cover){
            // Applied whenever data is present, whatever the result code: the chosen path becomes
            // the cover, updateCover is set to 1 and ChangeCoverTask sends the whole scope at
            // once, outside the Done flow and without setting mHasCoverUpdate.
            if(data != null){
                mScope.setCoverImage(data.getStringExtra("checked_path"));
                mScope.updateCover = "1";
                //上传cover
                new ChangeCoverTask().execute();
            }
        }

    }

    /**
     * Leaves the screen, setting a result with the current scope only when something changed; once
     * the fragment is detached it does nothing at all.
     */
    private void returnIntent() {
        if (getActivity() != null && isAdded()) {
            if (mHasUpdate || mHasCoverUpdate) {
                Intent _result = new Intent();// 要回传的信息
                _result.putExtra("UpdateScope", 0); // 0:更新成功
                _result.putExtra("Scope", mScope);
                getActivity().setResult(Activity.RESULT_OK, _result);
            }
            getActivity().onBackPressed();
        }
    }

    /**
     * Day tabs. Single day highlights itself, shows the range bar and hides the end-date list;
     * Multiple days does the reverse. Both restyle the pair with 220 px widths, 10 px padding and
     * centered text.
     */
    public void buttonlistener() {
        mScopeSingleDay.setOnClickListener(new View.OnClickListener() {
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
                mScopeSingleDay.setWidth(220);
                mScopeMultipleDays.setWidth(220);
                mScopeSingleDay.setPadding(10, 10, 10, 10);
                mScopeMultipleDays.setPadding(10, 10, 10, 10);

                mSeekBar.setVisibility(View.VISIBLE);
                mScopeDateEndList.setVisibility(View.GONE);

            }
        });

        mScopeMultipleDays.setOnClickListener(new View.OnClickListener() {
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
                mScopeSingleDay.setWidth(220);
                mScopeMultipleDays.setWidth(220);
                mScopeSingleDay.setPadding(10, 10, 10, 10);
                mScopeMultipleDays.setPadding(10, 10, 10, 10);

                mSeekBar.setVisibility(View.GONE);
                mScopeDateEndList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Seeds the time labels and both wheels from the working dates, filling a missing date with
     * the current time; after onCreateView has filled both dates, the null checks find nothing to
     * do.
     */
    private void initScopeDateUI() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentTime = new Date();
        if (this.mScopeStartDate == null) {
            this.mScopeStartDate = currentTime;
        }
        mEventStartTime.setText(df.format(this.mScopeStartDate));

        if (this.mScopeEndDate == null) {
            this.mScopeEndDate = currentTime;
        }
        mEventEndTime.setText(df.format(this.mScopeEndDate));

        mEventStartDateTimePicker.setDateTime(this.mScopeStartDate);
        mEventEndDateTimePicker.setDateTime(this.mScopeEndDate);
    }

    /**
     * Copies the working dates into mScope and returns true when either differed or was unset
     * there. The long condition holds only when both dates are non-null and a scope exists. If the
     * scope's start equals the new start but its end differs, only the end is written and the
     * result is true; a start after the end returns false without touching mScope.
     */
    private boolean dateChanged() {

        boolean changed = false;

        Date newStartDate = mScopeStartDate;
        Date newEndDate = mScopeEndDate;
        if (mScope != null && (!(newStartDate == null && newEndDate != null) &&
                !(newStartDate != null && newEndDate == null) &&
                !(newStartDate == null && newEndDate == null))) {
            if (newStartDate.after(newEndDate)) {
                return changed;
            }

            if (mScope.getStartTime() == null) {
                mScope.setStartTime(newStartDate);
                changed = true;
            } else {
                if (!mScope.getStartTime().equals(newStartDate)) {
                    mScope.setStartTime(newStartDate);
                    changed = true;
                }
            }
            if (mScope.getEndTime() == null) {
                mScope.setEndTime(newEndDate);
                changed = true;
            } else {
                if (!mScope.getEndTime().equals(newEndDate)) {
                    mScope.setEndTime(newEndDate);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Deletes the scope by id; a thrown exception is logged and yields null. Only a true result
     * with an attached activity sets the DeleteScope result with the scope id and leaves; false or
     * null does nothing visible.
     */
    private class DeleteScopeTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean result = null;
            try {
                result = pantoOperations.deleteScope(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result.equals(true) && getActivity() != null) {
                Intent _result = new Intent();// 要回传的信息
                _result.putExtra("DeleteScope", 0); // 0:删除成功
                _result.putExtra("ScopeId", mScopeId);
                getActivity().setResult(Activity.RESULT_OK, _result);
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Sends the whole scope. Done is disabled while the request runs and re-enabled at the end of
     * onPostExecute; a host-resolution failure is recognised by its message text and reported as a
     * connection problem.
     */
    private class UpdateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {
        private boolean hasNetwork = true;

        @Override
        protected void onPreExecute() {
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(false);
            }
        }

        @Override
        protected ScopeResponse doInBackground(Scope... params) {
            try {
                return pantoOperations.updateScope(params[0]);
            } catch (PantoClientException e) {
                if (e.getLocalizedMessage().contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ScopeResponse response) {
            // mHasCoverUpdate is false when Done starts this task, so an OK response goes on to
            // returnIntent here.
            if (response != null && response.getResult() == PantoErrorCode.OK) {
                mUpdateScopeSucceed = true;
                if (!mHasCoverUpdate) {
                    returnIntent();
                }

            } else {
                String message;
                mUpdateScopeSucceed = false;
                // Error text: no response after a host-resolution failure gives the connection
                // message, no response otherwise gives the unknown-error text, and a non-OK code
                // gives the text from ScopeUtils.getPantoError.
                if (isAdded()) {
                    if (response == null) {
                        if (!hasNetwork) {
                            message = getString(R.string.connection);
                        } else {
                            message = getString(R.string.panto_error_code_unknown);
                        }
                    } else {
                        message = ScopeUtils.getPantoError(response.getResult(), mContext);
                    }
                    if (getActivity() != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .create();
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (mScopeEditDone != null) {
                                    mScopeEditDone.setEnabled(true);
                                }
                            }
                        });

                        alertDialog.setMessage(message);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(true);
            }
        }
    }

    /**
     * Sends the new cover's image id and crop rectangle; the server's answer is the cover as a
     * string, and null or empty counts as failure.
     */
    private class UpdateScopeCoverTask extends AsyncTask<Void, Void, String> {
        private long scopeId;
        private long imageId;
        private int x;
        private int y;
        private int width;
        private int height;

        UpdateScopeCoverTask(long scopeId, long imageId, int x, int y, int width, int height) {
            this.scopeId = scopeId;
            this.imageId = imageId;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        protected void onPreExecute() {
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(false);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                result = pantoOperations.updateScopeCover(scopeId, imageId, x, y, width, height);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty()) {
                mScope.setCoverImage(result); // Update cover image
                if (pat != null) {
                    // The returned cover is fetched through pat, which reports back to
                    // onDownloadImageAsyncTaskFinished.
                    pat.downloadImage(ScopeMineEditFragment.this, result, null, false, mContext);
                }
            }
            // mUpdateScopeSucceed starts true, so a cover-only save still closes the screen. After
            // a failed scope or cover update the screen stays open.
            if (mUpdateScopeSucceed && !TextUtils.isEmpty(result)) {
                returnIntent();
            } else if (isAdded() && TextUtils.isEmpty(result)) {
                showAlertDialog(getString(R.string.panto_error_code_unknown), getActivity());
            }
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(true);
            }
            // mProgressDialog is created only by updateScopeAndCover, so it is null here unless a
            // combined save ran earlier.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    private class GetScopeTask extends AsyncTask<Long, Void, Scope> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Scope doInBackground(Long... params) {
            Scope result = null;
            try {
                result = pantoOperations.getScope(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Scope result) {

            if (result != null) {
                mScope = result;
            }
        }
    }

    /**
     * Loads one page of members. A failure or an empty page leaves the members from the intent in
     * place, while a non-empty page replaces them all.
     */
    private class GetScopeMembersTask extends AsyncTask<Void, Void, List<ScopeUserItem>> {
        long scopeId;
        int pageNo;
        int pageSize;

        GetScopeMembersTask(long scopeId, int pageNo, int pageSize) {
            this.scopeId = scopeId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ScopeUserItem> doInBackground(Void... params) {
            List<ScopeUserItem> result = null;
            try {
                result = pantoOperations.getScopeMembers(this.scopeId, this.pageNo, this.pageSize);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<ScopeUserItem> result) {
            if (result != null && !result.isEmpty()) {
                if (mImageAdapter != null) {
                    mImageAdapter.clear();
                    mImageAdapter.addUsers(result);
                }
            }
        }
    }

    /**
     * Removes a user by id, both when the owner removes a member and when the current user leaves.
     * The result starts as false, so a thrown exception shows the failure toast.
     */
    private class RemoveUserFromScopeTask extends AsyncTask<Void, Void, Boolean> {
        long scopeId;
        long userId;

        RemoveUserFromScopeTask(long scopeId, long userId) {
            this.scopeId = scopeId;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                result = pantoOperations.removeUserFromScope(this.scopeId, this.userId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result.equals(true)) {
                Toast.makeText(mContext, getResources().getString(R.string.remove_scope_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.remove_scope_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels a pending invitation by its invitation id; the result stays false when the call
     * throws.
     */
    private class cancelUserScopeInvitationTask extends AsyncTask<Void, Void, Boolean> {
        long scopeId;
        long invitationId;

        cancelUserScopeInvitationTask(long scopeId, long invitationId) {
            this.scopeId = scopeId;
            this.invitationId = invitationId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            try {
                result = pantoOperations.cancelToScopeInvitation(this.scopeId, this.invitationId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result.equals(true)) {
            }
        }
    }

    /**
     * Sends one invitation. The returned id is stored on the item so a later removal of a
     * still-REQUESTED member can cancel it; a null id after an exception leaves the item
     * unchanged.
     */
    private class InviteUserToScopeTask extends AsyncTask<Void, Void, Long> {
        long scopeId;
        ScopeUserItem scopeUserItem;
        ScopeInvitationRequest request;

        InviteUserToScopeTask(long scopeId, ScopeUserItem scopeUserItem, ScopeInvitationRequest request) {
            this.scopeId = scopeId;
            this.scopeUserItem = scopeUserItem;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Void... params) {
            Long result = null;
            try {
                result = pantoOperations.inviteUserToScope(this.scopeId, this.request);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result != null && scopeUserItem != null) {
                scopeUserItem.setInvitationId(result);
            }
        }
    }

    /**
     * On API 11 and above execute() runs tasks one at a time, so the thread pool is named to let
     * this task run alongside others; the other launch helpers below repeat the same pattern.
     */
    private void deleteScope(Long param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new DeleteScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new DeleteScopeTask().execute(param);
        }
    }

    private void updateScope(Scope param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new UpdateScopeTask().execute(param);
        }

    }

    private void updateScopeCover(long scopeId, long imageId, int x, int y, int width, int height) {
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateScopeCoverTask(scopeId, imageId, x, y, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UpdateScopeCoverTask(scopeId, imageId, x, y, width, height).execute();
        }
    }

    /**
     * Creates the spinner, starts the combined task, then shows the spinner;
     * UpdateScopeAndCoverTask.onPostExecute dismisses it.
     */
    private void updateScopeAndCover(Scope scope, long imageId, int x, int y, int width, int height) {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateScopeAndCoverTask(scope, imageId, x, y, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UpdateScopeAndCoverTask(scope, imageId, x, y, width, height).execute();
        }

        mProgressDialog.show();
    }

    /**
     * Sends the cover first and then the scope, so the cover returned by the first call is already
     * on the scope sent by the second. Done passes mScope itself, so writing mScope in
     * doInBackground changes the object being sent.
     */
    private class UpdateScopeAndCoverTask extends AsyncTask<Void, Void, ScopeResponse> {
        private boolean hasNetwork = true;
        private String coverUrl = null;

        private Scope scope;
        private long scopeId;
        private long imageId;
        private int x;
        private int y;
        private int width;
        private int height;

        UpdateScopeAndCoverTask(Scope scope, long imageId, int x, int y, int width, int height) {
            this.scope = scope;
            // A null scope gives scope id -1 for the cover request.
            this.scopeId = (scope == null) ? -1 : scope.getId();
            this.imageId = imageId;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        protected void onPreExecute() {
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(false);
            }
        }

        @Override
        protected ScopeResponse doInBackground(Void... params) {
            try {

                coverUrl = pantoOperations.updateScopeCover(scopeId, imageId, x, y, width, height);
                // An empty cover answer leaves the scope's cover as it was and the scope update
                // still runs; an exception from either call skips the rest and yields null.
                if (!TextUtils.isEmpty(coverUrl)) {
                    mScope.setCoverImage(coverUrl);
                }
                return pantoOperations.updateScope(scope);
            } catch (PantoClientException e) {
                Log.i("mylog", e.getLocalizedMessage());
                if (e.getLocalizedMessage().contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ScopeResponse response) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Only the scope update's response decides the outcome. Success returns with the
            // updated scope; failure shows an alert whose dismissal re-enables Done.
            if (response != null && response.getResult() == PantoErrorCode.OK) {
                mUpdateScopeSucceed = true;
            } else {
                mUpdateScopeSucceed = false;
            }

            if (mUpdateScopeSucceed) {
                returnIntent();
            } else {
                String message;
                if (isAdded()) {
                    if (response == null) {
                        if (!hasNetwork) {
                            message = getString(R.string.connection);
                        } else {
                            message = getString(R.string.panto_error_code_unknown);
                        }
                    } else {
                        if (response.getResult() == PantoErrorCode.OK) {
                            message = getString(R.string.panto_error_code_unknown);
                        } else {
                            message = ScopeUtils.getPantoError(response.getResult(), mContext);
                        }
                    }
                    if (getActivity() != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (mScopeEditDone != null) {
                                    mScopeEditDone.setEnabled(true);
                                }
                            }
                        });

                        alertDialog.setMessage(message);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Formats a count as minutes:seconds with two-digit seconds and drops whole hours: 75 gives
     * 1:15, and 3725 gives 2:05 because 3725 % 60 = 5 and 3725 / 60 = 62, with 62 % 60 = 2.
     */
    private String secFormatter(long totalSeconds) {
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) (totalSeconds / 60 % 60);

        String sec = Integer.valueOf(seconds).toString();
        String min = Integer.valueOf(minutes).toString();

        String result = min + ":" + (sec.length() == 1 ? ("0" + sec) : sec);

        return result;
    }

    /**
     * Stores the start and shows it as yyyy-MM-dd HH:mm in the default locale; called when the
     * start wheel closes.
     */
    private void setStartDateTime(Date startTime) {
        mScopeStartDate = startTime;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventStartTime.setText(df.format(startTime));
    }

    /**
     * Same as setStartDateTime for the end date and its label.
     */
    private void setEndDateTime(Date endTime) {
        mScopeEndDate = endTime;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventEndTime.setText(df.format(endTime));
    }

    /**
     * Nothing happens when no view has focus.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Stores the tag text and copies it to the scope. Null or empty clears the scope's tag to
     * null, so Done's other-sources check on a public scope then needs a location.
     */
    public void setHashtag(String hashtag) {
        if (hashtag == null || hashtag.isEmpty()) {
            mScopeHashtagText = "";
            if (mScope != null) {
                mScope.setTag(null);
            }
        } else {
            mScopeHashtagText = hashtag;
            if (mScope != null) {
                mScope.setTag(hashtag);
            }
        }
    }

    private void getScope(Long param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new GetScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new GetScopeTask().execute(param);
        }
    }

    private void getScopeMembers(long scopeId, int pageNo, int pageSize) {
        if (Build.VERSION.SDK_INT >= 11) {
            new GetScopeMembersTask(scopeId, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetScopeMembersTask(scopeId, pageNo, pageSize).execute();
        }
    }

    private void removeUserFromScope(long scopeId, long userId) {
        if (Build.VERSION.SDK_INT >= 11) {
            new RemoveUserFromScopeTask(scopeId, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RemoveUserFromScopeTask(scopeId, userId).execute();
        }
    }

    private void cancelUserScopeInvitation(long scopeId, long invitationId) {
        if (Build.VERSION.SDK_INT >= 11) {
            new cancelUserScopeInvitationTask(scopeId, invitationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new cancelUserScopeInvitationTask(scopeId, invitationId).execute();
        }
    }

    private void inviteUserToScope(long scopeId, ScopeUserItem scopeUserItem, ScopeInvitationRequest request) {
        if (Build.VERSION.SDK_INT >= 11) {
            new InviteUserToScopeTask(scopeId, scopeUserItem, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new InviteUserToScopeTask(scopeId, scopeUserItem, request).execute();
        }
    }

    /**
     * Shows a one-button alert with the message; a null context shows nothing.
     */
    public void showAlertDialog(String message, final Context context) {
        if (context != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Sends mScope, with the cover path and updateCover flag set by onActivityResult, through the
     * regular scope update; the response is discarded and exceptions are only printed. It is
     * started with execute(), so on API 11 and above it queues on the serial executor.
     */
    private class ChangeCoverTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                pantoOperations.updateScope(mScope);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
