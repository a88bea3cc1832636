/*
 * Follows the tab screen's sign button through the sign-in dialog, the calendar, the star ranking
 * and one star's tree page, polling each screen until its data arrives. The first press must show
 * a SignUpInfoDialog counting one day; the second press opens the calendar, whose star button
 * opens the ranking, where the test climbs from the signed-in user's name to its list row and
 * clicks it. The last test destroys the ranking before it finishes loading and checks that its
 * loading dialog is not left showing.
 */
package com.jalnotix.android.prepare.activity;

import static com.jalnotix.android.ViewText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.dialog.SignUpInfoDialog;
import com.jalnotix.android.prepare.fragment.StarSortFragment;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J26: the home "sign" button signs in for today and shows the days; pressed again it opens the calendar, whose star button shows and opens the ranking, and a star its star tree page; the ranking closed while loading leaves no dialog. */
@RunWith(RobolectricTestRunner.class)
public class DailySignInTest extends SignedInUserOnBackend {

    @Test
    public void signsInThenOpensCalendarAndRanking() throws Exception {
        Activity tab = Robolectric.buildActivity(TabMainActivity.class).setup().visible().get();
        View sign = tab.findViewById(R.id.rb_scope_media_main_sign);
        sign.performClick();
        // Waits for both the dialog type and the day count, since the dialog may show before the
        // count is filled in.
        await(() -> ShadowDialog.getLatestDialog() instanceof SignUpInfoDialog && "1".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_days)));
        assertEquals("1", text(ShadowDialog.getLatestDialog(), R.id.tv_days));

        // Pressed a second time, the same button starts the calendar instead of signing in.
        sign.performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity month = Robolectric.buildActivity(CalendarSignActivity.class, calendar).setup().visible().get();
        ImageView star = (ImageView) month.findViewById(R.id.iv_star_list);
        // The star icon gets its drawable once loaded, so showing is checked only after that.
        await(() -> star.getDrawable() != null);
        assertTrue(star.isShown());
        star.performClick();
        Intent ranking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Searches the whole window, since the name may sit in any view of the ranking.
        View stars = Robolectric.buildActivity(StarListActivity.class, ranking).setup().visible().get().getWindow().getDecorView();
        await(() -> find(stars, mMe.getName()) != null);
        assertNotNull(find(stars, mMe.getName()));

        // Climbs from the name's text view to the row that is a direct child of an AdapterView,
        // which is what performItemClick needs.
        View row = find(stars, mMe.getName());
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent tree = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebView page = (WebView) Robolectric.buildActivity(StarTreeActivity.class, tree).setup().get().findViewById(R.id.wv_star_tree);
        // Robolectric records the URL instead of loading it, so the test fetches it itself and
        // looks for the user's name.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains(mMe.getName()));
    }

    /** The ranking closed before its stars have come leaves no loading dialog on screen. */
    @Test
    public void rankingClosedWhileLoadingLeavesNoDialog() {
        ReflectionHelpers.setStaticField(StarSortFragment.class, "mStarSortFragment", null); // as in a new process
        // create().start() stops before resume, which is when the loading dialog is expected to be
        // open.
        ActivityController<StarListActivity> ranking = Robolectric.buildActivity(StarListActivity.class).create().start();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Stopping and destroying before any stars arrive must close that dialog.
        ranking.stop().destroy();
        assertFalse(loading.isShowing());
    }

    /**
     * Returns the text of the dialog's TextView with the given id; another view type throws
     * ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
