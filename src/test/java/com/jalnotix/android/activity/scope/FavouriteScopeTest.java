/*
 * Checks favouriting a scope owned by someone else. On the scope's page the favourite control is
 * clicked, and the server's favourite list for the signed-in user must grow to one. The liked list
 * screen must then show the scope's caption. A freshly opened page must show the favourited
 * control instead, and clicking it empties the list again. The favourites helper reads that list
 * through mApi and rethrows checked exceptions unchecked so it can be used inside await.
 */
package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.prepare.activity.MyselfScopeAndMixedActivity;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J21: a scope of someone else is favourited from its page, shows among "liked", and is unfavourited on the page opened again. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteScopeTest extends SignedInUserOnBackend {

    private int favourites() {
        try {
            return mApi.getUserFavoriteScopes(mMe.getId(), 0, 10).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void favouriteShowsInLikedListUntilRemoved() throws Exception {
        Scope alps = publish(signUp("Bob"), "Alps", "snow", 46.5, 8.0);

        Activity page = Robolectric.buildActivity(ScopeMineActivity.class, new Intent()
                .putExtra("Scope", mApi.getScope(alps.getId())).putExtra("ScopeId", alps.getId())).setup().get();
        await(() -> page.findViewById(R.id.scope_favorite_scope) != null);
        View favourite = page.findViewById(R.id.scope_favorite_scope);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        // Success is judged by the server's favourite list, not by the state of the button.
        await(() -> favourites() == 1);

        Activity liked = Robolectric.buildActivity(MyselfScopeAndMixedActivity.class, new Intent()
                .putExtra("TypeToShow", "LIKED").putExtra("UserId", mMe.getId()).putExtra("MixNumber", 1L)).setup().get();
        await(() -> ViewText.find(liked.getWindow().getDecorView(), "Alps") != null);
        assertNotNull(ViewText.find(liked.getWindow().getDecorView(), "Alps"));

        // opened again, the page offers to take the favourite back
        Activity again = Robolectric.buildActivity(ScopeMineActivity.class, new Intent().putExtra("ScopeId", alps.getId())).setup().get();
        // The favourited control can exist before it is visible while the page loads, so the wait
        // checks both.
        await(() -> again.findViewById(R.id.scope_favorited_scope) != null
                && again.findViewById(R.id.scope_favorited_scope).getVisibility() == View.VISIBLE);
        // When the page offers to take the favourite back, the plain favourite control is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.scope_favorite_scope).getVisibility());
        again.findViewById(R.id.scope_favorited_scope).performClick();
        await(() -> favourites() == 0);
        assertEquals(0, favourites());
    }
}
