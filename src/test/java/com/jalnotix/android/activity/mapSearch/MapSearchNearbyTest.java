package com.jalnotix.android.activity.mapSearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.event.MapSearchPhotoResultActivity;
import com.jalnotix.android.activity.event.MapSearchScopeResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J23: the map's "photos" and "scopes" buttons open the lists of what was published at the place the map shows
 * (the map has no size under Robolectric, so the radius it sends is 0: only that very spot).
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchNearbyTest extends SignedInUserOnBackend {

    @Test
    public void listsPhotosAndScopesAtThePlaceShown() throws Exception {
        GaodeMapSearchActivity map = Robolectric.buildActivity(GaodeMapSearchActivity.class).setup().visible().get();
        LatLng here = ((MapView) map.findViewById(R.id.amapview)).getMap().getCameraPosition().target;
        publish(signUp("Local"), "Square", "city", here.latitude, here.longitude);
        publish(signUp("Far"), "Lake", "water", here.latitude + 1, here.longitude);

        Thread.sleep(1000); // the result screens ask for what was published before the current whole second
        map.findViewById(R.id.get_photos).performClick();
        GridView photos = open(MapSearchPhotoResultActivity.class).findViewById(R.id.event_result_scope_gridview);
        await(() -> photos.getCount() > 0);
        assertEquals(1, photos.getCount());

        map.findViewById(R.id.get_scopes).performClick();
        RecyclerView scopes = open(MapSearchScopeResultActivity.class).findViewById(R.id.map_search_scope_recycler_view);
        await(() -> scopes.getAdapter().getItemCount() > 0);
        assertEquals(1, scopes.getAdapter().getItemCount());
    }

    private static Activity open(Class<? extends Activity> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().visible().get();
    }
}
