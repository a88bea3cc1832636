/*
 * Creates one running and one ended live scope for another user, then opens the live list from the
 * tab screen's live button and polls until each caption shows in its area. Running and ended are
 * decided only by start and end times set around the current clock.
 */
package com.jalnotix.android.prepare.activity;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** J27: the home "live" button opens the live list: running live albums in the banner, ended ones below. */
@RunWith(RobolectricTestRunner.class)
public class BrowseLiveListTest extends SignedInUserOnBackend {

    @Test
    public void showsRunningAndEndedLiveAlbums() throws Exception {
        PantoOperations host = signUp("Host");
        // One hour in milliseconds; both times come from the same clock reading.
        long hour = 3600000, now = System.currentTimeMillis();
        // Concert runs from an hour ago to an hour ahead, so it is live now.
        live(host, "Concert", now - hour, now + hour);
        // Parade ran from three hours ago to one hour ago, so it has ended.
        live(host, "Parade", now - 3 * hour, now - hour);

        Activity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        tab.findViewById(R.id.rb_scope_media_main_live_streaming).performClick();
        // The click is recorded on the application, and the intent must target LiveListActivity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveListActivity.class.getName(), open.getComponent().getClassName());
        Activity lives = Robolectric.buildActivity(LiveListActivity.class, open).setup().visible().get();
        View banner = lives.findViewById(R.id.vp_banner), ended = lives.findViewById(R.id.rv_content);
        // Both lists load asynchronously, so the test waits for each caption in its own area.
        await(() -> find(banner, "Concert") != null && find(ended, "Parade") != null);
        assertNotNull(find(banner, "Concert"));
        assertNotNull(find(ended, "Parade"));
    }

    /**
     * Builds a public scope whose caption is also its second text field, with the given times, and
     * creates it as the host.
     */
    private static void live(PantoOperations host, String caption, long start, long end) throws Exception {
        Scope scope = new Scope(null, caption, caption, null);
        scope.setShareType(ShareType.PUBLIC);
        scope.setStartTime(new Date(start));
        scope.setEndTime(new Date(end));
        host.createScope(scope);
    }
}
