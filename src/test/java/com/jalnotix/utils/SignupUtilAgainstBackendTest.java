package com.jalnotix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jalnotix.android.Exception.EmailUsedException;
import com.jalnotix.android.Exception.PhoneUsedException;
import com.jalnotix.backend.BackendServer;
import com.jalnotix.client.PantoTemplate;
import com.jalnotix.shared.dto.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Sign-up, log-in and token refresh through the app's own SignupUtil and PantoTemplate against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupUtilAgainstBackendTest {
    private static BackendServer server;
    private static String base;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(0);
        base = server.url();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Test
    public void phoneUserSignsUpLogsInAndReadsHimself() throws Exception {
        assertNotNull(SignupUtil.signupPhoneUser(base, "Ann", "(86)13800000001", "secret1", "1234"));

        AccessGrant grant = SignupUtil.login(base, "(86)13800000001", "secret1");
        User me = new PantoTemplate(grant.getAccessToken(), base).currentUser();
        assertEquals("Ann", me.getName());
        assertEquals("13800000001", me.getPhone().getPhoneNumber());

        assertNull(SignupUtil.login(base, "(86)13800000001", "wrong"));
    }

    @Test
    public void usedEmailOrPhoneIsRefused() throws Exception {
        SignupUtil.signupUser(base, "Bob", "bob@example.com", "secret2");
        SignupUtil.signupPhoneUser(base, "Cid", "(86)13800000002", "secret3", "1234");
        try {
            SignupUtil.signupUser(base, "Bob2", "bob@example.com", "other");
            fail("e-mail used twice");
        } catch (EmailUsedException expected) {
        }
        try {
            SignupUtil.signupPhoneUser(base, "Cid2", "(86)13800000002", "other", "1234");
            fail("phone used twice");
        } catch (PhoneUsedException expected) {
        }
    }

    @Test
    public void refreshedTokenWorksWhereTheOldOneIsRefused() throws Exception {
        AccessGrant old = SignupUtil.signupUser(base, "Dee", "dee@example.com", "secret4");
        AccessGrant fresh = SignupUtil.loginWithRefreshToken(base, old.getRefreshToken());

        assertEquals("Dee", new PantoTemplate(fresh.getAccessToken(), base).currentUser().getName());
        try {
            new PantoTemplate(old.getAccessToken(), base).currentUser();
            fail("old token still accepted");
        } catch (HttpClientErrorException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }
        assertNull(SignupUtil.loginWithRefreshToken(base, old.getRefreshToken()));
    }
}
