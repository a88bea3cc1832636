/*
 * Opens Bob's profile as the signed-in user after Bob publishes one scope and favourites one of
 * mine. It checks both tab counts and his name. Tapping the follow label must add Bob to my
 * followings on the backend, and his photo screen must list exactly one photo.
 */
package com.jalnotix.android.activity.me;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30: Bob's profile shows his name, his scope and the scope he likes; I follow him there; his photos list. */
@RunWith(RobolectricTestRunner.class)
public class ViewUserProfileTest extends SignedInUserOnBackend {

    /**
     * The one-minute limit covers the whole test, all its waits included.
     */
    @Test(timeout = 60000)
    public void profileShowsScopesFavouritesAndPhotos() throws Exception {
        Scope hills = publish(mApi, "Hills", "green", 30.0, 120.0);
        PantoOperations bobApi = signUp("Bob");
        publish(bobApi, "Sea", "blue", 31.0, 121.0);
        // The scope Bob likes is mine, so his favourites tab counts one.
        bobApi.addFavoriteScope(hills.getId());
        User bob = bobApi.currentUser();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeActivity.class).putExtra("UserId", bob.getId());
        MeActivity profile = Robolectric.buildActivity(MeActivity.class, intent).setup().visible().get();
        TabLayout tabs = profile.findViewById(R.id.ll_tab);
        // Each tab label is its string followed by " 1", a count of one scope.
        String scopes = profile.getString(R.string.other_scopes) + " 1", liked = profile.getString(R.string.other_collection) + " 1";
        await(() -> scopes.equals(tabs.getTabAt(0).getText()) && liked.equals(tabs.getTabAt(1).getText()));
        assertEquals(scopes, tabs.getTabAt(0).getText());
        assertEquals(liked, tabs.getTabAt(1).getText());
        assertEquals(bob.getName(), ((TextView) profile.findViewById(R.id.tv_user_name)).getText().toString());

        TextView follow = profile.findViewById(R.id.tv_follow_handler);
        // The tap waits until the label reads the follow text, so it acts on the not-yet-following
        // state.
        await(() -> profile.getString(R.string.me_other_activity_follow).equals(follow.getText().toString()));
        follow.performClick();
        await(() -> follows(bob.getId()));
        assertEquals(true, follows(bob.getId()));

        intent = new Intent(RuntimeEnvironment.getApplication(), ShowUserMediaActivity.class).putExtra("UserId", bob.getId()).putExtra("UserName", bob.getName());
        GridView photos = Robolectric.buildActivity(ShowUserMediaActivity.class, intent).setup().visible().get().findViewById(R.id.show_my_medium_result_gridview);
        // The adapter can still be null while the photos load, hence the null check before the
        // count.
        await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
        assertEquals(1, photos.getAdapter().getCount());
    }

    /**
     * Looks for the user among my followings fetched with 0 and 60; checked exceptions become
     * unchecked so the method fits inside an await lambda.
     */
    private boolean follows(long userId) {
        try {
            return mApi.getFollowingsByUser(mMe.getId(), 0, 60).stream().anyMatch(u -> u.getId() == userId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
