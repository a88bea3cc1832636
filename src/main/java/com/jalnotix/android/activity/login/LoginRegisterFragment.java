/*
 * Runs the sign-up screen. It collects a username and password, hosts a tabbed pager of child
 * sign-up pages, and validates the input. It then signs the user up on a background task and
 * stores the resulting connection. Pressing submit copies the input into the m* fields, and
 * validate() pulls phone or email data from the child page. The current pager page decides which
 * task runs. Each task snapshots those fields on the main thread, calls SignupUtil off it, and
 * turns the AccessGrant into a connection saved in the repository. The task ends by showing an
 * error toast or calling mCallback.onLogin().
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.Exception.EmailUsedException;
import com.jalnotix.android.Exception.PhoneUsedException;
import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.PatternUtils;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;

import java.util.List;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

public class LoginRegisterFragment extends LoginFragment {

    protected static final String TAG = LoginRegisterFragment.class.getSimpleName();

    /**
     * agreeService and disagreeService act as one checkbox: exactly one of them is visible, and
     * agreeService being visible means the terms are accepted, which is the only state that
     * enables submitButton.
     */
    private ImageView agreeService;

    private ImageView disagreeService;

    /**
     * showPassword is visible while the password is masked; hidePassword is visible while it is
     * shown in plain text.
     */
    private ImageView showPassword;

    private ImageView hidePassword;

    // EditText controls for user input
    private EditText userNameEditText;

    private EditText passwordEditText;

    private Button submitButton;

    private TextView conditions;

    /**
     * Holds the bottom edge of the conditions text, captured in onResume once layout has given it
     * a positive value.
     */
    private int bottomY = 0;

    /**
     * Input snapshot written on the main thread by the submit handler and validate(); the sign-up
     * tasks copy these in onPreExecute, so later edits do not affect a running task.
     */
    private String mUsername = "";
    private String mEmail = "";
    private String mCountry = "";
    private String mPhone = "";
    private String mVerificationCode = "";
    private String mPassword = "";

    // The ConnectionFactory and ConnectionRepository used for
    // authenticating with the service provider and persisting the connection
    private ConnectionRepository connectionRepository;
    private PantoConnectionFactory connectionFactory;

    private View mRootView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ImageView mBack;

    /**
     * Assigned by RegisterPagerAdapter.instantiateItem and null until the pager has created that
     * page, so validate() treats null as missing input.
     */
    private LoginPhoneRegisterFragment mLoginPhoneRegisterFragment;
    private LoginEmailRegisterFragment mLoginEmailRegisterFragment;

    // Called when the fragment is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the background tasks can resolve strings and show toasts through it.
        mContext = getActivity().getBaseContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.login_register_fragment, container, false);

        // Keeps the layout from resizing or panning when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Lookup services related to authentication providers
        connectionRepository = ((AbstractAsyncFragmentActivity) getActivity()).getApplicationContext()
                .getConnectionRepository();
        // Both services come from the host activity's application context, so the host must be an
        // AbstractAsyncFragmentActivity or this cast throws ClassCastException.
        connectionFactory = ((AbstractAsyncFragmentActivity) getActivity()).getApplicationContext()
                .getPantoConnectionFactory();

        mRootView = v.findViewById(R.id.fragment_root_view);
        mViewPager = (ViewPager) v.findViewById(R.id.register_viewPager);
        mTabLayout = (TabLayout) v.findViewById(R.id.register_tabs);
        mBack = (ImageView) v.findViewById(R.id.register_back);

        userNameEditText = (EditText) v.findViewById(R.id.username);
        passwordEditText = (EditText) v.findViewById(R.id.password);
        conditions = (TextView) v.findViewById(R.id.conditions);

        showPassword = (ImageView) v.findViewById(R.id.register_password_show);
        hidePassword = (ImageView) v.findViewById(R.id.register_password_hide);
        agreeService = (ImageView) v.findViewById(R.id.register_service_agree);
        disagreeService = (ImageView) v.findViewById(R.id.register_service_disagree);
        submitButton = (Button) v.findViewById(R.id.register);

        // The child fragment manager nests the pages inside this fragment, so they are saved and
        // restored with it.
        mViewPager.setAdapter(new RegisterPagerAdapter(getChildFragmentManager()));
        // Keeps up to two pages on each side of the current one alive, so their input survives
        // switching tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Records an analytics event for the selected tab; any position other than 1 is
                // logged as a phone sign-up.
                switch (position) {
                    case 0:
                        FlurryAgent.logEvent("Phone register");
                        break;
                    case 1:
                        FlurryAgent.logEvent("email register");
                        break;
                    default:
                        FlurryAgent.logEvent("Phone register");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Builds one tab per adapter page, titled by getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        // Starting state: terms not accepted and password masked; submitButton is also disabled
        // further down.
        agreeService.setVisibility(View.GONE);
        disagreeService.setVisibility(View.VISIBLE);
        hidePassword.setVisibility(View.GONE);
        showPassword.setVisibility(View.VISIBLE);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be unset, in which case the back icon does nothing.
                if (mCallback != null) {
                    mCallback.onBackPressed();
                }
            }
        });

        agreeService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the ticked icon unticks it, so submitting is blocked again.
                agreeService.setVisibility(View.GONE);
                disagreeService.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.shape_login_register_no);
            }
        });

        disagreeService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the unticked icon accepts the terms and makes submitButton usable.
                agreeService.setVisibility(View.VISIBLE);
                disagreeService.setVisibility(View.GONE);
                submitButton.setEnabled(true);
                submitButton.setBackgroundResource(R.drawable.shape_red);
            }
        });

        showPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPassword.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                // A null transformation method makes the field display its text unmasked.
                passwordEditText.setTransformationMethod(null);
            }
        });
        hidePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPassword.setVisibility(View.VISIBLE);
                hidePassword.setVisibility(View.GONE);
                // A new PasswordTransformationMethod masks the field's characters again.
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        // Submit stays disabled until the terms icon is toggled to accepted.
        submitButton.setEnabled(false);

        TextView conditions = (TextView) v.findViewById(R.id.conditions);

        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "HelveN.ttf");
        submitButton.setTypeface(tf2);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so " ab " is stored as "ab" and counts as length 2 in
                // validate().
                mUsername = userNameEditText.getText().toString().trim();
                mPassword = passwordEditText.getText().toString().trim();

                // validate() also fills mPhone, mVerificationCode or mEmail from the current child
                // page and shows a toast for the first problem it finds.
                if (validate()) {
                    // Disabled while a sign-up runs so it cannot be submitted twice; onPostExecute
                    // re-enables it on failure.
                    submitButton.setEnabled(false);

                    // The adapter reports one page, so the current item is 0 and the phone branch
                    // is the one reached.
                    if (mViewPager.getCurrentItem() == 1) {
                        new EmailSignupTask().execute();
                    } else if (mViewPager.getCurrentItem() == 0) {
                        // Reads the phone page back through the adapter to get the country code,
                        // which validate() does not collect, and refreshes phone and code.
                        RegisterPagerAdapter adapter = (RegisterPagerAdapter) mViewPager.getAdapter();
                        if (adapter != null) {
                            LoginPhoneRegisterFragment fragment =
                                    (LoginPhoneRegisterFragment) adapter.getRegisteredFragment(0);
                            if (fragment != null) {
                                mCountry = fragment.getCountryNum();
                                mPhone = fragment.getPhone();
                                mVerificationCode = fragment.getCode();

                                // The fragment must still be attached, and the task is started on
                                // the main thread as AsyncTask.execute requires.
                                if (getActivity() != null && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new PhoneSingupTask().execute();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        });
        // The conditions string is HTML; LinkMovementMethod makes its links tappable.
        conditions.setText(Html.fromHtml(getResources().getString(R.string.register_conditions)));
        conditions.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume the host receives this fragment's root view and is told to hide its logo.
        if (mCallback != null) {
            mCallback.onSetFragmentRootView(mRootView);
            mCallback.onHideLogo();
        }

        // Retried on later resumes while the stored value is 0, since getBottom() reads 0 before
        // the view has been laid out.
        if (bottomY <= 0) {
            bottomY = conditions.getBottom();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the fragment leaves the foreground.
        hideKeyboard();
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public int getBottomHeight() {
        // Reads the current bottom edge each call, returning 0 before the view exists.
        return conditions != null ? conditions.getBottom() : 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child receives every result, so each child must check requestCode itself to ignore
        // results it did not request.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            // Pass this message to all child fragments
            for (Fragment f : fragments) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Signs up with a phone number in the background: true means the connection was stored or
     * already existed, false means storing it failed, and null means no grant was returned or a
     * ScopeException occurred.
     */
    private class PhoneSingupTask extends AsyncTask<Void, Void, Boolean> {
        private String username;
        private String country;
        private String phone;
        private String code;
        private String password;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null && getActivity() instanceof AsyncActivity) {
                ((AsyncActivity) getActivity()).showProgressDialog(
                        getString(R.string.login_fragment_activity_register_progress_dialog_message));
            }
            // Copies the shared input on the main thread before doInBackground runs on a worker
            // thread.
            username = mUsername;
            country = mCountry;
            // The country code loses its plus sign and is wrapped in parentheses ahead of the
            // number: country "+86" and phone "5551234" give "(86)5551234".
            phone = "("+mCountry.replace("+","")+")" + mPhone;
            code = mVerificationCode;
            password = mPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String baseurl = mContext.getString(R.string.base_uri);
            AccessGrant accessGrant = null;
            try {
                // A ScopeException from this call is kept for onPostExecute; a null grant skips
                // the connection step and ends at the final return null.
                accessGrant = SignupUtil.signupPhoneUser(baseurl, username, phone, password, code);
                if (accessGrant != null) {
                    try {
                        Connection<PantoOperations> connection =
                                connectionFactory.createConnection(accessGrant);
                        // Persists the connection so later API calls can use the new account.
                        connectionRepository.addConnection(connection);
                        return new Boolean(true);
                    } catch (DuplicateConnectionException dce) {

                        // If the user is already connected, treat as success.
                        return new Boolean(true);
                    } catch (Exception e) {

                        // There was an exception that could not be recovered from. Return false.
                        return new Boolean(false);
                    }
                }
            } catch (ScopeException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Null and false are both failures: the button is re-enabled and a message chosen from
            // the stored exception is shown.
            if (result == null || result.equals(false)) {
                submitButton.setEnabled(true);
                if (exception != null) {
                    // A phone-in-use error gets its own message; any other exception, or a null
                    // grant with no exception, gets the generic sign-up error.
                    if (exception instanceof PhoneUsedException) {
                        ScopeUtils.toast(mContext.getString(
                                R.string.register_activity_phone_used_error_message),
                                mContext);
                    } else {
                        ScopeUtils.toast(mContext.getString(
                                        R.string.register_error),
                                mContext);
                    }
                } else {
                    ScopeUtils.toast(mContext.getString(
                                    R.string.register_error),
                            mContext);
                }
            } else {
                // On success the host is told the user is now logged in.
                if (mCallback != null) {
                    mCallback.onLogin();
                }
            }
            // The progress dialog is dismissed after both success and failure, if the activity is
            // still attached.
            Activity activity = getActivity();
            if (activity != null && activity instanceof AsyncActivity) {
                ((AsyncActivity) activity).dismissProgressDialog();
            }

        }
    }

    /**
     * Email sign-up with the same Boolean and null result convention as PhoneSingupTask, using the
     * email taken from the email page in validate().
     */
    private class EmailSignupTask extends AsyncTask<Void, Void, Boolean> {
        private String username;
        private String email;
        private String password;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null && getActivity() instanceof AsyncActivity) {
                ((AsyncActivity) getActivity()).showProgressDialog(
                        getString(R.string.login_fragment_activity_register_progress_dialog_message));
            }
            username = mUsername;
            email = mEmail;
            password = mPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String baseurl = mContext.getString(R.string.base_uri);
            AccessGrant accessGrant = null;
            try {
                accessGrant = SignupUtil.signupUser(baseurl, username, email, password);
                if (accessGrant != null) {
                    try {
                        Connection<PantoOperations> connection =
                                connectionFactory.createConnection(accessGrant);
                        connectionRepository.addConnection(connection);
                        return new Boolean(true);
                    } catch (DuplicateConnectionException dce) {

                        // If the user is already connected, treat as success.
                        return new Boolean(true);
                    } catch (Exception e) {

                        // There was an exception that could not be recovered from. Return false.
                        return new Boolean(false);
                    }
                }
            } catch (ScopeException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null || result.equals(false)) {
                submitButton.setEnabled(true);
                // Only an email-in-use error shows a toast; other failures just re-enable the
                // button.
                if (exception != null && exception instanceof EmailUsedException) {
                    ScopeUtils.toast(mContext.getString(
                                    R.string.register_activity_email_used_error_message),
                            mContext);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onLogin();
                }
            }
            Activity activity = getActivity();
            if (activity != null && activity instanceof AsyncActivity) {
                ((AsyncActivity) activity).dismissProgressDialog();
            }

        }
    }

    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard() {
        // Uses submitButton's window token, so it needs both the view and an attached activity; it
        // is called from onPause.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
    }

    /**
     * Opens LoginFragmentActivity and finishes the current activity.
     */
    private void startScope() {
        // Start the login activity
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginFragmentActivity.class);
        startActivity(intent);
        // Finish the current activity
        getActivity().finish();
    }

    /**
     * Performs first pass validation on the input
     *
     * @return Whether the input was valid
     */
    private boolean validate() {
        // Each check after the username check runs only while valid is still true, so at most one
        // toast appears per submit.
        boolean valid = true;
        String username = mUsername;
        String password = mPassword;

        // Username length must be 2 to 64 inclusive: "a" (1) fails and "ab" (2) passes.
        if (valid && (username.length() < 2 || username.length() > 64)) {
            ScopeUtils.toast(getResources().getString(
                            R.string.register_activity_username_error_message),
                    mContext);
            valid = false;
        }

        // A missing pager fails silently and also keeps the getCurrentItem() calls below from
        // running on null.
        if (mViewPager == null) {
            valid = false;
        }

        if (valid && mViewPager.getCurrentItem() == 0) {
            // A page not yet created yields empty phone and code, so the phone toast is shown.
            mPhone = mLoginPhoneRegisterFragment == null ? "" : mLoginPhoneRegisterFragment.getPhone();
            mVerificationCode = mLoginPhoneRegisterFragment == null ? "" : mLoginPhoneRegisterFragment.getCode();

            // Phone is checked before the verification code, so only the first missing value is
            // reported.
            if (mPhone.isEmpty()) {
                valid = false;
                ScopeUtils.toast(getString(R.string.login_register_fragment_phone), mContext);
            } else if (mVerificationCode.isEmpty()) {
                valid = false;
                ScopeUtils.toast(getString(R.string.login_register_fragment_phone_verification_code), mContext);
            }
        }
        if (valid && mViewPager.getCurrentItem() == 1) {
            // On the email page the child fragment does its own validation and messaging; without
            // that page, validation fails with no toast.
            mEmail = mLoginEmailRegisterFragment == null ? "" : mLoginEmailRegisterFragment.getEmail();
            if (mLoginEmailRegisterFragment == null) {
                valid = false;
            } else {
                valid = mLoginEmailRegisterFragment.validate();
            }
        }

        if (valid){
            // The password rule lives in PatternUtils and is checked last, only after every other
            // check has passed.
            if (!PatternUtils.isPasswordValid(password)) {
                Toast.makeText(getActivity(), R.string.pwd_not_match, Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param target
     * @return boolean true for valid false for invalid
     */
    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern is tried.
        return !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void showLoginOption() {
        // Reopens the login activity with a BackwardTransition flag and plays the backward
        // transition animation.
        Intent login_screen = new Intent(mContext, LoginFragmentActivity.class);
        login_screen.putExtra("BackwardTransition", true);
        startActivity(login_screen);
        ScopeUtils.backwardTransitionNormal(getActivity());
    }

    private class RegisterPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page positions to live fragment instances; filled in instantiateItem and cleared in
         * destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public RegisterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            switch (pos) {
                case 0:
                    fragment = LoginPhoneRegisterFragment.newInstance("Phone");
                    break;
                case 1:
                    fragment = LoginEmailRegisterFragment.newInstance("Email");
                    break;
                default:
                    fragment = LoginPhoneRegisterFragment.newInstance("Phone");
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Only the phone register page is shown
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.register_fragment_phone_title);
                    break;
                case 1:
                    title = getString(R.string.register_fragment_email_title);
                    break;
                default:
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns an existing or restored fragment when there is one, so recording it
            // here catches instances that getItem never creates.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, createdFragment);

            switch (position) {
                case 0:
                    if (createdFragment instanceof LoginPhoneRegisterFragment) {
                        mLoginPhoneRegisterFragment = (LoginPhoneRegisterFragment) createdFragment;
                    }
                    break;
                case 1:
                    if (createdFragment instanceof LoginEmailRegisterFragment) {
                        mLoginEmailRegisterFragment = (LoginEmailRegisterFragment) createdFragment;
                    }
                    break;
                default:
                    break;
            }
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry makes getRegisteredFragment return null instead of a destroyed
            // page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            // Returns null for a position that is not currently instantiated.
            return registeredFragments.get(position);
        }
    }
}
