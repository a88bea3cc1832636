/*
 * Drives a deep link through the app's screens under Robolectric, against a backend where a user
 * is already signed in. A scope published by another account is linked by a VIEW intent, and each
 * expected screen is started in turn with the intent the previous one launched. At each hop the
 * test checks which class the intent targets, builds that activity and waits for its next started
 * activity. The chain must end on the scope page with the scope id as an extra, and that page must
 * show the scope's caption once it has loaded.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: a jalnotix://scope link opens the splash, passes login (signed in) and the tabs, and ends on that scope's page. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkOpensScopeTest extends SignedInUserOnBackend {

    @Test
    public void linkOpensTheScopePage() throws Exception {
        Scope lake = publish(signUp("Bob"), "Lake", "water", 31.2, 121.4);
        // The link is marked browsable and limited to this package, so resolveActivity only
        // matches this app's intent filters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalnotix://scope?scope_id=" + lake.getId() + "&scope_type=ALBUM"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Naming the resolved component lets the loop's first assertion compare the class name
        // with the splash screen; a null resolve result would throw here.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());

        Intent next = link;
        // The order matters: each screen is built with the intent that the screen before it
        // started.
        for (Class<?> screen : new Class<?>[]{SplashActivity.class, VersionTwoLoginActivity.class, TabMainActivity.class}) {
            assertEquals(screen.getName(), next.getComponent().getClassName());
            next = follow(Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get());
        }
        assertEquals(ScopeMineActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing ScopeId extra fail the comparison.
        assertEquals((long) lake.getId(), next.getLongExtra("ScopeId", -1));
        Activity page = Robolectric.buildActivity(ScopeMineActivity.class, next).setup().get();
        // The caption appears only after the page loads in the background, so it is polled first
        // and then asserted.
        await(() -> ViewText.find(page.getWindow().getDecorView(), "Lake") != null);
        assertNotNull(ViewText.find(page.getWindow().getDecorView(), "Lake"));
    }

    private static Intent follow(Activity screen) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes each intent from the queue when it returns it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertNotNull(screen.getClass().getSimpleName() + " opened nothing", next[0]);
        return next[0];
    }
}
