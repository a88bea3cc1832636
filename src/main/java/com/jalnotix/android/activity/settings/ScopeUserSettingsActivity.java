/*
 * Lists four settings screens and a logout row. Tapping one of the first four rows opens that
 * screen with the current user as the "User" extra. The last row runs a background logout that
 * ends on the login page. The row labels and SCREENS share one order, so the tapped position
 * indexes SCREENS directly. A Flurry session is opened in onStart and closed in onStop.
 */
package com.jalnotix.android.activity.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.shared.dto.User;

/**
 * Settings: opens the profile, language, password and linked-account screens with the current
 * user, and logs out.
 */
public class ScopeUserSettingsActivity extends AsyncAppCompatWithTransitionActivity {

    /**
     * The order must match the first four labels of the list adapter, because the tapped position
     * is used as the index here; a row past its end is taken as logout.
     */
    private static final Class<?>[] SCREENS = {ScopeUserEditProfileActivity.class,
            ScopeUserEditProfileLanguageActivity.class, ScopeUserEditProfilePasswordActivity.class,
            ScopeUserLinkedAccountsActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scope_user_settings);
        ListView list = (ListView) findViewById(R.id.lv_user_settings);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.scope_user_edit_profile_activity_title), getString(R.string.scope_user_settings_activity_language),
                getString(R.string.scope_user_settings_activity_password),
                getString(R.string.scope_user_settings_activity_linked_accounts), getString(R.string.logout)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 3 open a screen; position 4, the logout label, falls to the else
                // branch.
                if (position < SCREENS.length) {
                    // Falls back to the user kept in shared preferences when the activity holds
                    // none in memory, so the opened screen still gets a user.
                    User user = mCurrentUser != null ? mCurrentUser : mScopeUserSharedPreference.getUser();
                    startActivity(new Intent(ScopeUserSettingsActivity.this, SCREENS[position]).putExtra("User", user));
                } else {
                    new LogoutTask().execute();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period of this screen is one
        // session.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Runs the logout off the main thread. The progress dialog is shown before the call. Closing
     * it, disconnecting and showing the login page happen back on the main thread once the logout
     * call returns.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoadingProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            logoutIgnoreException();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
            disconnect();
            showLoginPage();
        }
    }
}
