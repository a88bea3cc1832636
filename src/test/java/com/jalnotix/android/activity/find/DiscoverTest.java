/*
 * Drives the Find tab of TabMainActivity after another user has published a tagged album. It
 * clicks the follow button in that user's row and confirms the follow on the server. It then
 * checks that the recommended album starts ScopeMineActivity with a Scope that has no H5 URL.
 * Finally it checks that the topic named after the tag opens TopicDetailActivity, which lists the
 * album.
 */
package com.jalnotix.android.activity.find;

import static com.jalnotix.android.ViewText.click;
import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.prepare.activity.TopicDetailActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24, J9: the Find tab shows hot topics, users to follow and recommended albums; a topic opens its albums, an album opens as one, a user is followed. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest extends SignedInUserOnBackend {

    @Test
    public void showsTopicsUsersAndAlbumsAndFollowsAUser() throws Exception {
        PantoOperations author = signUp("Hiker");
        publish(author, "Summit", "mountains", 30.0, 120.0);
        // The stored name carries signUp's counter (for example Hiker1), so the lookups use the
        // name read back from the server.
        User hiker = author.currentUser();

        Activity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        tab.findViewById(R.id.rb_find).performClick();
        View found = tab.findViewById(R.id.recyclerview_found_it);
        await(() -> find(found, hiker.getName()) != null);
        ((View) find(found, hiker.getName()).getParent()).findViewById(R.id.ll_found_it_follow).performClick();
        // The follow is sent in the background, so the server's list is polled until it holds the
        // hiker.
        await(() -> follows(hiker.getId()));
        assertTrue(follows(hiker.getId()));
        View recommend = tab.findViewById(R.id.tv_tujia_recommend);
        await(() -> find(recommend, "Summit") != null);
        click(recommend, "Summit");
        Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScopeMineActivity.class.getName(), album.getComponent().getClassName());
        // The album handed to the next screen carries an empty H5 URL.
        assertTrue(TextUtils.isEmpty(((Scope) album.getSerializableExtra("Scope")).getH5Url()));

        // click() climbs from the topic text to its nearest clickable ancestor, which starts the
        // topic screen.
        click(tab.findViewById(R.id.recyclerview_hot_topic), "mountains");
        Intent topic = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(TopicDetailActivity.class, topic).setup().visible().get();
        await(() -> find(detail.getWindow().getDecorView(), "Summit") != null);
        assertNotNull(find(detail.getWindow().getDecorView(), "Summit"));
    }

    private boolean follows(long userId) {
        try {
            // Only the first 60 followings are searched. Any error counts as not following, so
            // await keeps polling rather than failing.
            return mApi.getFollowingsByUser(mMe.getId(), 0, 60).stream().anyMatch(u -> u.getId() == userId);
        } catch (Exception e) {
            return false;
        }
    }
}
