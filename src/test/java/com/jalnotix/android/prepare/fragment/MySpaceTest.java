/*
 * Seeds the backend with two releases of the signed-in user (the Beach photo and a MIXED article),
 * one scope liked from another user's photo, and one local draft. It then opens the main tabs,
 * switches to the Me tab and checks its three counters. Last, it taps the releases row, pops
 * started intents until the one for MyselfScopeAndMixedActivity turns up, builds that screen from
 * it and waits until the article's title shows.
 */
package com.jalnotix.android.prepare.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.prepare.activity.MyselfScopeAndMixedActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** J31: the Me tab counts releases, liked scopes and drafts, and lists the releases, newest first. */
@RunWith(RobolectricTestRunner.class)
public class MySpaceTest extends SignedInUserOnBackend {

    @Test
    public void countsAndReleasesAreShown() throws Exception {
        publish("Beach", "sand", 20.0, 110.0);
        Scope article = new Scope(null, "Notes", "", null);
        article.contentType = "MIXED";
        // The article has no coordinates; with the Beach photo it makes the two releases the Me
        // tab must count.
        mApi.createScope(article);
        // Bob publishes the Alps photo and mApi then likes it, so it counts as liked but not as
        // one of mMe's releases.
        mApi.addFavoriteScope(publish(signUp("Bob"), "Alps", "snow", 46.5, 8.0).getId());
        // The draft lives only in the local database, not on the backend, and gives the draft
        // count of 1.
        DbManager.getInstance(RuntimeEnvironment.getApplication())
                .insertItemInfo(mMe.getId(), "Half done", "", new ArrayList<>());

        Activity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        tabs.findViewById(R.id.rb_me).performClick();
        TextView releases = tabs.findViewById(R.id.tv_myself_release);
        // The counts arrive asynchronously, so the test waits on the releases figure; liked and
        // draft are read only after that wait.
        await(() -> "2".equals(releases.getText().toString()));
        assertEquals("2", releases.getText().toString());
        assertEquals("1", ((TextView) tabs.findViewById(R.id.tv_myself_liked)).getText().toString());
        assertEquals("1", ((TextView) tabs.findViewById(R.id.tv_myself_draft)).getText().toString());

        tabs.findViewById(R.id.ll_release).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        // The tap may start other activities first; each call pops the next intent in order, and
        // if none is left, open becomes null and the loop throws.
        while (!MyselfScopeAndMixedActivity.class.getName().equals(open.getComponent().getClassName()))
            open = shadowOf(tabs).getNextStartedActivity();
        // The found intent is passed on so the list screen gets the extras the Me tab put in it.
        Activity list = Robolectric.buildActivity(MyselfScopeAndMixedActivity.class, open).setup().get();
        await(() -> ViewText.find(list.getWindow().getDecorView(), "Notes") != null);
        assertNotNull(ViewText.find(list.getWindow().getDecorView(), "Notes"));
    }
}
