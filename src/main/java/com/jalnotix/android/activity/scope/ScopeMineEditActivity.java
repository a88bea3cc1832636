/*
 * Edits an existing scope passed in as a serialized Scope extra: its name, description, cover
 * photo, curated media, location, date range and members. Controls are hidden or disabled
 * according to the user's role and the scope's share and source type. Text edits and results from
 * the child screens (all started with request code 10) are written into mScope and recorded in
 * mHasUpdate or mHasCoverUpdate. Those edits reach the server only when the done button is tapped:
 * it commits any open picker, validates and merges the dates, runs one save task, and returnIntent
 * hands the changed Scope back before finishing. Member removal, invitations, deletion and the
 * first member page are sent at once by their own AsyncTasks, which share the pantoOperations
 * client fetched in onCreate.
 */
package com.jalnotix.android.activity.scope;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScopeMineEditActivity extends AbstractAsyncActivity {

	/**
	 * Id of the signed-in user read in onCreate; it stays 0 when no user preference exists. It is
	 * compared with the scope owner's id to decide whether members may be removed, and it is the
	 * id sent when the user leaves the scope.
	 */
	private long mMyId;
	/**
	 * Server id of the scope being edited, 0 until the Scope extra is read; passed to the member,
	 * invitation, delete and child-screen requests.
	 */
	private long mScopeId = 0L;
	private TextView mScopeDelete;
	private TextView mScopeRemoveMeFromScope;

	private String mScopeNameText;
	private EditText mScopeName;
	private String mScopeDescriptionText;
	private EditText mScopeDescription;

	private ImageView mScopeEditBack;
	private ImageView mScopeEditDone;
	/**
	 * Set by any change other than the cover: text edits, curation, location, dates, or a returned
	 * name and description. When true, the done button sends the whole Scope through updateScope.
	 */
	private boolean mHasUpdate = false;
	/**
	 * Set only when the cover chooser returns an image with a thumbnail; the done button uses it
	 * when no other change is pending.
	 */
	private boolean mHasCoverUpdate = false;

	private Switch mScopeSetDateSwitch;
	private RelativeLayout mScopeSetDateHolder;
	private LinearLayout mScopeDateHolder;

	private RelativeLayout mScopeChangeCoverPhotoHolder;
	private TextView mScopeChangeCoverPhoto;
	private RelativeLayout mScopeCurateHolder;
	private TextView mScopeCurate;
	private RelativeLayout mScopeAdjustLocationHolder;
	private RelativeLayout mScopeAddMemberHolder;
	private ImageView mScopeAddMember;

	private LinearLayout mScopeSetDayTabHolder;
	private TextView mScopeSingleDay, mScopeMultipleDays;
	private HListView mScopeDateStartList;
	private HListView mScopeDateEndList;
	private ScopeDateListViewAdapter mScopeStartDateListViewAdapter;
	private ScopeDateListViewAdapter mScopeEndDateListViewAdapter;
	private HListView mScopeMemberList;
	private TextView mEventStart;
	protected TextView mEventStartTime;
	protected DateTimeWheelPicker mEventStartDateTimePicker;
	private TextView mEventEnd;
	protected TextView mEventEndTime;
	protected DateTimeWheelPicker mEventEndDateTimePicker;
	private RelativeLayout mEventStartHolder;
	private RelativeLayout mEventEndHolder;

	/**
	 * Dates currently chosen in the UI, filled from the scope, the wheel pickers, the snapping
	 * date lists or the seek bar; they are copied into mScope only by dateChanged.
	 */
	private Date mScopeStartDate;
	private Date mScopeEndDate;
	private ScrollView mScopeEditScrollView;
	private ControlPanel mControlPanel;
	protected DisplayImageOptions mDisplayOptionsAvatar;
	/**
	 * True until the date switch is first turned on, so initScopeDateUI positions the lists and
	 * seek bar only once and later toggles keep what the user picked.
	 */
	private boolean initDateUI = true;
	/**
	 * Width of one date list item in dp; onCreate converts it to pixels in childWidth, and it is
	 * used to centre items in the lists.
	 */
	private float childWidthInDp = 70;
	private int childWidth = 0;
	private int mWidth = 0;
	/**
	 * Set while a date list is dragged or flung, so the idle state that follows snaps and picks a
	 * date only after real user scrolling.
	 */
	private boolean startDateScrolling = false;
	private boolean endDateScrolling = false;
	/**
	 * Adapter positions of the items under the horizontal centre of each date list.
	 */
	private int mCenterStartDatePosition = 0;
	private int mCenterEndDatePosition = 0;

	/**
	 * True in single-day mode; the seek bar listener writes start and end dates only while this is
	 * set.
	 */
	private boolean mIsSingleDay = false;

	/**
	 * Picks a start and end minute of one day, 0 to 1440, shown in single-day mode.
	 */
	private RangeSeekBar<Long> mSeekBar;

	private ScopeMineMemberListViewAdapter mImageAdapter;
	private Scope mScope;

	private List<ScopeUserItem> mScopeMembers = new ArrayList<ScopeUserItem>();

	private PantoOperations pantoOperations;
	/**
	 * Media returned by the curate screen; replaced as a whole when a non-empty list comes back.
	 */
	protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();
	private ImageInfo mNewCoverImage;
	/**
	 * Number of members asked for in the first page request.
	 */
	int mPageSize = 50;

	@Override
	public void onStart() {
		super.onStart();
		// start Flurry Agent
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop Flurry Agent
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a user preference mMyId keeps 0, so the owner check on member taps fails for any
		// owner whose id is nonzero.
		if (mScopeUserSharedPreference != null) {
			mMyId = mScopeUserSharedPreference.getUserId();
		}
		setContentView(R.layout.scope_mine_edit_activity_layout);

		// If the connection lookup throws, the exception is dropped and pantoOperations stays
		// null. Each task's server call then throws inside its own try block and is logged, giving
		// a null or false result.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class)
					.getApi();
		} catch (Exception e) {

		}
		// Screen width in pixels, used by initScopeDateUI to compute where an item sits when
		// centred.
		mWidth = getResources().getDisplayMetrics().widthPixels;

		Intent intent = getIntent();
		// The scope to edit is passed whole as a Serializable. When it is absent, mScopeId stays
		// 0, the text fields start empty and the role checks below leave the layout as inflated.
		mScope = (Scope) intent.getSerializableExtra("Scope");
		if (mScope != null) {
			mScopeId = mScope.getId();
			mScopeNameText = mScope.getCaption();
			mScopeDescriptionText = mScope.getDescription();
		}

		mScopeEditBack = (ImageView) findViewById(R.id.scope_edit_back);
		mScopeEditDone = (ImageView) findViewById(R.id.scope_edit_done);
		mScopeDelete = (TextView) findViewById(R.id.scope_edit_delete);
		mScopeRemoveMeFromScope = (TextView) findViewById(R.id.scope_edit_remove_me_from_scope);
		mScopeName = (EditText) findViewById(R.id.scope_mine_title);
		mScopeDescription = (EditText) findViewById(R.id.scope_mine_description);
		mScopeEditScrollView = (ScrollView) findViewById(R.id.scope_mine_edit_scrollview);

		mScopeSetDateSwitch = (Switch) findViewById(R.id.scope_mine_set_date_switch);

		mScopeChangeCoverPhotoHolder = (RelativeLayout) findViewById(R.id.scope_mine_change_cover_photo_holder);
		mScopeChangeCoverPhoto = (TextView) findViewById(R.id.scope_mine_change_cover_photo);
		mScopeCurateHolder = (RelativeLayout) findViewById(R.id.scope_mine_curate_holder);
		mScopeCurate = (TextView) findViewById(R.id.scope_mine_curate);
		mScopeAddMemberHolder = (RelativeLayout) findViewById(R.id.scope_mine_add_member_holder);

		mScopeSetDateHolder = (RelativeLayout) findViewById(R.id.scope_mine_set_date_holder);
		mScopeDateHolder = (LinearLayout) findViewById(R.id.event_create_start_end_holder);

		mScopeAdjustLocationHolder = (RelativeLayout) findViewById(R.id.scope_mine_adjust_location_holder);

		mScopeSetDayTabHolder = (LinearLayout) findViewById(R.id.scope_mine_date_tab_holder);
		mScopeSingleDay = (TextView) findViewById(R.id.scope_mine_single_day);
		mScopeMultipleDays = (TextView) findViewById(R.id.scope_mine_multiple_days);
		mScopeDateStartList = (HListView) findViewById(R.id.scope_mine_start_date_list);
		mScopeDateEndList = (HListView) findViewById(R.id.scope_mine_end_date_list);

		mScopeAddMember = (ImageView) findViewById(R.id.scope_mine_add_member);
		mScopeMemberList = (HListView) findViewById(R.id.scope_mine_member_list);

		mEventStart = (TextView) findViewById(R.id.event_create_start);
		mEventStartTime = (TextView) findViewById(R.id.event_create_start_time);
		mEventStartDateTimePicker = (DateTimeWheelPicker) findViewById(R.id.event_create_datetimepicker_start);
		mEventEnd = (TextView) findViewById(R.id.event_create_end);
		mEventEndTime = (TextView) findViewById(R.id.event_create_end_time);
		mEventEndDateTimePicker = (DateTimeWheelPicker) findViewById(R.id.event_create_datetimepicker_end);
		mEventStartHolder = (RelativeLayout) findViewById(R.id.event_create_start_holder);
		mEventEndHolder = (RelativeLayout) findViewById(R.id.event_create_end_holder);

		// Both time labels start at the current time; initScopeDateUI overwrites them with the
		// scope's dates when the date switch is first turned on.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Calendar c = Calendar.getInstance();
		mEventStartTime.setText(df.format(c.getTime()));
		mEventEndTime.setText(df.format(c.getTime()));
		// Tapping the holder toggles its wheel picker, and closing a picker commits its date
		// through setStartDateTime. Opening one first closes and commits the other, so at most one
		// is open. The scroll to the bottom is posted 200 ms later so the newly visible picker has
		// been laid out and is brought into view.
		mEventStartHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
					mEventStartDateTimePicker.setVisibility(View.GONE);
					Date startTime = mEventStartDateTimePicker.getDateTime();
					setStartDateTime(startTime);
				} else {
					mEventStartDateTimePicker.setVisibility(View.VISIBLE);
					if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
						mEventEndDateTimePicker.setVisibility(View.GONE);
						Date endTime = mEventEndDateTimePicker.getDateTime();
						setEndDateTime(endTime);
					}

					mScopeEditScrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mScopeEditScrollView.fullScroll(mScopeEditScrollView.FOCUS_DOWN);
						}
					}, 200L);
				}
			}
		});
		// Mirror of the start holder: closing commits the end date, and opening closes and commits
		// an open start picker.
		mEventEndHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
					mEventEndDateTimePicker.setVisibility(View.GONE);
					Date endTime = mEventEndDateTimePicker.getDateTime();
					setEndDateTime(endTime);
				} else {
					mEventEndDateTimePicker.setVisibility(View.VISIBLE);
					if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
						mEventStartDateTimePicker.setVisibility(View.GONE);
						Date startTime = mEventStartDateTimePicker.getDateTime();
						setStartDateTime(startTime);
					}
					mScopeEditScrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mScopeEditScrollView.fullScroll(mScopeEditScrollView.FOCUS_DOWN);
						}
					}, 200L);

				}

			}
		});

		// instantialize the date variables
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date minDate = sdf.parse("1950-12-01");

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		Date maxDate = new Date();

		// Values are minutes of a day, 0 to 1440. The labels come from secFormatter, so 0 shows as
		// 0:00 and 1440 as 24:00.
		mSeekBar = new RangeSeekBar<Long>(0L, 1440L, getBaseContext()); // mins of a day
		mSeekBar.setMinLabel(secFormatter(0L));
		mSeekBar.setMaxLabel(secFormatter(1440L)); // mins of day
		mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
				Log.i(TAG, "User selected new date range: MIN=" + new Date(minValue) + ", MAX=" + new Date(maxValue));
				bar.setMinLabel(secFormatter(minValue));
				bar.setMaxLabel(secFormatter(maxValue));
				// In single-day mode the chosen minutes are added to midnight of the start date.
				// For min 540 and max 1020 the start becomes 09:00, then max minus min (480) is
				// added to the already advanced calendar, so the end becomes 17:00 of the same
				// day.
				if (mIsSingleDay && mScopeStartDate != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(mScopeStartDate);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.MINUTE, minValue.intValue());
					setStartDateTime(cal.getTime());
					cal.add(Calendar.MINUTE, (int) (maxValue - minValue));
					setEndDateTime(cal.getTime());
				}
			}
		});
		// The seek bar is built in code and added to the end-date holder; the single-day tab shows
		// it in place of the end date list, and the multiple-days tab hides it again.
		ViewGroup layout = (ViewGroup) findViewById(R.id.scope_mine_date_end_holder);
		layout.addView(mSeekBar);

		// member list
		mImageAdapter = new ScopeMineMemberListViewAdapter(getBaseContext(), (ArrayList) mScopeMembers);
		mScopeMemberList.setAdapter(mImageAdapter);

		mScopeStartDateListViewAdapter = new ScopeDateListViewAdapter(getBaseContext());
		mScopeEndDateListViewAdapter = new ScopeDateListViewAdapter(getBaseContext());

		mScopeDateStartList.setAdapter(mScopeStartDateListViewAdapter);
		mScopeDateEndList.setAdapter(mScopeEndDateListViewAdapter);
		final DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		Resources r = getResources();
		// Converts 70 dp to pixels and rounds to the nearest pixel: at density 3.0 this is 210.5,
		// stored as 210.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childWidthInDp, r.getDisplayMetrics());
		childWidth = (int) (px + 0.5f);

		// Padding each side by half the free width lets the first and last dates scroll to the
		// centre, and turning clipping off keeps items drawn inside that padding. With a 1080 px
		// screen and 210 px items the padding is 435 px on each side.
		mScopeDateStartList.setClipToPadding(false);
		mScopeDateStartList.setPadding((metrics.widthPixels - childWidth) / 2, 0, (metrics.widthPixels - childWidth) / 2, 0);

		mScopeDateEndList.setClipToPadding(false);
		mScopeDateEndList.setPadding((metrics.widthPixels - childWidth) / 2, 0, (metrics.widthPixels - childWidth) / 2, 0);

		// set the callback
		mScopeDateStartList.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				switch (scrollState) {
				// Idle state
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					// The child spanning the screen's horizontal centre is the chosen date. Its
					// left minus the side padding is how far to scroll to centre it: with padding
					// 435 and left 500 the list scrolls 65 px. That item's date becomes
					// mScopeStartDate, the adapter is told the new centre, and its label is set in
					// bold.
					if (startDateScrolling) {
						int temp = metrics.widthPixels / 2;
						int firstVisiblePosition = view.getFirstVisiblePosition();
						for (int i = 0; i < view.getChildCount(); i++) {
							int left = view.getChildAt(i).getLeft();
							int right = view.getChildAt(i).getRight();
							if ((left <= temp) && (right >= temp)) {
								int offset = left - (metrics.widthPixels - childWidth) / 2;
								view.smoothScrollBy(offset, 300);
								mCenterStartDatePosition = firstVisiblePosition + i;
								Date centerDate = (Date) mScopeStartDateListViewAdapter.getItem(mCenterStartDatePosition);
								mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);
								mScopeStartDateListViewAdapter.setCenterDate(centerDate);
								mScopeStartDate = centerDate;
								TextView tv = ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0));
								String text_view_str = "<b>" + ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0)).getText() + "</b>";
								tv.setText(Html.fromHtml(text_view_str));
								break;
							}
						}
					}
					// Cleared on every idle state, so an idle report with no user scroll before it
					// changes nothing.
					startDateScrolling = false;
				}
					break;
				// 不管是触摸滑动还是飞滑，都是dragging
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					// While scrolling, the item at the centre is tracked and its label is
					// rewritten as plain text, which drops any bold from an earlier pick; the flag
					// then lets the next idle state snap.
					int temp = metrics.widthPixels / 2;
					int firstVisiblePosition = view.getFirstVisiblePosition();
					for (int i = 0; i < view.getChildCount(); i++) {
						int left = view.getChildAt(i).getLeft();
						int right = view.getChildAt(i).getRight();
						if ((left <= temp) && (right >= temp)) {
							mCenterStartDatePosition = firstVisiblePosition + i;
							mScopeStartDateListViewAdapter.setCenterPosition(mCenterStartDatePosition);
							TextView tv = ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0));
							String text_view_str = "" + ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0)).getText();
							tv.setText(Html.fromHtml(text_view_str));
							break;
						}
					}
					startDateScrolling = true;
				}
				}

			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});

		// Same snapping as the start list, but writing mCenterEndDatePosition and mScopeEndDate.
		mScopeDateEndList.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState) {
				switch (scrollState) {
				// Idle state
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					if (endDateScrolling) {
						int temp = metrics.widthPixels / 2;
						int firstVisiblePosition = view.getFirstVisiblePosition();
						for (int i = 0; i < view.getChildCount(); i++) {
							int left = view.getChildAt(i).getLeft();
							int right = view.getChildAt(i).getRight();
							if ((left <= temp) && (right >= temp)) {
								int offset = left - (metrics.widthPixels - childWidth) / 2;
								view.smoothScrollBy(offset, 300);
								mCenterEndDatePosition = firstVisiblePosition + i;
								Date centerDate = (Date) mScopeEndDateListViewAdapter.getItem(mCenterEndDatePosition);
								mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);
								mScopeEndDateListViewAdapter.setCenterDate(centerDate);
								mScopeEndDate = centerDate;
								TextView tv = ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0));
								String text_view_str = "<b>" + ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0)).getText() + "</b>";
								tv.setText(Html.fromHtml(text_view_str));
								break;
							}
						}
					}
					endDateScrolling = false;
				}
					break;
				// 不管是触摸滑动还是飞滑，都是dragging
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					int temp = metrics.widthPixels / 2;
					int firstVisiblePosition = view.getFirstVisiblePosition();
					for (int i = 0; i < view.getChildCount(); i++) {
						int left = view.getChildAt(i).getLeft();
						int right = view.getChildAt(i).getRight();
						if ((left <= temp) && (right >= temp)) {
							mCenterEndDatePosition = firstVisiblePosition + i;
							mScopeEndDateListViewAdapter.setCenterPosition(mCenterEndDatePosition);
							TextView tv = ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0));
							String text_view_str = "" + ((TextView) ((RelativeLayout) view.getChildAt(i)).getChildAt(0)).getText();
							tv.setText(Html.fromHtml(text_view_str));
							break;
						}
					}
					endDateScrolling = true;
				}
				}

			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});

		// set text field
		mScopeName.setText(mScopeNameText);
		// The fields are filled before the text watchers are added below, so this initial text
		// does not set mHasUpdate.
		mScopeDescription.setText(mScopeDescriptionText);
		// Keeps the keyboard closed when the screen opens, even though the name field is editable.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set listener
		EndlessScrollListener listener = new EndlessScrollListener() {
			@Override
			public void onLoadMoreInsert(int index, int totalCount) {

			}

			@Override
			public void onLoadMoreAppend(int offset, int totalCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		};

		// Loads the first page (page 0, 50 members) in the background; the rows appear when the
		// task finishes.
		getScopeMembers(mScopeId, 0, mPageSize);

		// A tap opens a bottom confirmation dialog only when the current user owns the scope and
		// the tapped row is not the owner.
		mScopeMemberList.setOnItemClickListener(new HListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mImageAdapter != null) {
					final ScopeUserItem item = (ScopeUserItem) mImageAdapter.getItem(position);

					if (item != null && mScope != null && mScope.getOwner() != null && mScope.getOwner().getId() == mMyId
							&& item.getScopeRole() != ScopeRole.OWN) {
						final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative_with_title, null);
						final TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
						final TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
						final TextView title = (TextView) dialogView.findViewById(R.id.dialog_common_title);
						LinearLayout layout1 = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
						delete.setText(getResources().getString(R.string.scope_mine_edit_activity_remove_member));
						title.setText(item.getName());

						dialog.setContentView(dialogView);
						dialog.setCanceledOnTouchOutside(true);

						delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (mImageAdapter != null && item != null) {
									// The row leaves the list before the server call and is not
									// put back if the call fails. A pending invitation (REQUESTED)
									// is cancelled by the invitation id that InviteUserToScopeTask
									// stored; any other member is removed by user id.
									mImageAdapter.removeUser(item);
									// cancel or remove invitation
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
						// Makes the dialog span the screen width, sit at the bottom and wrap its
						// content over a transparent background.
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						lp.copyFrom(dialog.getWindow().getAttributes());
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
						dialog.getWindow().setAttributes(lp);
						dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
						dialog.show();
					}
				}
			}
		});

		// listeners
		mScopeAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Scope add member");
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ScopeAddMemberActivity.class);
				intent.putExtra("ScopeId", mScopeId);
				// Every child screen uses request code 10; onActivityResult tells their results
				// apart by their extras.
				startActivityForResult(intent, 10);
			}
		});

		mScopeName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Name and description edits go straight into mScope, trimmed. The flag is set
				// even when no scope exists or the text ends up unchanged.
				if (mScope != null) {
					mScope.setCaption(s.toString().trim());
				}
				mHasUpdate = true;
			}
		});

		mScopeDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mScope != null) {
					mScope.setDescription(s.toString().trim());
				}
				mHasUpdate = true;
			}
		});

		mScopeEditBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mScopeEditDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("Save button tap");
				// Closing an open picker through its holder's click commits the picked time to
				// mScopeStartDate or mScopeEndDate before validation runs.
				if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
					mEventStartHolder.performClick();
				}
				if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
					mEventEndHolder.performClick();
				}

				// Dates are checked and merged only when the date row is shown and switched on. A
				// start after the end stops the save with a toast and leaves the screen open.
				if (mScopeSetDateHolder.getVisibility() == View.VISIBLE && mScopeSetDateSwitch.isChecked()) {
					if (mScopeStartDate.after(mScopeEndDate)) {
						ScopeUtils.toast("Start Date can not be after End Date", view.getContext());
						return;
					}
					if (dateChanged()) {
						mHasUpdate = true;
					}
				}
				// handle clearing the start date and end date logic
				if (mScope != null && mScopeSetDateHolder.getVisibility() == View.VISIBLE && !mScopeSetDateSwitch.isChecked()
						&& mScope.getStartTime() != null) {
					// clear out the start time
					mScope.setStartTime(null);
					mScope.setEndTime(null);
					// Turning the switch off on a scope that had a start time clears both times,
					// and this counts as an update even if nothing else changed.
					mHasUpdate = true;
				}
				// Only one request is sent. With other edits pending, updateScope sends mScope,
				// which already holds the new cover URL from onActivityResult. The cover task runs
				// only when the cover is the sole change. With neither flag set, the screen simply
				// closes.
				if (mScope != null && mHasUpdate) {
					updateScope(mScope);
				} else if (mScope != null && mHasCoverUpdate) { // cover photo update
					// mNewCoverImage is non-null here because mHasCoverUpdate is set only after a
					// null check on it.
					updateScopeCover(mScope.getId(), mNewCoverImage.getId());
				} else { // nothing has been changed and quit
					onBackPressed();
				}
			}
		});

		mScopeChangeCoverPhotoHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ScopeMineChooseCoverPhotoActivity.class);
				intent.putExtra("ScopeId", mScopeId);
				startActivityForResult(intent, 10);
			}
		});

		mScopeCurateHolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FlurryAgent.logEvent("scope curate button tapped");
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ScopeMineCuratePhotoActivity.class);
				// The curate and location screens receive the whole Scope and may return an edited
				// copy, which onActivityResult puts in place of mScope.
				intent.putExtra("Scope", mScope);
				startActivityForResult(intent, 10);
			}
		});

		mScopeAdjustLocationHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FlurryAgent.logEvent("scope adjust location button tapped");
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), ScopeMineAdjustGaodeMapLocationActivity.class);
				intent.putExtra("Scope", mScope);
				intent.putExtra("ScopeLocationOperationType", ScopeLocationOperationType.ADJUST);
				startActivityForResult(intent, 10);
			}
		});

		mScopeSetDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FlurryAgent.logEvent("scope set date switch tapped");
				// The date UI is initialised only on the first switch-on. Turning the switch off
				// just hides the holder; the done button then clears the scope's times.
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
			public void onClick(View view) {
				// Deletion starts only from the dialog's positive action, and the screen closes
				// only after the server reports success.
				final Dialog dialog = new Dialog(view.getContext(), R.style.DialogSlideAnimation);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
				final TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
				final TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
				LinearLayout layout1 = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);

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
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
				dialog.show();
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		});

		mScopeRemoveMeFromScope.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(view.getContext(), R.style.DialogSlideAnimation);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
				final TextView remove = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
				final TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
				LinearLayout layout1 = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
				remove.setText(R.string.scope_mine_edit_activity_remove_me_from_scope);

				dialog.setContentView(dialogView);
				dialog.setCanceledOnTouchOutside(true);

				remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("scope removed a member");
						dialog.dismiss();
						// Leaving sends the current user's own id. The task's result does not
						// touch the UI, and this path does not close the screen.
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
				lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
				dialog.show();
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		});

		// default all the buttons
		buttonlistener();

		// Owners of a non-public scope, or of a public scope with MEMBER source, lose the location
		// and date rows. Owners of any other public scope lose add-member and see their stored
		// dates. Admins get read-only name, description, cover and curate controls, no date,
		// location or delete rows, and a leave option. Other roles keep the layout as inflated.
		if (mScope != null && mScope.getScopeRole() == ScopeRole.OWN) {

			if (mScope.getShareType() == ShareType.PUBLIC) {
				// you can not do anything for the member source types
				if (mScope.getSourceType() == ScopeSourceType.MEMBER) {
					// remove the menu item
					mScopeAdjustLocationHolder.setVisibility(View.GONE);
					mScopeSetDateHolder.setVisibility(View.GONE);

				} else {
					// remove add member since now it is just a automatically added option
					mScopeAddMemberHolder.setVisibility(View.GONE);
					// When both stored dates exist, clicking the switch toggles it, so its change
					// listener runs and, when switched on, shows the date holder and calls
					// initScopeDateUI with these dates.
					mScopeStartDate = mScope.getStartTime();
					mScopeEndDate = mScope.getEndTime();
					if (mScopeStartDate != null && mScopeEndDate != null) {
						mScopeSetDateSwitch.performClick();
					}
				}
			} else {
				// remove the menu item
				mScopeAdjustLocationHolder.setVisibility(View.GONE);
				mScopeSetDateHolder.setVisibility(View.GONE);
			}

		} else if (mScope != null && mScope.getScopeRole() == ScopeRole.ADMIN) {
			// disable editing
			mScopeName.setEnabled(false);
			mScopeDescription.setEnabled(false);
			mScopeChangeCoverPhotoHolder.setEnabled(false);
			mScopeCurateHolder.setEnabled(false);
			mScopeChangeCoverPhoto.setEnabled(false);
			mScopeCurate.setEnabled(false);

			// remove the menu item
			mScopeSetDateHolder.setVisibility(View.GONE);

			mScopeAdjustLocationHolder.setVisibility(View.GONE);
			mScopeDelete.setVisibility(View.GONE);
			mScopeRemoveMeFromScope.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with code 10 is handled. The branch is picked by which result extra
		// equals 0, and -1 is the default when an extra is missing.
		if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				// A new cover must have a thumbnail; its URL goes into mScope, and mHasCoverUpdate
				// records the change for the done button.
				if (data.getIntExtra("ScopeChangeCoverPhotoResult", -1) == 0) {
					mNewCoverImage = (ImageInfo) data.getSerializableExtra("MediaItem");
					if (mNewCoverImage != null && mNewCoverImage.getThumbnail() != null && mScope != null) {
						mScope.setCoverImage(mNewCoverImage.getThumbnail().getUrl());
						mHasCoverUpdate = true;
					}
				} else if (data.getIntExtra("ScopeCuratePhotoResutl", -1) == 0) {
					// A non-empty curated list replaces mediaToBeCurated, and a returned Scope
					// replaces mScope; either one marks the scope as updated.
					List<ImageInfo> curateList = (ArrayList<ImageInfo>) data.getSerializableExtra("MediaDetailsList");
					if (curateList != null && !curateList.isEmpty()) {
						mediaToBeCurated = curateList;
						mHasUpdate = true;
					}

					Scope scope = (Scope) data.getSerializableExtra("Scope");
					if (scope != null) {
						mScope = scope;
						mHasUpdate = true;
					}

				} else if (data.getIntExtra("UsersInvitedResult", -1) == 0) {
					List<ScopeUserItem> addMembers = (ArrayList<ScopeUserItem>) data.getSerializableExtra("UsersInvitedList");
					// Invited users appear in the list before any invitation succeeds. Each is
					// invited with role ADMIN, and the id returned later lets a pending invitation
					// be cancelled.
					if (addMembers != null && !addMembers.isEmpty()) {
						if (mImageAdapter != null) {
							mImageAdapter.addUsers(addMembers);
						}
						// invite each new member; every task gets its own request
						for (ScopeUserItem item : addMembers) {
							ScopeInvitationRequest request = new ScopeInvitationRequest();
							request.setInviteeId(item.getId());
							request.setRole(ScopeRole.ADMIN);
							inviteUserToScope(mScopeId, item, request);
						}

					}
				} else if (data.getIntExtra("AdjustLocationResult", -1) == 0) {
					Scope scope = (Scope) data.getSerializableExtra("Scope");
					if (scope != null) {
						// just remember it here we will actually make the call in the on the done button
						mScope = scope;
						mHasUpdate = true;
					}
				} else {
					// Any other OK result is read as a name and description. Setting the fields
					// also runs the text watchers, which copy the trimmed values into mScope.
					mScopeNameText = data.getStringExtra("ScopeName");
					mScopeDescriptionText = data.getStringExtra("ScopeDescription");
					mScopeName.setText(mScopeNameText);
					mScopeDescription.setText(mScopeDescriptionText);
					mHasUpdate = true;
				}
			}
		}
	}

	/**
	 * The result is set only when something changed, carrying UpdateScope = 0 and the edited
	 * Scope; otherwise the caller gets the default result. Either way the screen then closes
	 * through onBackPressed.
	 */
	private void returnIntent() {
		if (mHasUpdate || mHasCoverUpdate) {
			Intent _result = new Intent();
			_result.putExtra("UpdateScope", 0);
			_result.putExtra("Scope", mScope);
			setResult(RESULT_OK, _result);
		}
		onBackPressed();
	}

	// listen to the changes of the two buttons
	public void buttonlistener() {
		// Single day shows the seek bar in place of the end date list and sets mIsSingleDay, so
		// seek bar moves write both dates. The tab styling uses a fixed 220 px width and 10 px
		// padding.
		mScopeSingleDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIsSingleDay = true;
				// change color and then deafult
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
			public void onClick(View v) {
				// Multiple days brings back the end date list, hides the seek bar and stops the
				// seek bar from writing dates.
				mIsSingleDay = false;
				// change color and then deafult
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
	 * Fills any missing date with now, shows both in the labels and pickers, then picks the mode.
	 * Dates on the same calendar day select single-day mode with the seek bar set to minutes since
	 * midnight, so 09:30 gives 570. Otherwise the multiple-days tab is clicked. Each list is
	 * positioned so its date's item sits at the centring offset.
	 */
	private void initScopeDateUI() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date currentTime = new Date();

		if (mScopeStartDate == null) {
			mScopeStartDate = currentTime;
		}
		mEventStartTime.setText(df.format(mScopeStartDate));

		if (mScopeEndDate == null) {
			mScopeEndDate = currentTime;
		}
		mEventEndTime.setText(df.format(mScopeEndDate));
		mEventStartDateTimePicker.setDateTime(mScopeStartDate);
		mEventEndDateTimePicker.setDateTime(mScopeEndDate);

		// Left edge, in pixels, at which an item sits centred on screen.
		int offset = (mWidth - childWidth) / 2;

		// set the date time
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(mScopeStartDate);
		int startDay = startCal.get(Calendar.DATE);
		int startMonth = startCal.get(Calendar.MONTH);
		int startYear = startCal.get(Calendar.YEAR);
		int startHour = startCal.get(Calendar.HOUR_OF_DAY);
		int startMinute = startCal.get(Calendar.MINUTE);

		Calendar endCal = Calendar.getInstance();
		endCal.setTime(mScopeEndDate);
		int endDay = endCal.get(Calendar.DATE);
		int endMonth = endCal.get(Calendar.MONTH);
		int endYear = endCal.get(Calendar.YEAR);
		int endHour = endCal.get(Calendar.HOUR_OF_DAY);
		int endMinute = endCal.get(Calendar.MINUTE);

		if (startDay == endDay && startMonth == endMonth && startYear == endYear) {

			mScopeStartDateListViewAdapter.setCenterDate(mScopeStartDate);
			mIsSingleDay = true;
			// The id the adapter returns for the date is used as the list position to select.
			mScopeDateStartList.setSelectionFromLeft((int) mScopeStartDateListViewAdapter.getItemId(mScopeStartDate), offset);
			mSeekBar.setSelectedMinValue((long) (startHour * 60 + startMinute));
			mSeekBar.setMinLabel(secFormatter((long) (startHour * 60 + startMinute)));
			mSeekBar.setSelectedMaxValue((long) (endHour * 60 + endMinute));
			mSeekBar.setMaxLabel(secFormatter((long) (endHour * 60 + endMinute)));
			mScopeEndDateListViewAdapter.setCenterDate(mScopeEndDate);
			mScopeDateEndList.setSelectionFromLeft((int) mScopeEndDateListViewAdapter.getItemId(mScopeEndDate), offset);
		} else {
			mScopeStartDateListViewAdapter.setCenterDate(mScopeStartDate);
			mScopeEndDateListViewAdapter.setCenterDate(mScopeEndDate);
			mIsSingleDay = false;
			// Clicking the tab applies the multiple-days styling and shows the end list instead of
			// the seek bar.
			mScopeMultipleDays.performClick();
			mScopeDateStartList.setSelectionFromLeft((int) mScopeStartDateListViewAdapter.getItemId(mScopeStartDate), offset);
			mScopeDateEndList.setSelectionFromLeft((int) mScopeEndDateListViewAdapter.getItemId(mScopeEndDate), offset);
		}

	}

	/**
	 * Copies the UI dates into mScope only when both are set and the start is not after the end,
	 * and reports whether either stored time differed. The order of the OR terms means after()
	 * runs only with both dates non-null. A null stored time always counts as a change.
	 */
	private boolean dateChanged() {
		boolean changed = false;
		Date newStartDate = mScopeStartDate;
		Date newEndDate = mScopeEndDate;
		if (mScope != null && !((newStartDate != null && newEndDate == null) || (newStartDate == null && newEndDate != null)
				|| (newStartDate == null && newEndDate == null) || newStartDate.after(newEndDate))) {
			if (mScope.getStartTime() == null) {
				mScope.setStartTime(newStartDate);
				changed = true;
			} else if (mScope.getStartTime().equals(newStartDate) == false) {
				mScope.setStartTime(newStartDate);
				changed = true;
			}

			if (mScope.getEndTime() == null) {
				mScope.setEndTime(newEndDate);
				changed = true;
			} else if (mScope.getEndTime().equals(newEndDate) == false) {
				mScope.setEndTime(newEndDate);
				changed = true;
			}
		}

		return changed;
	}

	private void deleteScope(final Long param) {
		// From Honeycomb on, plain execute() runs tasks one at a time on a single thread. The
		// thread pool lets this request run alongside the others, and every launcher below follows
		// the same pattern.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DeleteScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new DeleteScopeTask().execute(param);
		}
	}

	/**
	 * A thrown exception becomes null. Only a true result sets DeleteScope = 0 with the scope id
	 * and closes the screen; any other result leaves it open without a message.
	 */
	private class DeleteScopeTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(final Long... params) {
			Boolean response;

			try {
				response = pantoOperations.deleteScope(params[0]);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.equals(true)) {
				Intent _result = new Intent();
				_result.putExtra("DeleteScope", 0);
				_result.putExtra("ScopeId", mScopeId);
				setResult(RESULT_OK, _result);
				onBackPressed();
			}
		}
	}

	private void updateScope(final Scope param) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new UpdateScopeTask().execute(param);
		}
	}

	private class UpdateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ScopeResponse doInBackground(final Scope... params) {
			ScopeResponse response;

			try {
				// Sends the whole Scope, including any new cover URL and dates merged by
				// dateChanged; a thrown exception becomes null and takes the failure branch.
				response = pantoOperations.updateScope(params[0]);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(ScopeResponse result) {
			// The screen closes only after a confirmed update. Otherwise it stays open so the
			// edits can be sent again.
			if (result != null && result.getResult() == PantoErrorCode.OK) {
				returnIntent();
			} else {
				ScopeUtils.toast("Scope could not be updated", ScopeMineEditActivity.this);
			}
		}

	}

	private void updateScopeCover(long scopeId, long imageId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateScopeCoverTask(scopeId, imageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UpdateScopeCoverTask(scopeId, imageId).execute();
		}

	}

	/**
	 * Holds the scope and image ids. onPostExecute calls returnIntent whatever the result, and
	 * mHasCoverUpdate, already set, makes it return the Scope with its new cover URL.
	 */
	private class UpdateScopeCoverTask extends AsyncTask<Void, Void, Boolean> {
		private long scopeId;
		private long imageId;

		UpdateScopeCoverTask(long scopeId, long imageId) {
			this.scopeId = scopeId;
			this.imageId = imageId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.equals(true)) {
			}

			returnIntent();
		}
	}

	private void getScope(final Long param) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new GetScopeTask().execute(param);
		}
	}

	/**
	 * Fetches a scope by id and replaces mScope only with a non-null answer, so a failed fetch
	 * keeps the current edits.
	 */
	private class GetScopeTask extends AsyncTask<Long, Void, Scope> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Scope doInBackground(final Long... params) {
			Scope response;

			try {
				response = pantoOperations.getScope(params[0]);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(Scope result) {
			if (result != null) {
				mScope = result;
			}
		}
	}

	private void getScopeMembers(long scopeId, int pageNo, int pageSize) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new GetScopeMembersTask(scopeId, pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetScopeMembersTask(scopeId, pageNo, pageSize).execute();
		}
	}

	/**
	 * Fetches one page of members. A failure or an empty page leaves the list unchanged, and a
	 * result is appended through the adapter rather than replacing rows.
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
		protected List<ScopeUserItem> doInBackground(final Void... params) {
			List<ScopeUserItem> result;

			try {
				result = pantoOperations.getScopeMembers(scopeId, pageNo, pageSize);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<ScopeUserItem> result) {
			if (result != null && !result.isEmpty() && mImageAdapter != null) {
				mImageAdapter.addUsers(result);
			}
		}

	}

	private void removeUserFromScope(long scopeId, long userId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RemoveUserFromScopeTask(scopeId, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RemoveUserFromScopeTask(scopeId, userId).execute();
		}
	}

	/**
	 * A thrown exception yields false. The result does not change the UI, because the row was
	 * already removed before the call.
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
		protected Boolean doInBackground(final Void... params) {
			Boolean result;

			try {
				result = pantoOperations.removeUserFromScope(scopeId, userId);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.equals(true)) {
			}
		}

	}

	private void cancelUserScopeInvitation(long scopeId, long invitationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new cancelUserScopeInvitationTask(scopeId, invitationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new cancelUserScopeInvitationTask(scopeId, invitationId).execute();
		}
	}

	/**
	 * Cancels a pending invitation by its id; a thrown exception yields false, and the UI is left
	 * unchanged since the row is already gone.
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
		protected Boolean doInBackground(final Void... params) {
			Boolean result;

			try {
				result = pantoOperations.cancelToScopeInvitation(scopeId, invitationId);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.equals(true)) {
			}
		}

	}

	private void inviteUserToScope(long scopeId, ScopeUserItem scopeUserItem, ScopeInvitationRequest request) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new InviteUserToScopeTask(scopeId, scopeUserItem, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new InviteUserToScopeTask(scopeId, scopeUserItem, request).execute();
		}
	}

	/**
	 * Returns the new invitation id, or null when the call throws. The id is stored on the same
	 * ScopeUserItem the list shows, so a later removal of that row can cancel the invitation.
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
		protected Long doInBackground(final Void... params) {
			Long result;

			try {
				result = pantoOperations.inviteUserToScope(scopeId, request);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (result != null && scopeUserItem != null) {
				// need to remember the invitation ID
				scopeUserItem.setInvitationId(result);
			}
		}

	}

	/**
	 * Splits the value into a remainder mod 60, padded to two digits, and a quotient mod 60 shown
	 * unpadded. The seek bar passes minutes, so 570 gives 9:30 and 1440 gives 24:00.
	 */
	private String secFormatter(long totalSeconds) {
		int seconds = (int) (totalSeconds % 60);
		int minutes = (int) ((totalSeconds / 60) % 60);

		String sec = Integer.valueOf(seconds).toString();
		String min = Integer.valueOf(minutes).toString();
		String result = min + ":";
		if (sec.length() == 1) {
			sec = "0" + sec;
		}
		result += sec;

		return result;
	}

	private void setStartDateTime(Date startTime) {
		// Keeps mScopeStartDate and its label in step; startTime must be non-null because it is
		// formatted directly.
		mScopeStartDate = startTime;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		mEventStartTime.setText(df.format(startTime));
	}

	private void setEndDateTime(Date endTime) {
		// Keeps mScopeEndDate and its label in step; endTime must be non-null for the same reason.
		mScopeEndDate = endTime;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		mEventEndTime.setText(df.format(endTime));
	}

	protected void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View view = this.getCurrentFocus();
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus. HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
