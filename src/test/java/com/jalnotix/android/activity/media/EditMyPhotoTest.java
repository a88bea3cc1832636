/*
 * Edits a photo's description through the edit screen and its separate description screen. Each
 * screen is built by hand from the intent the previous one started, and its result is passed back
 * through Robolectric. The first test saves a description, checks it on the backend and on the
 * edit screen, then deletes the photo and checks that the scope page's list empties. The second
 * starts from MySingleMediaActivity and checks that the new description is shown and returned
 * under NewScope. The third opens the edit screen for a photo that was re-added with no tags.
 */
package com.jalnotix.android.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J15: edit my photo's description, then remove the photo from its scope, from the photo screen's "more" panel. */
@RunWith(RobolectricTestRunner.class)
public class EditMyPhotoTest extends OpenedPhotoBase {

    @Test
    public void editDescriptionThenRemoveFromScope() throws Exception {
        Scope mine = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        // The newly published scope holds one photo, and its id is kept for the backend checks.
        final long photo = images(mine).get(0).getId();
        open(mine);
        Intent toEdit = follow(R.id.row_single_media_edit);
        SingleMediaEditActivity edit = Robolectric.buildActivity(SingleMediaEditActivity.class, toEdit).setup().get();

        describe(edit, "Golden hour");
        // Read from the backend, so describe must already have saved it.
        assertEquals("Golden hour", mApi.getImage(photo).getDescription());
        assertEquals("Golden hour", ((TextView) edit.findViewById(R.id.single_media_edit_description)).getText().toString());

        edit.findViewById(R.id.single_media_edit_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        // Confirming the delete finishes the edit screen at once, while the backend removal is
        // awaited after.
        assertTrue(edit.isFinishing());
        await(() -> images(mine).isEmpty());
        assertTrue(images(mine).isEmpty());
        // Robolectric does not deliver results by itself, so the edit screen's result is handed to
        // the photo screen, which then drops the row.
        shadowOf(mScreen).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(0, mList.getAdapter().getCount());
    }

    @Test
    public void descriptionEditedFromTheSearchedPhotoScreenIsShownAndReturned() throws Exception {
        Scope mine = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySingleMediaActivity.class);
        intent.putExtra("Scope", mine);
        intent.putExtra("Position", 0);
        intent.putExtra("MediaDetailsSerialized", new ArrayList<ImageInfo>(images(mine)));
        MySingleMediaActivity photo = Robolectric.buildActivity(MySingleMediaActivity.class, intent).setup().visible().get();
        photo.findViewById(R.id.singlemedia_iv_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_more_action_edit).performClick();
        Intent toEdit = shadowOf(photo).getNextStartedActivityForResult().intent;
        SingleMediaEditActivity edit = Robolectric.buildActivity(SingleMediaEditActivity.class, toEdit).setup().get();
        describe(edit, "Golden hour");
        // Leaving with back sets the result that carries the new description.
        edit.onBackPressed();

        shadowOf(photo).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Golden hour", ((TextView) photo.findViewById(R.id.tv_description)).getText().toString());
        // Back on the photo screen sets its own result, whose NewScope list must hold the edited
        // photo.
        photo.onBackPressed();
        assertEquals("Golden hour", ((List<ImageInfo>) shadowOf(photo).getResultIntent().getSerializableExtra("NewScope")).get(0).getDescription());
    }

    /** Types the description on its own screen, saves it and hands the result back to the edit screen. */
    private void describe(SingleMediaEditActivity edit, String text) throws InterruptedException {
        edit.findViewById(R.id.single_media_edit_description_holder).performClick();
        Intent toDescription = shadowOf(edit).getNextStartedActivityForResult().intent;
        SingleMediaEditDescriptionActivity description = Robolectric.buildActivity(SingleMediaEditDescriptionActivity.class, toDescription).setup().get();
        ((EditText) description.findViewById(R.id.single_media_edit_description)).setText(text);
        description.findViewById(R.id.single_media_edit_description_save).performClick();
        // Saving finishes the description screen, so this waits for that before its result is
        // read.
        await(description::isFinishing);
        // Passing the result back is what updates the edit screen's description text.
        shadowOf(edit).receiveResult(toDescription, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
    }

    @Test
    public void photoWithoutTagsOpensItsEditScreen() throws Exception {
        Scope mine = publish(mApi, "Dawn", "sea", 31.2, 121.5);
        ImageInfo untagged = images(mine).get(0);
        // The photo is removed from the scope and then added again with null tags and a new
        // description.
        mApi.removeMediaFromScope(mine.getId(), untagged.getId());
        untagged.setTags(null);
        untagged.setDescription("Morning mist");
        mApi.addMedia(untagged);
        open(mine);
        // follow keeps tapping until the edit row starts a screen, so a photo without tags must
        // still open it with its description.
        SingleMediaEditActivity edit = Robolectric.buildActivity(SingleMediaEditActivity.class, follow(R.id.row_single_media_edit)).setup().get();
        assertEquals("Morning mist", ((TextView) edit.findViewById(R.id.single_media_edit_description)).getText().toString());
    }
}
