/*
 * Walks a new user through phone sign-up under Robolectric, against a backend this class starts
 * and stops itself. The flow goes from the login screen's register button to the registration
 * form, which gets a name, phone and password. A wrong code is sent first and must leave the form
 * open with a failure toast. The texted code then finishes the form. The next screen must be the
 * main one, and the new name must reach the shared preferences, the app's primary connection and a
 * fresh login with the same phone and password.
 */
package com.jalnotix.android.activity.login;

import static com.jalnotix.android.SignedInUserOnBackend.textedCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.PantoTemplate;
import com.jalnotix.utils.SignupUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Register" on the login screen: a phone sign-up with the texted code opens the main screen, signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpNewAccountTest {
    /**
     * The class does not extend SignedInUserOnBackend, so it runs the backend once around its
     * tests and signs nobody in beforehand.
     */
    @BeforeClass public static void start() throws Exception { SignedInUserOnBackend.startBackend(); }
    @AfterClass public static void stop() { SignedInUserOnBackend.stopBackend(); }

    @Test
    public void signsUpAndIsSignedIn() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The preference singleton gets the application before any screen is built, as the later
        // checks read the user name from it.
        ScopeUserSharedPreference.getInstance().init(app);
        Robolectric.buildActivity(VersionTwoLoginActivity.class).setup().get().findViewById(R.id.btn_register).performClick();
        // The register tap only records the intent it started; building the form from that intent
        // is what opens it.
        final Activity screen = Robolectric.buildActivity(LoginRegisterFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        type(screen, R.id.username, "Kim");
        type(screen, R.id.phone_number, "13812345678");
        screen.findViewById(R.id.send_code).performClick();
        // Read only after the send tap, since the backend texts the code in answer to it.
        String code = textedCode();
        // Picks a code that cannot match: a texted "0000" gives "1111", any other code gives
        // "0000".
        type(screen, R.id.phone_verification_code, code.equals("0000") ? "1111" : "0000");
        type(screen, R.id.password, "secret_77");
        screen.findViewById(R.id.register_service_disagree).performClick();
        screen.findViewById(R.id.register).performClick();
        await(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast())); // a wrong code signs nobody up
        assertFalse(screen.isFinishing());
        type(screen, R.id.phone_verification_code, code);
        screen.findViewById(R.id.register).performClick();
        // A successful sign-up finishes the form; if it never does, await just returns and the
        // assertions below fail.
        await(screen::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TabMainActivity.class, next).setup(); // the main screen keeps the new user
        await(() -> "Kim".equals(ScopeUserSharedPreference.getInstance().getUserName()));
        assertEquals("Kim", ScopeUserSharedPreference.getInstance().getUserName());
        // The primary PantoOperations connection answering as Kim shows sign-up also stored a
        // working connection.
        assertEquals("Kim", app.getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi().currentUser().getName());
        String base = app.getString(R.string.base_uri); // the login screen sends the number as typed
        // A separate login with the same phone and password must return a token for Kim, so the
        // password was saved on the backend.
        assertEquals("Kim", new PantoTemplate(SignupUtil.login(base, "13812345678", "secret_77").getAccessToken(), base).currentUser().getName());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Polls done up to 400 times, idling the main looper and sleeping 25 ms each round, about ten
     * seconds at most; it never throws, leaving the verdict to the assertion after it.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
