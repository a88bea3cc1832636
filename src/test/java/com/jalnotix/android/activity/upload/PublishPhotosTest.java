/*
 * Runs the photo-publishing flow screen by screen: each screen's click records an intent, and next
 * checks its target and builds the following activity from it. The first test goes select,
 * preview, add-info, then scope picker; the second starts from the tab screen's centre button,
 * creates a new scope in the picker, then selects and describes the photo. Both end in uploaded,
 * which runs the started UploadMediaService and polls the backend until my one photo appears, then
 * described checks its description and tags. firstCell forces a layout because the grid creates no
 * rows until it is measured and laid out.
 */
package com.jalnotix.android.activity.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.activity.scope.ScopeMineCreateFragmentActivity;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.prepare.activity.PictureEditInfoFragmentActivity;
import com.jalnotix.android.prepare.activity.PreviewActivity;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** J16: pick a photo, preview and tick it, add a description and tags, choose my scope; the upload puts it there. */
@RunWith(RobolectricTestRunner.class)
public class PublishPhotosTest extends SignedInUserOnBackend {

    @Test(timeout = 90000)
    public void photoIsPublishedIntoTheChosenScope() throws Exception {
        // Created through the backend first, so the picker can list it and its returned id can be
        // compared later.
        Scope trip = new Scope(null, "Trip", "Trip", null);
        trip.setShareType(ShareType.PUBLIC);
        trip = mApi.createScope(trip).getScope();
        DeviceAlbum.add("sea.jpg");

        // only_picture_text is passed as true, as in the flow this test reproduces.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InScopeSelectMediaToUploadActivity.class).putExtra("only_picture_text", true);
        Activity select = Robolectric.buildActivity(InScopeSelectMediaToUploadActivity.class, intent).setup().visible().get();
        firstCell(select).performClick();

        Activity preview = next(select, PreviewActivity.class);
        // Ticks the previewed photo; without it next has nothing selected to carry on.
        preview.findViewById(R.id.iv_photo_detail_unchecke).performClick();
        preview.findViewById(R.id.tv_next).performClick();

        Activity info = next(preview, PictureEditInfoFragmentActivity.class);
        describe(info);

        Activity picker = next(info, RescopeMediaFragmentActivity.class);
        ListView scopes = picker.findViewById(R.id.rescope_scope_list);
        // The picker should list exactly one scope, the Trip created above.
        await(() -> scopes.getAdapter().getCount() == 1);
        scopes.performItemClick(scopes.getAdapter().getView(0, null, scopes), 0, 0);
        picker.findViewById(R.id.rescope_media_rescope).performClick();
        described(uploaded(trip));
    }

    /** The centre button's "atlas": a new user creates the scope in the picker first, and the add-info screen then uploads at once. */
    @Test(timeout = 90000)
    public void centreButtonChoosesTheScopeFirst() throws Exception {
        DeviceAlbum.add("sea.jpg");
        TabMainActivity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        tab.findViewById(R.id.iv_publish).performClick();
        // The centre button shows a dialog whose atlas entry opens the scope picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_atlas).performClick();
        Activity picker = next(tab, RescopeMediaFragmentActivity.class);
        picker.findViewById(R.id.tv_new_scope).performClick();
        Activity create = next(picker, ScopeMineCreateFragmentActivity.class);
        ((EditText) create.findViewById(R.id.scope_mine_title)).setText("Trip");
        create.findViewById(R.id.scope_create_done).performClick();
        // The create screen finishes once the new scope is saved.
        await(create::isFinishing);
        // Robolectric does not pass results between separately built activities, so the create
        // screen's result is handed to the picker by hand.
        shadowOf(picker).receiveResult(create.getIntent(), Activity.RESULT_OK, shadowOf(create).getResultIntent());
        picker.findViewById(R.id.rescope_media_rescope).performClick();

        // After choosing the scope, the picker opens media selection.
        Activity select = next(picker, InScopeSelectMediaToUploadActivity.class);
        // Ticks the cell's checkmark rather than opening the preview.
        firstCell(select).findViewById(R.id.camera_roll_select_blue_checkmark).performClick();
        select.findViewById(R.id.tv_next).performClick();
        Activity info = next(select, PictureEditInfoFragmentActivity.class);
        describe(info);
        // The scope to check against is the one the create screen returned under the extra
        // "Scope".
        described(uploaded((Scope) shadowOf(create).getResultIntent().getSerializableExtra("Scope")));
    }

    /** A description, and a tag added to the suggested one. */
    private static void describe(Activity info) {
        ((EditText) info.findViewById(R.id.et_description)).setText("Evening sea");
        ((FlowLayout) info.findViewById(R.id.flow_tags)).getChildAt(0).performClick();
        // The tag row ends with an editable field; the new tag is typed into that last child.
        ViewGroup tags = info.findViewById(R.id.view_flow);
        ((EditText) tags.getChildAt(tags.getChildCount() - 1)).setText("waves");
        info.findViewById(R.id.tv_next).performClick();
    }

    private static void described(ImageInfo photo) {
        assertEquals("Evening sea", photo.getDescription());
        assertTrue(photo.getTags().stream().anyMatch(t -> "waves".equals(t.getText())));
    }

    /**
     * Measures and lays the grid out at 480x800 on each poll, because the RecyclerView only
     * creates children during layout.
     */
    private static android.view.View firstCell(Activity select) throws Exception {
        RecyclerView grid = select.findViewById(R.id.upload_media_staggeredGridView);
        await(() -> { grid.measure(480, 800); grid.layout(0, 0, 480, 800); return grid.getChildCount() > 0; });
        return grid.getChildAt(0);
    }

    /** Runs the upload the screens started; returns my one photo, checked to be in the scope and to load from the stand-in. */
    private ImageInfo uploaded(Scope scope) throws Exception {
        // Taken from the application's shadow, which records a service started by any screen.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadMediaService.class, upload).create().startCommand(0, 1);
        await(() -> photos().size() == 1);
        ImageInfo photo = photos().get(0);
        // The photo's first scope must be the chosen one.
        assertEquals(scope.getId(), photo.getScopes().get(0).getId());
        try (InputStream in = new URL(photo.getRetina().getUrl()).openStream()) {
            // JPEG data begins with the byte 0xFF, so reading it shows the retina URL serves the
            // stored picture.
            assertEquals(0xFF, in.read());
        }
        return photo;
    }

    /**
     * Fails when the screen started something other than the expected activity, then builds that
     * activity through resume with its window shown.
     */
    private static Activity next(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /**
     * The first 10 of my photos; failures are rethrown unchecked so await lambdas can call it.
     */
    private List<ImageInfo> photos() {
        try {
            return mApi.getMyPhotos(0, 10);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
