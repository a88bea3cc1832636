/*
 * Checks how screens treat the stored token. Each test starts with the user that the inherited
 * @Before signs in on the backend. The first test swaps the stored connection for an identical one
 * that has already expired, opens the settings screen, and waits for a renewed connection for the
 * same user. The second test reads the primary connection on two threads at once. The third test
 * logs the token out on the server and expects the screen to finish, start the login screen and
 * drop the stored connection.
 */
package com.jalnotix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.settings.ScopeUserSettingsActivity;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.client.PantoOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.ConnectionRepository;

/** N2: on resume a screen checks the kept token: an expired one is refreshed in place, one the server refuses signs the user out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTokenCheckTest extends SignedInUserOnBackend {
    /**
     * Robolectric builds a fresh application for each test, so these fields see the application
     * that signIn has just populated.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ConnectionRepository repository = app.getConnectionRepository();

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        ConnectionData d = repository.findPrimaryConnection(PantoOperations.class).createData();
        // Removing the provider's connections first leaves exactly one connection after the add
        // below, so findPrimaryConnection can only return the expired copy.
        repository.removeConnections(d.getProviderId());
        // The expire time 1L is one millisecond after the epoch, so hasExpired() is true at once.
        // The access and refresh tokens are still the real ones, and the secret is null.
        repository.addConnection(app.getPantoConnectionFactory().createConnection(new ConnectionData(d.getProviderId(), d.getProviderUserId(),
                d.getDisplayName(), d.getProfileUrl(), d.getImageUrl(), d.getAccessToken(), null, d.getRefreshToken(), 1L)));
        // commit() writes synchronously, so the preference is in place before the screen below
        // starts.
        app.getSharedPreferences("JalnoTixPrefsFile", 0).edit().putString("refresh_token", d.getRefreshToken()).commit();

        // the settings screen makes no other call that could meet the expired token first
        Activity screen = Robolectric.buildActivity(ScopeUserSettingsActivity.class, new Intent()).setup().get();
        // The connection may be briefly absent while it is replaced, so both null and
        // still-expired count as not done.
        await(() -> {
            Connection<PantoOperations> kept = repository.findPrimaryConnection(PantoOperations.class);
            return kept != null && !kept.hasExpired();
        });
        Connection<PantoOperations> renewed = repository.findPrimaryConnection(PantoOperations.class);
        // A different access token shows that a refresh happened. The next line then proves the
        // new token still authenticates as the signed-in user.
        assertNotEquals(d.getAccessToken(), renewed.createData().getAccessToken());
        assertEquals(mMe.getId(), renewed.getApi().currentUser().getId());
        Thread.sleep(500); // the screen's check ends after the retry
        // With a condition that is already true, await skips its loop and only runs the final
        // idleMainLooper, which delivers whatever the finished check posted to the main thread.
        await(() -> true);
        // Neither finishing nor a started activity means the successful refresh did not send the
        // user to login.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A task's token check reads the kept connection while the screen does: neither closes the store under the other. */
    @Test
    public void connectionReadOnTwoThreadsAtOnce() throws Exception {
        // A one-element array lets the lambda hand back the exception. Because the catch is
        // outside the loop, the first failure ends that thread's reads.
        Exception[] failed = new Exception[1];
        Thread task = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) repository.findPrimaryConnection(PantoOperations.class);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        task.start();
        // The main thread reads the same 300 times while the other thread runs, so the two
        // threads' reads overlap.
        for (int i = 0; i < 300; i++) repository.findPrimaryConnection(PantoOperations.class);
        // join() both waits for the reads and makes the other thread's write to failed[0] visible
        // here.
        task.join();
        assertNull(failed[0]);
    }

    @Test
    public void refusedTokenOpensLogin() throws Exception {
        // The connection stays in the local repository. Only the server-side token is invalidated.
        mApi.logout(); // the server no longer knows the kept token
        Activity screen = Robolectric.buildActivity(ScopeMineActivity.class, new Intent()).setup().get();
        // ScopeMineActivity is used here. Its start-up call meets the refused token, and the test
        // waits for the resulting finish().
        await(() -> screen.isFinishing());
        assertEquals(VersionTwoLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A refused token also clears the stored connection, not just the screen.
        assertNull(repository.findPrimaryConnection(PantoOperations.class));
    }
}
