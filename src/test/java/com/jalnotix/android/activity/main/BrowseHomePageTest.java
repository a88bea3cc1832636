package com.jalnotix.android.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.jalnotix.android.ViewText.find;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: the home tab shows the banner, the mixed list of articles and, under "feed", the scopes of followed users. */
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
        mApi.follow(author.currentUser().getId());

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
        await(() -> "0".equals(followScopes()));
        assertEquals("0", followScopes());
    }

    private String followScopes() {
        try {
            return mApi.getHomePageData().followScopes;
        } catch (Exception e) {
            return e.toString();
        }
    }
}
