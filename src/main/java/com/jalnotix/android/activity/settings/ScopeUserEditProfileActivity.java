/*
 * Shows and edits the signed-in user's profile: name, signature, email or phone, password, avatar,
 * language and linked social accounts. onCreate reads the User passed under the "User" intent
 * extra and the inherited mScopeUserSharedPreference, fills the rows from them, and wires each row
 * to a child screen. The name, signature and password screens are started with request code 140,
 * and onActivityResult copies a returned name and signature into both mUser and the visible text.
 * Tapping a linked Twitter or Facebook icon opens a bottom dialog that removes the link from the
 * preference, writes it and swaps the icon. Flurry sessions open in onStart and close in onStop,
 * and row taps are logged as events in between.
 */
package com.jalnotix.android.activity.settings;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.object.ScopeLanguage;
import com.jalnotix.android.object.SocialMediaType;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Settings;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeConstants;

public class ScopeUserEditProfileActivity extends AsyncAppCompatWithTransitionActivity {
    private Toolbar mToolbar;
    private ControlPanel mControlPanel;
    private RelativeLayout mScopeUserNameHolder;
    private RelativeLayout mScopeUserChangePasswordHolder;
    private RelativeLayout mScopeUserTakePhotoHolder;
    private RelativeLayout mScopeUserChoosePhotoHolder;
    private RelativeLayout mScopeUserChangeLanguageHolder;
    private TextView mScopeUserNameText;
    private TextView mScopeUserSignText;
    private TextView mScopeUserEmailText;
    private TextView mScopeUserEmail;
    private TextView mScopeUserLanguage;
    private ImageView mSocialMediaLinkedAccountFacebook;
    private ImageView mSocialMediaLinkedAccountTwitter;
    private ImageView mSocialMediaLinkedAccountInstagram;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    /**
     * Set to true in onActivityResult once a result from one of the request-code-140 screens
     * carries the name-change marker.
     */
    private boolean mHasUpdate = false;

    /**
     * Server client looked up in onCreate and used by UpdateSettingsTask for the settings upload.
     */
    private PantoOperations pantoOperations;

    /**
     * Profile being edited, taken from the launching intent and possibly null; it is handed on to
     * the child screens under the same "User" extra and updated from their results.
     */
    private User mUser;

    @Override
    public void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, so the pair spans the time the screen is
        // visible.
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

        // The layout has to be set before the findViewById calls below, which look views up in it.
        setContentView(R.layout.scope_user_edit_profile_activity_layout);
        try {
            // Gets the API of the primary PantoOperations connection from the application's
            // connection repository; any exception is swallowed, leaving pantoOperations null.
            pantoOperations = getApplicationContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {

        }

        // Null when the launcher put no "User" extra, which the later checks on mUser allow for.
        mUser = (User)getIntent().getSerializableExtra("User");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mScopeUserNameHolder = (RelativeLayout)findViewById(R.id.scope_user_edit_profile_name_holder);
        mScopeUserChangePasswordHolder = (RelativeLayout)findViewById(R.id.scope_user_edit_profile_change_password_holder);
        mScopeUserTakePhotoHolder = (RelativeLayout)findViewById(R.id.scope_user_edit_profile_take_photo_holder);
        mScopeUserChoosePhotoHolder = (RelativeLayout)findViewById(R.id.scope_user_edit_profile_choose_photo_holder);
        mScopeUserChangeLanguageHolder = (RelativeLayout)findViewById(R.id.scope_user_edit_profile_change_language_holder);
        mScopeUserEmail = (TextView)findViewById(R.id.scope_user_edit_profile_email);
        mScopeUserNameText = (TextView)findViewById(R.id.scope_user_edit_profile_name_text);
        mScopeUserSignText = (TextView) findViewById(R.id.scope_user_edit_profile_sign_text);
        mScopeUserEmailText = (TextView)findViewById(R.id.scope_user_edit_profile_email_text);
        mScopeUserLanguage = (TextView)findViewById(R.id.scope_user_edit_profile_current_language);
        mSocialMediaLinkedAccountFacebook = (ImageView)findViewById(R.id.scope_user_edit_profile_linked_account_fackbook);
        mSocialMediaLinkedAccountTwitter = (ImageView)findViewById(R.id.scope_user_edit_profile_linked_account_twitter);
        mSocialMediaLinkedAccountInstagram = (ImageView)findViewById(R.id.scope_user_edit_profile_linked_account_instagram);

        // The toolbar becomes the action bar first, so the getSupportActionBar calls below act on
        // it.
        setSupportActionBar(mToolbar);

        // The up arrow's tap reaches onOptionsItemSelected as android.R.id.home; its icon is
        // replaced by a custom drawable on the next line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.scope_mine_exit);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.titlecolor));
        getSupportActionBar().setTitle(getResources().getString(R.string.scope_user_edit_profile_activity_title));

        mControlPanel = (ControlPanel)findViewById(R.id.controlPanel_in_scope_edit_page);
        // Highlights the ME button in the bottom control panel.
        mControlPanel.updateSelectedButton(ControlButton.ME);

        // The language label is filled only when the inherited preference object exists; otherwise
        // the layout's own text stays.
        if(mScopeUserSharedPreference!=null)
            mScopeUserLanguage.setText(ScopeLanguage.getLanguageNameByType(getBaseContext(),mScopeUserSharedPreference.getLanguageType()));

        if(mScopeUserSharedPreference!=null) {
            // Each icon picks the linked or unlinked drawable from the stored link state, e.g. a
            // linked Twitter account shows linked_twitter_logo.
            mSocialMediaLinkedAccountFacebook.setImageResource(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.FACEBOOK) ? R.drawable.linked_facebook_logo:R.drawable.unlinked_facebook_logo);
            mSocialMediaLinkedAccountTwitter.setImageResource(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.TWITTER)? R.drawable.linked_twitter_logo:R.drawable.unlinked_twitter_logo);
            mSocialMediaLinkedAccountInstagram.setImageResource(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.INSTAGRAM)? R.drawable.linked_instagram_logo:R.drawable.unlinked_instagram_logo);
        }


        if(mUser != null) {
            mScopeUserNameText.setText(mUser.getName());
            mScopeUserSignText.setText(mUser.getSignature());
            // Login type from the default shared preferences; 0, which is also the value when the
            // key is absent, is treated as an email or phone login.
            int type = PreferenceManager.getDefaultSharedPreferences(this).getInt("login_type",0);
            if(type==0) {
                // The phone is shown only when the email is empty and a phone exists: the label
                // switches to the phone caption and the phone is joined with "" to make a string.
                // With an empty email and a null phone, the empty email is shown.
                if (TextUtils.isEmpty(mUser.getEmail()) && mUser.getPhone() != null) {
                    mScopeUserEmail.setText(getResources().getString(R.string.scope_user_edit_profile_activity_phone));
                    mScopeUserEmailText.setText(mUser.getPhone() + "");
                }else
                    mScopeUserEmailText.setText(mUser.getEmail());
            }
            else
            {
                // For any non-zero login type the password row and its divider are hidden; the
                // label is then replaced for the four listed providers, and any other value keeps
                // the layout's default label.
                View v = findViewById(R.id.divider_password);
                v.setVisibility(View.GONE);
                View v2 =findViewById(R.id.scope_user_edit_profile_change_password_holder);
                v2.setVisibility(View.GONE);
                switch(type)
                {
                    case ScopeConstants.Login_WeChat:
                        mScopeUserEmail.setText(getResources().getString(R.string.from_weixin));
                        break;
                    case ScopeConstants.Login_Sina:
                        mScopeUserEmail.setText(getResources().getString(R.string.from_sina));
                        break;
                    case ScopeConstants.Login_QQ:
                        mScopeUserEmail.setText(getResources().getString(R.string.from_qq));
                        break;
                    case ScopeConstants.Login_XiaoMi:
                        mScopeUserEmail.setText(getResources().getString(R.string.from_xiaomi));
                        break;
                }
            }
        }

        boolean isFBAccount = false;
        if(isFBAccount){
            mScopeUserEmail.setText(getResources().getString(R.string.scope_user_edit_profile_activity_fb));
            mScopeUserEmailText.setText(mUser == null?"":mUser.getName());
            mScopeUserChangePasswordHolder.setVisibility(View.GONE);
        }

        // The name, signature and password screens share request code 140, so onActivityResult
        // tells their results apart only by the extras they return.
        mScopeUserNameHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Profile name tap");
                Intent intent = new Intent();
                intent.setClass(v.getContext(),ScopeUserEditProfileNameActivity.class);
                intent.putExtra("User",mUser);
                startActivityForResult(intent,140);
            }
        });

        findViewById(R.id.scope_user_edit_profile_sign_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),ScopeUserEditProfileNameActivity.class);
                intent.putExtra("User",mUser);
                // Same screen as the name row, switched to signature editing by the isFromSign
                // flag.
                intent.putExtra("isFromSign",true);
                startActivityForResult(intent,140);
            }
        });

        mScopeUserChangePasswordHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            FlurryAgent.logEvent("Profile password tap");
            Intent intent = new Intent();
            intent.setClass(v.getContext(),ScopeUserEditProfilePasswordActivity.class);
            intent.putExtra("User",mUser);
            startActivityForResult(intent,140);
            }
        });

        // The photo and language screens are started without asking for a result, so nothing on
        // this screen is refreshed when they finish.
        mScopeUserTakePhotoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Profile take photo tap");
                Intent intent = new Intent(v.getContext(),CameraFragmentActivity.class);
                // Tells the camera screen the photo is meant for the avatar.
                intent.putExtra("TakePhotoForAvatar",true);
                startActivity(intent);
            }
        });

        mScopeUserChoosePhotoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Profile choose photo tap");
                Intent intent = new Intent();
                intent.setClass(v.getContext(),ScopeUserEditProfileChoosePhotoActivity.class);
                intent.putExtra("User",mUser);
                startActivity(intent);
            }
        });

        mScopeUserChangeLanguageHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Profile change language tap");
                Intent intent = new Intent();
                intent.setClass(v.getContext(),ScopeUserEditProfileLanguageActivity.class);
                intent.putExtra("User",mUser);
                startActivity(intent);
            }
        });

        // Only a linked account opens the unlink dialog; a tap on an unlinked icon does nothing.
        // Twitter and Facebook are the only icons given a listener here.
        mSocialMediaLinkedAccountTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.TWITTER))
                    showUnlinkAccountDialog(v, SocialMediaType.TWITTER);
            }
        });

        mSocialMediaLinkedAccountFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.FACEBOOK))
                    showUnlinkAccountDialog(v, SocialMediaType.FACEBOOK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from the request-code-140 screens are handled; a cancelled
        // return leaves mUser and the texts as they were.
        if(requestCode == 140&&resultCode==RESULT_OK) {
            // The marker extra must be present before anything is applied; name and signature are
            // then each taken only when non-empty. Example: a result with UserName "Ann" and no
            // UserSign updates the name text and mUser, keeps the signature, and still sets
            // mHasUpdate.
            if (data.getStringExtra("ScopeUserEditProfileActivityChangeNameResult") != null) {
                String userName = data.getStringExtra("UserName");
                if (!TextUtils.isEmpty(userName)) {
                if(mUser!=null)
                    mUser.setUsername(userName);
                mScopeUserNameText.setText(userName);
            }
                String sign = data.getStringExtra("UserSign");
                if (!TextUtils.isEmpty(sign)) {
                    if (mUser != null)
                        mUser.setSignature(sign);
                    mScopeUserSignText.setText(sign);
                }
            mHasUpdate = true;
            }
        }
    }
    @Override

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Runs the settings upload off the main thread. From Honeycomb on it uses the thread pool
     * executor so the task runs beside other AsyncTasks instead of queuing behind them on the
     * default serial executor; older versions use plain execute.
     */
    private void updateSettings(Settings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new UpdateSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settings);
        } else {
            new UpdateSettingsTask().execute(settings);
        }
    }

    /**
     * Sends one Settings object to the server in the background and reports success as a Boolean;
     * only params[0] is read.
     */
    private class UpdateSettingsTask extends AsyncTask<Settings, Void, Boolean> {
        /**
         * Notification flag of the settings being sent, recorded before the server call.
         */
        private boolean checked = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Settings... params) {
            Boolean success = false;

            // Any exception from the call is logged under the inherited TAG and turns the result
            // into false, so the background step never throws.
            try {
                checked = params[0].isNotification();
                success = pantoOperations.updateSettings(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; Uri.parse takes the string as
     * given.
     */
    public void openWebURL(String inURL) {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(inURL) );
        startActivity( browse );
    }

    public void sendSmsByVIntent(){
        // Opens the messaging app with the recommendation text prefilled through the sms_body
        // extra; the MIME type targets the SMS and MMS handler.
        Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
        smsVIntent.setType("vnd.android-dir/mms-sms");
        smsVIntent.putExtra("sms_body", getResources().getString(R.string.scope_user_settings_activity_recommend_message));
        try{
            startActivity(smsVIntent);
        }
        catch(Exception ex) {
            // When starting the activity throws, for example because no app accepts the intent, a
            // toast tells the user and the stack trace is printed.
            Toast.makeText(getBaseContext(),
                    getResources().getString(R.string.scope_user_settings_activity_recommend_send_error_message),
                    Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    public void sendFeedbackByEmail()
    {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the subject comes
        // from resources, and the chooser lets the user pick an app each time.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.scope_user_settings_activity_feedback_email_title));
        startActivity(Intent.createChooser(
                emailIntent, getResources().getString(R.string.scope_user_settings_activity_feedback_choose_title)));

    }

    /**
     * Builds a bottom-anchored confirm dialog for unlinking one social account. The positive
     * action removes the link from the preference, writes it and shows the unlinked icon; the
     * negative action only closes the dialog, as does a touch outside it.
     */
    private void showUnlinkAccountDialog(View v,SocialMediaType type)
    {
        final Dialog dialog = new Dialog(v.getContext()
                , R.style.DialogSlideAnimation);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);

        TextView txtAction = (TextView) view.findViewById(R.id.dialog_common_postive_action);
        TextView txtCancel = (TextView) view.findViewById(R.id.dialog_common_negative_action);
        LinearLayout mainView = (LinearLayout) view.findViewById(R.id.dialog_common_positive_negative_holder);
        // The generic unlink text is the fallback; each of the three known types replaces it with
        // its own text.
        String action = getString(R.string.scope_user_edit_profile_activity_unlink_account);
        switch(type)
        {
            case FACEBOOK:
                action = getString(R.string.scope_user_edit_profile_activity_unlink_facebook_account);
                break;
            case TWITTER:
                action = getString(R.string.scope_user_edit_profile_activity_unlink_twitter_account);
                break;
            case INSTAGRAM:
                action = getString(R.string.scope_user_edit_profile_activity_unlink_instagram_account);
                break;
        }
        txtAction.setText(action);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        txtAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("unlink social media account");
                // Only the FACEBOOK and TWITTER branches change state; any other type just
                // dismisses. Each branch skips its work when the preference object is null.
                switch(type)
                {
                    case FACEBOOK:
                        if (mScopeUserSharedPreference != null ) {
                            mScopeUserSharedPreference.removeSocialMediaLinkedAccount(type);
                            // The preference is written right after the removal and before the
                            // icon changes, so what is stored matches the unlinked icon.
                            mScopeUserSharedPreference.writeUserPreference();
                            mSocialMediaLinkedAccountFacebook.setImageResource(R.drawable.unlinked_facebook_logo);
                        }
                        break;
                    case TWITTER:
                        if (mScopeUserSharedPreference != null ) {
                            mScopeUserSharedPreference.removeSocialMediaLinkedAccount(type);
                            mScopeUserSharedPreference.writeUserPreference();
                            mSocialMediaLinkedAccountTwitter.setImageResource(R.drawable.unlinked_twitter_logo);
                        }
                        break;
                }
                dialog.dismiss();
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Starts from the window's current attributes and then forces full width, content height
        // and bottom-centre placement.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        dialog.show();
        // The attributes and the transparent background are applied to the dialog's window after
        // show(), so the inflated layout is drawn without the default dialog background.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

}
