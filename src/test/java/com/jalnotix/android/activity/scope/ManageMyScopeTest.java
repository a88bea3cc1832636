/*
 * Tests how the owner manages a scope: renaming it, choosing its cover, inviting followed users,
 * keeping the source type through a rename, reusing member searches and deleting the scope. The
 * edit helper opens the scope page, clicks its info control and builds the editor from the intent
 * that click started, so each test reaches the editor the way a user does. The member picker and
 * the cover chooser are built from the editor's started intents, and their results are handed back
 * with receiveResult, because Robolectric does not route results between activities by itself. The
 * tests end by reading the scope back through mApi.
 */
package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** J19: from the scope page the owner renames his scope, changes its cover, invites two people he follows, and deletes the scope. */
@RunWith(RobolectricTestRunner.class)
public class ManageMyScopeTest extends SignedInUserOnBackend {

    // As the owner opens the editor: the edit button in the scope page's header
    private Activity edit(Scope scope) throws Exception {
        Activity page = Robolectric.buildActivity(ScopeMineActivity.class,
                new Intent().putExtra("Scope", mApi.getScope(scope.getId()))).setup().get();
        await(() -> page.findViewById(R.id.scope_info) != null);
        page.findViewById(R.id.scope_info).performClick();
        Activity screen = Robolectric.buildActivity(ScopeMineEditFragmentActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Idling the main looper runs the tasks the editor posted during setup before the test
        // touches its views.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void renameCoverAndInviteReachTheServer() throws Exception {
        Scope scope = publish("Lake", "water", 46.5, 8.0);
        // The first image of the scope is kept so that its retina URL can be compared with the
        // cover saved later.
        ImageInfo photo = mApi.getJalnoTix(scope.getId(), new Date(), 0, 10).getImages().get(0);
        User bob = signUp("Bob").currentUser();
        User cat = signUp("Cat").currentUser();
        mApi.follow(bob.getId());
        mApi.follow(cat.getId());

        Activity screen = edit(scope);
        ((EditText) screen.findViewById(R.id.scope_mine_title)).setText("Lake house");
        screen.findViewById(R.id.scope_mine_add_member).performClick();
        Intent askMembers = shadowOf(screen).getNextStartedActivity();
        Activity members = Robolectric.buildActivity(ScopeAddMemberActivity.class, askMembers).setup().get();
        // Only Cat's name is waited for, and the loop then looks both names up in the same loaded
        // view.
        await(() -> ViewText.find(members.getWindow().getDecorView(), cat.getName()) != null);
        for (User user : new User[]{bob, cat})
            ((View) ViewText.find(members.getWindow().getDecorView(), user.getName()).getParent())
                    .findViewById(R.id.user_member_add).performClick();
        // Pressing back ends the picker, and its result code and intent are then passed to the
        // editor by hand.
        members.onBackPressed();
        shadowOf(screen).receiveResult(askMembers, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());

        screen.findViewById(R.id.scope_mine_change_cover_photo_holder).performClick();
        Intent askCover = shadowOf(screen).getNextStartedActivity();
        Activity covers = Robolectric.buildActivity(ScopeMineChooseCoverPhotoActivity.class, askCover).setup().get();
        GridView grid = (GridView) covers.findViewById(R.id.gv_cover_photos);
        await(() -> grid.getAdapter().getCount() == 1);
        // With a null view, id 0 and position 0, the click picks the single cover photo that the
        // wait above found.
        grid.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(askCover, shadowOf(covers).getResultCode(), shadowOf(covers).getResultIntent());
        screen.findViewById(R.id.scope_edit_done).performClick();
        // The editor finishing is what the test waits for before it reads the saved scope from the
        // server.
        await(screen::isFinishing);

        Scope saved = mApi.getScope(scope.getId());
        assertEquals("Lake house", saved.getCaption());
        assertEquals(photo.getRetina().getUrl(), saved.getCoverImage());
        List<ScopeUserItem> people = mApi.getScopeMembers(scope.getId(), 0, 10);
        // Three members are expected: the owner first, then the two invited users.
        assertEquals(3, people.size());
        // the invitations run at once, in no set order
        assertEquals(new HashSet<>(Arrays.asList(bob.getId(), cat.getId())),
                new HashSet<>(Arrays.asList(people.get(1).getId(), people.get(2).getId())));
        // The status is compared through String.valueOf, and both invited users must show
        // REQUESTED.
        assertEquals("REQUESTED", String.valueOf(people.get(1).getStatus()));
        assertEquals("REQUESTED", String.valueOf(people.get(2).getStatus()));
    }

    @Test
    public void memberSearchIsOfferedAgainNextTime() throws Exception {
        Activity screen = edit(mApi.createScope(new Scope(null, "Pond", "", null)).getScope());
        screen.findViewById(R.id.scope_mine_add_member).performClick();
        Intent askMembers = shadowOf(screen).getNextStartedActivity();
        ActivityController<ScopeAddMemberActivity> first = Robolectric.buildActivity(ScopeAddMemberActivity.class, askMembers).setup();
        SearchView search = (SearchView) first.get().findViewById(R.id.main_searchView);
        // Passing true submits the query, as if search were pressed, and the wait then expects one
        // suggestion.
        search.setQuery("Cat", true);
        await(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 1);
        // The first picker is taken through pause, stop and destroy before a second picker is
        // built from the same intent.
        first.pause().stop().destroy();

        Activity again = Robolectric.buildActivity(ScopeAddMemberActivity.class, askMembers).setup().get();
        // Before anything is typed, the second picker's suggestion cursor must already offer Cat
        // in its "text" column.
        Cursor offered = ((SearchView) again.findViewById(R.id.main_searchView)).getSuggestionsAdapter().getCursor();
        assertTrue(offered.moveToFirst());
        assertEquals("Cat", offered.getString(offered.getColumnIndex("text")));
    }

    @Test
    public void renameKeepsOtherSourcesOn() throws Exception {
        // The scope is created public with source type ALL and a tag, so the rename below can show
        // that the source type is left unchanged.
        Scope scope = new Scope(null, "Pond", "", null);
        scope.setShareType(ShareType.PUBLIC);
        scope.setSourceType(ScopeSourceType.ALL);
        scope.setTag("fish");
        scope = mApi.createScope(scope).getScope();

        Activity screen = edit(scope);
        ((EditText) screen.findViewById(R.id.scope_mine_title)).setText("Pond life");
        screen.findViewById(R.id.scope_edit_done).performClick();
        await(screen::isFinishing);

        Scope saved = mApi.getScope(scope.getId());
        assertEquals("Pond life", saved.getCaption());
        assertEquals(ScopeSourceType.ALL, saved.getSourceType());
    }

    @Test
    public void deletedScopeIsGone() throws Exception {
        Scope scope = mApi.createScope(new Scope(null, "Old", "", null)).getScope();
        Activity screen = edit(scope);
        // Delete asks first in a dialog, and its positive action confirms the deletion.
        screen.findViewById(R.id.scope_edit_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_common_postive_action).performClick();
        await(screen::isFinishing);

        // The result must carry DeleteScope as 0; -1 is the default here, so -1 means the extra is
        // missing.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("DeleteScope", -1));
        // The scope must be absent from the owner's scopes as listed with offset 0 and size 10.
        assertFalse(mApi.getScopes(mMe.getId(), null, 0, 10).getScopes().stream().anyMatch(s -> s.getId().equals(scope.getId())));
    }
}
