/*
 * Opens the comments for a photo that another user published, with one comment already on it.
 * After each action it compares the list on screen with the server's comments, read through
 * comments(). It posts a comment, deletes it through the row's menu, and finally checks that
 * leaving with back returns the remaining count as the "CommentCount" result.
 */
package com.jalnotix.android.activity.comment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.OpenedPhotoBase;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J11: comment on someone's photo under the comments already there, then delete my comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentOnPhotoTest extends OpenedPhotoBase {

    @Test
    public void commentThenDeleteMyComment() throws Exception {
        PantoOperations bob = signUp("Bob");
        Scope scope = publish(bob, "Harbour", "sea", 31.2, 121.5);
        final long photo = images(scope).get(0).getId();
        bob.comment(photo, "First!", -1);
        open(scope);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, follow(R.id.row_single_media_comment)).setup().get();
        ListView list = screen.findViewById(R.id.single_media_section_comment_comments);
        // await gives up after about 10 s without failing, so each wait is followed by an
        // assertion that fails explicitly.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.comment_text)).setText("Nice light");
        screen.findViewById(R.id.comment_post).performClick();
        await(() -> comments(photo).size() == 2);
        // The test expects the server to return the newest comment first, so index 0 is the one
        // just posted.
        assertEquals("Nice light", comments(photo).get(0).getText());
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // populateItems lays out the adapter's rows as real children, so getChildAt can reach
        // them.
        shadowOf(list).populateItems();
        // Row 1 is the comment just posted: after deleting through it, only "First!" remains. The
        // row's first child holds the menu.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals(screen.getString(R.string.comment_activity_delete_comment), ((TextView) menu.getChildAt(1)).getText());
        // The menu label is checked before clicking so that a click on the wrong child does not
        // pass unnoticed.
        menu.getChildAt(1).performClick();
        await(() -> comments(photo).size() == 1);
        assertEquals("First!", comments(photo).get(0).getText());
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());

        screen.onBackPressed();
        // The default -1 makes a missing extra fail rather than read as zero comments.
        assertEquals(1L, shadowOf(screen).getResultIntent().getLongExtra("CommentCount", -1));
    }

    /**
     * Exceptions are rethrown unchecked so the method can be called inside the BooleanSupplier
     * lambdas given to await. Up to 50 comments from page 0 are enough here.
     */
    private List<Comment> comments(long photo) {
        try {
            return mApi.getImageComments(photo, 0, 50);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
