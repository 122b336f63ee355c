package com.sonyericsson.album.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;

import com.google.android.maps.MapView;
import com.sonyericsson.album.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/**
 * The places screens: the map of the geotagged photos the drawer opens, and the location editor
 * that sets or shows the place of chosen photos.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    private static Application installedApp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed apps carry their signing certificate; this one is signed with a release key.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
        return app;
    }

    @Test
    public void placesActionOpensMapScreen() {
        Application app = installedApp();
        Intent view = new Intent("com.sonyericsson.album.places.ACTION_VIEW")
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("the places action reaches no activity", info);
        assertEquals(PlacesActivity.class.getName(), info.activityInfo.name);

        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, view).setup().get();
        assertFalse(places.isFinishing());
        MapView map = findMap(places.getWindow().getDecorView());
        assertNotNull("no map on the places screen", map);
    }

    @Test
    public void editLocationIsEditableAndShowOnMapReadOnly() {
        Application app = installedApp();
        Uri photo = Uri.parse("content://media/external/images/media/5");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(photo);
        Intent edit = new Intent("com.sonyericsson.album.intent.action.EDIT_LOCATION")
                .setType("image/*").setPackage(app.getPackageName())
                .putParcelableArrayListExtra("com.sonyericsson.album.intent.extra.EXTRA_CONTENT_URIS", uris);
        assertEquals(EditLocationActivity.class.getName(),
                app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        EditLocationActivity editor =
                Robolectric.buildActivity(EditLocationActivity.class, edit).setup().get();
        assertNotNull(findMap(editor.getWindow().getDecorView()));
        assertEquals(View.VISIBLE,
                editor.findViewById(R.id.edit_location_ok_cancel_panel).getVisibility());

        Intent show = new Intent("com.sonyericsson.album.intent.action.SHOW_ON_MAP", photo);
        EditLocationActivity viewer =
                Robolectric.buildActivity(EditLocationActivity.class, show).setup().get();
        assertEquals(View.GONE,
                viewer.findViewById(R.id.edit_location_ok_cancel_panel).getVisibility());
    }

    @Test(expected = IllegalArgumentException.class)
    public void editLocationWithoutItemsIsRefused() {
        installedApp();
        Robolectric.buildActivity(EditLocationActivity.class,
                new Intent("com.sonyericsson.album.intent.action.EDIT_LOCATION").setType("image/*"))
                .create();
    }

    private static MapView findMap(android.view.View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MapView found = findMap(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
