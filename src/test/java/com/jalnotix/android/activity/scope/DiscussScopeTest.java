/*
 * Exercises a scope's comments on two screens: the forum activity and the scope page. Each test
 * publishes a scope as the signed-in user and has Bob post a comment through his own client. It
 * then drives the screen and reads the comments back through Bob's client, so the server's state
 * is checked and not only the views. commentCount wraps the client's checked exception in
 * IllegalStateException so that the call can sit inside the conditions passed to await.
 */
package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

        // The forum gets the scope, the signed-in user's id and showSoftKeyboard set to false, and
        // Bob's comment must appear somewhere in its window.
        Activity forum = Robolectric.buildActivity(ScopeForumActivity.class, new Intent().putExtra("Scope", scope)
                .putExtra("UserId", mMe.getId()).putExtra("showSoftKeyboard", false)).setup().get();
        await(() -> ViewText.find(forum.getWindow().getDecorView(), "Lovely boats") != null);
        assertNotNull(ViewText.find(forum.getWindow().getDecorView(), "Lovely boats"));

        EditText text = forum.findViewById(R.id.comment_text);
        text.setText("Thanks, Bob!");
        forum.findViewById(R.id.comment_post).performClick();
        // An emptied comment box is the sign the test waits for that posting has finished, and the
        // new text is then looked for inside the comments section.
        await(() -> text.length() == 0);
        View comments = forum.findViewById(R.id.single_media_section_comment_comments);
        assertNotNull(ViewText.find(comments, "Thanks, Bob!"));

        // Read through Bob's client, index 0 holds the user's new comment, so the newest comes
        // first, and the total of two counts Bob's comment as well.
        List<Comment> said = bob.getScopeComments(scope.getId(), 0, 10);
        assertEquals(2, said.size());
        assertEquals("Thanks, Bob!", said.get(0).getText());
        assertEquals(mMe.getId(), said.get(0).getUser().getId());

        // The delete control is found by its label string inside the comments view, and the
        // deletion is confirmed once the server count drops back to one with Bob's text left.
        ViewText.find(comments, forum.getString(R.string.comment_activity_delete_comment)).performClick();
        await(() -> commentCount(bob, scope) == 1);
        assertEquals("Lovely boats", bob.getScopeComments(scope.getId(), 0, 10).get(0).getText());
    }

    /** On the scope page, the comment button writes a plain comment even after a reply to Bob was begun and cancelled, and the page's own box shows what it sent. */
    @Test
    public void commentButtonAfterReplyPostsNoReply() throws Exception {
        Scope scope = publish("Harbour", "sea", 31.0, 121.0);
        PantoOperations bob = signUp("Bob");
        bob.addScopeComment(scope.getId(), "Lovely boats", -1);

        ActivityController<ScopeMineActivity> opened = Robolectric.buildActivity(ScopeMineActivity.class, new Intent()
                .putExtra("Scope", scope).putExtra("ScopeId", scope.getId())).create();
        Activity page = opened.get();
        View grid = page.findViewById(R.id.scope_mine_grid);
        // measure gets the raw values 480 and 0, which MeasureSpec reads as UNSPECIFIED mode for
        // both sides, so the grid takes its full height and layout binds every row. Views further
        // down, such as the reply control and the comment box, then exist to be found. The step is
        // rerun inside each await because rows that arrive later need a new layout.
        Runnable scrolledDown = () -> { grid.measure(480, 0); grid.layout(0, 0, 480, grid.getMeasuredHeight()); };
        scrolledDown.run(); // the first frame, drawn before the server answers
        // The controller is built with create only, so that the grid's layout can run between
        // create and start.
        opened.start().resume().visible();
        await(() -> { scrolledDown.run(); return page.findViewById(R.id.tv_reply) != null; });
        page.findViewById(R.id.tv_reply).performClick();
        // A reply to Bob is begun and its dialog cancelled, leaving the state that the comment
        // button must not carry over.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scope_cancel).performClick();

        page.findViewById(R.id.tv_to_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_comment_msg)).setText("Welcome aboard");
        dialog.findViewById(R.id.tv_scope_done).performClick();
        await(() -> commentCount(bob, scope) == 2);
        Comment plain = bob.getScopeComments(scope.getId(), 0, 10).get(0);
        assertEquals("Welcome aboard", plain.getText());
        // A null replyToUser shows that the comment sent from the comment button is plain and not
        // addressed to Bob.
        assertNull(plain.replyToUser);

        await(() -> { scrolledDown.run(); return page.findViewById(R.id.et_comment) != null; });
        ((EditText) page.findViewById(R.id.et_comment)).setText("See you at the pier"); // the page's own comment box
        // This post goes out from the box on the page, with no dialog, and its text must then show
        // up inside rv_scope_comment.
        page.findViewById(R.id.view_comment_sure).performClick();
        await(() -> { scrolledDown.run(); return ViewText.find(page.findViewById(R.id.rv_scope_comment), "See you at the pier") != null; });
        assertNotNull(ViewText.find(page.findViewById(R.id.rv_scope_comment), "See you at the pier"));
    }
}
