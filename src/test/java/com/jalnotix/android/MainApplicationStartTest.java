package com.jalnotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jalnotix.client.PantoOperations;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The application of the manifest signs nobody in on a fresh install, and keeps the connection the
 * factory makes from a grant, keyed by the user id that GET /users/me gives for the token.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationStartTest {

    @Test
    public void keepsTheConnectionMadeFromAGrant() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        ConnectionRepository repository = app.getConnectionRepository();
        assertNull(repository.findPrimaryConnection(PantoOperations.class));

        URI base = new URI(app.getString(R.string.base_uri));
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/users/me", exchange -> {
            boolean signedIn = "Bearer token-7".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (signedIn ? "{\"id\":7,\"name\":\"Ann\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(signedIn ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Connection<PantoOperations> connection = app.getPantoConnectionFactory()
                    .createConnection(new AccessGrant("token-7", null, "refresh-7", 3600L));
            repository.addConnection(connection);
        } finally {
            server.stop(0);
        }

        Connection<PantoOperations> stored = repository.findPrimaryConnection(PantoOperations.class);
        assertEquals("7", stored.getKey().getProviderUserId());
        assertEquals("token-7", stored.createData().getAccessToken());
        assertEquals("refresh-7", stored.createData().getRefreshToken());
    }
}
