/*
 * Robolectric test of the launcher flow against a BackendServer on port 8080, started and stopped
 * around the test. It registers a phone user, follows the launcher screen to login, signs in and
 * visits the four tabs from last to first, checking each shows its fragment. It then starts the
 * launcher again and expects the login screen to skip its form and go straight to the tabs. open,
 * next and idle drive the activities, the main looper and the backend threads, polling up to 100
 * rounds.
 */
package com.jalnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.TextView;

import com.jalnotix.android.activity.find.fragment.FindFragment;
import com.jalnotix.android.activity.main.JalnoTixMainFragment;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.SplashActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.android.prepare.fragment.MailFragment;
import com.jalnotix.android.prepare.fragment.MyselfFragment;
import com.jalnotix.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The launcher's start: login on a fresh install, the four tabs after signing in, straight to them once the token is kept. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInThenStartStraightAtTheTabs() throws Exception {
        ScopeUserSharedPreference.getInstance().init(app); // as in a new process, though an earlier test made the singleton
        BackendServer server = BackendServer.start(8080);
        try {
            // Registered directly on the backend, so the login below has an account to find.
            SignedInUserOnBackend.signUpPhone("Ann", "13900000000", "secret1");
            // Splash must hand over to the login screen first; next fails the test on any other
            // target.
            Activity login = open(next(open(launcherIntent()), VersionTwoLoginActivity.class));
            ((TextView) login.findViewById(R.id.et_phone_name)).setText("13900000000");
            ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
            login.findViewById(R.id.btn_login).performClick();
            TabMainActivity main = (TabMainActivity) open(next(login, TabMainActivity.class));
            int[] tabs = {R.id.rb_home, R.id.rb_notification, R.id.rb_find, R.id.rb_me};
            Class<?>[] pages = {JalnoTixMainFragment.class, MailFragment.class, FindFragment.class, MyselfFragment.class};
            // Each click is followed by a second of main-looper time so the pager and fragment
            // settle before the checks.
            for (int i = 3; i >= 0; i--) {
                main.findViewById(tabs[i]).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The page class comes from the pager's adapter at its current item, so the check
                // follows the pager rather than the button.
                Fragment page = ((FragmentPagerAdapter) main.mViewPager.getAdapter()).getItem(main.mViewPager.getCurrentItem());
                assertEquals(pages[i], page.getClass());
                assertTrue(page.isResumed() && page.getView().isShown());
            }
            TextView name = main.findViewById(R.id.tv_myself_name);
            for (int i = 0; i < 100 && name.length() == 0; i++) idle(); // the Me tab fetches the user
            assertEquals("Ann", name.getText().toString());

            Activity again = open(next(open(launcherIntent()), VersionTwoLoginActivity.class));
            // With the token kept, the login screen shows no login button.
            assertNull(again.findViewById(R.id.btn_login));
            next(again, TabMainActivity.class);
        } finally {
            server.stop();
        }
    }

    private Intent launcherIntent() {
        // Resolves the launcher entry from the package manager and takes the first match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setComponent(app.getPackageManager().queryIntentActivities(launch, 0).get(0).getComponentInfo().getComponentName());
        // Fails early if the launcher activity is not SplashActivity.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is looked up from the intent's component, so any screen can be opened from the
        // intent that started it; setup runs it through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the screen's clock and threads until it starts the next screen, which must be the one expected. */
    private Intent next(Activity screen, Class<?> expected) throws InterruptedException {
        // Up to 100 rounds, each 200 ms of app time plus 50 ms of real sleep.
        for (int i = 0; i < 100; i++) {
            idle();
            // Takes the next intent that any activity in the app started, or null.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                assertEquals(expected.getName(), next.getComponent().getClassName());
                return next;
            }
        }
        throw new AssertionError(screen.getClass().getSimpleName() + " opened no screen");
    }

    /** Lets the app's clock and its threads (calls to the backend) run a while. */
    private static void idle() throws InterruptedException {
        // Advances the main looper's clock, running the posted tasks that come due within 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A real sleep gives background threads time to answer, since the looper clock does not
        // drive them.
        Thread.sleep(50);
    }
}
