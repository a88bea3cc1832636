package com.jalnotix.android.activity.search;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J22: the search screen finds scopes by caption, users by name (and follows one) and star groups. */
@RunWith(RobolectricTestRunner.class)
public class SearchScopesUsersGroupsTest extends SignedInUserOnBackend {

    @Test
    public void findsScopeUserAndGroupAndFollowsTheUser() throws Exception {
        PantoOperations author = signUp("Lakeman");
        publish(author, "Lake", "water", 31.2, 121.4);
        User lakeman = author.currentUser();

        SearchFragmentActivity search = Robolectric.buildActivity(SearchFragmentActivity.class).setup().visible().get();
        SearchView box = search.findViewById(R.id.main_searchView);
        TabLayout tabs = search.findViewById(R.id.search_tabs);
        View pages = search.findViewById(R.id.search_scope_user_viewPager);
        String oneScope = search.getString(R.string.scope_search_number, 1);
        box.setQuery("Lake", true);
        await(() -> find(pages, oneScope) != null);
        assertNotNull(find(pages, oneScope));

        tabs.getTabAt(2).select();
        box.setQuery("lakeman", true);
        View users = search.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchUserFragment).findFirst().get().getView();
        await(() -> find(users, lakeman.getName()) != null);
        ((View) find(users, lakeman.getName()).getParent()).findViewById(R.id.row_user_follow).performClick();
        await(() -> follows(lakeman.getId()));
        assertTrue(follows(lakeman.getId()));

        tabs.getTabAt(1).select();
        box.setQuery("Street", true);
        await(() -> find(pages, "city") != null);
        assertNotNull(find(pages, "city"));
    }

    private boolean follows(long userId) {
        try {
            return mApi.getFollowingsByUser(mMe.getId(), 0, 60).stream().anyMatch(u -> u.getId() == userId);
        } catch (Exception e) {
            return false;
        }
    }
}
