package com.jalnotix.android.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J15: edit my photo's description, then remove the photo from its scope, from the photo screen's "more" panel. */
@RunWith(RobolectricTestRunner.class)
public class EditMyPhotoTest extends OpenedPhotoBase {

    @Test
    public void editDescriptionThenRemoveFromScope() throws Exception {
        Scope mine = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        final long photo = images(mine).get(0).getId();
        open(mine);
        Intent toEdit = follow(R.id.row_single_media_edit);
        SingleMediaEditActivity edit = Robolectric.buildActivity(SingleMediaEditActivity.class, toEdit).setup().get();

        edit.findViewById(R.id.single_media_edit_description_holder).performClick();
        Intent toDescription = shadowOf(edit).getNextStartedActivityForResult().intent;
        SingleMediaEditDescriptionActivity description = Robolectric.buildActivity(SingleMediaEditDescriptionActivity.class, toDescription).setup().get();
        ((EditText) description.findViewById(R.id.single_media_edit_description)).setText("Golden hour");
        description.findViewById(R.id.single_media_edit_description_save).performClick();
        await(description::isFinishing);
        assertEquals("Golden hour", mApi.getImage(photo).getDescription());
        shadowOf(edit).receiveResult(toDescription, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
        assertEquals("Golden hour", ((TextView) edit.findViewById(R.id.single_media_edit_description)).getText().toString());

        edit.findViewById(R.id.single_media_edit_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        assertTrue(edit.isFinishing());
        await(() -> images(mine).isEmpty());
        assertTrue(images(mine).isEmpty());
        shadowOf(mScreen).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(0, mList.getAdapter().getCount());
    }

    @Test
    public void photoWithoutTagsOpensItsEditScreen() throws Exception {
        Scope mine = publish(mApi, "Dawn", "sea", 31.2, 121.5);
        ImageInfo untagged = images(mine).get(0);
        mApi.removeMediaFromScope(mine.getId(), untagged.getId());
        untagged.setTags(null);
        untagged.setDescription("Morning mist");
        mApi.addMedia(untagged);
        open(mine);
        SingleMediaEditActivity edit = Robolectric.buildActivity(SingleMediaEditActivity.class, follow(R.id.row_single_media_edit)).setup().get();
        assertEquals("Morning mist", ((TextView) edit.findViewById(R.id.single_media_edit_description)).getText().toString());
    }
}
