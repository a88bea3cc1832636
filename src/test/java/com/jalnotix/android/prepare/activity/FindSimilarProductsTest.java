/*
 * Seeds the backend with two products owned by another account, a red and a blue JPEG, each linked
 * to a shop page, and puts one picture in the device album. The test then walks the Shopping tab's
 * picture search. The result list is polled until a given caption sits on its first row, once for
 * the album picture and once after searching again from the second result. Opening the first
 * result shows a pager of products. The page whose left edge matches the pager's scroll offset is
 * taken as the one shown, and its buy button must open that product's shop link.
 */
package com.jalnotix.android.prepare.activity;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.fragment.MailFragment;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** J28: from the Shopping tab, a picture from the device album is searched for similar products, the most alike first; searching again from a
 * product and opening the first one offers that product's shop. */
@RunWith(RobolectricTestRunner.class)
public class FindSimilarProductsTest extends SignedInUserOnBackend {

    @Test
    public void listsTheMostAlikeProductFirst() throws Exception {
        // The products belong to a separate account, not to the signed-in user.
        PantoOperations shop = signUp("Shop");
        photo(shop, "Tomato", Color.RED);
        photo(shop, "Jeans", Color.BLUE);
        DeviceAlbum.add("mine.jpg");

        Field shopTab = MailFragment.class.getDeclaredField("mMailFragment"); // the tab is kept in a static: as in a new process
        shopTab.setAccessible(true);
        // Setting the static field to null makes the tab create its fragment again for this
        // activity instead of reusing one.
        shopTab.set(null, null);
        TabMainActivity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        tab.findViewById(R.id.rb_notification).performClick();
        await(() -> tab.findViewById(R.id.iv_choose_photo) != null);
        tab.findViewById(R.id.iv_choose_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action1).performClick();
        // The picker's intent is read from the application's queue of started activities.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MailChoosePictureActivity album = Robolectric.buildActivity(MailChoosePictureActivity.class, pick).setup().visible().get();
        GridView pictures = album.findViewById(R.id.gv_mail_choose_picture);
        shadowOf(pictures).performItemClick(0);
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GetSimilarListActivity similar = Robolectric.buildActivity(GetSimilarListActivity.class, search).setup().visible().get();
        RecyclerView found = similar.findViewById(R.id.rv_similar_show);
        // For the album picture, Jeans must be the first row.
        await(() -> first(found, "Jeans"));
        // Both products come back, so the list holds exactly 2 items.
        assertEquals(2, found.getAdapter().getItemCount());

        // The new search replaces the list's contents, so the same RecyclerView is polled again
        // for the new order.
        found.getLayoutManager().findViewByPosition(1).findViewById(R.id.item_iv_research).performClick(); // products like the tomato
        await(() -> first(found, "Tomato"));
        assertTrue(first(found, "Tomato"));
        found.getLayoutManager().findViewByPosition(0).performClick();
        ViewPager pages = similar.findViewById(R.id.vp_similar_show);
        pages.measure(480, 800);
        pages.layout(0, 0, 480, 800);
        View shown = null;
        // ViewPager keeps neighbouring pages as children, so the page whose left edge equals
        // scrollX is the one shown; if none matched, shown stays null and the click below throws.
        for (int i = 0; i < pages.getChildCount(); i++)
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) shown = pages.getChildAt(i);
        shown.findViewById(R.id.iv_buy).performClick();
        // The started activity's data is the source link that photo set on the product.
        assertEquals("https://shop.example/Tomato", shadowOf(similar).getNextStartedActivity().getDataString());
    }

    /**
     * The list is measured and laid out on every call, because rows are bound only after layout;
     * 2000 pixels of height leave room for both rows. It returns false while row 0 does not exist
     * yet.
     */
    private static boolean first(RecyclerView found, String caption) {
        found.measure(0, 0);
        found.layout(0, 0, 480, 2000);
        View row = found.getLayoutManager().findViewByPosition(0);
        return row != null && find(row, caption) != null;
    }

    /**
     * Builds a 40x30 bitmap of one colour, compresses it to JPEG at quality 90 and uploads the
     * same bytes under two keys before publishing. The first entry of getMyPhotos(0, 1) is then
     * taken as the product, given the shop link and saved with updateMedia.
     */
    private static void photo(PantoOperations user, String caption, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (String key : new String[]{caption + ".jpg", caption + "_r.jpg"}) // its thumbnail and retina
            new UploadManager().putSync(jpeg.toByteArray(), key, user.getQiNiuToken().qiniuPublicToken, null, null);
        publish(user, caption, "shop", 30.0, 120.0);
        ImageInfo product = user.getMyPhotos(0, 1).get(0);
        product.setSourceMediaLink("https://shop.example/" + caption);
        user.updateMedia(product);
    }
}
