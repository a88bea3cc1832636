/*
 * Checks that the like count and the rescope count of an opened photo each lead to a list naming
 * the one user who did that. The test publishes a photo through mApi, has Bob like it and Cid add
 * it to a scope of Cid's own, and then opens the photo. Each list screen is built from the intent
 * that follow returns for the matching count row. The shown helper waits for a single row and
 * compares its first text with the user's name, and the likers list is then clicked to check which
 * profile it starts.
 */
package com.jalnotix.android.activity.mediaLikers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.OpenedPhotoBase;
import com.jalnotix.android.activity.mediaRescopers.MediaRescopersActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the like and rescope counts of my photo list the users who liked and rescoped it. */
@RunWith(RobolectricTestRunner.class)
public class SeeWhoLikedOrRescopedTest extends OpenedPhotoBase {

    @Test
    public void countsListTheLikerAndTheRescoper() throws Exception {
        Scope mine = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        long photo = images(mine).get(0).getId();
        PantoOperations bob = signUp("Bob"), cid = signUp("Cid");
        bob.like(photo);
        // Cid publishes a scope of his own and adds my photo to it, which is the rescope the
        // second list must name.
        cid.addMediaToScope(publish(cid, "Best of", "sea", 31.2, 121.5).getId(), photo);
        open(mine);

        ListView likers = shown(Robolectric.buildActivity(MediaLikersActivity.class, follow(R.id.row_single_media_like_count)).setup().get(),
                R.id.single_media_section_liker_list, bob.currentUser().getName());
        shadowOf(likers).performItemClick(0);
        // The item click starts an activity instead of showing it, so the intent is read back from
        // the shadow of the list's own activity and checked for the profile screen and Bob's id
        // under "UserId".
        Intent profile = shadowOf((Activity) likers.getContext()).getNextStartedActivity();
        assertEquals(MeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.currentUser().getId(), profile.getSerializableExtra("UserId"));

        shown(Robolectric.buildActivity(MediaRescopersActivity.class, follow(R.id.row_single_media_rescope_count)).setup().get(),
                R.id.single_media_section_rescoper_list, cid.currentUser().getName());
    }

    private ListView shown(Activity screen, int listId, String name) throws InterruptedException {
        final ListView list = screen.findViewById(listId);
        // The test waits until the adapter holds exactly one row, so that populateItems then
        // builds child views from a loaded row rather than an empty list.
        await(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // The name is read from the first child of the row's view group, so a row layout that
        // moves the name view breaks this check.
        assertEquals(name, ((TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        return list;
    }
}
