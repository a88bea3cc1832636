package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Me tab's settings log the user out: token refused, no connection kept, back at the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogOutFromSettingsTest extends SignedInUserOnBackend {

    @Test
    public void logsOutToTheLoginScreen() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        final MyselfSettingActivity screen = Robolectric.buildActivity(MyselfSettingActivity.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("退出登录", list.getItemAtPosition(4));
        shadowOf(list).performItemClick(4);
        await(screen::isFinishing);

        assertNull(app.getConnectionRepository().findPrimaryConnection(PantoOperations.class));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionTwoLoginActivity.class.getName(), next.getComponent().getClassName());
        try {
            mApi.currentUser();
            fail("token still accepted after logout");
        } catch (Exception expected) {
        }
        Robolectric.buildActivity(VersionTwoLoginActivity.class, next).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
