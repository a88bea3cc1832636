/*
 * Three scenarios on notification screens. In the first, another user follows me through the
 * client, and the second page of NotificationActivity should show that user's name and the follow
 * text. In the second, another user likes my photo and comments on my scope.
 * FeedNotificationFragmentActivity's notification page should then list exactly two rows, open the
 * news item, the commented scope and a photo. In the third, the same activity is rebuilt from
 * saved state after FeedFragment's static fields are cleared, and both its feed and comments pages
 * must still load.
 */
package com.jalnotix.android.activity.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.activity.NewsDetailActivity;
import com.jalnotix.android.prepare.activity.NotificationActivity;
import com.jalnotix.android.prepare.fragment.NotificationCommentFragment;
import com.jalnotix.android.prepare.fragment.NotificationFragment;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.PantoTemplate;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J33: the Me tab's bell opens the notifications; the other tab lists the follow another user made. The legacy screen lists news once and opens news, forum and photo rows. */
@RunWith(RobolectricTestRunner.class)
public class SeeMyNotificationsTest extends SignedInUserOnBackend {

    @Test
    public void showsWhoFollowedMe() throws Exception {
        // SignupUtil is called directly rather than signUp, because signUp appends a counter (Bea
        // would become Bea1). ViewText.find matches the whole text exactly.
        new PantoTemplate(SignupUtil.signupUser(sServer.url(), "Bea", "bea@example.com", "secret9").getAccessToken(),
                sServer.url()).follow(mMe.getId());

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_notification);
        pager.setCurrentItem(1);
        final View page = pager.getChildAt(1);
        await(() -> ViewText.find(page, "Bea") != null);

        // isShown() also requires every ancestor to be visible and attached, not just the text
        // view itself.
        assertTrue(ViewText.find(page, "Bea").isShown());
        assertTrue(ViewText.find(page, "关注了你").isShown());
    }

    @Test
    public void legacyScreenOpensNewsOnceAndALikedPhoto() throws Exception {
        // The scope and its photo are mine, so the like and the comment below notify me.
        Scope dune = publish("Dune", "sand", 24.0, 54.0);
        PantoOperations fan = signUp("Fan");
        // getMyPhotos(0, 1) fetches just the first page of one photo, which is the Dune photo
        // published above.
        fan.like(mApi.getMyPhotos(0, 1).get(0).getId());
        fan.addScopeComment(dune.getId(), "Lovely dunes", 0);

        // visible() attaches the window, which the click helpers and isShown() rely on.
        FeedNotificationFragmentActivity screen = Robolectric.buildActivity(FeedNotificationFragmentActivity.class).setup().visible().get();
        ((ViewPager) screen.findViewById(R.id.feed_notification_viewPager)).setCurrentItem(2);
        // Pager fragments are created by the fragment manager, so they are found by type rather
        // than through a kept reference.
        Fragment notifications = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NotificationFragment).findFirst().get();
        ListView list = (ListView) notifications.getView().findViewById(R.id.feedsNotificationsList);
        // The wait accepts two or more rows, and the equality then fails if a third row appears,
        // such as the news being listed twice.
        await(() -> list.getCount() >= 2);
        assertEquals(2, list.getCount());

        ViewText.click(list, "Welcome");
        // Started intents are recorded app-wide, so the application's shadow returns the one that
        // the list row started.
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        View detail = Robolectric.buildActivity(NewsDetailActivity.class, news).setup().visible().get().getWindow().getDecorView();
        await(() -> ViewText.find(detail, "Share your albums and picture-text articles.") != null);
        assertNotNull(ViewText.find(detail, "Share your albums and picture-text articles."));

        ((ViewPager) screen.findViewById(R.id.feed_notification_viewPager)).setCurrentItem(1);
        Fragment comments = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NotificationCommentFragment).findFirst().get();
        await(() -> ViewText.find(comments.getView(), "Lovely dunes") != null);
        View forum = ViewText.find(comments.getView(), "Lovely dunes");
        while (forum.findViewById(R.id.notificationholder) == null) forum = (View) forum.getParent();
        forum.findViewById(R.id.notificationholder).performClick();
        Intent scope = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScopeMineActivity.class.getName(), scope.getComponent().getClassName());
        // The default 0 makes a missing ScopeId fail the comparison.
        assertEquals(dune.getId().longValue(), scope.getLongExtra("ScopeId", 0));

        // findViewById returns the first notificationholder under the list in depth-first order.
        // The test expects that holder to belong to the liked-photo row.
        list.findViewById(R.id.notificationholder).performClick();
        Intent[] photo = new Intent[1];
        // This start happens only after background work, so it is polled for.
        // getNextStartedActivity removes the intent it returns, which is why the array keeps it.
        await(() -> (photo[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(SingleMediaActivity.class.getName(), photo[0].getComponent().getClassName());
    }

    @Test
    public void legacyScreenRecreatedByTheSystemStillLoadsItsPages() throws Exception {
        PantoOperations author = signUp("Author");
        publish(author, "Lake", "water", 31.2, 121.4);
        mApi.follow(author.currentUser().getId());
        Scope dune = publish("Dune", "sand", 24.0, 54.0);
        signUp("Fan").addScopeComment(dune.getId(), "Lovely dunes", 0);
        Bundle saved = new Bundle();
        // Saving state and then destroying the activity matches the system reclaiming the screen
        // while keeping its bundle.
        Robolectric.buildActivity(FeedNotificationFragmentActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        // As in a new process, which has not been through FeedFragment.newInstance.
        ReflectionHelpers.setStaticField(FeedFragment.class, "pantoOperations", null);
        ReflectionHelpers.setStaticField(FeedFragment.class, "pat", null);
        // Clearing the page size to 0 as well as the two references leaves FeedFragment with none
        // of the state that newInstance would normally set.
        ReflectionHelpers.setStaticField(FeedFragment.class, "mPageSize", 0);

        // setup(saved) passes the bundle to onCreate, so the fragment manager restores the pages
        // itself without calling newInstance.
        FeedNotificationFragmentActivity screen = Robolectric.buildActivity(FeedNotificationFragmentActivity.class).setup(saved).visible().get();
        View feed = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FeedFragment).findFirst().get().getView();
        View comments = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NotificationCommentFragment).findFirst().get().getView();
        // The feed shows the followed author's album caption in quotation marks, so the search
        // text includes the quotes.
        await(() -> ViewText.find(feed, "\"Lake\"") != null && ViewText.find(comments, "Lovely dunes") != null);
        assertNotNull(ViewText.find(feed, "\"Lake\""));
        assertNotNull(ViewText.find(comments, "Lovely dunes"));
    }
}
