/*
 * Edits either the user's display name or their signature on one screen, chosen by the
 * "isFromSign" intent extra. onCreate reads the User extra and fills the field with the current
 * value. Save closes the screen without a request when the trimmed text equals the loaded value.
 * Otherwise validate applies the length rule for the current mode, and updateUserName starts
 * UpdateUserNameTask. While the task runs, mUpdating blocks back navigation; on success the task
 * sets an OK result carrying the new value and closes the screen.
 */
package com.jalnotix.android.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeUtils;

import org.springframework.social.connect.ConnectionRepository;

public class ScopeUserEditProfileNameActivity extends AsyncAppCompatWithTransitionActivity {

    private EditText mScopeUserEditName;

    private ImageView mScopeUserEditNameBack;

    private TextView mScopeUserEditNameCancel;

    private TextView mScopeUserEditNameSave;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    private String mScopeUserName;

    private PantoOperations pantoOperations;

    private User mUser;

    /**
     * Set in the task's onPreExecute and cleared in onPostExecute; while true, onBackPressed
     * ignores presses.
     */
    private boolean mUpdating = false;

    private ControlPanel mControlPanel;

    /**
     * Signature mode changes the title, the hint, which User field is loaded, the validation rule,
     * the server call and the result extra key.
     */
    private boolean isSign = false;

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
    public void onBackPressed() {
        // Back presses, including those from the cancel and back buttons, do nothing while an
        // update is in flight, so the screen cannot close before the task reports.
        if (!mUpdating) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scope_user_edit_profile_name_activity_layout);

        // If the lookup throws, pantoOperations stays null and the failure is only logged.
        try {
            ConnectionRepository connectionRepository = getApplicationContext().getConnectionRepository();
            pantoOperations = connectionRepository.findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }


        mScopeUserEditName = (EditText) findViewById(R.id.scope_user_edit_profile_name);
        Intent i = getIntent();
        mUser = (User) i.getSerializableExtra("User");
        isSign = i.getBooleanExtra("isFromSign",false);
        if(isSign){
            TextView title = (TextView)findViewById(R.id.scope_user_edit_profile_change_name_title);
            title.setText(R.string.signature);
            mScopeUserEditName.setHint(R.string.hint_signature);
        }

        mScopeUserEditNameBack = (ImageView) findViewById(R.id.scope_user_edit_profile_change_name_back);

        mScopeUserEditNameCancel = (TextView) findViewById(R.id.scope_user_edit_profile_change_name_cancel);

        mScopeUserEditNameSave = (TextView) findViewById(R.id.scope_user_edit_profile_change_name_save);

        mScopeUserEditName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Without a User extra, mScopeUserName stays null, so every save goes through validation
        // instead of the unchanged shortcut.
        if (mUser != null) {
            if(isSign){
                mScopeUserName = mUser.getSignature();
                mScopeUserEditName.setText(mUser.getSignature());
            }else{
                mScopeUserName = mUser.getName();
                mScopeUserEditName.setText(mUser.getName());
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mScopeUserEditName, InputMethodManager.SHOW_IMPLICIT);

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel_in_scope_edit_caption_page);
        mControlPanel.updateSelectedButton(ControlButton.ME);

        mScopeUserEditNameCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mScopeUserEditNameBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mScopeUserEditNameSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String newUserName = mScopeUserEditName.getText().toString().trim();
                // The loaded value is compared with trimmed text, so a loaded "Ann" and a typed "
                // Ann " count as unchanged and close the screen with no server call.
                if ((mScopeUserName != null && mScopeUserName.equals(newUserName))) {
                    onBackPressed();
                } else if (validate(newUserName)) {

                    updateUserName(newUserName);
                }
            }
        });
    }


    /**
     * On API 11 and later the task runs on the thread pool instead of the default serial executor.
     */
    private void updateUserName(String param) {
        if (Build.VERSION.SDK_INT >= 11) {
            new UpdateUserNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new UpdateUserNameTask().execute(param);
        }
    }

    private boolean validate(String username) {

        boolean valid = true;

        if(!isSign) {

            // The caller has already trimmed the text, so names of 2 to 20 characters pass: "A"
            // fails, "Al" passes, and 21 characters fail.
            if ((username.trim().length() == 0) || (username.length() < 2) || (username.length() > 20)) {

                ScopeUtils.toast(getResources().getString(R.string.register_activity_username_error_message), getBaseContext());
                valid = false;
            }
        }else{
            // Signature mode has only an upper bound of 64 characters, so an empty signature
            // passes.
            if(username.length()>64){
                Toast.makeText(this,String.format(getString(R.string.text_count_limit),64),Toast.LENGTH_SHORT).show();
                valid = false;
            }

        }

        return valid;
    }


    private class UpdateUserNameTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Keeps the submitted value so onPostExecute can return it to the caller.
         */
        String name="";

        protected void onPreExecute() {

            mUpdating = true;
        }

        protected Boolean doInBackground(String... params) {

            Boolean result = false;

            try {
                name = params[0];

                if(isSign){
                    // The signature path returns the server reply directly, while the name path
                    // stores it in result; an exception on either path sets result to null.
                    return pantoOperations.updateSignature(params[0]);
                }else {
                    result = pantoOperations.updateName(params[0]);
                }

            } catch (Exception e) {

                Log.e(TAG, e.getLocalizedMessage(), e);

                // onPostExecute treats null the same as false: it only clears mUpdating, and the
                // screen stays open with no message.
                result = null;
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {

            if ((result != null) && (result.equals(true))) {

                Intent _result = new Intent();
                // The caller receives this marker together with "UserSign" or "UserName", which
                // carries the new value.
                _result.putExtra("ScopeUserEditProfileActivityChangeNameResult", "Changed");

                if(isSign){
                  _result.putExtra("UserSign",name);
                }else{
                  _result.putExtra("UserName",name);
                }

                setResult(Activity.RESULT_OK, _result);

                // This must happen before onBackPressed, otherwise the override would swallow the
                // close.
                mUpdating = false;

                onBackPressed();

            } else {

                mUpdating = false;
            }
        }
    }

}
