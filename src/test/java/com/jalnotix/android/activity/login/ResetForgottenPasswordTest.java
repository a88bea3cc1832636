/*
 * Covers the login screen's "forgot password" flow. It does not extend SignedInUserOnBackend, so
 * no user is signed in, but it borrows that class's static methods to start and stop the backend.
 * Before each test it opens the login screen, clicks the forgot link and builds
 * LoginForgotPasswordFragmentActivity from the intent that was started. The phone test first sends
 * a wrong code and expects nothing to change, then sends the real code. The e-mail test first
 * enters an unknown address, then a registered one.
 */
package com.jalnotix.android.activity.login;

import static com.jalnotix.android.activity.login.SignUpNewAccountTest.await;
import static com.jalnotix.android.SignedInUserOnBackend.textedCode;
import static com.jalnotix.android.activity.login.SignUpNewAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.utils.SignupUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Forgot password" on the login screen: a new password by phone code, or a reset mail by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ResetForgottenPasswordTest {
    @BeforeClass public static void start() throws Exception { SignedInUserOnBackend.startBackend(); }
    @AfterClass public static void stop() { SignedInUserOnBackend.stopBackend(); }

    /**
     * This is the same base URI that the app's screens call, so accounts created here are the ones
     * the screen works on.
     */
    private final String mBase = RuntimeEnvironment.getApplication().getString(R.string.base_uri);
    private Activity mScreen;

    @Before
    public void openFromLogin() {
        // Clicking the link only records the intent. The next call builds the forgot-password
        // screen from it.
        Robolectric.buildActivity(VersionTwoLoginActivity.class).setup().get().findViewById(R.id.tv_forgot).performClick();
        mScreen = Robolectric.buildActivity(LoginForgotPasswordFragmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void newPasswordByPhoneCode() throws Exception {
        // signUpPhone logs its own code. The send_code click below logs a newer one, which
        // textedCode then reads.
        SignedInUserOnBackend.signUpPhone("Lee", "13900000001", "old_pass1");
        type(mScreen, R.id.phone_number, "13900000001");
        mScreen.findViewById(R.id.send_code).performClick();
        String code = textedCode();
        // Any code other than the real one will do. If the real code is "0000", "1111" is sent,
        // and otherwise "0000".
        type(mScreen, R.id.phone_verification_code, code.equals("0000") ? "1111" : "0000");
        type(mScreen, R.id.password, "new_pass2");
        mScreen.findViewById(R.id.done).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw while no
        // toast has appeared yet.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("重置密码失败")); // a wrong code resets nothing
        // A null result from login is taken as a refused login, so the new password must not work
        // yet.
        assertNull(SignupUtil.login(mBase, "13900000001", "new_pass2"));
        // Only the code is retyped. The phone number and new password are still in their fields
        // from before.
        type(mScreen, R.id.phone_verification_code, code);
        mScreen.findViewById(R.id.done).performClick();
        await(mScreen::isFinishing);

        assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
        assertNotNull(SignupUtil.login(mBase, "13900000001", "new_pass2"));
        // Besides the new password working, the old one must now be refused.
        assertNull(SignupUtil.login(mBase, "13900000001", "old_pass1"));
    }

    @Test
    public void resetMailOnlyForAKnownAddress() throws Exception {
        SignupUtil.signupUser(mBase, "Mo", "mo@example.com", "mo_pass1");
        ((ViewPager) mScreen.findViewById(R.id.reset_password_viewPager)).setCurrentItem(1);
        type(mScreen, R.id.email, "nobody@example.com");
        mScreen.findViewById(R.id.done).performClick();
        // The wait ends when the done button is enabled again, by which point the test expects the
        // toast for the unknown address.
        await(() -> mScreen.findViewById(R.id.done).isEnabled());
        assertEquals("该邮箱尚未注册", ShadowToast.getTextOfLatestToast());

        type(mScreen, R.id.email, "mo@example.com");
        mScreen.findViewById(R.id.done).performClick();
        // For a registered address the screen closes itself, which the test waits for before
        // reading the toast.
        await(mScreen::isFinishing);
        assertEquals("重置密码的邮件已发送", ShadowToast.getTextOfLatestToast());
    }
}
