package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.sonyericsson.dlna.pushplayer2.service.PushServiceImpl;
import com.velnenor.dlna.provider.DmrDevicesProvider;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionProvider;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;
import com.velnenor.photoanalyzer.provider.setting.SettingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's own apps that the album talks to, installed beside it as other packages (their stand-ins are in
 * stubs/): the DLNA service and the photo analyzer. The start driver and the tests install them here; the app's
 * manifest does not declare them, as on a phone it could not be installed beside the apps holding them.
 */
public final class PhoneProviders {

    /** The DLNA service's content directory, which the app's DLNA dependencies look for. */
    public static final String DLNA_CDS_AUTHORITY = "com.velnenor.dlna.provider.cds";

    private static final String DLNA_PACKAGE = "com.velnenor.dlna";
    private static final String PUSH_PACKAGE = "com.sonyericsson.dlna";
    private static final String PUSH_ACTION = "com.sonyericsson.dlna.intent.action.BIND_PUSH_SERVICE";
    private static final String ANALYZER_PACKAGE = "com.velnenor.photoanalyzer";
    private static final String[] STATES = {"0", "idle", "released", "error", "opened", "skipped", "playing", "paused"};

    /** The renderers added to the driver's phone, by device name, with what each showed last. */
    private static final Map<String, String> sRenderers = new LinkedHashMap<>();
    private static PushServiceImpl sPushService;

    private PhoneProviders() {
    }

    /**
     * Installs the phone's DLNA service: its content directory (known to the package manager), its renderer
     * table and its push player service, reached by its bind action.
     *
     * @param context the application
     * @return the push player service, which keeps what each renderer shows
     */
    public static PushServiceImpl installDlnaService(Context context) {
        if (sPushService != null) {
            // The last phone's service goes with it: its late answers reach no player of this one.
            sPushService.onDestroy();
        }
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ProviderInfo cds = new ProviderInfo();
        cds.authority = DLNA_CDS_AUTHORITY;
        cds.packageName = DLNA_PACKAGE;
        cds.name = DLNA_PACKAGE + ".provider.CdsProvider";
        pm.addOrUpdateProvider(cds);
        ProviderInfo dmr = new ProviderInfo();
        dmr.authority = DmrDevicesProvider.AUTHORITY;
        dmr.packageName = DLNA_PACKAGE;
        Robolectric.buildContentProvider(DmrDevicesProvider.class).create(dmr);
        ComponentName push = new ComponentName(PUSH_PACKAGE, PushServiceImpl.class.getName());
        pm.addServiceIfNotPresent(push);
        pm.addIntentFilterForService(push, new IntentFilter(PUSH_ACTION));
        PushServiceImpl service = Robolectric.buildService(PushServiceImpl.class).create().get();
        // The app binds it by its action, with the package or with the full component.
        for (Intent bind : new Intent[] {new Intent(PUSH_ACTION).setPackage(PUSH_PACKAGE),
                new Intent(PUSH_ACTION).setComponent(push)}) {
            shadowOf((Application) RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(bind, push, service.onBind(bind));
        }
        sPushService = service;
        sRenderers.clear();
        return service;
    }

    /**
     * Adds a renderer to the DLNA service's table, as its network discovery does when one is found.
     *
     * @param context the application
     * @param udn the renderer's unique device name
     * @param name the renderer's name
     * @param capabilities what it plays (-1 all, 1 photos only)
     */
    public static void addRenderer(Context context, String udn, String name, int capabilities) {
        ContentValues values = new ContentValues();
        values.put("device_id", udn);
        values.put("device_name", name);
        values.put("uri_icon", "http://renderer.invalid/icon.png");
        values.put("device_capabilities", capabilities);
        context.getContentResolver().insert(DmrDevicesProvider.CONTENT_URI, values);
        sRenderers.put(udn, "");
    }

    /** Prints what a renderer shows whenever that changed since the last call, as its screen would. */
    public static void reportRenderers() {
        for (Map.Entry<String, String> renderer : sRenderers.entrySet()) {
            int state = sPushService.getRendererState(renderer.getKey());
            String now = STATES[state] + " " + sPushService.getShownItem(renderer.getKey());
            if (!now.equals(renderer.getValue())) {
                renderer.setValue(now);
                System.out.println("== renderer " + renderer.getKey() + ": " + now);
            }
        }
    }

    /**
     * Installs the phone's photo analyzer: its package and its face and setting store.
     *
     * @param context the application
     */
    public static void installPhotoAnalyzer(Context context) {
        PackageInfo analyzer = new PackageInfo();
        analyzer.packageName = ANALYZER_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(analyzer);
        ProviderInfo store = new ProviderInfo();
        store.authority = FaceRecognitionStore.AUTHORITY + ";" + SettingStore.AUTHORITY;
        store.packageName = ANALYZER_PACKAGE;
        store.name = FaceRecognitionProvider.class.getName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(store);
        Robolectric.buildContentProvider(FaceRecognitionProvider.class).create(store);
    }
}
