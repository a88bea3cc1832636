/*
 * Exercises the Baidu push receiver without a backend by broadcasting a message intent to the app
 * and draining the main looper. Before each test every listed screen's static inBackground flag is
 * set to true by reflection. With all of them in the background a message must become a
 * notification that opens the main activity; once a ScopeMineActivity has been set up in that
 * test, it must instead go out as a local GCMNotification broadcast and post no notification.
 */
package com.jalnotix.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.jalnotix.android.activity.comment.CommentActivity;
import com.jalnotix.android.activity.feed.FeedNotificationActivity;
import com.jalnotix.android.activity.feed.FeedNotificationFragmentActivity;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.MeOthersActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N3/N4: a Baidu push message becomes a notification while the app is in the background, and goes to its screens while one is in front. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPushMessageTest {
    /**
     * Both are built per test instance, so each test sees its own Robolectric application and
     * notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void allScreensInBackground() throws Exception {
        // The preference singleton is set up with the app before any broadcast reaches the
        // receiver.
        ScopeUserSharedPreference.getInstance().init(app);
        // getField finds only public fields; set(null, true) works because each inBackground is
        // static, and a screen without it throws and fails setup.
        for (Class<?> screen : new Class<?>[]{SingleMediaActivity.class, ScopeMineActivity.class, JalnoTixMainFragmentActivity.class,
                ShowFeatureMediaActivity.class, MeActivity.class, MeOthersActivity.class, FeedNotificationActivity.class,
                FeedNotificationFragmentActivity.class, CommentActivity.class, ScopeForumActivity.class})
            screen.getField("inBackground").set(null, true);
    }

    private void push(String message) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra("message_string", message));
        // Draining the main looper runs the receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inBackgroundPostsNotification() {
        push("Bob liked your photo");
        // Takes the first posted notification; an empty list makes get(0) throw.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob liked your photo", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the PendingIntent shows which screen a tap would open.
        assertEquals(JalnoTixMainFragmentActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inFrontGoesToTheScreens() {
        // Setting up a screen here is what the test expects to switch delivery from notification
        // to local broadcast.
        Robolectric.buildActivity(ScopeMineActivity.class).setup();
        // A one-slot array lets the anonymous receiver hand its bundle back to the test.
        Bundle[] got = new Bundle[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getBundleExtra("GCMNotificationBundle");
            }
        }, new IntentFilter("GCMNotification"));
        push("Bob commented");
        assertEquals("Bob commented", got[0].getString("message"));
        // Delivery to the screens must replace the notification, not add to it.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
