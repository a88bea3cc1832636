/*
 * Drives several scope screens end to end: the scope page's photo grid, scope creation, rescoping
 * a photo, the camera, the album picker and the curate screen's nearby grid. The scope helper
 * creates a public scope through mApi, publish adds images to a scope and returns its listing, and
 * open builds the extras that these screens read. until asserts its condition after await returns,
 * so a condition that is still false fails the test at that point. Outcomes are checked on the
 * server through mApi, or on the intents each screen starts or returns.
 */
package com.jalnotix.android.activity.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.camera.CameraRetakeFragment;
import com.jalnotix.android.camera.Preview;
import com.jalnotix.android.prepare.activity.ChoosePictureFromAlbumFragmentActivity;
import com.jalnotix.android.prepare.activity.MediaAddInfoActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the scope page, scope creation, re-scoping, the camera and the album picker, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyScopePhotoJobsTest extends SignedInUserOnBackend {
    /**
     * The application serves as the context for built intents, as the activity whose started
     * intents are read, and as the owner of the content resolver.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    private static void until(BooleanSupplier done) throws InterruptedException {
        await(done);
        assertTrue(done.getAsBoolean());
    }

    private Scope scope(String caption) throws Exception {
        Scope s = new Scope();
        s.setCaption(caption);
        s.setShareType(ShareType.PUBLIC);
        return mApi.createScope(s).getScope();
    }

    /**
     * Each image gets only a thumbnail path numbered by its index, so a count of 2 gives
     * public/t0.jpg and public/t1.jpg, at 60 by 60, plus membership in the given scope. The method
     * then returns the scope's images from one listing of up to 100. This overload is separate
     * from the inherited publish that takes a caption, a tag and coordinates, which the nearby
     * test uses.
     */
    private List<ImageInfo> publish(Scope into, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Image image = new Image();
            image.setMediaType(MediaType.IMAGE);
            image.setThumbnail(new MediaData("public/t" + i + ".jpg", ResolutionType.TMB, (short) 60, (short) 60));
            ScopeBase in = new ScopeBase();
            in.setId(into.getId());
            image.setScopes(Collections.singletonList(in));
            mApi.addMedia(image);
        }
        return mApi.getJalnoTix(into.getId(), new Date(), 0, 100).getImages();
    }

    // As ScopeMineActivity opens the camera or the album for its scope (MyselfScopeAndMixedActivity the scope alike)
    private Intent open(Class<?> screen, Scope s) {
        // Scope, ScopeId and ScopeName are all set, so that whichever of these extras a screen
        // reads is present.
        return new Intent(app, screen).putExtra("Scope", s).putExtra("ScopeId", s.getId()).putExtra("ScopeName", s.getCaption());
    }

    @Test
    public void scopePageShowsItsPhotos() throws Exception {
        Scope trip = scope("Trip");
        publish(trip, 2);
        Activity page = Robolectric.buildActivity(ScopeMineActivity.class, open(ScopeMineActivity.class, trip)).setup().get();
        RecyclerView grid = page.findViewById(R.id.scope_mine_grid);
        // The staggered adapter's basic item count must reach the two photos published above.
        until(() -> ((ScopeStaggeredAdapter) grid.getAdapter()).getBasicItemCount() == 2);
    }

    @Test
    public void createScope() throws Exception {
        Intent intent = new Intent(app, ScopeMineCreateFragmentActivity.class).putExtra("UserId", mMe.getId())
                .putExtra("ScopeShareType", ShareType.PUBLIC); // as MeActivity.addPublicScope
        Activity create = Robolectric.buildActivity(ScopeMineCreateFragmentActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.scope_mine_title)).setText("Lakes");
        create.findViewById(R.id.scope_create_done).performClick();
        until(create::isFinishing);
        // The created scope comes back in the result intent, and its id is used to read the
        // caption and owner from the server.
        Scope made = (Scope) shadowOf(create).getResultIntent().getSerializableExtra("Scope");
        assertEquals("Lakes", mApi.getScope(made.getId()).getCaption());
        assertEquals(mMe.getId(), mApi.getScope(made.getId()).getOwner().getId());
    }

    @Test
    public void rescopeAPhotoIntoMyScope() throws Exception {
        ImageInfo photo = publish(scope("Trip"), 1).get(0);
        long mine = scope("Best").getId();
        // RescopeCount is handed in as 3, so after one rescope the result must report 4.
        Intent intent = new Intent(app, RescopeMediaFragmentActivity.class).putExtra("MediaDetails", photo) // as SingleMediaActivity
                .putExtra("ScopeUserId", mMe.getId()).putExtra("MediaScopeId", photo.getId()).putExtra("MediaUrl", photo.getThumbnail().getUrl())
                .putExtra("RescopeCount", 3L).putExtra("RescopeMediaPosition", 0);
        Activity rescope = Robolectric.buildActivity(RescopeMediaFragmentActivity.class, intent).setup().get();
        ListView list = (ListView) rescope.findViewById(R.id.rescope_scope_list);
        // The list holds the user's two scopes, Trip and Best, in an order the test does not fix,
        // so Best's position is found by comparing ids.
        until(() -> list.getAdapter().getCount() == 2);
        int best = ((ScopeBase) list.getAdapter().getItem(0)).getId() == mine ? 0 : 1;
        // The row view is made by the adapter's getView because no layout has run, and the click
        // selects Best before rescoping.
        list.performItemClick(list.getAdapter().getView(best, null, list), best, best);
        rescope.findViewById(R.id.rescope_media_rescope).performClick();
        until(rescope::isFinishing);
        assertEquals(photo.getId(), mApi.getJalnoTix(mine, new Date(), 0, 10).getImages().get(0).getId());
        assertEquals(4, shadowOf(rescope).getResultIntent().getIntExtra("RescopeCount", 0));
    }

    @Test
    public void takePhotoAndReachTheUpload() throws Exception {
        Scope trip = scope("Trip");
        FragmentActivity camera = Robolectric.buildActivity(CameraFragmentActivity.class, open(CameraFragmentActivity.class, trip)).setup().get();
        ViewGroup frame = camera.findViewById(R.id.preview);
        // The preview is taken to be the last child of the preview frame.
        Preview preview = (Preview) frame.getChildAt(frame.getChildCount() - 1);
        preview.surfaceCreated(preview.getHolder()); // the platform's call, which Robolectric leaves out
        camera.findViewById(R.id.take_photo).performClick();
        // Taking the photo must add a second fragment, which is then checked to be the retake
        // fragment.
        until(() -> camera.getSupportFragmentManager().getFragments().size() == 2);
        Fragment retake = camera.getSupportFragmentManager().getFragments().get(1);
        assertTrue(retake instanceof CameraRetakeFragment);
        retake.getView().findViewById(R.id.camera_photo_upload).performClick();
        // The upload screen is started through the application, so its intent is read from the
        // application's shadow.
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaAddInfoActivity.class.getName(), upload.getComponent().getClassName());
        // The photo must have been written to the file named in file_path, and the trip's id must
        // carry through as ScopeId.
        assertTrue(new File(upload.getStringExtra("file_path")).exists());
        assertEquals((long) trip.getId(), upload.getLongExtra("ScopeId", 0));
    }

    @Test
    public void albumPickerListsTheDevicesPhotos() throws Exception {
        // The photos are inserted with DATE_MODIFIED of 100, 99 and 98 in order, so b is the
        // newest. RELATIVE_PATH is the parent folder plus a slash, for example DCIM/Camera/.
        String[] photos = {"DCIM/Camera/b.jpg", "DCIM/Camera/a.jpg", "Pictures/c.jpg"};
        for (int i = 0; i < photos.length; i++) { // as the camera app saves them
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.RELATIVE_PATH, new File(photos[i]).getParent() + "/");
            row.put(MediaStore.Images.Media.DISPLAY_NAME, new File(photos[i]).getName());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            row.put(MediaStore.Images.Media.DATE_MODIFIED, 100 - i);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        FragmentActivity album = Robolectric.buildActivity(ChoosePictureFromAlbumFragmentActivity.class,
                open(ChoosePictureFromAlbumFragmentActivity.class, scope("Trip"))).setup().get();
        ListView list = (ListView) album.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(3, list.getAdapter().getCount()); // all pictures, Camera, Pictures
        // Row 1 is the Camera folder, which holds b and a, and clicking it must start the upload
        // picker.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent picker = shadowOf(album).getNextStartedActivity();
        assertEquals(InScopeSelectMediaToUploadActivity.class.getName(), picker.getComponent().getClassName());
        List<String> camera = picker.getStringArrayListExtra("pathUriArray");
        assertEquals(2, camera.size());
        // The Camera paths arrive newest first, b then a, as file URIs. The patterns allow any
        // directory before DCIM and any suffix that the media store adds to a name.
        assertTrue(camera.get(0).matches("file:///.*/DCIM/Camera/b.*\\.jpg") && camera.get(1).matches("file:///.*/DCIM/Camera/a.*\\.jpg"));
        assertEquals("Trip", ((Scope) picker.getSerializableExtra("Scope")).getCaption());
    }

    /** With my scope's nearby switched on, load-more under the empty nearby grid shows there, not in my own grid, a photo Bob took at its place. */
    @Test
    public void nearbyLoadMoreFillsTheNearbyGrid() throws Exception {
        PantoOperations bob = signUp("Bob");
        Scope shore = publish(bob, "Shore", "sea", 46.5, 8.0);
        // The id of Bob's only photo in Shore is the one that the nearby grid must later show.
        long his = bob.getJalnoTix(shore.getId(), new Date(), 0, 1).getImages().get(0).getId();
        Scope lake = new Scope(null, "Lake", "", null);
        // Lake is placed at Shore's location, so Bob's photo lies near the user's scope.
        lake.setLocation(shore.getLocation());
        long mine = mApi.createScope(lake).getScope().getId();
        Activity curate = Robolectric.buildActivity(ScopeMineCuratePhotoActivity.class, open(ScopeMineCuratePhotoActivity.class, mApi.getScope(mine))).setup().get();
        GridView own = curate.findViewById(R.id.show_my_medium_result_gridview), nearby = curate.findViewById(R.id.nearby_medium_result_gridview);
        until(() -> curate.findViewById(R.id.custom_actionbar_progressBar).getVisibility() != View.VISIBLE); // both grids' first, empty pages
        curate.findViewById(R.id.scope_nearby_photo_switch).performClick();
        // Any exception counts as not yet, so Bob's add to my scope is retried until it returns
        // true.
        until(() -> { try { return bob.addMediaToScope(mine, his); } catch (Exception refused) { return false; } }); // let in once nearby is on
        curate.findViewById(R.id.nearby_medium_load_more).performClick();
        // Load more must fill the nearby grid with Bob's single photo while the user's own grid
        // stays empty.
        until(() -> nearby.getAdapter().getCount() == 1);
        assertEquals(his, (long) ((CurateMediaItem) nearby.getAdapter().getItem(0)).getMediaId());
        assertEquals(0, own.getAdapter().getCount());
    }
}
