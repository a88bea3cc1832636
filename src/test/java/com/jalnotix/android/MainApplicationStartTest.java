package com.jalnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jalnotix.client.PantoOperations;
import com.jalnotix.backend.BackendServer;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;

/**
 * The application of the manifest signs nobody in on a fresh install, and keeps the connection the
 * factory makes from the grant of a sign-up on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationStartTest {

    @Test
    public void keepsTheConnectionMadeFromAGrant() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        ConnectionRepository repository = app.getConnectionRepository();
        assertNull(repository.findPrimaryConnection(PantoOperations.class));

        BackendServer server = BackendServer.start(8080);
        AccessGrant grant;
        try {
            grant = SignupUtil.signupUser(app.getString(R.string.base_uri), "Ann", "ann@example.com", "secret1");
            repository.addConnection(app.getPantoConnectionFactory().createConnection(grant));
        } finally {
            server.stop();
        }

        Connection<PantoOperations> stored = repository.findPrimaryConnection(PantoOperations.class);
        assertEquals(grant.getAccessToken(), stored.createData().getAccessToken());
        assertEquals(grant.getRefreshToken(), stored.createData().getRefreshToken());
    }
}
