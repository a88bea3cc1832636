/*
 * Types a message and a contact into the feedback screen and sends them. After the screen
 * finishes, the test checks the toast and the first feedback entry the backend server recorded,
 * including the signed-in user's id.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The Me tab's feedback screen sends what the user typed to the backend stand-in and closes. */
@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest extends SignedInUserOnBackend {

    @Test
    public void feedbackReachesTheServer() throws Exception {
        final FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_feedback_message)).setText("The map is slow");
        ((EditText) screen.findViewById(R.id.et_feedback_contact)).setText("me@example.com");
        screen.findViewById(R.id.btn_feedback_send).performClick();
        await(screen::isFinishing);

        // await only waits and does not fail, so this assertion is what checks that the screen
        // finished.
        assertTrue(screen.isFinishing());
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The server's recorded feedback sits in a private field and is read by reflection; entry
        // 0 is taken as this test's message.
        java.lang.reflect.Field f = BackendServer.class.getDeclaredField("feedback");
        f.setAccessible(true);
        Map<?, ?> sent = (Map<?, ?>) ((List<?>) f.get(sServer)).get(0);
        assertEquals("The map is slow", sent.get("message"));
        assertEquals("me@example.com", sent.get("connect"));
        assertEquals(mMe.getId(), sent.get("userId"));
    }
}
