/*
 * Builds a form for creating a public scope and submits it to the server in the background.
 * onCreate prepares a new Scope owned by the user id from the launching intent. onCreateView binds
 * the form and keeps mScope's caption, description, source type and dates in step with the
 * widgets, and the done button validates the form and hands mScope to CreateScopeTask. On success
 * the scope from the response is returned to the host activity as a result and back navigation is
 * triggered; on failure an error dialog is shown and the done button is re-enabled when it closes.
 * Location, hashtag and name edits arrive from outside through onActivityResult, setLocation and
 * setHashtag, and onAttach requires the host activity to implement the listener interface.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.DateTimeWheelPicker;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.response.PantoErrorCode;
import com.jalnotix.shared.response.ScopeResponse;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the draft Scope and the form widgets; the Scope in mScope is what validation, the activity
 * results and the create task read and write.
 */
public class ScopeMineCreatePublicFragment extends Fragment {

    public static String TAG = ScopeMineCreatePublicFragment.class.getSimpleName();

    private PantoOperations pantoOperations;
    /**
     * The draft being edited: created in onCreate unless already set, replaced wholesale by
     * setLocation, and replaced by the server's copy after a successful create.
     */
    private Scope mScope;
    private String mScopeNameText;
    private String mScopeDescriptionText;

    private boolean initDateUI = true;
    private Switch mScopeSetDateSwitch;
    private boolean startDateScrolling = false;
    private boolean endDateScrolling = false;
    private int mCenterStartDatePosition = 0;
    private int mCenterEndDatePosition = 0;
    private boolean mIsSingleDay = true;


    private ImageView mScopeEditBack;
    private ImageView mScopeEditDone;
    private TextView mScopeCreateSave;
    private EditText mScopeName;
    private EditText mScopeDescription;
    private ScrollView mScopeEditScrollView;

    private ScopeMineMemberListViewAdapter mImageAdapter;
    private RelativeLayout mScopeSetLocationHolder;
    private TextView mScopeSetLocation;
    private TextView mScopeLocation;
    private RelativeLayout mScopeSetHashTagHolder;
    private TextView mScopeSetHashtag;
    private TextView mScopeHashtag;
    private String mScopeHashtagText;
    private Switch mScopeOtherSourcesSwitch;
    private LinearLayout mScopePullOtherSourceOptionsHolder;

    private LinearLayout mScopeAllDateHolder;
    private RelativeLayout mScopeSetDateHolder;
    private LinearLayout mScopeDateHolder;
    private LinearLayout mScopeSetDayTabHolder;
    private TextView mScopeSingleDay;
    private TextView mScopeMultipleDays;

    private TextView mEventStart;
    private TextView mEventEnd;
    protected TextView mEventStartTime;
    protected TextView mEventEndTime;
    private RelativeLayout mEventStartHolder;
    private RelativeLayout mEventEndHolder;
    protected DateTimeWheelPicker mEventStartDateTimePicker;
    protected DateTimeWheelPicker mEventEndDateTimePicker;
    /**
     * Chosen start and end instants; both default to the moment the view is built and change only
     * when a picker is closed or the done handler commits an open picker.
     */
    private Date mScopeStartDate;
    private Date mScopeEndDate;

    private Switch mSourceSwitch;
    private ControlPanel mControlPanel;

    private int mTabPaddingLeft;
    private int mTabPaddingRight;
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    private int mTabWidth;
    private float childWidthInDp = 70;
    int childWidth = 0;
    private long mMyId;

    private boolean mIsPublic = true;
    /**
     * Mirrors the other-sources switch and selects which validation branch the done handler runs.
     */
    private boolean mIsFromOtherSource = false;
    protected DisplayImageOptions mDisplayOptionsAvatar;

    private Context mContext;

    private ScopeMineCreatePublicFragmentListener mCallback;

    /**
     * Replaced only by a non-empty media list returned to onActivityResult; an empty or missing
     * list keeps the previous value.
     */
    protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();
    private ScopeDateListViewAdapter mScopeStartDateListViewAdapter;
    private ScopeDateListViewAdapter mScopeEndDateListViewAdapter;

    /**
     * Implemented by the host activity, which onAttach checks; the hashtag row passes the current
     * tag, possibly null, through it.
     */
    public interface ScopeMineCreatePublicFragmentListener {
        public void OnSetHashtagClick(String hashtagText);
    }

    /**
     * Sets up the draft as an owned, member-sourced, public scope. The owner id comes from the
     * "UserId" intent extra and falls back to the current mMyId, which is 0 on a fresh instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getBaseContext();
        try {
            pantoOperations = ((AsyncAppCompatActivity) getActivity()).getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }
        if (mScope == null) {
            mScope = new Scope();
        }
        mScope.setScopeRole(ScopeRole.OWN);
        mScope.setSourceType(ScopeSourceType.MEMBER);
        mScope.setShareType(ShareType.PUBLIC);

        Intent i = getActivity().getIntent();
        mMyId = i.getLongExtra("UserId", mMyId);

        UserItem owner = new UserItem();
        owner.setId(mMyId);
        mScope.setOwner(owner);
    }

    /**
     * Binds the widgets and wires their listeners; values stored before the view existed, such as
     * hashtag text, dates and a scope location, are copied into the widgets here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.scope_mine_create_public_fragment, container, false);

        mScopeEditBack = (ImageView) v.findViewById(R.id.scope_create_back);
        mScopeEditDone = (ImageView) v.findViewById(R.id.scope_create_done);
        mScopeCreateSave = (TextView) v.findViewById(R.id.scope_create_save);

        mScopeName = (EditText) v.findViewById(R.id.scope_mine_title);
        mScopeDescription = (EditText) v.findViewById(R.id.scope_mine_description);

        mScopeEditScrollView = (ScrollView) v.findViewById(R.id.scope_mine_edit_scrollview);
        mScopeOtherSourcesSwitch = (Switch) v.findViewById(R.id.scope_mine_other_source_switch);
        mScopePullOtherSourceOptionsHolder = (LinearLayout) v.findViewById(R.id.scope_mine_pull_other_source_options_holder);

        mScopeSetLocationHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_set_location_holder);
        mScopeSetLocation = (TextView) v.findViewById(R.id.scope_mine_set_location);
        mScopeLocation = (TextView) v.findViewById(R.id.scope_mine_location);

        mScopeSetHashTagHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_set_hashtag_holder);
        mScopeSetHashtag = (TextView) v.findViewById(R.id.scope_mine_set_hashtag);
        mScopeHashtag = (TextView) v.findViewById(R.id.scope_mine_hashtag);

        mScopeAllDateHolder = (LinearLayout) v.findViewById(R.id.scope_mine_all_date_holder);
        mScopeSetDateHolder = (RelativeLayout) v.findViewById(R.id.scope_mine_set_date_holder);
        mScopeSetDateSwitch = (Switch) v.findViewById(R.id.scope_mine_set_date_switch);
        mScopeDateHolder = (LinearLayout) v.findViewById(R.id.event_create_start_end_holder);
        mScopeSetDayTabHolder = (LinearLayout) v.findViewById(R.id.scope_mine_date_tab_holder);
        mScopeSingleDay = (TextView) v.findViewById(R.id.scope_mine_single_day);
        mScopeMultipleDays = (TextView) v.findViewById(R.id.scope_mine_multiple_days);

        mEventStart = (TextView) v.findViewById(R.id.event_create_start);
        mEventStartTime = (TextView) v.findViewById(R.id.event_create_start_time);
        mEventStartDateTimePicker = (DateTimeWheelPicker) v.findViewById(R.id.event_create_datetimepicker_start);
        mEventEnd = (TextView) v.findViewById(R.id.event_create_end);
        mEventEndTime = (TextView) v.findViewById(R.id.event_create_end_time);
        mEventEndDateTimePicker = (DateTimeWheelPicker) v.findViewById(R.id.event_create_datetimepicker_end);
        mEventStartHolder = (RelativeLayout) v.findViewById(R.id.event_create_start_holder);
        mEventEndHolder = (RelativeLayout) v.findViewById(R.id.event_create_end_holder);

        mSourceSwitch = (Switch) v.findViewById(R.id.switch_open_source);
        // Opening the scope to outside content requires a location: turning the switch on while
        // the location label is empty shows a toast and flips it back off, which calls this
        // listener again with false.
        mSourceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && TextUtils.isEmpty(mScopeLocation.getText())) {
                    Toast.makeText(mContext, R.string.empty_open_location, Toast.LENGTH_SHORT).show();
                    mSourceSwitch.setChecked(false);
                }
            }
        });

        mScopeName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mScopeDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        if (mScopeHashtagText != null) {
            mScopeHashtag.setText(mScopeHashtagText);
        }
        // Both dates fall back to the same current instant, so submitting with the date switch on
        // and no picker changes gives a 0 ms range and fails the one-minute check in the done
        // handler.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentDate = Calendar.getInstance().getTime();
        if (mScopeStartDate == null) {
            mScopeStartDate = currentDate;
        }
        mEventStartTime.setText(df.format(mScopeStartDate));
        if (mScopeEndDate == null) {
            mScopeEndDate = currentDate;
        }
        mEventEndTime.setText(df.format(mScopeEndDate));
        if (mScope != null && mScope.getLocation() != null) {
            setLocation(mScope);
        }

        // Tapping a row toggles its own picker; opening one closes the other picker first and
        // commits its wheel value, so these handlers never leave both pickers open and no
        // selection is lost.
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
                    // Delayed by 200 ms so the newly shown picker is laid out before the scroll
                    // view jumps to its bottom to reveal it.
                    mScopeEditScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScopeEditScrollView.fullScroll(mScopeEditScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
            }
        });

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
                            mScopeEditScrollView.fullScroll(mScopeEditScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
            }
        });

        // Keeps the soft keyboard from appearing on its own when the form opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {

            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        };
        // Caption and description are trimmed into mScope on every edit, so the done handler can
        // read the draft without reading the fields again.
        mScopeName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setCaption(s.toString().trim());
                }
            }
        });

        mScopeDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mScope != null) {
                    mScope.setDescription(s.toString().trim());
                }
            }
        });

        mScopeEditBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Validates the form and then submits mScope. An empty caption stops everything first; for
        // public scopes the other-sources branch then demands a location or hashtag and checks the
        // date range, while the other branch picks OPEN or MEMBER from the open-source switch.
        // When mScope is null it only navigates back.
        mScopeEditDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mScope != null) {

                    if (mScopeName.getText().toString().trim().isEmpty()) {
                        mScopeName.setHintTextColor(Color.RED);
                        showAlertDialog(v.getResources().getString(R.string.scope_mine_create_activity_scope_caption_validation_message), v.getContext());
                        return;
                    }

                    if (mIsPublic) {
                        mScope.setShareType(ShareType.PUBLIC);

                        // If scope is from other sources
                        if (mIsFromOtherSource) {

                            // At least one of location or hashtag is set
                            if (mScope.getLocation() != null || mScope.getTag() != null) {
                                mScope.setSourceType(ScopeSourceType.ALL);
                            } else {
                                mScopeSetLocation.setTextColor(Color.RED);
                                showAlertDialog(v.getResources().getString(R.string.scope_mine_create_activity_scope_other_sources_validation_message), v.getContext());
                                return;
                            }

                            // Set start/end date and time
                            if (mScopeSetDateSwitch.isChecked()) {
                                // Commit any still-open picker so its current wheel value, not the
                                // last committed one, is checked and saved.
                                if (mEventStartDateTimePicker.getVisibility() == View.VISIBLE) {
                                    setStartDateTime(mEventStartDateTimePicker.getDateTime());
                                }
                                if (mEventEndDateTimePicker.getVisibility() == View.VISIBLE) {
                                    setEndDateTime(mEventEndDateTimePicker.getDateTime());
                                }

                                if (mScopeStartDate != null && mScopeEndDate != null) {
                                    // Compare start/end date
                                    if (mScopeStartDate.after(mScopeEndDate)) {
                                        showAlertDialog(v.getResources().getString(R.string.event_create_activity_datetime_error_msg), v.getContext());
                                        return;
                                    }
                                    // isSingleDay is true for ranges shorter than one minute, not
                                    // for ranges within one day: start 10:00:00 and end 10:00:30
                                    // give 30000 ms, below 60000, so the equal-time message is
                                    // shown and nothing is submitted.
                                    boolean isSingleDay = (mScopeEndDate.getTime() - mScopeStartDate.getTime()) < 1000 * 60;
                                    if (isSingleDay) {
                                        showAlertDialog(v.getResources().getString(R.string.event_create_activity_datetime_equal_error_msg), v.getContext());
                                        return;
                                    } else {
                                        mScope.setStartTime(mScopeStartDate);
                                        mScope.setEndTime(mScopeEndDate);
                                    }
                                } else {
                                    // Reached only when a date is null; it returns without showing
                                    // any message.
                                    return;
                                }
                            } else {
                                //Start time and end time are not chosen
                                mScope.setStartTime(null);
                                mScope.setEndTime(null);
                            }
                        } else {
                            // Outside the other-sources branch the open-source switch decides
                            // between OPEN and MEMBER, overriding the type set by the
                            // other-sources switch listener.
                            mScope.setSourceType(mSourceSwitch.isChecked() ? ScopeSourceType.OPEN : ScopeSourceType.MEMBER);
                        }
                    }
                    createScope(mScope);

                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        // The save text reuses the done handler; while CreateScopeTask keeps the done button
        // disabled, taps here are ignored too.
        mScopeCreateSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mScopeEditDone.isEnabled()) {
                    mScopeEditDone.performClick();
                }
            }
        });

        // Opens the map screen with the draft; request code 10 is the only one onActivityResult
        // handles.
        mScopeSetLocationHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ScopeMineAdjustGaodeMapLocationActivity.class);
                intent.putExtra("Scope", mScope);
                intent.putExtra("ScopeLocationOperationType", ScopeLocationOperationType.CREATE);
                startActivityForResult(intent, 10);
            }
        });

        mScopeSetHashTagHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.OnSetHashtagClick(mScope.getTag());
                }
            }
        });

        // Besides showing or hiding the extra options, this sets the draft's source type at once;
        // the done handler sets it again at submit time.
        mScopeOtherSourcesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mScope.setSourceType(ScopeSourceType.ALL);
                    mScopePullOtherSourceOptionsHolder.setVisibility(View.VISIBLE);
                    mIsFromOtherSource = true;
                } else {
                    mScope.setSourceType(ScopeSourceType.MEMBER);
                    mScopePullOtherSourceOptionsHolder.setVisibility(View.GONE);
                    mIsFromOtherSource = false;
                }
            }
        });

        // Shows the start and end rows and scrolls to them; turning it off only hides them and
        // keeps the stored dates for a later re-enable.
        mScopeSetDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mScopeDateHolder.setVisibility(View.VISIBLE);
                    mScopeEditScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScopeEditScrollView.fullScroll(mScopeEditScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                } else {
                    mScopeDateHolder.setVisibility(View.GONE);
                }
            }
        });

        return v;
    }

    /**
     * Only request code 10 with RESULT_OK is handled. The kind of result is told apart by which
     * integer extra equals 0, each read with default -1, checked in this order: cover photo,
     * curated media, adjusted location, and otherwise the name and description texts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 10) {

            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                if (data.getIntExtra("ScopeChangeCoverPhotoResult", -1) == 0) {

                    // Scope cover photo has changed.
                    String scopeCoverPhotoUrl = data.getStringExtra("MediaUrl");
                    if (scopeCoverPhotoUrl != null) {
                        if (mScope != null) {
                            mScope.setCoverImage(scopeCoverPhotoUrl);
                        }
                    }
                } else if (data.getIntExtra("ScopeCuratePhotoResutl", -1) == 0) {


                    List<ImageInfo> medias = (ArrayList<ImageInfo>) data.getSerializableExtra("MediaDetailsList");
                    if (medias != null && !medias.isEmpty()) {
                        mediaToBeCurated = medias;
                    }
                } else if (data.getIntExtra("AdjustLocationResult", -1) == 0) {

                    // The returned scope goes through setLocation, so it becomes the new draft,
                    // not just its location.
                    Scope scope = (Scope) data.getSerializableExtra("Scope");
                    if (scope != null) {
                        setLocation(scope);
                    }
                } else {
                    // Setting the fields also updates mScope's caption and description through the
                    // text watchers.
                    mScopeNameText = data.getStringExtra("ScopeName");
                    mScopeDescriptionText = data.getStringExtra("ScopeDescription");
                    mScopeName.setText(mScopeNameText);
                    mScopeDescription.setText(mScopeDescriptionText);
                }
            }
        }
    }

    /**
     * Throws a ClassCastException naming the activity when the host does not implement the
     * listener, so a successful attach leaves mCallback set to the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ScopeMineCreatePublicFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ScopeMineCreatePublicFragmentListener");
        }
    }

    /**
     * Hands the created scope back with marker extra "CreateScope" set to 0 and RESULT_OK, then
     * triggers back navigation; skipped when the fragment no longer has an activity.
     */
    private void returnIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("CreateScope", 0);
        resultIntent.putExtra("Scope", mScope);
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().onBackPressed();
        }
    }

    /**
     * On API 11 and later plain execute queues tasks on a single serial executor, so the thread
     * pool is requested explicitly.
     */
    private void createScope(Scope scope) {
        if (Build.VERSION.SDK_INT >= 11) {
            new CreateScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scope);
        } else {
            new CreateScopeTask().execute(scope);
        }
    }

    /**
     * Runs the create call off the main thread and disables the done button for the duration; the
     * button comes back only when the error dialog is dismissed, since success leaves the screen.
     */
    private class CreateScopeTask extends AsyncTask<Scope, Void, ScopeResponse> {
        private boolean hasNetwork = true;

        @Override
        protected void onPreExecute() {
            if (mScopeEditDone != null) {
                mScopeEditDone.setEnabled(false);
            }

        }

        @Override
        protected ScopeResponse doInBackground(Scope... params) {
            // Any exception leaves resp null; a message containing "Unable to resolve host" marks
            // the failure as missing network so onPostExecute can pick the connection message.
            ScopeResponse resp = null;
            try {
                resp = pantoOperations.createScope(params[0]);
            } catch (PantoClientException e) {
                String message = e.getLocalizedMessage();
                if (message != null && message.contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            } catch (Exception e) {
                String message = e.getLocalizedMessage();
                if (message != null && message.contains("Unable to resolve host")) {
                    hasNetwork = false;
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(ScopeResponse resp) {
            // Success replaces the draft with the server's scope, which returnIntent then sends
            // back.
            if (resp != null && resp.getResult() == PantoErrorCode.OK) {
                mScope = resp.getScope();
                returnIntent();
            } else {
                // Skipped when the fragment is detached, since getString and the dialog need an
                // attached activity.
                if (getActivity() != null && isAdded()) {
                    String msg = null;
                    // No response with no network gives the connection text, no response otherwise
                    // gives the unknown-error text, and a response with an error code is mapped to
                    // text by ScopeUtils.
                    if (resp == null) {

                        if (!hasNetwork) {
                            msg = getString(R.string.connection);
                        } else {
                            msg = getString(R.string.panto_error_code_unknown);
                        }
                    } else {
                        msg = ScopeUtils.getPantoError(resp.getResult(), mContext);
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    // Re-enabling in the dismiss listener covers both the OK button and dismissal
                    // by the back key.
                    alertDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mScopeEditDone != null) {
                                        mScopeEditDone.setEnabled(true);
                                    }
                                }
                            });
                    alertDialog.setMessage(msg);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Formats a seconds count as minutes and zero-padded seconds, dropping whole hours: 3725 gives
     * sec 5, then 62 minutes reduced mod 60 to min 2, so the result is "2:05"; minutes are not
     * padded, so 65 gives "1:05".
     */
    private String secFormatter(long totalSeconds) {
        long seconds = totalSeconds;
        int sec = (int) (seconds % 60);
        seconds /= 60;
        int min = (int) (seconds % 60);
        seconds /= 60;

        String stringSec = ((Integer) sec).toString();
        String stringMin = ((Integer) min).toString();

        stringMin += ":";
        if (stringSec.length() == 1)
            stringSec = "0" + stringSec;
        stringMin += stringSec;

        return stringMin;
    }

    /**
     * Stores the start instant and shows it in the same yyyy-MM-dd HH:mm format used when the view
     * is built; any seconds the Date carries are kept but not shown.
     */
    private void setStartDateTime(Date startDate) {
        mScopeStartDate = startDate;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventStartTime.setText(df.format(startDate));
    }

    /**
     * Same as setStartDateTime, for the end instant.
     */
    private void setEndDateTime(Date endDate) {
        mScopeEndDate = endDate;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        mEventEndTime.setText(df.format(endDate));
    }

    /**
     * Hides the keyboard only when some view in the activity has focus, because the window token
     * comes from that view.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Replaces the whole draft with the given scope, so caption, tag and other fields now come
     * from that object, then shows its address or the unknown-address text.
     */
    public void setLocation(Scope scope) {
        mScope = scope;
        try {
            if (mScope.getLocation() != null) {
                mScopeSetLocation.setTextColor(Color.BLACK);
            }
            // With no location the getAddress call throws and the catch leaves the label as it
            // was.
            mScopeLocation.setText(TextUtils.isEmpty(mScope.getLocation().getAddress()) ? getResources().getString(R.string.unknow_address) : mScope.getLocation().getAddress());
        } catch (Exception e) {
        }
    }

    /**
     * Stores the tag both for the label, which onCreateView copies in, and on the draft; null or
     * empty input sets the draft's tag to null, so the other-sources check treats it as unset.
     */
    public void setHashtag(String text) {
        if (text == null || text.isEmpty()) {
            mScopeHashtagText = "";
            if (mScope != null) {
                mScope.setTag(null);
            }
        } else {
            mScopeHashtagText = text;
            if (mScope != null) {
                mScope.setTag(text);
            }
        }

    }

    /**
     * Shows a one-button message dialog and does nothing without a context; the done handler
     * returns right after calling it, leaving the form open for correction.
     */
    public void showAlertDialog(String message, Context context) {

        if (context != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
}
