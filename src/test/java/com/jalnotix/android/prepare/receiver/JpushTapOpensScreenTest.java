/*
 * Fakes a tap on a JPush notification by broadcasting the opened action straight to JpushReceiver
 * with a JSON extra, then checks which screen the receiver starts. While signed in it is
 * ScopeMineActivity carrying the scope id from the extra's info field; once the stored UserId is
 * removed it is SplashActivity.
 */
package com.jalnotix.android.prepare.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.activity.SplashActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N5: tapping a JPush notification opens the scope its extras name, or the splash when nobody is signed in. */
@RunWith(RobolectricTestRunner.class)
public class JpushTapOpensScreenTest extends SignedInUserOnBackend {

    private Intent tap(String extras) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .setClass(RuntimeEnvironment.getApplication(), JpushReceiver.class).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        // The broadcast is queued on the main looper, so idling runs the receiver before the
        // started activity is read; nothing started gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheScopeNamed() throws Exception {
        long scope = publish("Lake", "water", 31.2, 121.4).getId();
        // info carries the id as a string, e.g. "info":"42", which must come back as the long
        // extra ScopeId 42.
        Intent opened = tap("{\"type\":\"PHOTO\",\"info\":\"" + scope + "\"}");
        assertEquals(ScopeMineActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(scope, opened.getLongExtra("ScopeId", -1));

        // Dropping UserId from the prefs file signs the user out; commit writes synchronously, so
        // the next tap already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("JalnoTixPrefsFile", 0).edit().remove("UserId").commit();
        assertEquals(SplashActivity.class.getName(), tap("{\"type\":\"PHOTO\",\"info\":\"" + scope + "\"}").getComponent().getClassName());
    }
}
