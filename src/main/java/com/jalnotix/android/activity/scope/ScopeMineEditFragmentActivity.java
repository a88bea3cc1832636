/*
 * Hosts scope editing by placing the edit fragment in a common container, and holds the Scope
 * passed in the launching intent. When the edit fragment asks to change the hashtag, a hashtag
 * picker replaces it on the back stack. The picker's chosen hashtag is forwarded back to the edit
 * fragment. Back presses pop the picker before the activity itself is closed.
 */
package com.jalnotix.android.activity.scope;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.DateTimeWheelPicker;
import com.jalnotix.android.customview.RangeSeekBar;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUserItem;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScopeMineEditFragmentActivity extends AsyncAppCompatWithTransitionActivity
        implements
        ScopeMineCreateSetHashtagFragment.ScopeMineCreateSetHashtagFragmentListener,
        ScopeMineEditFragment.ScopeMineEditFragmentListener {

    protected DisplayImageOptions mDisplayOptionsAvatar;
    private PantoOperations mScopeOperations;
    private long mMyId;

    private long mScopeId = 0;
    private Scope mScope;

    private ScopeMineEditFragment scopeMineEditFragment;
    private ControlPanel mControlPanel;

    private EditText mScopeDescription;
    private EditText mScopeName;
    private ImageView mScopeEditDone;
    private ImageView mScopeEditBack;
    private String mScopeNameText;
    private String mScopeDescriptionText;
    private ImageView mScopeAddMember;

    private TextView mScopeChangeCoverPhoto;
    private ImageInfo mNewCoverImage;

    private TextView mScopeSingleDay;
    private TextView mScopeMultipleDays;
    private Switch mScopeSetDateSwitch;
    private LinearLayout mScopeSetDayTabHolder;

    private TextView mEventStart;
    private TextView mEventEnd;
    private RelativeLayout mEventStartHolder;
    private RelativeLayout mEventEndHolder;

    protected TextView mEventStartTime;
    protected DateTimeWheelPicker mEventStartDateTimePicker;

    protected TextView mEventEndTime;
    protected DateTimeWheelPicker mEventEndDateTimePicker;

    private TextView mScopeRemoveMeFromScope;

    private ScopeMineMemberListViewAdapter mImageAdapter;

    private TextView mScopeCurate;

    private boolean mHasUpdate = false;
    private boolean mHasCoverUpdate = false;
    int mPageSize = 50;
    private ScrollView mScopeEditScrollView;

    private boolean initDateUI = true;
    private float childWidthInDp = 70; // 70 dp
    private int childWidth = 0;
    private int mWidth = 0;
    private HListView mScopeDateStartList;
    private ScopeDateListViewAdapter mScopeStartDateListViewAdapter;
    private Date mScopeStartDate;
    private boolean startDateScrolling = false;
    private boolean endDateScrolling = false;
    private HListView mScopeMemberList;

    private HListView mScopeDateEndList;
    private int mCenterStartDatePosition = 0;

    private int mCenterEndDatePosition = 0;
    private ScopeDateListViewAdapter mScopeEndDateListViewAdapter;


    private Date mScopeEndDate;

    private TextView mScopeDelete;
    private boolean mIsSingleDay = false;

    private RangeSeekBar<Long> mSeekBar;

    private List<ScopeUserItem> mScopeMembers = new ArrayList<ScopeUserItem>();

    private RelativeLayout mScopeCurateHolder;
    private LinearLayout mScopeDateHolder;
    private RelativeLayout mScopeChangeCoverPhotoHolder;
    private RelativeLayout mScopeAddMemberHolder;
    private RelativeLayout mScopeSetDateHolder;
    private RelativeLayout mScopeAdjustLocationHolder;

    protected List<ImageInfo> mediaToBeCurated = new ArrayList<ImageInfo>();


    @Override
    public void onStart() {
        super.onStart();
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

        // The user id comes from the shared preference held by the base activity. If that
        // preference is null, mMyId stays 0 and 0 is passed to the fragment as user_id.
        if (mScopeUserSharedPreference != null) {
            mMyId = mScopeUserSharedPreference.getUserId();
        }

        // Exceptions are swallowed without logging, which leaves mScopeOperations null.
        try {
            mScopeOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }

        mWidth = getResources().getDisplayMetrics().widthPixels;

        Intent intent = getIntent();
        // The Scope arrives serialized under "Scope". If it is absent, the id stays 0 and the
        // caption and description stay null.
        mScope = (Scope) intent.getSerializableExtra("Scope");
        if (mScope != null) {
            mScopeId = mScope.getId();
            mScopeNameText = mScope.getCaption();
            mScopeDescriptionText = mScope.getDescription();
        }

        setContentView(R.layout.common_fragment_activity_layout);

        // Fragments are only set up when the layout provides the container.
        if (findViewById(R.id.common_fragment_container) != null) {
            // After recreation the fragment manager restores the edit fragment itself, and adding
            // it again would create a duplicate. Instead it is found by tag, so that
            // OnSetHashtagComplete can still reach it.
            if (savedInstanceState == null) {
                addEditScopeFragment();
            } else {
                scopeMineEditFragment = (ScopeMineEditFragment) getSupportFragmentManager().findFragmentByTag(ScopeMineEditFragment.TAG);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack the activity closes as usual. Otherwise the hashtag
        // picker is popped, which brings back the edit fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * add the scope edit fragment
     */
    private void addEditScopeFragment() {
        // The existing instance is reused when one is already held.
        if (scopeMineEditFragment == null) {
            scopeMineEditFragment = new ScopeMineEditFragment();
        }

        // All intent extras, including the serialized Scope, are forwarded to the fragment. An
        // empty bundle stands in when there are none, so putLong never runs on null.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong("user_id", mMyId);
        scopeMineEditFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().add(R.id.common_fragment_container, scopeMineEditFragment, ScopeMineEditFragment.TAG).commit();
    }

    /**
     * add the scope edit hashtag fragment
     */
    private void addHashtagFragment(String currentHashtag) {
        // An existing picker found by tag is reused and given fresh arguments, so it opens with
        // the current hashtag.
        ScopeMineCreateSetHashtagFragment newFragment = (ScopeMineCreateSetHashtagFragment) getSupportFragmentManager().findFragmentByTag(ScopeMineCreateSetHashtagFragment.TAG);
        if (newFragment == null) {
            newFragment = new ScopeMineCreateSetHashtagFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("SearchTag", currentHashtag);
        newFragment.setArguments(bundle);
        // replace takes the edit fragment out of the container. Because the transaction is added
        // to the back stack, popping it restores that fragment, and the held reference to it stays
        // usable.
        transaction.replace(R.id.common_fragment_container, newFragment, ScopeMineCreateSetHashtagFragment.TAG);

        transaction.addToBackStack(ScopeMineCreateSetHashtagFragment.TAG);
        transaction.commit();
    }

    @Override
    public void OnSetHashtagComplete(String hashtag) {
        // The chosen hashtag goes back to the edit fragment. If none is held, the hashtag is
        // dropped.
        if (scopeMineEditFragment != null) {
            scopeMineEditFragment.setHashtag(hashtag);
        }
    }

    @Override
    public void OnChangeHashtagClick(String currentHashtag) {
        // Called by the edit fragment through its listener to open the picker with the current
        // hashtag prefilled as SearchTag.
        addHashtagFragment(currentHashtag);
    }
}
