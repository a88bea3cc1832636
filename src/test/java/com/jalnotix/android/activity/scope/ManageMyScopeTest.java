package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** J19: the owner renames his scope, invites someone he follows, and deletes the scope. */
@RunWith(RobolectricTestRunner.class)
public class ManageMyScopeTest extends SignedInUserOnBackend {

    private Activity edit(Scope scope) throws Exception {
        Activity screen = Robolectric.buildActivity(ScopeMineEditFragmentActivity.class,
                new Intent().putExtra("Scope", mApi.getScope(scope.getId()))).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void renameAndInviteReachTheServer() throws Exception {
        Scope scope = new Scope(null, "Lake", "our walks", null);
        scope.setShareType(ShareType.PUBLIC);
        scope = mApi.createScope(scope).getScope();
        User bob = signUp("Bob").currentUser();
        mApi.follow(bob.getId());

        Activity screen = edit(scope);
        ((EditText) screen.findViewById(R.id.scope_mine_title)).setText("Lake house");
        screen.findViewById(R.id.scope_mine_add_member).performClick();
        Intent askMembers = shadowOf(screen).getNextStartedActivity();
        Activity members = Robolectric.buildActivity(ScopeAddMemberActivity.class, askMembers).setup().get();
        await(() -> ViewText.find(members.getWindow().getDecorView(), bob.getName()) != null);
        ((View) ViewText.find(members.getWindow().getDecorView(), bob.getName()).getParent())
                .findViewById(R.id.user_member_add).performClick();
        members.onBackPressed();
        shadowOf(screen).receiveResult(askMembers, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        screen.findViewById(R.id.scope_edit_done).performClick();
        await(screen::isFinishing);

        assertEquals("Lake house", mApi.getScope(scope.getId()).getCaption());
        List<ScopeUserItem> people = mApi.getScopeMembers(scope.getId(), 0, 10);
        assertEquals(bob.getId(), people.get(1).getId());
        assertEquals("REQUESTED", String.valueOf(people.get(1).getStatus()));
    }

    @Test
    public void deletedScopeIsGone() throws Exception {
        Scope scope = mApi.createScope(new Scope(null, "Old", "", null)).getScope();
        Activity screen = edit(scope);
        screen.findViewById(R.id.scope_edit_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_common_postive_action).performClick();
        await(screen::isFinishing);

        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("DeleteScope", -1));
        assertFalse(mApi.getScopes(mMe.getId(), null, 0, 10).getScopes().stream().anyMatch(s -> s.getId().equals(scope.getId())));
    }
}
