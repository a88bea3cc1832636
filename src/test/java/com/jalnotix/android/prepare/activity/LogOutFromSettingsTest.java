/*
 * Signs the user out from the settings list, then signs another user in, and checks each layer
 * along the way. These are the stored connection, the next started screen, the backend refusing
 * the old token and the names shown afterwards. The home fragment of a tabs activity built before
 * the logout is kept. At the end its client must report the new user, so it must follow the
 * current connection rather than the one it held before. Between the two logins, a new login
 * screen must start nothing by itself.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.main.JalnoTixMainFragment;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Me tab's settings log the user out: token refused, no connection kept, back at the login screen; another user then logs in. */
@RunWith(RobolectricTestRunner.class)
public class LogOutFromSettingsTest extends SignedInUserOnBackend {

    @Test
    public void logsOutToTheLoginScreenAndInAsAnother() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The first fragment of the tabs activity is the home tab; it is kept for the last check.
        JalnoTixMainFragment home = (JalnoTixMainFragment) Robolectric.buildActivity(TabMainActivity.class).setup().get()
                .getSupportFragmentManager().getFragments().get(0);
        await(() -> home.getPantoOperations() != null); // the home tab's client, as the signed-in user
        ActivityController<MyselfSettingActivity> settings = Robolectric.buildActivity(MyselfSettingActivity.class).setup();
        final MyselfSettingActivity screen = settings.get();
        // The settings list is the first child of the content view, and position 4 must hold the
        // logout entry's label.
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("退出登录", list.getItemAtPosition(4));
        shadowOf(list).performItemClick(4);
        await(screen::isFinishing);
        // Taking the settings screen through pause, stop and destroy runs its remaining lifecycle
        // callbacks before the checks.
        settings.pause().stop().destroy();

        // After logout no primary connection is stored in the application's repository.
        assertNull(app.getConnectionRepository().findPrimaryConnection(PantoOperations.class));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionTwoLoginActivity.class.getName(), next.getComponent().getClassName());
        // currentUser must throw while using the old token; any exception counts as refused.
        try {
            mApi.currentUser();
            fail("token still accepted after logout");
        } catch (Exception expected) {
        }
        Activity login = Robolectric.buildActivity(VersionTwoLoginActivity.class, next).setup().get();
        // A fresh login screen starts nothing while no one is signed in.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The second account is created directly on the server, not through the app.
        SignupUtil.signupUser(sServer.url(), "Bob", "bob@example.com", "bob_pass1");
        ((TextView) login.findViewById(R.id.et_phone_name)).setText("bob@example.com");
        ((TextView) login.findViewById(R.id.et_password)).setText("bob_pass1");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing is the signal that the login has completed.
        await(login::isFinishing);
        // The profile editor, built without extras, must show the newly signed-in name.
        ActivityController<ScopeUserInfoEditActivity> edit = Robolectric.buildActivity(ScopeUserInfoEditActivity.class).setup();
        assertEquals("Bob", ((TextView) edit.get().findViewById(R.id.et_myself_name)).getText().toString());
        edit.pause().stop().destroy();
        Activity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        tabs.findViewById(R.id.rb_me).performClick();
        TextView name = tabs.findViewById(R.id.tv_myself_name);
        // The Me tab fills in the name after loading, so the test polls until the view is not
        // empty.
        await(() -> name.length() > 0);
        assertEquals("Bob", name.getText().toString());
        assertEquals("Bob", home.getPantoOperations().currentUser().getName()); // the home tab uses the current connection
    }
}
