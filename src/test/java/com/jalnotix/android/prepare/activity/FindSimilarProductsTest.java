package com.jalnotix.android.prepare.activity;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.fragment.MailFragment;
import com.jalnotix.client.PantoOperations;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** J28: from the Shopping tab, a picture from the device album is searched for similar products; the most alike published photo comes first. */
@RunWith(RobolectricTestRunner.class)
public class FindSimilarProductsTest extends SignedInUserOnBackend {

    @Test
    public void listsTheMostAlikePhotoFirst() throws Exception {
        PantoOperations shop = signUp("Shop");
        photo(shop, "Tomato", Color.RED);
        photo(shop, "Jeans", Color.BLUE);
        DeviceAlbum.add("mine.jpg");

        Field shopTab = MailFragment.class.getDeclaredField("mMailFragment"); // the tab is kept in a static: as in a new process
        shopTab.setAccessible(true);
        shopTab.set(null, null);
        TabMainActivity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        tab.findViewById(R.id.rb_notification).performClick();
        await(() -> tab.findViewById(R.id.iv_choose_photo) != null);
        tab.findViewById(R.id.iv_choose_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action1).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MailChoosePictureActivity album = Robolectric.buildActivity(MailChoosePictureActivity.class, pick).setup().visible().get();
        GridView pictures = album.findViewById(R.id.gv_mail_choose_picture);
        shadowOf(pictures).performItemClick(0);
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GetSimilarListActivity similar = Robolectric.buildActivity(GetSimilarListActivity.class, search).setup().visible().get();
        RecyclerView found = similar.findViewById(R.id.rv_similar_show);
        await(() -> found.getAdapter().getItemCount() == 2);
        assertEquals(2, found.getAdapter().getItemCount());
        found.measure(0, 0);
        found.layout(0, 0, 480, 2000);
        assertNotNull(find(found.getLayoutManager().findViewByPosition(0), "Jeans"));
    }

    private static void photo(PantoOperations user, String caption, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new UploadManager().putSync(jpeg.toByteArray(), caption + ".jpg", user.getQiNiuToken().qiniuPublicToken, null, null);
        publish(user, caption, "shop", 30.0, 120.0);
    }
}
