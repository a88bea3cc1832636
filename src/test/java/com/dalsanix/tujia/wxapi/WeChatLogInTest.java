/*
 * Robolectric test of the WeChat sign-in path against a local backend that is shared by the class.
 * It taps the WeChat button and checks the started intent targets WXEntryActivity, then opens that
 * activity with the same intent. It polls until the entry starts TabMainActivity and checks the
 * stored login type. Last, it opens the main screen and waits until the name in
 * ScopeUserSharedPreference equals the backend's current user name.
 */
package com.dalsanix.tujia.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.client.PantoOperations;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: WeChat on the login screen; the WeChat app answers WXEntryActivity, which signs in through WeChat's server to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLogInTest {
    /**
     * One backend serves every test in the class and is stopped after all have run.
     */
    @BeforeClass public static void start() throws Exception { SignedInUserOnBackend.startBackend(); }
    @AfterClass public static void stop() { SignedInUserOnBackend.stopBackend(); }

    @Test
    public void weChatSignsInToTheMainScreen() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The preference singleton is bound to this application before any screen reads or writes
        // it.
        ScopeUserSharedPreference.getInstance().init(app);
        Robolectric.buildActivity(VersionTwoLoginActivity.class).setup().get().findViewById(R.id.iv_loginWx).performClick();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // WXEntryActivity is opened with the very intent the button started.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        SignedInUserOnBackend.await(() -> (next[0] = shadowOf(entry).getNextStartedActivity()) != null);
        assertEquals(TabMainActivity.class.getName(), next[0].getComponent().getClassName());
        // Defaulting to 0 makes an absent key fail this check.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("login_type", 0));

        Robolectric.buildActivity(TabMainActivity.class, next[0]).setup();
        // The expected name is read from the backend through the app's primary PantoOperations
        // connection.
        String name = app.getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi().currentUser().getName();
        // Waits for the main screen to save the name before asserting it.
        SignedInUserOnBackend.await(() -> name.equals(ScopeUserSharedPreference.getInstance().getUserName()));
        assertEquals(name, ScopeUserSharedPreference.getInstance().getUserName());
    }
}
