package com.dalsanix.tujia.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.client.PantoOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J5: WeChat answers the sign-in; the app then asks api.weixin.qq.com for the token, which no stand-in serves
 * (no network here): the screen says so and closes, signing nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLogInTest {

    @Test
    public void unreachableWeChatSignsNobodyIn() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ScopeUserSharedPreference.getInstance().init(app);
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        for (int i = 0; i < 400 && !entry.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(ShadowToast.getLatestToast()); // offline: "no access token"; online, WeChat refuses the placeholder app id
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertNull(app.getConnectionRepository().findPrimaryConnection(PantoOperations.class));
    }
}
