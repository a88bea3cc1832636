/*
 * Publishes an album as the signed-in user and saves it into group "1" through the network API.
 * The test then opens the star groups screen, joins the group captioned Street and opens it. The
 * network callbacks append to one shared list, which the test polls and clears between uses. The
 * opened group screen must show the album's caption.
 */
package com.jalnotix.android.prepare.activity;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J25: the star groups screen lists the groups; I join one and open it to see the albums saved into it. */
@RunWith(RobolectricTestRunner.class)
public class StarGroupsTest extends SignedInUserOnBackend {

    /**
     * Filled by network callbacks on other threads and polled by await; it is cleared before reuse
     * so that old entries cannot satisfy a later wait.
     */
    private final List<String> mJoined = new ArrayList<>();

    @Test
    public void joinsAGroupAndSeesItsScopes() throws Exception {
        Scope mural = publish(mApi, "Mural", "graffiti", 31.2, 121.4);
        // The callback's only effect is to make the list non-empty, which signals that the save
        // request has completed.
        NetworkApi.postGroupSave("1", mural.getId(), true, r -> mJoined.add("saved"));
        await(() -> !mJoined.isEmpty());

        StarGroupActivity groups = Robolectric.buildActivity(StarGroupActivity.class).setup().visible().get();
        View list = groups.findViewById(R.id.gv_star_group);
        await(() -> find(list, "Street") != null);
        // The group's row is the parent of the caption's view, and its join button is found from
        // that row.
        View street = (View) find(list, "Street").getParent();
        street.findViewById(R.id.ll_add_to_group).performClick();
        mJoined.clear();
        // Each poll asks the server again for the groups the user follows, because the join
        // completes in the background; repeated polls can add the same name again, so only entry 0
        // is checked.
        await(() -> {
            NetworkApi.getGroupFollowList(mMe.getId(), l -> l.forEach(g -> mJoined.add(g.name)), null);
            return !mJoined.isEmpty();
        });
        assertEquals("Street", mJoined.get(0));

        street.performClick();
        // Tapping the row starts the group screen, and its intent is read from the application's
        // queue.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        View info = Robolectric.buildActivity(StarGroupInfoActivity.class, open).setup().visible().get().getWindow().getDecorView();
        await(() -> find(info, "Mural") != null);
        assertNotNull(find(info, "Mural"));
    }
}
