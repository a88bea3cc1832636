package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J20: the scope's forum shows what others said, takes the user's own comment and deletes it again. */
@RunWith(RobolectricTestRunner.class)
public class DiscussScopeTest extends SignedInUserOnBackend {

    private static int commentCount(PantoOperations user, Scope scope) {
        try {
            return user.getScopeComments(scope.getId(), 0, 10).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void commentsAreShownAndPosted() throws Exception {
        Scope scope = publish("Harbour", "sea", 31.0, 121.0);
        PantoOperations bob = signUp("Bob");
        bob.addScopeComment(scope.getId(), "Lovely boats", -1);

        Activity forum = Robolectric.buildActivity(ScopeForumActivity.class, new Intent().putExtra("Scope", scope)
                .putExtra("UserId", mMe.getId()).putExtra("showSoftKeyboard", false)).setup().get();
        await(() -> ViewText.find(forum.getWindow().getDecorView(), "Lovely boats") != null);
        assertNotNull(ViewText.find(forum.getWindow().getDecorView(), "Lovely boats"));

        EditText text = forum.findViewById(R.id.comment_text);
        text.setText("Thanks, Bob!");
        forum.findViewById(R.id.comment_post).performClick();
        await(() -> text.length() == 0);
        View comments = forum.findViewById(R.id.single_media_section_comment_comments);
        assertNotNull(ViewText.find(comments, "Thanks, Bob!"));

        List<Comment> said = bob.getScopeComments(scope.getId(), 0, 10);
        assertEquals(2, said.size());
        assertEquals("Thanks, Bob!", said.get(0).getText());
        assertEquals(mMe.getId(), said.get(0).getUser().getId());

        ViewText.find(comments, forum.getString(R.string.comment_activity_delete_comment)).performClick();
        await(() -> commentCount(bob, scope) == 1);
        assertEquals("Lovely boats", bob.getScopeComments(scope.getId(), 0, 10).get(0).getText());
    }
}
