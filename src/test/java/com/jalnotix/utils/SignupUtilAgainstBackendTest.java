/*
 * Runs the app's SignupUtil calls against a backend started once for the class, without
 * SignedInUserOnBackend's signed-in setup. It signs up an e-mail user and a phone user, then
 * checks each refusal the screens tell apart: a wrong password and a refresh token used twice give
 * null, while a second sign-up with the same e-mail or phone throws the matching exception.
 */
package com.jalnotix.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jalnotix.android.Exception.EmailUsedException;
import com.jalnotix.android.Exception.PhoneUsedException;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.oauth2.AccessGrant;

/**
 * The app's SignupUtil tells the backend's refusals apart as the screens need them: null for a wrong password or a
 * spent refresh token, the named exception for an e-mail or phone already used.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupUtilAgainstBackendTest {
    /**
     * Only the backend is shared; the class does not extend SignedInUserOnBackend, so nobody is
     * signed in beforehand.
     */
    @BeforeClass public static void start() throws Exception { SignedInUserOnBackend.startBackend(); }
    @AfterClass public static void stop() { SignedInUserOnBackend.stopBackend(); }

    @Test
    public void refusalsAreToldApart() throws Exception {
        // The base URI comes from the app's resources, so the calls go where the app itself would
        // send them.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_uri);
        AccessGrant grant = SignupUtil.signupUser(base, "Bob", "bob@example.com", "secret2");
        SignedInUserOnBackend.signUpPhone("Cid", "13800000002", "secret3");
        assertNull(SignupUtil.login(base, "bob@example.com", "wrong"));
        // The first refresh succeeds and spends the token, so the same token a second time must
        // give null.
        assertNotNull(SignupUtil.loginWithRefreshToken(base, grant.getRefreshToken()));
        assertNull(SignupUtil.loginWithRefreshToken(base, grant.getRefreshToken()));
        try {
            SignupUtil.signupUser(base, "Bob2", "bob@example.com", "other");
            fail("e-mail used twice");
        } catch (EmailUsedException expected) {
        }
        try {
            // The number carries the (86) prefix and a made-up code; the expected
            // PhoneUsedException means the used phone is the refusal reported.
            SignupUtil.signupPhoneUser(base, "Cid2", "(86)13800000002", "other", "1234");
            fail("phone used twice");
        } catch (PhoneUsedException expected) {
        }
    }
}
