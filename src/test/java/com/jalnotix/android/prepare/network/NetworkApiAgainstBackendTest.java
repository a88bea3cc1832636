package com.jalnotix.android.prepare.network;

import static org.junit.Assert.assertEquals;

import com.jalnotix.android.MainApplication;
import com.jalnotix.backend.BackendServer;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.springframework.social.connect.Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Daily sign-in and group follow through the app's NetworkApi against the backend stand-in, which
 * the setting jalnotix.backend points NetworkApi at.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkApiAgainstBackendTest {
    static {
        if (System.getProperty("jalnotix.backend") == null) System.setProperty("jalnotix.backend", "http://127.0.0.1:8080");
    }

    private final List<String> mReplies = new ArrayList<>();

    @Test
    public void signsInOnceADayAndFollowsAGroup() throws Exception {
        // The app's connections go to R.string.base_uri, so the stand-in takes its port.
        BackendServer server = BackendServer.start(8080);
        try {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            Connection<PantoOperations> connection = app.getPantoConnectionFactory()
                    .createConnection(SignupUtil.signupUser(server.url(), "Eve", "eve@example.com", "secret5"));
            app.getConnectionRepository().addConnection(connection);
            long userId = Long.parseLong(connection.getKey().getProviderUserId());

            NetworkApi.signIn(r -> mReplies.add("signed in"), e -> mReplies.add(e.getMessage()));
            await(1);
            NetworkApi.signIn(r -> mReplies.add("signed in"), e -> mReplies.add(e.getMessage()));
            await(2);
            NetworkApi.getSignInfo(info -> mReplies.add(info.days + " day"));
            await(3);
            NetworkApi.groupOperation("1", true, r -> mReplies.add("followed"));
            await(4);
            NetworkApi.getGroupFollowList(userId, groups -> mReplies.add(groups.get(0).name + " " + groups.get(0).followNum), null);
            await(5);

            assertEquals(Arrays.asList("signed in", "already signed in today", "1 day", "followed", "Street 1"), mReplies);
        } finally {
            server.stop();
        }
    }

    private void await(int replies) throws InterruptedException {
        for (int i = 0; i < 200 && mReplies.size() < replies; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
