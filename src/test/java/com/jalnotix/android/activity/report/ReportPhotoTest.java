/*
 * Checks reporting another user's photo as spam. Bob publishes the photo and it is opened as the
 * signed-in user. The more row toggles a panel, which must hide edit and delete on a photo the
 * user does not own. The report row's intent then builds the report screen, and picking the spam
 * reason must end in the success toast.
 */
package com.jalnotix.android.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.media.OpenedPhotoBase;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J13: report someone's photo as spam from the photo screen's "more" panel. */
@RunWith(RobolectricTestRunner.class)
public class ReportPhotoTest extends OpenedPhotoBase {

    @Test
    public void reportAsSpam() throws Exception {
        Scope his = publish(signUp("Bob"), "Harbour", "sea", 31.2, 121.5);
        open(his);
        row(R.id.row_single_media_more).performClick();
        assertEquals(View.VISIBLE, row(R.id.row_single_media_more_panel).getVisibility());
        assertTrue("no edit or delete on another's photo", row(R.id.row_single_media_edit).getVisibility() == View.GONE
                && row(R.id.row_single_media_delete).getVisibility() == View.GONE);
        // A second click on more closes the panel again before the report screen is followed.
        row(R.id.row_single_media_more).performClick();
        ReportMediaActivity screen = Robolectric.buildActivity(ReportMediaActivity.class, follow(R.id.row_single_media_report)).setup().get();
        ListView reasons = screen.findViewById(R.id.report_media_activity_options_list);
        shadowOf(reasons).populateItems();
        // Spam is read and clicked at index 4, the fifth option, so reordering the reasons changes
        // both this check and the click below.
        assertEquals("Spam", ((TextView) reasons.getChildAt(4)).getText().toString());

        shadowOf(reasons).performItemClick(4);
        // The test waits for any toast to exist, then compares its text with the success string
        // from the report screen's resources.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.single_media_report_succeed), ShadowToast.getTextOfLatestToast());
    }
}
