/*
 * Runs the login screens' social account buttons with no pre-signed-in user, against a backend
 * server of its own. The server is started on port 8080 before each test and stopped after it. The
 * QQ test passes the QQ screen's result back to the login screen by hand. The Xiaomi test first
 * sets the app's channel metadata so that its button is shown. Both then go through opensTabs,
 * which checks the started screen, the stored login type and the account, and then builds the
 * tabs. The Twitter test only checks which activity the sharing login screen starts.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.activity.login.QQLoginActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.twitter.TwitterLoginActivity;
import com.jalnotix.backend.BackendServer;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J6/J7: the QQ and (on the "xiaomi" channel) Xiaomi buttons of the login screen sign up a new account and open the tabs, which keep the user; the sharing login screen's Twitter button opens the Twitter sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountLogInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer mServer;

    @Before
    public void start() throws Exception {
        // The preference singleton must be initialized with this application before any screen
        // reads it.
        ScopeUserSharedPreference.getInstance().init(app);
        mServer = BackendServer.start(8080);
    }

    @After
    public void stop() {
        // Stopping the server after every test frees port 8080 for the next test's server.
        mServer.stop();
    }

    @Test
    public void qqLogIn() throws Exception {
        Activity login = Robolectric.buildActivity(VersionTwoLoginActivity.class).setup().get();
        login.findViewById(R.id.iv_loginQq).performClick();
        // The QQ screen is started for result, and this intent is kept so the result can be
        // delivered later.
        ShadowActivity.IntentForResult qq = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity(); // the same start, in the plain list
        assertEquals(QQLoginActivity.class.getName(), qq.intent.getComponent().getClassName());
        Activity qqScreen = Robolectric.buildActivity(QQLoginActivity.class, qq.intent).setup().get();
        idleUntil(qqScreen::isFinishing);
        // Robolectric does not pass results between activities built separately, so the QQ
        // screen's result code and intent are handed to the login screen here.
        shadowOf(login).receiveResult(qq.intent, shadowOf(qqScreen).getResultCode(), shadowOf(qqScreen).getResultIntent());
        User me = opensTabs(login, 3);
        // An account created through QQ must get a name beginning with "qq_".
        assertTrue(me.getName().startsWith("qq_"));
    }

    @Test
    public void xiaomiLogInOnXiaomiChannel() throws Exception {
        // The channel comes from the application's metadata, which is changed in the package
        // manager's mutable package info before the login screen is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("UMENG_CHANNEL", "xiaomi");
        Activity login = Robolectric.buildActivity(VersionTwoLoginActivity.class).setup().get();
        View mi = login.findViewById(R.id.iv_loginMi);
        assertEquals(View.VISIBLE, mi.getVisibility());
        mi.performClick();
        // Xiaomi login stores login type 4, where QQ stores 3, and its account name must begin
        // with "mi_".
        assertTrue(opensTabs(login, 4).getName().startsWith("mi_"));
    }

    @Test
    public void twitterButtonOpensTwitterSignIn() {
        Activity login = Robolectric.buildActivity(LoginFragmentActivity.class).setup().get();
        login.findViewById(R.id.twitter_login).performClick();
        assertEquals(TwitterLoginActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Waits for the login screen to open the tabs; returns the account it signed in, checking the login type kept. */
    private User opensTabs(Activity login, int loginType) throws Exception {
        // The holder array keeps the intent the lambda polled, since each poll removes it from the
        // queue.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(TabMainActivity.class.getName(), next[0].getComponent().getClassName());
        // A default of 0 makes a missing login_type fail the comparison.
        assertEquals(loginType, PreferenceManager.getDefaultSharedPreferences(app).getInt("login_type", 0));
        // The account is read from the primary connection kept in the application's connection
        // repository.
        User me = ((MainApplication) app).getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi().currentUser();
        Robolectric.buildActivity(TabMainActivity.class, next[0]).setup(); // the main screen keeps the signed-in user
        // The tabs screen stores the user's name in the background, so the test polls until the
        // name matches.
        idleUntil(() -> me.getName().equals(ScopeUserSharedPreference.getInstance().getUserName()));
        assertEquals(me.getName(), ScopeUserSharedPreference.getInstance().getUserName());
        return me;
    }

    /**
     * Tries up to 200 times: each round runs the main looper's tasks for 50 ms and sleeps 25 ms so
     * background threads can progress, which adds up to at least 5 seconds of real sleep. It
     * returns quietly if the condition is still false, and callers assert afterwards.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }
}
