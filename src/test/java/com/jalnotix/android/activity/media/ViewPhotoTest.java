/*
 * Drives two screens with photos published on the backend: the scope photo screen opened by
 * OpenedPhotoBase and the pager screen MySingleMediaActivity. Row actions act on the views first
 * and are then confirmed on the backend, as with likes and deletions, or by a toast, as with the
 * report. Other tests check three more things. A video plays inside its row until the screen
 * pauses. Rows paged one at a time keep the opened photo in view as earlier pages arrive. After a
 * deletion, the remaining photo still opens full screen on a single tap.
 */
package com.jalnotix.android.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.shared.dto.Image;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ResolutionType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J10: view a photo, like and unlike it, download it, copy its link, delete it when it is mine, and open the others full screen after. */
@RunWith(RobolectricTestRunner.class)
public class ViewPhotoTest extends OpenedPhotoBase {

    @Test
    public void likeDownloadCopyLinkAndDeleteMyPhotoOpenedFromItsScope() throws Exception {
        // Saving goes through DownloadManager, so external storage is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Scope scope = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        ImageInfo photo = images(scope).get(0);
        open(scope);

        // The like toggles: this tap likes and the second one below unlikes, each confirmed on the
        // backend.
        row(R.id.row_single_media_like).performClick();
        await(() -> liked(photo.getId()));
        assertTrue(liked(photo.getId()));
        assertEquals("1", ((TextView) row(R.id.row_single_media_like_count)).getText().toString());
        row(R.id.row_single_media_like).performClick();
        await(() -> !liked(photo.getId()));
        assertFalse(liked(photo.getId()));

        // The more panel is opened again before each of its actions.
        row(R.id.row_single_media_more).performClick();
        row(R.id.row_single_media_save).performClick();
        DownloadManager downloads = (DownloadManager) mScreen.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first download request must fetch the photo's retina version.
        assertEquals(photo.getRetina().getUrl(), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        row(R.id.row_single_media_more).performClick();
        row(R.id.row_single_media_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) mScreen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is that same retina URL.
        assertEquals(photo.getRetina().getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(R.id.row_single_media_more).performClick();
        // Delete is offered because the photo belongs to the signed-in user.
        assertEquals(View.VISIBLE, row(R.id.row_single_media_delete).getVisibility());
        row(R.id.row_single_media_delete).performClick();
        // The row leaves the list at once, before the backend removal that is awaited below.
        assertEquals(0, mList.getAdapter().getCount());
        await(() -> images(scope).isEmpty());
        assertTrue(images(scope).isEmpty());
    }

    /** The pager the feed opens offers another's photo for reporting (J13) only, and my own for deletion. */
    @Test
    public void feedPagerReportsOthersPhotoAndDeletesMine() throws Exception {
        // Bob's photo comes first in the pager list and mine second.
        Scope his = publish(signUp("Bob"), "Harbour", "sea", 31.2, 121.5), mine = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        ArrayList<ImageInfo> photos = new ArrayList<ImageInfo>(images(his));
        photos.addAll(images(mine));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySingleMediaActivity.class);
        // Opened as from the feed, with the first photo's id as the search id.
        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
        intent.putExtra("MediaSearchId", photos.get(0).getId());
        intent.putExtra("Position", 0);
        intent.putExtra("MediaDetailsSerialized", photos);
        MySingleMediaActivity screen = Robolectric.buildActivity(MySingleMediaActivity.class, intent).setup().get();

        screen.findViewById(R.id.singlemedia_iv_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Bob's photo gets no delete action.
        assertNull(menu.getContentView().findViewById(R.id.bt_more_action_delete));
        menu.getContentView().findViewById(R.id.bt_more_action_reporte).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        // The toast uses its own view, so its text is read from the view's first child.
        assertEquals(screen.getString(R.string.have_report), ((TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());

        // Pages to my photo at index 1.
        screen.<android.support.v4.view.ViewPager>findViewById(R.id.vp_singlemedia).setCurrentItem(1);
        screen.findViewById(R.id.singlemedia_iv_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bt_more_action_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        // The page counter drops to "/1", one photo left of the two.
        assertEquals("/1", ((TextView) screen.findViewById(R.id.tv_scope_mine_pagesize)).getText().toString());
        await(() -> images(mine).isEmpty());
        assertTrue(images(mine).isEmpty());
        // Bob's photo is left in place.
        assertEquals(1, images(his).size());
    }

    /** A video row plays its video in the row; leaving the screen stops it and the row is idle again. */
    @Test
    public void videoRowPlaysInTheListUntilTheScreenPauses() throws Exception {
        Scope scope = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        // The clip has a thumbnail and an MP4 at VGA size, and it is added to the scope the same
        // way as a photo.
        Image clip = new Image(null, MediaType.VIDEO, "Waves", null, new Date(), 5, null,
                new MediaData("public/waves.jpg", ResolutionType.TMB, (short) 8, (short) 8),
                new MediaData("public/waves.mp4", ResolutionType.VGA, (short) 64, (short) 48), null, null);
        clip.setScopes(Collections.<ScopeBase>singletonList(scope));
        mApi.addMedia(clip);
        open(scope);
        SingleMediaListViewAdapter adapter = (SingleMediaListViewAdapter) mList.getAdapter();
        // The scope now holds the published photo and the clip, so the clip's row is 0 if it comes
        // first and 1 otherwise.
        int video = adapter.getItem(0).getMediaType() == MediaType.VIDEO ? 0 : 1;
        // populateItems creates the row views so the play button can be found.
        shadowOf(mList).populateItems();
        mList.getChildAt(video).findViewById(R.id.row_single_media_play).performClick();

        assertEquals(video, adapter.getCurrentPlayPosition());
        // The rows are populated again after play, so the row's video container is the current
        // one.
        shadowOf(mList).populateItems();
        assertEquals(mList.getChildAt(video).findViewById(R.id.row_single_media_video), adapter.getCurrentVideoView().getParent());
        assertEquals(270, adapter.getCurrentVideoView().getRotation(), 0);
        // Pausing the activity must stop playback and clear the adapter's video state.
        mController.pause();
        assertEquals(-1, adapter.getCurrentPlayPosition());
        assertNull(adapter.getCurrentVideoView());
    }

    /** Opened on a scope's third photo, paged by one, the list keeps that photo shown as both earlier pages are put at its head. */
    @Test
    public void photoOpenedFromALaterPageStaysShownAsEarlierPagesArrive() throws Exception {
        Scope scope = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        // With these two, the scope holds three photos.
        addPhoto(scope, "Dawn");
        addPhoto(scope, "Noon");
        List<ImageInfo> photos = images(scope);
        // Only the third photo is passed, at index 2, with a page size of one and pages 0 and 1
        // not loaded, so each earlier page adds one photo at the head.
        Intent intent = intent(scope).putExtra("MediaDetailsSerialized", new ArrayList<ImageInfo>(photos.subList(2, 3)))
                .putExtra("MediaDetailsPageSize", 1).putExtra("MediaDetailsLoadedPage", 2).putExtra("MediaDetailsCurrentPage", 2);
        mList = Robolectric.buildActivity(SingleMediaActivity.class, intent).setup().get().findViewById(R.id.single_media_listview);
        SingleMediaListViewAdapter adapter = (SingleMediaListViewAdapter) mList.getAdapter();

        // A count of 2 means one earlier page has arrived, and waiting for layout lets the first
        // visible position settle.
        await(() -> adapter.getCount() == 2 && !mList.isLayoutRequested());
        assertEquals(photos.get(2).getId(), adapter.getItem(mList.getFirstVisiblePosition()).getId());
        // Scrolling up past the head asks for the remaining earlier page.
        mList.scrollListBy(-10);
        await(() -> adapter.getCount() == 3 && !mList.isLayoutRequested());
        // With all three loaded, the third photo must still be the first visible one.
        assertEquals(photos.get(2).getId(), adapter.getItem(mList.getFirstVisiblePosition()).getId());
    }

    /** After I delete one of my two photos, a tap on the other opens it full screen. */
    @Test
    public void otherPhotoOpensFullScreenAfterADelete() throws Exception {
        Scope scope = publish(mApi, "Sunset", "sea", 31.2, 121.5);
        addPhoto(scope, "Dawn");
        open(scope);
        row(R.id.row_single_media_more).performClick();
        // Deleting the first row leaves the other photo in row 0, which the next line picks.
        row(R.id.row_single_media_delete).performClick();
        View picture = row(R.id.row_single_media_picture);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the wait for a second tap
        // Large mode being shown means the single tap opened the photo full screen.
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.vp_large_mode).getVisibility());
    }

    /**
     * Adds a photo with a TMB thumbnail and an RTN version to the given scope.
     */
    private void addPhoto(Scope scope, String caption) throws Exception {
        Image photo = new Image(null, MediaType.IMAGE, caption, null, new Date(), 5, null,
                new MediaData("public/" + caption + ".jpg", ResolutionType.TMB, (short) 8, (short) 8),
                new MediaData("public/" + caption + "_r.jpg", ResolutionType.RTN, (short) 64, (short) 64), null, null);
        photo.setScopes(Collections.<ScopeBase>singletonList(scope));
        mApi.addMedia(photo);
    }

    /**
     * Reads the signed-in user's like state for the photo from the backend; errors become
     * unchecked so the call fits inside await lambdas.
     */
    private boolean liked(long id) {
        try {
            return mApi.getImage(id).getStats().isLiked();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
