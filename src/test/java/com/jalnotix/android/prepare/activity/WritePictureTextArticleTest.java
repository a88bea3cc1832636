/*
 * Follows one picture-text article from its start to an edit. A picture chosen in the media picker
 * opens the editor, which gets a title and a text row through child screens whose results the test
 * hands back by hand. Backing out with the positive answer keeps a draft, which is reopened from
 * the drafts list and published. The backend must then hold one MIXED scope with the caption, the
 * description and two items, and the local draft table must be empty. The published page's web
 * view must add its "scope" bridge only for the app's own article link, and an edit from that page
 * must change the title while keeping both items.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.prepare.fragment.PictureTextWebShowFragment;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** J17: a picture-text article is started from an album photo, kept as a draft, reopened from "my drafts", published, and edited from its page, whose links to other sites get no app bridge. */
@RunWith(RobolectricTestRunner.class)
public class WritePictureTextArticleTest extends SignedInUserOnBackend {

    @Test
    public void draftIsKeptThenPublishedAsMixedScope() throws Exception {
        DeviceAlbum.add("lake.jpg");
        // The finish_to_text extra makes the picker go on to the article editor after the choice.
        Activity select = Robolectric.buildActivity(InScopeSelectMediaToUploadActivity.class,
                new Intent().putExtra("finish_to_text", true)).setup().visible().get();
        RecyclerView grid = select.findViewById(R.id.upload_media_staggeredGridView);
        // The grid adds rows only once it is measured and laid out, so each poll does both before
        // counting.
        await(() -> { grid.measure(480, 800); grid.layout(0, 0, 480, 800); return grid.getChildCount() > 0; });
        // Tapping the checkmark of the first row selects that picture.
        grid.getChildAt(0).findViewById(R.id.camera_roll_select_blue_checkmark).performClick();
        select.findViewById(R.id.tv_next).performClick();
        Activity editor = Robolectric.buildActivity(PictureTextEditFragmentActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        // Runs the main-thread tasks the editor queued while it loaded.
        ShadowLooper.idleMainLooper();

        setTitle(editor, "My trip");
        ListView rows = editor.findViewById(R.id.lv_picture);
        // Row 1 is built straight from the adapter, so it need not be laid out, and its add-text
        // button starts the text screen.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.iv_add_text).performClick();
        Intent askText = shadowOf(editor).getNextStartedActivity();
        EditCustomTextActivity textScreen = Robolectric.buildActivity(EditCustomTextActivity.class, askText).setup().get();
        ((EditText) textScreen.findViewById(R.id.et_text)).setText("We walked to the lake.");
        textScreen.findViewById(R.id.tv_complete).performClick();
        // The text screen's result is handed to the editor by hand, the same way as the title.
        shadowOf(editor).receiveResult(askText, shadowOf(textScreen).getResultCode(), shadowOf(textScreen).getResultIntent());

        editor.findViewById(R.id.iv_back).performClick();
        // The positive button of the exit dialog keeps the draft, after which the editor must be
        // finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        // The extras ask for this user's draft list.
        Activity drafts = Robolectric.buildActivity(MyselfScopeAndMixedActivity.class, new Intent()
                .putExtra("TypeToShow", "DRAFT").putExtra("UserId", mMe.getId()).putExtra("MixNumber", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        ViewText.click(drafts.getWindow().getDecorView(), "My trip");
        Activity reopened = Robolectric.buildActivity(PictureTextEditFragmentActivity.class,
                shadowOf(drafts).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        reopened.findViewById(R.id.tv_publish).performClick();
        await(reopened::isFinishing);

        List<Scope> mine = mApi.getScopes(mMe.getId(), null, 0, 10).getScopes();
        // Exactly one scope exists, so the draft did not add a second one.
        assertEquals(1, mine.size());
        assertEquals("MIXED", mine.get(0).contentType);
        assertEquals("My trip", mine.get(0).getCaption());
        assertEquals("We walked to the lake.", mine.get(0).getDescription());
        // The two items are the picture and the text row.
        assertEquals(2, mine.get(0).imageList.size());
        // Publishing removes the draft from the local database.
        assertEquals(0, DbManager.getInstance(editor).getInfoList(mMe.getId()).getCount());

        // the published article, edited from its page: a new title, its picture and text kept
        Activity page = Robolectric.buildActivity(ScopeMineActivity.class, new Intent().putExtra("Scope", mine.get(0))).setup().get();
        await(() -> page.findViewById(R.id.iv_mixed_like) != null && page.findViewById(R.id.iv_mixed_like).getVisibility() == View.GONE); // loaded, as its owner's
        android.webkit.WebView body = page.findViewById(R.id.wv_show);
        // Calling the client directly with each URL shows which loads add the bridge: none after
        // the outside link, and one after a link built from Pre_Domain and the scope id.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://elsewhere.example/"); // a link to another site
        assertNull(shadowOf(body).getJavascriptInterface("scope"));
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, PictureTextWebShowFragment.Pre_Domain + mine.get(0).getId());
        assertNotNull(shadowOf(body).getJavascriptInterface("scope"));
        page.findViewById(R.id.iv_mixed_edit).performClick();
        Activity edit = Robolectric.buildActivity(PictureTextEditFragmentActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        setTitle(edit, "Our trip");
        edit.findViewById(R.id.tv_publish).performClick();
        await(edit::isFinishing);

        Scope edited = mApi.getScopes(mMe.getId(), null, 0, 10).getScopes().get(0);
        assertEquals("Our trip", edited.getCaption());
        assertEquals(2, edited.imageList.size());
        assertEquals("We walked to the lake.", edited.imageList.get(1).text.text);
        assertEquals(mine.get(0).imageList.get(0).getId(), edited.imageList.get(0).getId()); // the same picture item
        // The picture item still holds two media entries after the edit.
        assertEquals(2, edited.imageList.get(0).image.mediaData.size());
    }

    /** Types the title into EditTextActivity, opened from the editor's title. */
    private static void setTitle(Activity editor, String title) {
        // The title view starts the title screen, whose intent is read from the editor's queue.
        editor.findViewById(R.id.tv_title).performClick();
        Intent askTitle = shadowOf(editor).getNextStartedActivity();
        Activity titleScreen = Robolectric.buildActivity(EditTextActivity.class, askTitle).setup().get();
        ((EditText) titleScreen.findViewById(R.id.et_text)).setText(title);
        titleScreen.findViewById(R.id.tv_complete).performClick();
        // Robolectric does not pass results between activities built separately, so the title
        // screen's result code and intent are handed to the editor here.
        shadowOf(editor).receiveResult(askTitle, shadowOf(titleScreen).getResultCode(), shadowOf(titleScreen).getResultIntent());
    }
}
