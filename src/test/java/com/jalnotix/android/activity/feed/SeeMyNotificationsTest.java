package com.jalnotix.android.activity.feed;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.ViewText;
import com.jalnotix.android.prepare.activity.NotificationActivity;
import com.jalnotix.client.PantoTemplate;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Me tab's bell opens the notifications; the other tab lists the follow another user made. */
@RunWith(RobolectricTestRunner.class)
public class SeeMyNotificationsTest extends SignedInUserOnBackend {

    @Test
    public void showsWhoFollowedMe() throws Exception {
        new PantoTemplate(SignupUtil.signupUser(sServer.url(), "Bea", "bea@example.com", "secret9").getAccessToken(),
                sServer.url()).follow(mMe.getId());

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_notification);
        pager.setCurrentItem(1);
        final View page = pager.getChildAt(1);
        await(() -> ViewText.find(page, "Bea") != null);

        assertTrue(ViewText.find(page, "Bea").isShown());
        assertTrue(ViewText.find(page, "关注了你").isShown());
    }
}
