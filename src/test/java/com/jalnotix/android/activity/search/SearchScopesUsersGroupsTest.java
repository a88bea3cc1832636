/*
 * Drives the search screen in Robolectric against the backend that SignedInUserOnBackend supplies,
 * using its signUp, publish, mApi, mMe and await helpers. The first test reuses one screen and its
 * search box across three tabs: it submits a scope caption, then a user name whose row's follow
 * button it clicks, then a group query, polling the UI or the backend after each submit. The
 * second test tears the screen down while a group request is in flight and hooks the app's Volley
 * queue to learn when that request has finished.
 */
package com.jalnotix.android.activity.search;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.android.volley.RequestQueue;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** J22: the search screen finds scopes by caption, users by name (and follows one) and star groups. */
@RunWith(RobolectricTestRunner.class)
public class SearchScopesUsersGroupsTest extends SignedInUserOnBackend {

    @Test
    public void findsScopeUserAndGroupAndFollowsTheUser() throws Exception {
        // The author and the scope he publishes exist only on the backend; his User is kept for
        // the name the user tab shows and the id the follow check compares.
        PantoOperations author = signUp("Lakeman");
        publish(author, "Lake", "water", 31.2, 121.4);
        User lakeman = author.currentUser();

        // setup().visible() takes the activity through resume and attaches its window, so views
        // can be found and clicked.
        SearchFragmentActivity search = Robolectric.buildActivity(SearchFragmentActivity.class).setup().visible().get();
        SearchView box = search.findViewById(R.id.main_searchView);
        TabLayout tabs = search.findViewById(R.id.search_tabs);
        View pages = search.findViewById(R.id.search_scope_user_viewPager);
        // The result-count label formatted for exactly one scope; finding it shows that the "Lake"
        // search matched just the published scope.
        String oneScope = search.getString(R.string.scope_search_number, 1);
        // Passing true submits the query as well as typing it.
        box.setQuery("Lake", true);
        await(() -> find(pages, oneScope) != null);
        assertNotNull(find(pages, oneScope));

        // The query is submitted again after switching tab so the newly shown page runs its own
        // search.
        tabs.getTabAt(2).select();
        box.setQuery("lakeman", true);
        // Takes the first attached SearchUserFragment; get() throws if none is attached, so the
        // tab switch must already have added it.
        View users = search.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchUserFragment).findFirst().get().getView();
        await(() -> find(users, lakeman.getName()) != null);
        ((View) find(users, lakeman.getName()).getParent()).findViewById(R.id.row_user_follow).performClick();
        // follows asks the backend, not the row, so this waits until the click has reached the
        // server.
        await(() -> follows(lakeman.getId()));
        assertTrue(follows(lakeman.getId()));

        // The "Street" data is not created in this test; it is expected on the backend the base
        // class signs into.
        tabs.getTabAt(1).select();
        box.setQuery("Street", true);
        await(() -> find(pages, "city") != null);
        assertNotNull(find(pages, "city"));
    }

    /** Closing the screen while a group search is on its way drops the late answer instead of throwing "not attached to a context". */
    @Test
    public void closingTheScreenDuringAGroupSearchDropsTheLateAnswer() throws Exception {
        // Set from Volley's finished-listener, which may run after the activity is gone.
        AtomicBoolean answered = new AtomicBoolean();
        // The queue is a private field of the network manager, read by reflection so a listener
        // can be added.
        RequestQueue queue = ReflectionHelpers.getField(MainApplication.getInstance().getNetworkManager(), "mRequestQueue");
        // Any finished request passes through; only the group-search URL path counts.
        queue.addRequestFinishedListener(r -> { if (r.getUrl().contains("/v1/group/search")) answered.set(true); });
        ActivityController<SearchFragmentActivity> screen = Robolectric.buildActivity(SearchFragmentActivity.class).setup().visible();
        ((TabLayout) screen.get().findViewById(R.id.search_tabs)).getTabAt(1).select();
        ((SearchView) screen.get().findViewById(R.id.main_searchView)).setQuery("Street", true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> screen.pause().stop().destroy(), 200); // queued after the search the submit posts, so before its answer
        // Advances the main looper clock by 200 ms, so the delayed teardown runs before the
        // response is handled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The test passes once the late answer has been handled; a throw on the main looper would
        // fail it before this.
        await(answered::get);
        assertTrue(answered.get());
    }

    /**
     * Looks at the first 60 users that mMe follows; an error counts as not following, so await
     * keeps polling instead of failing.
     */
    private boolean follows(long userId) {
        try {
            return mApi.getFollowingsByUser(mMe.getId(), 0, 60).stream().anyMatch(u -> u.getId() == userId);
        } catch (Exception e) {
            return false;
        }
    }
}
