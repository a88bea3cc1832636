/*
 * A settings screen that shows which Facebook and Twitter accounts are linked to the user and lets
 * the user unlink them. onCreate must run first: it binds the views, fills each account-id text
 * from the inherited shared preference and sets row click listeners. Tapping a linked row opens a
 * confirmation dialog at the bottom of the screen. Confirming calls pat.unbindAccount, and its
 * callback clears the stored account, changes the icon and blanks the id only when the result is
 * TRUE. Other helpers push Settings to pantoOperations on a background thread, open a URL, and
 * start SMS or email intents; a name-change result updates mUser.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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
import com.jalnotix.android.asynctask.PantoUnbindAccountAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.object.SocialMediaType;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.shared.dto.Settings;
import com.jalnotix.shared.dto.User;

public class ScopeUserLinkedAccountsActivity extends AsyncAppCompatWithTransitionActivity {

    private ControlPanel mControlPanel;

    private TextView mScopeUserLinkedAccountFacebookId;

    private TextView mScopeUserLinkedAccountTwitterId;

    private ImageView mScopeUserLinkedAccountFacebook;

    private ImageView mScopeUserLinkedAccountTwitter;

    private RelativeLayout mScopeUserLinkedAccountFacebookHolder;

    private RelativeLayout mScopeUserLinkedAccountTwitterHolder;

    private  Toolbar mToolbar;

    private boolean mHasUpdate = false;

    private User mUser;

    protected DisplayImageOptions mDisplayOptionsAvatar;

    private PantoOperations pantoOperations;

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session starts in onStart and ends in onStop, so it spans the time the screen
        // is visible, including the unlink event logged from the dialog.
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
        setContentView(R.layout.scope_user_linked_accounts_activity_layout);
        try
        {
            // If looking up the connection throws, the exception is ignored and pantoOperations
            // stays null; UpdateSettingsTask then fails inside its try block and returns false.
            pantoOperations = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        }
        catch (Exception e) {
        }
        // mUser is the serializable "User" extra and is null when the launching intent has none,
        // which is why onActivityResult checks it before renaming.
        mUser = (User)getIntent().getSerializableExtra("User");
        mToolbar =  (Toolbar)findViewById(R.id.toolbar);
        mScopeUserLinkedAccountFacebookHolder = (RelativeLayout)findViewById(R.id.scope_user_linked_accounts_facebook_holder);
        mScopeUserLinkedAccountTwitterHolder = (RelativeLayout)findViewById(R.id.scope_user_linked_accounts_twitter_holder);

        mScopeUserLinkedAccountFacebookId = (TextView)findViewById(R.id.scope_user_linked_account_facebook_id);
        mScopeUserLinkedAccountTwitterId = (TextView)findViewById(R.id.scope_user_linked_account_twitter_id);

        mScopeUserLinkedAccountFacebook  = (ImageView)findViewById(R.id.scope_user_linked_account_fackbook_icon);
        mScopeUserLinkedAccountTwitter = (ImageView)findViewById(R.id.scope_user_linked_account_twitter_icon);

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        getSupportActionBar().setTitle(getResources().getString(R.string.scope_user_settings_activity_linked_accounts));

        mControlPanel = (ControlPanel)findViewById(R.id.controlPanel_in_scope_edit_page);
        // Marks the ME button as the selected one in the shared bottom control panel.
        mControlPanel.updateSelectedButton(ControlButton.ME);

        // When the shared preference is null, both id texts are left as the layout set them.
        if (mScopeUserSharedPreference != null) {
            // A row shows an id only when the account is marked linked and a linked account object
            // exists; linked but with a null account, or not linked, both give "".
            mScopeUserLinkedAccountFacebookId.setText(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.FACEBOOK) ? mScopeUserSharedPreference.getLinkedAccount(SocialMediaType.FACEBOOK) == null ? "": mScopeUserSharedPreference.getLinkedAccount(SocialMediaType.FACEBOOK).getId() : "" );
            mScopeUserLinkedAccountTwitterId.setText(mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.TWITTER) ? mScopeUserSharedPreference.getLinkedAccount(SocialMediaType.TWITTER) == null ? "": mScopeUserSharedPreference.getLinkedAccount(SocialMediaType.TWITTER).getId() : "");
        }

        boolean isFBAccount = false;
        // The listener acts only for a linked account, so tapping an unlinked row does nothing.
        mScopeUserLinkedAccountTwitterHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.TWITTER)) {
                    showUnlinkAccountDialog(v,SocialMediaType.TWITTER);
                }
            }
        });

        mScopeUserLinkedAccountFacebookHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScopeUserSharedPreference.isSocialMediaAccountLinked(SocialMediaType.FACEBOOK)) {
                    showUnlinkAccountDialog(v,SocialMediaType.FACEBOOK);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 140 with RESULT_OK is the only case handled. mHasUpdate becomes true
        // whenever the change-name marker extra is present, even if no "UserName" extra came back
        // to rename mUser.
        if (requestCode == 140 && resultCode  == RESULT_OK) {
                if (data.getStringExtra("ScopeUserEditProfileActivityChangeNameResult") != null) {
                    String newUsername = data.getStringExtra("UserName");
                    if (newUsername != null && mUser != null) {
                        mUser.setUsername(newUsername);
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
        boolean result = false;

        switch (item.getItemId()) {

            // The toolbar's up arrow acts as back, and the event is reported as consumed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void updateSettings(Settings param) {

        // From Honeycomb on, the thread-pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue; older versions only have
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new UpdateSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new UpdateSettingsTask().execute(param);
        }

    }

    public void openWebURL( String inURL ) {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );
        startActivity( browse );
    }

    public void sendSmsByVIntent() {
        Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
        // This MIME type with ACTION_VIEW targets the messaging app, and sms_body pre-fills the
        // recommendation text. If no activity accepts the intent, the exception is caught and a
        // toast shows the send error.
        smsVIntent.setType("vnd.android-dir/mms-sms");
        smsVIntent.putExtra("sms_body",getResources().getString(R.string.scope_user_settings_activity_recommend_message));
        try {
            startActivity(smsVIntent);
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.scope_user_settings_activity_recommend_send_error_message),
                    Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    public void sendFeedbackByEmail() {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps, and the chooser asks
        // the user to pick one each time, with the subject already filled in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:feedback@app.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.scope_user_settings_activity_feedback_email_title));
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.scope_user_settings_activity_feedback_choose_title)));
    }



    /**
     * Sends one Settings object to the server off the UI thread. Only params[0] is read, so
     * updateSettings passes exactly one.
     */
    private class UpdateSettingsTask extends AsyncTask<Settings, Void, Boolean> {

        private boolean checked = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Settings... params) {

            Boolean result = false;

            try {

                checked = params[0].isNotification();
                // The Boolean returned by the server call becomes the task result. Any exception,
                // including a null pantoOperations, is logged and gives false.
                result = pantoOperations.updateSettings(params[0]);


            } catch (Exception e) {

                Log.e(TAG, e.getLocalizedMessage(), e);

                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


    private void showUnlinkAccountDialog(View view, final SocialMediaType type ) {
        // The dialog uses the DialogSlideAnimation style and drops the title bar, so only the
        // inflated two-action layout is shown.
        final android.app.Dialog dialog = new android.app.Dialog(view.getContext(), R.style.DialogSlideAnimation);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
        final TextView unlink = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
        TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);


        // Starts from the generic unlink text, and the switch swaps in a type-specific label; a
        // type not listed keeps the generic one.
        String text = getString(R.string.scope_user_edit_profile_activity_unlink_account);
        switch (type) {
            case FACEBOOK:
                text = getString(R.string.scope_user_edit_profile_activity_unlink_facebook_account);
                break;
            case TWITTER:
                text = getString(R.string.scope_user_edit_profile_activity_unlink_twitter_account);
                break;
            case INSTAGRAM:
                text = getString(R.string.scope_user_edit_profile_activity_unlink_instagram_account);
                break;
        }
        unlink.setText(text);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        unlink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("unlink social media account");
                // Once the server unbind succeeds, the stored account is cleared, the preferences
                // are written, the icon switches to the unlinked logo and the id text is cleared.
                // Only FACEBOOK and TWITTER have an unlink action here; any other type just closes
                // the dialog.
                switch (type) {
                    case FACEBOOK:
                        // When pat is null, nothing is unbound and the click only dismisses the
                        // dialog.
                        if (pat != null)
                            pat.unbindAccount((new PantoUnbindAccountAsyncTaskCallback() {
                                @Override
                                public void onUnbindAccountAsyncTaskFinished(Boolean result) {
                                    // A null or false result leaves the preference, icon and id
                                    // text unchanged.
                                    if (!Boolean.TRUE.equals(result))
                                        return;
                                    // The icon changes only when the preference exists, while the
                                    // id text is cleared even if it does not.
                                    if (mScopeUserSharedPreference != null) {
                                        mScopeUserSharedPreference.removeSocialMediaLinkedAccount(type);
                                        mScopeUserSharedPreference.writeUserPreference();
                                        mScopeUserLinkedAccountFacebook.setImageResource(R.drawable.unlinked_facebook_logo);
                                    }
                                    if (mScopeUserLinkedAccountFacebookId!= null)
                                        mScopeUserLinkedAccountFacebookId.setText("");
                                }
                            }),ServiceProvider.FB);
                        break;

                    case TWITTER:
                        if (pat != null) {
                            pat.unbindAccount((new PantoUnbindAccountAsyncTaskCallback() {
                                @Override
                                public void onUnbindAccountAsyncTaskFinished(Boolean result) {
                                    if (!Boolean.TRUE.equals(result))
                                        return;
                                    if (mScopeUserSharedPreference != null) {
                                        // type is TWITTER here, so only the Twitter entry is
                                        // removed from the preference before it is written.
                                        mScopeUserSharedPreference.removeSocialMediaLinkedAccount(type);
                                        mScopeUserSharedPreference.writeUserPreference();
                                        mScopeUserLinkedAccountTwitter.setImageResource(R.drawable.unlinked_twitter_logo);
                                    }
                                    if (mScopeUserLinkedAccountTwitterId != null)
                                        mScopeUserLinkedAccountTwitterId.setText("");
                                }
                            }), ServiceProvider.TW);
                        }

                        break;
                }
                // The dialog closes right away without waiting for the unbind; the callback
                // updates the views later, when the server answers.
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Full-width dialog anchored to the bottom of the screen
        android.view.WindowManager.LayoutParams  lp = new WindowManager.LayoutParams();
        // Copying the window's current attributes keeps its other settings, so only width, height
        // and gravity change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        dialog.show();
        // The layout parameters are applied after show(), on the window the dialog is now
        // displaying.
        dialog.getWindow().setAttributes(lp);
        // A transparent window background leaves only the inflated layout's own background visible
        // around the two actions.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
