/*
 * Lets the user pick the app language with radio buttons and saves the choice in shared
 * preferences. onResume checks the button that matches the stored language. Save maps the checked
 * button's position in the group to a ScopeLanguageType. If the value changed, it stores it,
 * closes the current task and restarts from the login screen so the app is rebuilt in the new
 * language. Otherwise it just goes back. Cancel always goes back.
 */
package com.jalnotix.android.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.object.ScopeLanguageType;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;

import org.springframework.social.connect.ConnectionRepository;

public class ScopeUserEditProfileLanguageActivity extends AsyncAppCompatWithTransitionActivity
{

    protected DisplayImageOptions mDisplayOptionsAvatar;

    private RadioGroup mScopeUserEditLanguageGroup;

    private RadioButton mScopeUserEditLanguageAutomatic;

    private RadioButton mScopeUserEditLanguageEnglish;

    private RadioButton mScopeUserEditLanguageSimplifiedChinese;

    private PantoOperations pantoOperations;

    private PantoConnectionFactory connectionFactory;

    private ConnectionRepository connectionRepository;

    private TextView mScopeUserEditLanguageCancel;

    private TextView mScopeUserEditLanguageSave;

    private ControlPanel mControlPanel;

    private User mUser;

    @Override
    public void onStart ()
    {
        super.onStart();

        // Opens an analytics session for this screen; onStop closes it, so the two must stay
        // paired.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop ()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scope_user_edit_profile_language_activity_layout);

        // Any failure while looking up the connection is swallowed and leaves these three fields
        // null; the radio and save logic does not use them.
        try
        {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            connectionFactory  = getApplicationContext().getPantoConnectionFactory();
            connectionRepository = getApplicationContext().getConnectionRepository();
        }
        catch (Exception e)
        {

        }

        // Null when the caller passed no "User" extra.
        mUser = (User)getIntent().getSerializableExtra("User");

        mScopeUserEditLanguageCancel = (TextView) findViewById (R.id.scope_user_edit_profile_change_language_cancel);

        mScopeUserEditLanguageSave = (TextView) findViewById (R.id.scope_user_edit_profile_change_language_save);

        mScopeUserEditLanguageGroup = (RadioGroup) findViewById (R.id.radio_language_group);

        mScopeUserEditLanguageAutomatic = (RadioButton) findViewById (R.id.radio_language_automatic);

        mScopeUserEditLanguageEnglish = (RadioButton) findViewById (R.id.radio_language_english);

        mScopeUserEditLanguageSimplifiedChinese = (RadioButton) findViewById (R.id.radio_language_simplified_chinese);


        mControlPanel = (ControlPanel)findViewById(R.id.controlPanel_in_scope_edit_caption_page);

        // Highlights the ME entry in the shared bottom control panel while this screen is open.
        mControlPanel.updateSelectedButton(ControlButton.ME);

        mScopeUserEditLanguageCancel.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mScopeUserEditLanguageSave.setOnClickListener (new View.OnClickListener()
        {
            @Override

            public void onClick(View v)
            {
                // Starts from the stored language, so an index outside 0 to 3 keeps the current
                // setting and leads to a plain back navigation.
                ScopeLanguageType language_type = mScopeUserSharedPreference.getLanguageType();

                int radioButtonID = mScopeUserEditLanguageGroup.getCheckedRadioButtonId();

                View radioButton = mScopeUserEditLanguageGroup.findViewById(radioButtonID);

                // The switch depends on child order in the layout: automatic, English, simplified,
                // traditional. Any other child in the group shifts the indices. With nothing
                // checked, the id is -1, no view is found, the index is -1, and the stored choice is kept.
                int index = mScopeUserEditLanguageGroup.indexOfChild(radioButton);

                switch (index)
                {
                    case 0:

                        language_type = ScopeLanguageType.AUTOMATIC;
                        break;

                    case 1:

                        language_type = ScopeLanguageType.ENGLISH;
                        break;

                    case 2:

                        language_type = ScopeLanguageType.SIMPLIFIED_CHINESE;
                        break;

                    case 3:

                        language_type = ScopeLanguageType.TRADITIONAL_CHINESE;
                        break;

                    default:
                        break;
                }

                // Enum constants are singletons, so comparing with != is exact. Only a real change
                // triggers the restart.
                if (mScopeUserSharedPreference.getLanguageType() != language_type)
                {
                    // Set new language in shared preference
                    mScopeUserSharedPreference.setLanguageType(language_type);

                    // Restart the app from the login screen in a fresh task
                    Intent relaunchIntent = new Intent(getBaseContext(), LoginFragmentActivity.class);
                    // NEW_TASK combined with CLEAR_TASK drops every activity in the current task,
                    // so screens already showing the old language are not resumed.
                    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    relaunchIntent.putExtra("BackwardTransition", true);
                    // Finishes this screen before launching the login screen; the cleared task
                    // would remove it anyway.
                    finish();
                    startActivity(relaunchIntent);
                }
                else
                    onBackPressed();

            }
        });
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Syncs the radio group with the stored choice each time the screen returns.
        // TRADITIONAL_CHINESE has no bound button here, so it falls to default and the group keeps
        // the layout's own checked state.
        ScopeLanguageType language_type = mScopeUserSharedPreference.getLanguageType();
        switch (language_type)
        {
            case AUTOMATIC:
                mScopeUserEditLanguageAutomatic.setChecked(true);
                break;

            case ENGLISH:
                mScopeUserEditLanguageEnglish.setChecked(true);
                break;

            case SIMPLIFIED_CHINESE:
                mScopeUserEditLanguageSimplifiedChinese.setChecked(true);
                break;

            default:
                break;
        }
    }
}
