package com.jalnotix.android.activity.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A scope's photos opened on the photo screen as the scope page opens them, and the screens its rows lead to. */
public abstract class OpenedPhotoBase extends SignedInUserOnBackend {
    protected SingleMediaActivity mScreen;
    protected ListView mList;
    protected ActivityController<SingleMediaActivity> mController;

    protected void open(Scope scope) {
        mScreen = (mController = Robolectric.buildActivity(SingleMediaActivity.class, intent(scope))).setup().get();
        mList = mScreen.findViewById(R.id.single_media_listview);
    }

    /** The photo screen's intent for all the scope's photos, opened on its first. */
    protected Intent intent(Scope scope) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleMediaActivity.class);
        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.SCOPE);
        intent.putExtra("MediaSearchId", scope.getId());
        intent.putExtra("UserId", mMe.getId());
        intent.putExtra("Scope", scope);
        intent.putExtra("Position", 0);
        intent.putExtra("MediaDetailsSerialized", new ArrayList<ImageInfo>(images(scope)));
        intent.putExtra("MediaDetailsPageSize", 100);
        return intent;
    }

    /** The view of the first row with this id. */
    protected View row(int id) {
        shadowOf(mList).populateItems();
        return mList.getChildAt(0).findViewById(id);
    }

    /** Taps the action (opening the "more" panel first for its actions) until it opens a screen, as some wait for the signed-in user to load. */
    protected Intent follow(final int id) throws InterruptedException {
        final Intent[] next = new Intent[1];
        await(() -> {
            if (row(R.id.row_single_media_more_panel).findViewById(id) != null) row(R.id.row_single_media_more).performClick();
            row(id).performClick();
            return (next[0] = shadowOf(mScreen).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    protected List<ImageInfo> images(Scope scope) {
        try {
            return mApi.getJalnoTix(scope.getId(), new Date(), 0, 100).getImages();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
