/*
 * Has a second user publish a photo and a public MIXED article, makes the signed-in user follow
 * them, and then opens the main screen. The home tab must show the author's name and the article,
 * the banner the photo's caption, and the flag must be visible; selecting the second tab hides the
 * flag. Once the backend's home page data reports its follow-scope value, the feed's
 * single-picture row must show the quoted caption. Tapping that row must open the photo screen
 * with the photo in its list.
 */
package com.jalnotix.android.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.jalnotix.android.ViewText.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8, J10: the home tab shows the banner, the mixed list of articles and, under "feed", the photos of followed users; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHomePageTest extends SignedInUserOnBackend {

    @Test
    public void showsBannerArticlesAndFeedOfFollowedUsers() throws Exception {
        PantoOperations author = signUp("Author");
        publish(author, "Lake", "water", 31.2, 121.4);
        Scope article = new Scope(null, "Essay", "words", null);
        article.setShareType(ShareType.PUBLIC);
        article.contentType = "MIXED";
        author.createScope(article);
        String name = author.currentUser().getName();
        // Following the author is what puts the author's photo into the signed-in user's feed.
        mApi.follow(author.currentUser().getId());

        // Made visible so that the feed row's isShown check below can become true.
        Activity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        View home = tab.findViewById(R.id.vp_main);
        View flag = tab.findViewById(R.id.iv_flag);
        await(() -> find(home, name) != null && find(home, "Essay") != null);
        assertNotNull(find(home, name));
        assertNotNull(find(home, "Essay"));
        assertNotNull(find(tab.findViewById(R.id.toolbar_viewpager), "Lake"));
        assertEquals(View.VISIBLE, flag.getVisibility());

        ((TabLayout) tab.findViewById(R.id.main_tabs)).getTabAt(1).select();
        assertEquals(View.GONE, flag.getVisibility());
        // The feed is checked only after the backend's home page data reports followScopes as "0".
        await(() -> "0".equals(followScopes()));
        assertEquals("0", followScopes());

        View feed = tab.findViewById(R.id.feedsNotificationsList);
        await(() -> feed.findViewById(R.id.rl_singlePicture) != null && feed.findViewById(R.id.rl_singlePicture).isShown());
        assertNotNull(find(feed, "\"Lake\""));
        feed.findViewById(R.id.rl_singlePicture).performClick();
        Intent photo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MySingleMediaActivity.class.getName(), photo.getComponent().getClassName());
        // The photo screen gets its photos as a serialized list, and the first caption in it must
        // be Lake.
        assertEquals("Lake", ((ImageInfo) ((List<?>) photo.getSerializableExtra("MediaDetailsSerialized")).get(0)).getCaption());
        View opened = Robolectric.buildActivity(MySingleMediaActivity.class, photo).setup().visible().get().getWindow().getDecorView();
        assertNotNull(find(opened, "/1"));
    }

    /**
     * Returns the exception text instead of throwing, so an await lambda keeps polling through
     * errors and a failing assertEquals shows the error.
     */
    private String followScopes() {
        try {
            return mApi.getHomePageData().followScopes;
        } catch (Exception e) {
            return e.toString();
        }
    }
}
