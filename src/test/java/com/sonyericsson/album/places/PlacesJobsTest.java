/*
 * Runs the places screens under Robolectric by sending the app's own intents, resolving them to
 * activities, building those activities and checking what they show. Most tests first call
 * installedApp so storage access is already granted. One test fills the shadowed media store with
 * four photos, three of them geotagged, and reads the activity's marker storage by reflection,
 * polling until clustering has run. Another clicks the globe menu item, builds the globe activity
 * from the intent that was recorded, and feeds GL frames by hand until the billboards exist. The
 * rest cover the editor's two modes, a denied storage request on the globe, and an edit request
 * that has no items.
 */
package com.sonyericsson.album.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.sonyericsson.album.R;
import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.view.BrowseJobsTest;
import com.sonyericsson.album.places.globe.GlobeActivity;
import com.sonyericsson.album.places.globe.GlobeScenicView;
import com.sonyericsson.album.places.storage.MarkerStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The places screens: the map of the geotagged photos the drawer opens, and the location editor
 * that sets or shows the place of chosen photos.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    /**
     * Grants both external storage permissions and gives the package info a signing certificate,
     * before any activity is built. The globe denial test does not call it, so that test starts
     * without storage access.
     */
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
        // setPackage limits resolution to this app's own manifest, so only the app's own intent
        // filter can satisfy the assertion.
        Intent view = new Intent("com.sonyericsson.album.places.ACTION_VIEW")
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no activity in the package matches; the message below
        // then reports that the action reached nothing.
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("the places action reaches no activity", info);
        assertEquals(PlacesActivity.class.getName(), info.activityInfo.name);

        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated and attached before findMap walks it.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, view).setup().get();
        assertFalse(places.isFinishing());
        MapView map = findMap(places.getWindow().getDecorView());
        assertNotNull("no map on the places screen", map);
    }

    @Test
    public void editLocationIsEditableAndShowOnMapReadOnly() {
        Application app = installedApp();
        // No media store row is inserted for this uri; the test checks only which layout each
        // action produces.
        Uri photo = Uri.parse("content://media/external/images/media/5");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(photo);
        // The uri list extra is what the editor needs: editLocationWithoutItemsIsRefused sends the
        // same action and type without it and expects an IllegalArgumentException.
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

        // SHOW_ON_MAP carries the photo as its data, with no type or package. The same activity
        // class is built directly, and here the OK/Cancel panel must be GONE.
        Intent show = new Intent("com.sonyericsson.album.intent.action.SHOW_ON_MAP", photo);
        EditLocationActivity viewer =
                Robolectric.buildActivity(EditLocationActivity.class, show).setup().get();
        assertEquals(View.GONE,
                viewer.findViewById(R.id.edit_location_ok_cancel_panel).getVisibility());
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void placesLoadsTheGeotaggedPhotosOfTheMediaStore() throws Exception {
        // The return value is not needed; the call is made for the permissions it grants to the
        // shared application.
        installedApp();
        BrowseJobsTest.installMediaStore();
        Uri harbour = BrowseJobsTest.insert("DCIM/Camera/harbour.jpg",
                BrowseJobsTest.date(2024, java.util.Calendar.MAY, 2), false);
        Uri oldTown = BrowseJobsTest.insert("DCIM/Camera/oldtown.jpg",
                BrowseJobsTest.date(2024, java.util.Calendar.MAY, 3), false);
        Uri temple = BrowseJobsTest.insert("DCIM/Camera/temple.jpg",
                BrowseJobsTest.date(2024, java.util.Calendar.MAY, 4), false);
        // The fourth photo is never geotagged, so it must not become a marker.
        BrowseJobsTest.insert("DCIM/Camera/nowhere.jpg",
                BrowseJobsTest.date(2024, java.util.Calendar.MAY, 5), false);
        // Harbour and old town are 0.0007 degrees apart in latitude and 0.0009 in longitude, which
        // is a street apart. The temple lies on another continent.
        geotag(harbour, 59.3251, 18.0711);
        geotag(oldTown, 59.3258, 18.0702);
        geotag(temple, 35.7148, 139.7967);

        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class,
                new Intent("com.sonyericsson.album.places.ACTION_VIEW")).setup().get();
        // Reads the private mStorage field by name, so renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        Field field = PlacesActivity.class.getDeclaredField("mStorage");
        field.setAccessible(true);
        MarkerStorage markers = (MarkerStorage) field.get(places);
        // Polls at most 400 times with a 25 ms sleep (about 10 s), running work posted to the main
        // looper each round. The loop stops at the first cluster; if none appears in time, the
        // assertions below fail.
        for (int i = 0; i < 400 && markers.getNoOfClusters() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The three geotagged photos, not the one without a place, in two groups: the two
        // taken a street apart together, the far one alone.
        assertEquals(3, markers.size());
        assertEquals(2, markers.getNoOfClusters());
        // Cluster ids come back in no fixed order, so the sizes are sorted before they are
        // compared with [1, 2].
        List<Integer> sizes = new ArrayList<Integer>();
        for (Integer id : markers.getClusterIds()) {
            sizes.add(markers.getSize(id));
        }
        Collections.sort(sizes);
        assertEquals(Arrays.asList(1, 2), sizes);
        // No toast may appear while loading.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the latitude and longitude columns with a null selection, because the uri already
     * names one row.
     */
    private static void geotag(Uri row, double latitude, double longitude) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        RuntimeEnvironment.getApplication().getContentResolver().update(row, values, null, null);
    }

    @Test
    @Config(shadows = PhoneGles.class)
    public void globeOptionOpensTheGlobeScreen() throws InterruptedException {
        Application app = installedApp();
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class,
                new Intent("com.sonyericsson.album.places.ACTION_VIEW")).setup().get();
        // clickMenuItem returns true only when the activity handled the item. Robolectric records
        // the started intent rather than launching it, so the test builds GlobeActivity from it
        // itself.
        assertTrue(Shadows.shadowOf(places).clickMenuItem(R.id.option_places_globe_view));
        Intent globe = Shadows.shadowOf(places).getNextStartedActivity();
        assertEquals("com.sonyericsson.album.globe.ACTION_VIEW", globe.getAction());
        assertEquals(GlobeActivity.class.getName(),
                app.getPackageManager().resolveActivity(globe, 0).activityInfo.name);

        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class, globe).setup().get();
        assertFalse(activity.isFinishing());
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.globe_layout);
        // With storage granted by installedApp, the first child of globe_layout is the globe view;
        // the denial test shows that without access it is not.
        GlobeScenicView view = (GlobeScenicView) layout.getChildAt(0);
        assertEquals("Globe", activity.getActionBar().getTitle().toString());
        // The window gives the view its GL surface; over the next frames the globe is built:
        // earth, clouds, then the billboards over them.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 480, 800);
        // At most 300 frames 10 ms apart. The loop ends as soon as the billboard manager exists,
        // which is built last, after the earth and clouds.
        for (int i = 0; i < 300 && view.getBillboardManager() == null; i++) {
            view.onDrawFrame(null);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the globe was not built", view.getBillboardManager());
    }

    @Test
    public void globeClosesWhenStorageAccessIsDenied() {
        // installedApp is not called, so the activity starts without storage permissions.
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class,
                new Intent("com.sonyericsson.album.globe.ACTION_VIEW")).setup().get();
        // No access yet: the screen asks for it and shows no globe meanwhile.
        assertFalse(((ViewGroup) activity.findViewById(R.id.globe_layout)).getChildAt(0)
                instanceof GlobeScenicView);
        // getLastRequestedPermission returns the most recent requestPermissions call, or null if
        // the activity asked for nothing.
        ShadowActivity.PermissionsRequest asked =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        // One PERMISSION_DENIED per requested permission, sent back with the activity's own
        // request code, as the system would.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(activity.isFinishing());
    }

    /**
     * Only create() runs, so the exception must come from onCreate. The intent has the action and
     * type but no uri list extra.
     */
    @Test(expected = IllegalArgumentException.class)
    public void editLocationWithoutItemsIsRefused() {
        installedApp();
        Robolectric.buildActivity(EditLocationActivity.class,
                new Intent("com.sonyericsson.album.intent.action.EDIT_LOCATION").setType("image/*"))
                .create();
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * MapView in child order, or null when the tree holds none.
     */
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
