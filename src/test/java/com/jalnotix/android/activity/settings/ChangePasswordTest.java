/*
 * Walks from the settings list to the change-password screen and submits it twice, checking each
 * outcome by logging in on the backend with SignupUtil. The first save uses a confirmation that
 * differs from the new password, so the old one must still work and a toast must report the
 * mismatch. The second save, with a matching confirmation, must finish the screen and replace the
 * old password.
 */
package com.jalnotix.android.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.utils.SignupUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings' change-password screen: a confirmation unlike the new password changes nothing; a matching one changes it. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends SignedInUserOnBackend {

    @Test
    public void changesOnlyWhenTheConfirmationMatches() throws Exception {
        // For an email such as ab12@host this gives secret12: the characters from index 2 up to
        // the '@'.
        String email = mMe.getEmail(), old = "secret" + email.substring(2, email.indexOf('@')); // as the fixture signed up
        Activity settings = Robolectric.buildActivity(ScopeUserSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lv_user_settings);
        // Checks the label first so the click at position 2 is known to hit the password entry.
        assertEquals(settings.getString(R.string.scope_user_settings_activity_password), list.getItemAtPosition(2));
        shadowOf(list).performItemClick(2);
        // The click only records an intent; the next screen is built from it by hand.
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ScopeUserEditProfilePasswordActivity.class, next).setup().get();
        ((TextView) screen.findViewById(R.id.scope_user_edit_profile_password)).setText(old);
        ((TextView) screen.findViewById(R.id.scope_user_edit_profile_password_new)).setText("new_pass1");
        ((TextView) screen.findViewById(R.id.scope_user_edit_profile_password_confirm)).setText("new_pass2");
        screen.findViewById(R.id.scope_user_edit_profile_change_password_save).performClick();
        // A toast is the only sign the mismatched save was handled, so the backend checks wait for
        // it.
        await(() -> ShadowToast.getLatestToast() != null);
        // login returns non-null when the credentials are accepted and null when they are refused.
        assertNotNull("old password refused", SignupUtil.login(sServer.url(), email, old));
        assertNull("unconfirmed new password accepted", SignupUtil.login(sServer.url(), email, "new_pass1"));
        assertEquals(screen.getString(R.string.pwd_not_match), ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.scope_user_edit_profile_password_confirm)).setText("new_pass1");
        screen.findViewById(R.id.scope_user_edit_profile_change_password_save).performClick();
        // The screen finishing is the signal that the matching save went through.
        await(screen::isFinishing);
        assertNotNull(SignupUtil.login(sServer.url(), email, "new_pass1"));
        assertNull(SignupUtil.login(sServer.url(), email, old));
    }
}
