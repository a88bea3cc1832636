/*
 * Changes the account password through three fields (current, new and confirm), a toggle that
 * shows the new password in plain text, and a link to the forgot-password screen. Text watchers
 * track whether the current and new fields are non-empty, but they only recolor the save label.
 * Save runs its own checks and, if they pass, builds ChangePasswordParams and starts
 * UpdateUserPasswordTask. The task calls changePassword. When it gets back an AccessGrant, it
 * replaces the stored primary connection with one built from that grant, so later API calls use
 * the new credentials. On success a toast is shown and the screen closes; on failure nothing
 * visible happens.
 */
package com.jalnotix.android.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.login.LoginForgotPasswordFragmentActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.PatternUtils;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

public class ScopeUserEditProfilePasswordActivity extends AsyncAppCompatWithTransitionActivity {

    private ControlPanel mControlPanel;
    private ImageView mScopeUserEditPasswordBack;
    private TextView mScopeUserEditPasswordCancel;
    private TextView mScopeUserEditPasswordSave;

    private EditText mScopeUserEditPasswordCurrent;
    private EditText mScopeUserEditPasswordNew;
    private EditText mScopeUserEditPasswordConfirm;

    private TextView forgetPassword;

    private ImageView passwordShow;
    private ImageView passwordHolder;
    private RelativeLayout isPasswordShowOrHolder;

    protected DisplayImageOptions mDisplayOptionsAvatar;
    private PantoConnectionFactory connectionFactory;
    private ConnectionRepository connectionRepository;

    private PantoOperations pantoOperations;

    private User mUser;

    /**
     * These flags drive only the save label color; the save click handler does not read them.
     */
    private boolean hasCurrentPassword=false;
    private boolean hasNewPassword=false;
    /**
     * Tracks whether the new-password field shows plain text; the current and confirm fields are
     * never switched.
     */
    private boolean showPassword=false;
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

        setContentView(R.layout.scope_user_edit_profile_password_activity_layout);

        // The four assignments run in order, so a throw leaves the later ones unassigned, and the
        // catch discards the exception without logging.
        try {
            ConnectionRepository connectionRepository = getApplicationContext().getConnectionRepository();
            pantoOperations = connectionRepository.findPrimaryConnection(PantoOperations.class).getApi();
            connectionFactory = getApplicationContext().getPantoConnectionFactory();
            this.connectionRepository = getApplicationContext().getConnectionRepository();
        } catch (Exception e) {

        }

        Intent i = getIntent();
        mUser = (User) i.getSerializableExtra("User");

        mScopeUserEditPasswordBack = (ImageView) findViewById(R.id.scope_user_edit_profile_change_password_back);
        mScopeUserEditPasswordCancel = (TextView) findViewById(R.id.scope_user_edit_profile_change_password_cancel);
        mScopeUserEditPasswordSave = (TextView) findViewById(R.id.scope_user_edit_profile_change_password_save);
        mScopeUserEditPasswordCurrent = (EditText) findViewById(R.id.scope_user_edit_profile_password);
        mScopeUserEditPasswordNew = (EditText) findViewById(R.id.scope_user_edit_profile_password_new);
        mScopeUserEditPasswordConfirm = (EditText) findViewById(R.id.scope_user_edit_profile_password_confirm);
        forgetPassword = (TextView) findViewById(R.id.rl_forget_password);
        isPasswordShowOrHolder = (RelativeLayout) findViewById(R.id.rl_is_password_showOrholder);
        passwordHolder = (ImageView) findViewById(R.id.iv_is_password_holder);
        passwordShow = (ImageView) findViewById(R.id.iv_is_password_show);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mScopeUserEditPasswordCurrent, InputMethodManager.SHOW_IMPLICIT);

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel_in_scope_edit_caption_page);
        mControlPanel.updateSelectedButton(ControlButton.ME);

        mScopeUserEditPasswordCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                onBackPressed();
            }
        });

        mScopeUserEditPasswordBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                onBackPressed();
            }
        });

        isPasswordShowOrHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击之后密码显示与隐藏
                if (showPassword) {
                    // Masks the characters again. The else branch uses
                    // HideReturnsTransformationMethod to show them as typed, and each branch swaps
                    // the two icons to match.
                    mScopeUserEditPasswordNew.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());

                    passwordShow.setVisibility(View.GONE);
                    passwordHolder.setVisibility(View.VISIBLE);
                    showPassword=false;
                }else {
                    mScopeUserEditPasswordNew.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());

                    passwordShow.setVisibility(View.VISIBLE);
                    passwordHolder.setVisibility(View.GONE);
                    showPassword=true;
                }
            }
        });

        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent passwordForgetIntent = new Intent(ScopeUserEditProfilePasswordActivity.this, LoginForgotPasswordFragmentActivity.class);
                startActivity(passwordForgetIntent);
            }
        });
        mScopeUserEditPasswordCurrent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so a whitespace-only entry counts as empty.
                if (TextUtils.isEmpty(mScopeUserEditPasswordCurrent.getText().toString().trim())) {
                    hasCurrentPassword=false;
                } else {
                    hasCurrentPassword=true;
                }
            }
        });


        mScopeUserEditPasswordNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mScopeUserEditPasswordNew.getText().toString().trim())) {
                    hasNewPassword=false;
                } else {
                    hasNewPassword=true;
                }
                // The color is recomputed only when the new-password field changes. If the new
                // password is typed first and then the current one, the label keeps the
                // edittextnome color until the new field is edited again.
                if(hasNewPassword&&hasCurrentPassword){
                    mScopeUserEditPasswordSave.setTextColor(getResources().getColor(R.color.changepassowrd_save));
                }else{
                    mScopeUserEditPasswordSave.setTextColor(getResources().getColor(R.color.edittextnome));
                }
            }
        });

        mScopeUserEditPasswordSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String oldPwd = mScopeUserEditPasswordCurrent.getText().toString().trim();
                String newPwd = mScopeUserEditPasswordNew.getText().toString().trim();
                String comArmPwd = mScopeUserEditPasswordConfirm.getText().toString().trim();

                // Checks run in order: an empty current password first, then the new password
                // against PatternUtils.isPasswordValid, then the confirmation against the new
                // password. Only the first failing check shows a toast.
                if (oldPwd.isEmpty()) {
                    Toast.makeText(view.getContext(),
                            com.jalnotix.android.R.string.scope_user_edit_profile_change_password_activity_save_user_password_error_msg_empty,
                            Toast.LENGTH_SHORT).show();
                } else if (!PatternUtils.isPasswordValid(newPwd)) {
                    // This check and the confirmation mismatch show the same pwd_not_match
                    // message.
                    Toast.makeText(ScopeUserEditProfilePasswordActivity.this, R.string.pwd_not_match, Toast.LENGTH_SHORT).show();
                } else if (!newPwd.equals(comArmPwd)) {
                    Toast.makeText(ScopeUserEditProfilePasswordActivity.this, R.string.pwd_not_match, Toast.LENGTH_SHORT).show();
                } else {
                    // The account identifier is the email when it is present; otherwise it is the
                    // phone number prefixed with "(86)", so a phone "12345" becomes "(86)12345".
                    updateUserPassword(new ChangePasswordParams(TextUtils.isEmpty(mUser.getEmail())
                            ? "(86)" + mUser.getPhone()
                            .getPhoneNumber() : mUser.getEmail(), newPwd, oldPwd));
                }
            }
        });
    }

    /**
     * Uses the thread pool on API 11 and later, otherwise the default executor.
     */
    private void updateUserPassword(ChangePasswordParams param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateUserPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new UpdateUserPasswordTask().execute(param);
        }
    }

    /**
     * The email field carries whichever identifier the save handler built, which may be the phone
     * form.
     */
    private class ChangePasswordParams{
        String email, password, oldPassword;

        ChangePasswordParams(String email, String password, String oldPassword){
            this.email = email;
            this.password = password;
            this.oldPassword = oldPassword;
        }
    }

    private class UpdateUserPasswordTask extends AsyncTask<ChangePasswordParams, Void, Boolean> {

        /**
         * No state is set here, so back navigation stays available while the request runs.
         */
        protected void onPreExecute() {

        }

        protected Boolean doInBackground(ChangePasswordParams... params) {

            Boolean result = false;

            try {
                AccessGrant accessGrant = pantoOperations.changePassword(params[0].email,
                        params[0].password,
                        params[0].oldPassword);
                // A null grant leaves result false.
                if (accessGrant != null) {
                        // The old connection is removed before the new one is added. If
                        // createConnection or addConnection then throws, result stays false and no
                        // replacement connection is stored.
                        Connection<PantoOperations> oldConnection = connectionRepository.findPrimaryConnection(PantoOperations.class);

                    if (oldConnection != null) {
                        connectionRepository.removeConnection(oldConnection.getKey());
                    }
                    try {
                        Connection<PantoOperations> connection = connectionFactory.createConnection(accessGrant);
                        connectionRepository.addConnection(connection);
                        // result becomes true only after the new connection is stored in the
                        // repository.
                        result = true;
                    } catch (DuplicateConnectionException e) {
                        //Do nothing
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
            } catch (Exception e) {
                // Any failure in changePassword or in the repository lookup is logged, and the
                // task returns false.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {

            // Both false and null outcomes show nothing and keep the screen open for another
            // attempt.
            if ((result != null) && (result.equals(true))) {

                Toast.makeText(getBaseContext(), R.string.scope_user_edit_profile_change_password_activity_save_user_password_msg, Toast.LENGTH_SHORT).show();
                // No setResult call is made, so the caller receives the default result.
                onBackPressed();

            }
        }
    }

}
