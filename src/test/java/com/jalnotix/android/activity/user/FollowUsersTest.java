package com.jalnotix.android.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.UserItemFollowInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J29: a follower shows in my followers list, I follow him back there, he shows in my followings, I unfollow him there and going back reports one following fewer. */
@RunWith(RobolectricTestRunner.class)
public class FollowUsersTest extends SignedInUserOnBackend {

    @Test(timeout = 60000)
    public void followBackFromFollowersThenUnfollowFromFollowings() throws Exception {
        PantoOperations bob = signUp("Bob");
        bob.follow(mMe.getId());
        String bobName = bob.currentUser().getName();

        TextView follow = row(UserFollowersActivity.class, mMe.getId(), bobName).findViewById(R.id.row_user_follow);
        follow.performClick();
        await(() -> followings().size() == 1);
        assertEquals(bobName, followings().get(0).getName());

        android.view.View following = row(UserFollowingActivity.class, mMe.getId(), bobName);
        following.findViewById(R.id.row_user_following).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        await(() -> followings().isEmpty());
        assertEquals(0, followings().size());

        Activity followings = (Activity) following.getContext();
        followings.onBackPressed(); // the profile that opened the list takes one off its following count
        assertEquals(-1, shadowOf(followings).getResultIntent().getIntExtra("StatCountChanged", 0));
    }

    /** My followings stay open while I open Bob's: his screen lists whom he follows. */
    @Test(timeout = 60000)
    public void anotherUsersFollowingsOpenOverMine() throws Exception {
        PantoOperations bob = signUp("Bob");
        PantoOperations carol = signUp("Carol");
        mApi.follow(bob.currentUser().getId());
        bob.follow(carol.currentUser().getId());

        row(UserFollowingActivity.class, mMe.getId(), bob.currentUser().getName());
        row(UserFollowingActivity.class, bob.currentUser().getId(), carol.currentUser().getName());
    }

    private List<UserItemFollowInfo> followings() {
        try {
            return mApi.getFollowingsByUser(mMe.getId(), 0, 60);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the user's list as the Me tab does and returns its first row once loaded, showing the given name. */
    private android.view.View row(Class<? extends Activity> screen, long userId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("UserId", userId);
        ListView list = Robolectric.buildActivity(screen, intent).setup().visible().get().findViewById(R.id.user_list);
        await(() -> { list.measure(480, 800); list.layout(0, 0, 480, 800); return list.getChildCount() > 0; });
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.row_user_name)).getText().toString());
        return list.getChildAt(0);
    }
}
