/*
 * Reset-password screen with two tabs: phone (page 0) and email (page 1), each a child fragment
 * built by the nested pager adapter. The done button runs validate, then starts
 * PhoneResetPasswordTask or ResetPasswordTask for the current page. Each task shows a progress
 * dialog, calls SignupUtil off the UI thread, and then reports the result with a toast. On success
 * a task triggers the back button, which calls the host activity through mCallback. On failure it
 * re-enables the button. Field values are copied from the child fragments into member strings
 * before a task copies them into its own fields.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.utils.PatternUtils;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;

import java.util.List;

import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;

public class LoginFortgotPasswordFragment extends LoginFragment {
    protected static final String TAG = LoginFortgotPasswordFragment.class.getSimpleName();

    private View mRootView;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ImageView mBack, showPassword, hidePassword;
    private TextView submitButton;
    private int bottomY = 0;


    /**
     * Set by RegisterPagerAdapter.instantiateItem and read by validate; they stay null until the
     * pager has created the matching page.
     */
    private LoginEmailRegisterFragment mLoginEmailResetPasswordFragment;
    private LoginPhoneRegisterFragment mLoginPhoneResetPasswordFragment;

    /**
     * The empty-string defaults let validate and the tasks call isEmpty and replace without null
     * checks.
     */
    private String mEmail = "";
    private String mPassword = "";
    private String mCountry = "";
    private String mPhone = "";
    private String mVerificationCode = "";

    private ConnectionRepository connectionRepository;
    private PantoConnectionFactory connectionFactory;

    private LinearLayout mDivider;
    private RelativeLayout mPasswrodHolder;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_forgot_password_fragment, container, false);

        // The window neither resizes nor pans when the soft keyboard opens, so the layout keeps
        // its position under the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The host must be an AbstractAsyncFragmentActivity, or this cast throws
        // ClassCastException.
        connectionRepository = ((AbstractAsyncFragmentActivity) getActivity()).getApplicationContext().getConnectionRepository();
        connectionFactory = ((AbstractAsyncFragmentActivity) getActivity()).getApplicationContext().getPantoConnectionFactory();


        mRootView = v.findViewById(R.id.fragment_root_view);
        mViewPager = (ViewPager) v.findViewById(R.id.reset_password_viewPager);
        mTabLayout = (TabLayout) v.findViewById(R.id.reset_password_tabs);
        mBack = (ImageView) v.findViewById(R.id.back);
        submitButton = (TextView) v.findViewById(R.id.done);

        mDivider = (LinearLayout) v.findViewById(R.id.inset_divider);
        mPasswrodHolder = (RelativeLayout) v.findViewById(R.id.password_holder);
        passwordEditText = (EditText) v.findViewById(R.id.password);
        showPassword = (ImageView) v.findViewById(R.id.register_password_show);
        hidePassword = (ImageView) v.findViewById(R.id.register_password_hide);


        mViewPager.setAdapter(new RegisterPagerAdapter(getChildFragmentManager()));
        // With only two pages, a limit of 2 keeps both child fragments alive. Their references and
        // typed input therefore survive swiping between tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mDivider.setVisibility(View.VISIBLE);
                        mPasswrodHolder.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mDivider.setVisibility(View.GONE);
                        mPasswrodHolder.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tab labels come from RegisterPagerAdapter.getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCallback is assigned in LoginFragment.onAttach, so it is null only while the
                // fragment is detached.
                if (mCallback != null)
                    mCallback.onBackPressed();
            }
        });

        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show and hide icons swap so exactly one is visible. A null transformation
                // method displays the password as plain text.
                showPassword.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                passwordEditText.setTransformationMethod(null);
            }
        });

        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPassword.setVisibility(View.VISIBLE);
                hidePassword.setVisibility(View.GONE);
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        InputFilter filterD = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }

                return null;
            }
        };

        // createFromAsset throws if the font asset is absent, so the asset must ship with the app.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "HelveN.ttf");
        submitButton.setTypeface(typeface);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    hideKeyboard();
                    // The button stays disabled while a task runs, which blocks duplicate
                    // submissions. Only the failure branches of the tasks re-enable it; success
                    // leaves the screen instead.
                    submitButton.setEnabled(false);
                    if (mViewPager.getCurrentItem() == 1) {
                        new ResetPasswordTask().execute();
                    } else if (mViewPager.getCurrentItem() == 0) {
                        // Page 0 re-reads phone, code and country from the registered fragment.
                        // Country is collected only here, not in validate.
                        RegisterPagerAdapter adapter = (RegisterPagerAdapter) mViewPager.getAdapter();
                        if (adapter != null) {
                            // The cast matches getItem, which puts a LoginPhoneRegisterFragment at
                            // position 0.
                            LoginPhoneRegisterFragment fragment = (LoginPhoneRegisterFragment) adapter.getRegisteredFragment(0);
                            if (fragment != null) {
                                mCountry = fragment.getCountryNum();
                                mPhone = fragment.getPhone();
                                mVerificationCode = fragment.getCode();
                                // The task is started only while the fragment is still attached to
                                // an activity.
                                if (getActivity() != null && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new PhoneResetPasswordTask().execute();
                                        }
                                    });

                                }
                            }
                        }

                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen becomes visible it hands its root view to the host activity and
        // asks it to hide the logo.
        if (mCallback != null) {
            mCallback.onSetFragmentRootView(mRootView);
            mCallback.onHideLogo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the keyboard on pause keeps it from staying open after this screen is left.
        hideKeyboard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tab fragments belong to the child fragment manager, so results delivered here are
        // forwarded to each of them by hand.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment fragment : fragments)
                fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public int getBottomHeight() {
        // Returns the button's bottom edge in its parent's coordinates, or 0 before onCreateView
        // has found the views.
        return submitButton != null ? submitButton.getBottom() : 0;
    }

    /**
     * Tracks live page fragments by position in registeredFragments. FragmentPagerAdapter may
     * reattach an existing fragment without calling getItem, so instantiateItem is the one place
     * every instance passes through.
     */
    private class RegisterPagerAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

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
        public Object instantiateItem(ViewGroup container, int position) {
            // Whether super created the fragment or restored it, the typed fields below are
            // refreshed, so validate always reads the instance that is actually shown.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, createdFragment);
            switch (position) {
                case 0:
                    if (createdFragment instanceof LoginPhoneRegisterFragment) {
                        mLoginPhoneResetPasswordFragment = (LoginPhoneRegisterFragment) createdFragment;
                    }
                    break;
                case 1:
                    if (createdFragment instanceof LoginEmailRegisterFragment) {
                        mLoginEmailResetPasswordFragment = (LoginEmailRegisterFragment) createdFragment;
                    }
                    break;
            }
            return createdFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";

            switch (position) {
                case 0:
                    title = getString(R.string.reset_password_fragment_phone_title);
                    break;
                case 1:
                    title = getString(R.string.reset_password_fragment_email_title);
                    break;
            }

            return title;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed first, so getRegisteredFragment returns null for a destroyed
            // page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Hides the soft-keyboard
     */
    private void hideKeyboard() {
        // Needs an attached activity and uses the submit button's window token, so it must run
        // after onCreateView.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
    }


    /**
     * Sends a reset request for the email captured by validate. A null or false result is shown as
     * the address not existing.
     */
    private class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private String email;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null && getActivity() instanceof AsyncActivity)
                ((AsyncActivity) getActivity()).showProgressDialog(getString(R.string.login_fragment_activity_progress_dialog_message));

            // The email is copied on the UI thread, so later edits to mEmail do not affect the
            // running request.
            email = mEmail;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Returns null when the fragment has detached, and onPostExecute treats that like a
            // failure.
            return getActivity() != null && isAdded() ? SignupUtil.resetPassword(getString(R.string.base_uri), email) : null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (getActivity() != null && isAdded()) {
                // The null check comes first, because doInBackground can yield null.
                if (result != null && result.equals(true)) {
                    ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_email_sent), mContext);
                    // Goes back through the back button's listener, which calls
                    // mCallback.onBackPressed.
                    mBack.performClick();
                } else {
                    ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_error_message_email_not_exist), mContext);
                    submitButton.setEnabled(true);
                }
            }
            // The dialog is dismissed whatever the outcome, even when the fragment is no longer
            // added.
            if (getActivity() != null && getActivity() instanceof AsyncActivity)
                ((AsyncActivity) getActivity()).dismissProgressDialog();
        }
    }


    /**
     * Resets a phone account's password using the verification code. A non-null AccessGrant means
     * success, and error holds a ScopeException message for the failure toast.
     */
    private class PhoneResetPasswordTask extends AsyncTask<Void, Void, AccessGrant> {
        private String error = "";
        private String password;
        private String country;
        private String phone;
        private String code;

        @Override
        protected void onPreExecute() {
            if (getActivity() != null && getActivity() instanceof AsyncActivity)
                ((AsyncActivity) getActivity()).showProgressDialog(getString(R.string.login_fragment_activity_progress_dialog_message));
            // The password is read from the field again, not from mPassword, and is trimmed the
            // same way.
            password = passwordEditText.getText().toString().trim();
            country = mCountry;
            // The country prefix loses its plus sign and is wrapped in parentheses: country "+1"
            // with phone "5551234" becomes "(1)5551234".
            phone = "(" + mCountry.replace("+", "") + ")" + mPhone;
            code = mVerificationCode;
        }

        @Override
        protected AccessGrant doInBackground(Void[] params) {
            if (getActivity() != null && isAdded()) {
                try {
                    return SignupUtil.resetPhoneUserPassword(getString(R.string.base_uri),
                            phone, password, code);
                } catch (ScopeException e) {
                    // A ScopeException yields null with its message kept. Other exceptions are not
                    // caught here.
                    error = e.getMessage();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AccessGrant result) {
            if (getActivity() != null && isAdded()) {
                if (result != null) {
                    Toast.makeText(getActivity(), R.string.login_activity_reset_password_phone_sent, Toast.LENGTH_SHORT).show();
                    mBack.performClick();

                } else {
                    // The server message is appended only when present: an error "expired" gives
                    // the base text followed by ": expired".
                    ScopeUtils.toast(getResources().getString(R.string.login_activity_reset_password_phone_error_message) + (error.isEmpty() ? "" : ": " + error), mContext);
                    submitButton.setEnabled(true);
                }
            }

            if (getActivity() != null && getActivity() instanceof AsyncActivity)
                ((AsyncActivity) getActivity()).dismissProgressDialog();
        }
    }

    /**
     * Checks only the current page and shows a toast for the first problem it finds. As a side
     * effect it copies the entered values into mPhone, mVerificationCode, mPassword and mEmail. A
     * null pager fails at once.
     */
    private boolean validate() {
        boolean valid = true;

        if (mViewPager == null)
            valid = false;

        if (valid && mViewPager.getCurrentItem() == 0) {
            // A missing phone fragment leaves both values empty, so the empty-phone toast is
            // shown.
            mPhone = mLoginPhoneResetPasswordFragment == null ? "" : mLoginPhoneResetPasswordFragment.getPhone();
            mVerificationCode = mLoginPhoneResetPasswordFragment == null ? "" : mLoginPhoneResetPasswordFragment.getCode();
            mPassword = passwordEditText.getText().toString().trim();

            // Through the else-if, only one of the phone or code messages is shown at a time. The
            // password is checked only once both are present.
            if (mPhone.isEmpty()) {
                valid = false;
                ScopeUtils.toast(getString(R.string.login_register_fragment_phone), mContext);
            } else if (mVerificationCode.isEmpty()) {
                valid = false;
                ScopeUtils.toast(getString(R.string.login_register_fragment_phone_verification_code), mContext);
            }

            if (valid && !PatternUtils.isPasswordValid(mPassword)) {
                Toast.makeText(getActivity(), R.string.pwd_not_match, Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        if (valid && mViewPager.getCurrentItem() == 1) {
            mEmail = mLoginEmailResetPasswordFragment == null ? "" : mLoginEmailResetPasswordFragment.getEmail();

            // Email rules belong to the email fragment's own validate; an uncreated fragment
            // simply fails.
            if (mLoginEmailResetPasswordFragment == null) {
                valid = false;
            } else {
                valid = mLoginEmailResetPasswordFragment.validate();
            }
        }

        return valid;
    }
}
