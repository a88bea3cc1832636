package com.jalnotix.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.shared.dto.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in user is stored when signing in, comes back when the app starts again, and is gone
 * after the logout that the app's services and screens run (disconnect).
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInUserKeptUntilLogoutTest {

    @Test
    public void userSurvivesARestartAndGoesAtLogout() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences file = app.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
        ScopeUserSharedPreference preference = ScopeUserSharedPreference.getInstance();
        preference.init(app);

        // after login, as VersionTwoLoginActivity does
        User user = new User();
        user.setId(42L);
        user.setName("Ann");
        user.setAvatar("http://127.0.0.1/ann.jpg");
        preference.setUser(user);
        preference.writeUserPreference();
        User unsaved = new User();
        unsaved.setId(7L);
        preference.setUser(unsaved);

        // a restart reads only what was stored
        preference.init(app);
        assertEquals(42L, preference.getUserId());
        assertEquals("Ann", preference.getUserName());
        assertEquals("Ann", preference.getUser().getName());
        assertEquals("http://127.0.0.1/ann.jpg", preference.getUserAvatar());
        assertEquals(42L, file.getLong("UserId", -1));

        Robolectric.buildService(UploadMediaService.class).create().get().disconnect();
        assertEquals(-1L, preference.getUserId());
        assertNull(preference.getUser());
        assertFalse(file.contains("UserId"));
        preference.init(app);
        assertEquals(-1L, preference.getUserId());
        assertNull(preference.getUserName());
    }
}
