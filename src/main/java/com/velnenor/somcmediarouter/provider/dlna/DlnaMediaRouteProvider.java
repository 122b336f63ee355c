/*
 * Publishes one media route for each DMR device that DlnaScanner reports, and hands out a
 * controller for the selected route. A discovery request that carries any DLNA category starts the
 * scanner with mCallback; each result is cached in mDmrDevices, turned into descriptors by
 * createDlnaDescriptor and posted by publishRoutes to the provider's handler. A change to the
 * preference key watched by PreferenceHelper rebuilds the descriptors from the cached list, so
 * they pick up the helper's current icon resource. Controller callbacks write reported volumes
 * back into the published descriptors, ask the scanner to refresh and reset the cached route id.
 * terminateProvider must be called when the provider is dropped, so the preference listener is
 * unregistered.
 */
package com.velnenor.somcmediarouter.provider.dlna;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.velnenor.somcmediarouter.R;
import com.velnenor.somcmediarouter.provider.utils.IdCreator;
import com.velnenor.somcmediarouter.provider.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * DLNA MediaRouteProvider Class.<br>
 * This class publishes the routes of the DMRs found by DlnaScanner<br>
 * and creates their RouteControllers.<br>
 */
public final class DlnaMediaRouteProvider extends MediaRouteProvider {
    private static final String TAG = DlnaMediaRouteProvider.class.getSimpleName();
    /**
     * Every route advertises a volume range of 0 to this value. Each route starts at 0 until a
     * controller reports a volume through onVolumeChanged.
     */
    private static final int DLNA_VOLUME_MAX = 100;

    private Context mContext;
    private DlnaScanner mDlnaScanner;
    private PreferenceHelper mHelper;
    private SharedPreferences mApplicationPreferences;
    /**
     * Paired with mRouteId: onCreateRouteController returns this same controller while the
     * requested id equals mRouteId. Only onClearRouteId resets that id.
     */
    private DlnaMediaRouteController mController;
    private String mRouteId;
    private static final IntentFilter imageFilter;
    private static final IntentFilter audioFilter;
    private static final IntentFilter videoFilter;
    private static final IntentFilter dlnaFilter;
    /**
     * Holds the last list from the scanner. While it is still null, a preference change publishes
     * nothing, because createDlnaDescriptor returns null and publishRoutes ignores null.
     */
    private List<DlnaScanner.DlnaDevice> mDmrDevices = null;

    static {
        // This base filter is built first because the three media filters copy it through the
        // IntentFilter copy constructor. Schemes, actions or categories added here reach all
        // three. Anything added after the copies reaches none of them.
        dlnaFilter = new IntentFilter();
        dlnaFilter.addDataScheme("dlna");
        dlnaFilter.addDataScheme("http");
        dlnaFilter.addDataScheme("https");
        dlnaFilter.addDataScheme("rtsp");
        dlnaFilter.addDataScheme("file");
        dlnaFilter.addDataScheme("content");
        dlnaFilter.addAction(MediaControlIntent.ACTION_PLAY);
        dlnaFilter.addAction(MediaControlIntent.ACTION_SEEK);
        dlnaFilter.addAction(MediaControlIntent.ACTION_GET_STATUS);
        dlnaFilter.addAction(MediaControlIntent.ACTION_PAUSE);
        dlnaFilter.addAction(MediaControlIntent.ACTION_RESUME);
        dlnaFilter.addAction(MediaControlIntent.ACTION_STOP);
        dlnaFilter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);

        imageFilter = new IntentFilter(dlnaFilter);
        imageFilter.addCategory(DlnaControlIntent.CATEGORY_DLNA_IMAGE);
        addDataTypeUnchecked(imageFilter, "image/*");

        audioFilter = new IntentFilter(dlnaFilter);
        audioFilter.addCategory(DlnaControlIntent.CATEGORY_DLNA_AUDIO);
        addDataTypeUnchecked(audioFilter, "audio/*");

        videoFilter = new IntentFilter(dlnaFilter);
        videoFilter.addCategory(DlnaControlIntent.CATEGORY_DLNA_VIDEO);
        addDataTypeUnchecked(videoFilter, "video/*");
    }

    /**
     * Constructor.<br>
     * Constructs a new provider.<br>
     * @param mContext context
     */
    public DlnaMediaRouteProvider(Context mContext) {
        super(mContext);
        if (Log.LOG_ENABLE) Log.d(TAG, "DlnaMediaRouteProvider");
        this.mContext = mContext;
        this.mDlnaScanner = new DlnaScanner(mContext);
        mHelper = new PreferenceHelper(mContext);
        mApplicationPreferences = mHelper.getApplicationPreference();
        // Field initializers run before the constructor body, so mChangeListener is already set
        // here. SharedPreferences holds listeners weakly, so keeping it in a field keeps it
        // registered.
        mApplicationPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    /***
     * OnSharedPreferenceChangeListener - onSharedPreferenceChanged <br>
     * Republishes the routes of the last discovered DMRs<br>
     * when the preference watched by PreferenceHelper changes.<br>
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {
                    if (key.equals(mHelper.getKeyValue())) {
                        // Rebuilds from the cached device list rather than rescanning, so
                        // descriptor fields taken from mHelper are refreshed.
                        publishRoutes(createDlnaDescriptor(mDmrDevices));
                    }
                }
            };

    /**
     * DlnaScanner callback.<br>
     * update DMR list.<br>
     * {@link DlnaScanner.ScanResultCallback}
     */
    private DlnaScanner.ScanResultCallback mCallback = new DlnaScanner.ScanResultCallback() {
        @Override
        public void updateDlnaList(List<DlnaScanner.DlnaDevice> list) {
            if (Log.LOG_ENABLE) Log.d(TAG, "callback updateDlnaList");
            // The list is cached before publishing, so a later preference change republishes the
            // same devices.
            mDmrDevices = list;
            publishRoutes(createDlnaDescriptor(list));
        }
    };

    private DlnaMediaRouteController.ProviderCallback mControllCallback =
            new DlnaMediaRouteController.ProviderCallback() {

        @Override
        public void onVolumeChanged(String routeId, int volume) {
            if (Log.LOG_ENABLE) Log.d(TAG, "onVolumeChanged() ID : " + routeId + " volume : "
                    + volume);
            // Copies the controller's reported volume into the published descriptor for that
            // route.
            updateRoutes(routeId, volume);
        }

        @Override
        public void onUpdateDmrList() {
            mDlnaScanner.updateDmrList();
        }

        @Override
        public void onClearRouteId() {
            // Forgetting the id makes the next onCreateRouteController build a fresh controller,
            // even for the same route id.
            mRouteId = null;
        }
    };

    /**
     * Must be called when the provider is released; otherwise the preferences keep notifying this
     * instance.
     */
    public void terminateProvider() {
        if (Log.LOG_ENABLE) Log.d(TAG, "terminateProvider");
        if (mApplicationPreferences != null) {
            mApplicationPreferences.unregisterOnSharedPreferenceChangeListener(mChangeListener);
        }
    }

    /**
     * Creates descriptors from DlnaDevices list.<br>
     * Devices supporting none of image, audio or video are skipped.<br>
     * @param dmrDevices DLNA devices list
     * @return descriptors.
     * If the list is null, Return Null.
     */
    private ArrayList<MediaRouteDescriptor> createDlnaDescriptor(
            List<DlnaScanner.DlnaDevice> dmrDevices) {
        if (Log.LOG_ENABLE) Log.d(TAG, "createDlnaDescriptor");
        if (dmrDevices == null) {
            if (Log.LOG_ENABLE) Log.d(TAG, "dmrDevices is null");
            return null;
        }
        ArrayList<MediaRouteDescriptor> descriptors = new ArrayList<MediaRouteDescriptor>();
        for (DlnaScanner.DlnaDevice device : dmrDevices) {
            if (Log.LOG_ENABLE) {
                Log.d(TAG, "CreateDlnaDescriptor = " + device.getName());
                Log.d(TAG, "CreateDlnaDescriptor.category = " + device.getSupportCategory()
                        + " Capabilities = " + device.getCapabilities());
            }
            ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
            // A value of -1 means all three media types. Otherwise the value is read as bits; for
            // example 5 (binary 101) gives the image and video filters but no audio.
            if (device.getCapabilities() == -1) {
                filters.add(imageFilter);
                filters.add(audioFilter);
                filters.add(videoFilter);
            } else {
                // capability bits: 1 = image, 2 = audio, 4 = video
                if ((device.getCapabilities() & 1) != 0) {
                    filters.add(imageFilter);
                }
                if ((device.getCapabilities() & 2) != 0) {
                    filters.add(audioFilter);
                }
                if ((device.getCapabilities() & 4) != 0) {
                    filters.add(videoFilter);
                }

                // A bitmask with none of the three bits set, such as 0, yields no route for that
                // device. A value of -1 can never reach this check.
                if (filters.isEmpty()) {
                    continue;
                }
            }

            // These extras travel with the descriptor; onCreateRouteController reads them back
            // with getExtras and passes them to the controller.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_DLNA_UDN", device.getDlnaUdn());
            bundle.putString("KEY_DLNA_NAME", device.getName());
            bundle.putString("KEY_DLNA_ICON_URI", device.getDlnaIconUri());

            // Builds an android.resource URI of the form package/resourceId. The id is read from
            // the helper each time descriptors are built.
            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                    mHelper.getIconResourceId());
            // Volume handling is variable only when the device reports DLNA volume control
            // support. The volume always starts at 0, so a republish from mDmrDevices drops any
            // volume set earlier by updateRoutes.
            descriptors.add(new MediaRouteDescriptor.Builder(
                    IdCreator.createRouteId(device.getDlnaUdn()), device.getName())
                    .setIconUri(uri)
                    .setDescription(getDefaultSubtitle(device.getSupportCategory()))
                    .addControlFilters(filters)
                    .setPlaybackStream(AudioManager.STREAM_MUSIC)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setVolumeHandling(device.isDlnaVolumeControlSupported()
                            ? MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE
                            : MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                    .setVolumeMax(DLNA_VOLUME_MAX)
                    .setVolume(0)
                    .setExtras(bundle)
                    .build());
        }
        return descriptors;
    }

    /**
     * Turns the checked MIME exception into a RuntimeException. Because the callers pass constant
     * types, a failure would surface while the class is being initialized.
     */
    private static void addDataTypeUnchecked(IntentFilter filter, String type) {
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        if (Log.LOG_ENABLE) Log.d(TAG, "onCreateRouteController");
        // Looks the id up only in the currently published descriptor. An id that a newer publish
        // has removed gets null, so no controller is created for it.
        MediaRouteDescriptor route = getRoute(routeId);
        if (route == null) {
            return null;
        }
        Bundle extras = route.getExtras();
        // The same id returns the cached controller. A different id replaces mController; the old
        // controller is not released here.
        if (!routeId.equals(mRouteId)) {
            mController = new DlnaMediaRouteController(getContext(), routeId, extras,
                    mControllCallback);
            mRouteId = routeId;
            if (Log.LOG_ENABLE) Log.d(TAG, "create controller ID:" + routeId + " Extra:" + extras);
        }
        return mController;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (Log.LOG_ENABLE) {
            Log.d(TAG, "onDiscoveryRequestChanged");
            if (request != null) {
                Log.d(TAG, "MediaRouteRequest = " + request.toString());
            }
        }
        // A null request means nobody is discovering, so scanning stops.
        if (request == null) {
            mDlnaScanner.teardown();
            return;
        }

        // One DLNA category in the selector is enough to start scanning. A selector with only
        // other categories, such as plain remote playback, stops the scanner.
        for (String category : request.getSelector().getControlCategories()) {
            if (category.equals(DlnaControlIntent.CATEGORY_DLNA_AUDIO) ||
                    category.equals(DlnaControlIntent.CATEGORY_DLNA_IMAGE) ||
                    category.equals(DlnaControlIntent.CATEGORY_DLNA_VIDEO)) {
                mDlnaScanner.setup(mCallback);
                return;
            }
        }
        mDlnaScanner.teardown();
    }

    /**
     * Publishes new descriptor by Handler.<br>
     * The provider can call this method <br>
     * when it wants to update the route information.<br>
     * @param mediaRoutes list of MediaRouteDescriptor
     */
    public void publishRoutes(final ArrayList<MediaRouteDescriptor> mediaRoutes) {
        if (Log.LOG_ENABLE) Log.d(TAG, "publishRoutes");
        // Null arrives when no scan result exists yet. An empty list is still published, which
        // clears every route.
        if (mediaRoutes == null) {
            return;
        }

        // setDescriptor runs later on the provider's handler. The list passed in is captured as
        // is.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setDescriptor(new MediaRouteProviderDescriptor.Builder()
                        .addRoutes(mediaRoutes)
                        .build());
            }
        });
    }

    private void updateRoutes(String routeId, int volume) {
        if (routeId == null) {
            if (Log.LOG_ENABLE) Log.d(TAG, "updateRoutes() failure: invalid route ID.");
            return;
        }
        if (routeId.isEmpty()) {
            if (Log.LOG_ENABLE) Log.d(TAG, "updateRoutes() failure: invalid route ID.");
            return;
        }
        // Works on the published descriptor rather than mDmrDevices. Other routes are copied
        // unchanged, in their original order.
        MediaRouteProviderDescriptor providerDescriptor = getDescriptor();
        if (providerDescriptor == null) {
            if (Log.LOG_ENABLE) Log.d(TAG, "updateRoutes() failure: invalid descriptor.");
            return;
        }
        List<MediaRouteDescriptor> currentRoutes = providerDescriptor.getRoutes();
        ArrayList<MediaRouteDescriptor> updatedRoutes = new ArrayList<MediaRouteDescriptor>();
        boolean updated = false;
        for (MediaRouteDescriptor route : currentRoutes) {
            if (route.getId().equals(routeId)) {
                if (Log.LOG_ENABLE) {
                    Log.d(TAG, "updateRoutes(): update [" + routeId + "] "
                            + route.getVolume() + " -> " + volume);
                }
                // The copy builder keeps every field of the matched route and replaces only the
                // volume.
                route = new MediaRouteDescriptor.Builder(route).setVolume(volume).build();
                updated = true;
            }
            updatedRoutes.add(route);
        }
        // Nothing is republished when no published route has this id.
        if (updated) {
            publishRoutes(updatedRoutes);
        }
    }

    /**
     * Linear search over the published routes that returns the first id match, or null if there is
     * no descriptor yet.
     */
    private MediaRouteDescriptor getRoute(String routeId) {
        MediaRouteProviderDescriptor providerDescriptor = getDescriptor();
        if (providerDescriptor != null) {
            for (MediaRouteDescriptor route : providerDescriptor.getRoutes()) {
                if (route.getId().equals(routeId)) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * A category that maps to TV or speaker gives the home-network label, a colon and the device
     * type label. Any other category, including one fromName does not recognise, gives an empty
     * subtitle.
     */
    private String getDefaultSubtitle(String category) {
        Resources res = mContext.getResources();
        if (DlnaScanner.CategoryCode.CATEGORY_TV.equals(
                DlnaScanner.CategoryCode.fromName(category))) {
            return res.getString(R.string.media_route_controller_home_network_txt) + ": "
                    + res.getString(R.string.media_route_controller_home_network_tv_txt);
        } else if (DlnaScanner.CategoryCode.CATEGORY_SPEAKER.equals(
                DlnaScanner.CategoryCode.fromName(category))) {
            return res.getString(R.string.media_route_controller_home_network_txt) + ": "
                    + res.getString(R.string.media_route_controller_home_network_speaker_txt);
        }
        return "";
    }
}
