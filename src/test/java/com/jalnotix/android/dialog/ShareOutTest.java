/*
 * Checks both share-out paths: a local picture opened in ShareToFragmentActivity goes through the
 * app's share sheet to WeChat, and a MIXED scope's page sends its link through a system
 * ACTION_SEND. The picture path is checked through what the share action writes to the log under
 * the tag ShareAction, and the article path through the intent the page starts.
 */
package com.jalnotix.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.shareto.ShareToFragmentActivity;
import com.jalnotix.android.object.ScopeShareContentType;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** J34: a picture is shared on to WeChat through the share sheet; an article's link goes to the system sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareOutTest extends SignedInUserOnBackend {

    @Test
    public void pictureGoesToTheChosenPlatform() throws Exception {
        // An 80x60 JPEG written to the cache directory, passed on as a file URI.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // LOCAL_ABSOLUTE_PATH tells the screen its data URI is a local file.
        Activity destination = Robolectric.buildActivity(ShareToFragmentActivity.class, new Intent()
                .putExtra("ShareContentType", ScopeShareContentType.LOCAL_ABSOLUTE_PATH).setData(Uri.fromFile(picture))).setup().get();

        destination.findViewById(R.id.upload_share_to_social_media).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(destination.getString(R.string.picture_share), ((TextView) sheet.findViewById(R.id.tv_dialog_title)).getText().toString());
        // The picture sheet hides the "more" button that the article sheet uses.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_share_more).getVisibility());
        sheet.findViewById(R.id.btn_share_weixin).performClick();
        // Passes only if a log line starts with the platform name and ends with that link.
        assertTrue(ShadowLog.getLogsForTag("ShareAction").stream().anyMatch(l -> l.msg.startsWith("WEIXIN: ") && l.msg.endsWith(" http://sharehost.example/"))); // the picture, not the icon
    }

    @Test
    public void articleLinkGoesToTheSystemSheet() throws Exception {
        Scope article = new Scope(null, "Notes", "first words", null);
        // MIXED is the content type this test treats as an article.
        article.contentType = "MIXED";
        article = mApi.createScope(article).getScope();
        Activity page = Robolectric.buildActivity(ScopeMineActivity.class, new Intent().putExtra("Scope", article)).setup().get();
        // The share control may only appear once the scope has loaded.
        await(() -> page.findViewById(R.id.ll_share) != null);

        page.findViewById(R.id.ll_share).performClick();
        // The more button leaves the app's sheet for the system one, recorded as a started
        // activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_more).performClick();
        Intent sheet = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sheet.getAction());
        // The link is a fixed address with the scope id appended; an id of 42 gives
        // ...custom-link.html?id=42.
        assertEquals("https://event.picturetext.example/custom-link.html?id=" + article.getId(), sheet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
