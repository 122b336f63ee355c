/*
 * Turns the social cloud services held by a content provider into drawer entries and observes that
 * provider's services URI. load checks the user restriction and the network permission, may start
 * a services sync, then rebuilds the items from the sorted service list. It skips three
 * authorities and any service whose enabled flag is off. As a network state listener it reloads
 * when the network returns over Wi-Fi or mobile, and it unregisters from NetworkStateManager once
 * items exist or on close.
 */
package com.sonyericsson.album.drawer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.net.NetworkStateManager;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialcloud.WhitelistUtils;
import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.RestrictedUserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocialCloudItemGenerator extends ItemGenerator implements
        NetworkStateManager.NetworkStateListener {

    /**
     * Set to true by the first unregister in close or load; getAndSet ensures this object calls
     * unregister at most once.
     */
    private AtomicBoolean mIsUnregistered = new AtomicBoolean();

    private final OnlineItemPrefsHelper mOnlineItemPrefsHelper;
    /**
     * Starts with the network permission key and gains one plugin key per listed service during
     * load. It is guarded by its own monitor because load appends to it while isPrefsKeyObserved
     * iterates it.
     */
    private final List<String> mPrefsKeys;

    private SocialCloudItemGenerator(Context context) {
        super(context, new Uri[]{Services.CONTENT_URI});
        mOnlineItemPrefsHelper = new OnlineItemPrefsHelper(context);
        mPrefsKeys = new ArrayList<String>();
        mPrefsKeys.add(mContext.getResources().getString(R.string.prefs_app_permission_wifi_mobile_data));
    }

    /**
     * Create an ItemGenerator instance.
     *
     * @param context context of the caller.
     * @return the newly created generator.
     */
    public static Generatable create(Context context) {
        return new SocialCloudItemGenerator(context);
    }

    @Override
    public void close() {
        if (!mIsUnregistered.getAndSet(true)) {
            NetworkStateManager.INSTANCE.unregister(mContext, this);
        }
    }

    @Override
    public boolean load() {
        boolean hasSocialCloudItems = false;
        boolean isRestricted = RestrictedUserUtil.isUserRestricted(mContext);
        // For a restricted user mDrawerItems is left unchanged, so the items from the previous
        // load, or the initial empty array, decide the result.
        if (!isRestricted) {
            boolean isWifiMobileAuthorized = AppPermissionSettings
                    .isAuthorized(mContext, Permission.WIFI_MOBILE_DATA);
            if (isWifiMobileAuthorized) {
                // Logged only when launchServicesSync reports that it started a sync; the items
                // below are read from the provider either way.
                if (SocialCloudSyncHelper.launchServicesSync(mContext)) {
                    Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Launched social cloud services sync");
                }
                List<DrawerItem> socialCloudItems = getSocialCloudItems();
                mDrawerItems = socialCloudItems.toArray(new DrawerItem[socialCloudItems.size()]);
            } else {
                mDrawerItems = new DrawerItem[0];
            }
        }

        hasSocialCloudItems = mDrawerItems.length > 0;
        // Once items exist, the listener is removed from network updates. The flag stops this from
        // repeating on later loads or in close.
        if (hasSocialCloudItems && !mIsUnregistered.getAndSet(true)) {
            NetworkStateManager.INSTANCE.unregister(mContext, this);
        }
        return hasSocialCloudItems;
    }

    @Override
    public boolean isPrefsKeyObserved(String prefsKey) {
        synchronized (mPrefsKeys) {
            for (String key : mPrefsKeys) {
                if (key.equals(prefsKey)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onNetworkRestored(boolean networkDown, boolean wifi, boolean mobile) {
        // Reloads only when the network is up on Wi-Fi or mobile; the result of load is ignored
        // here.
        if (!networkDown && (wifi || mobile)) {
            load();
        }
    }

    @Override
    public void onNetworkLost() {
    }

    private List<DrawerItem> getSocialCloudItems() {
        List<DrawerItem> socialCloudItems = new ArrayList<DrawerItem>();
        ContentResolver resolver = mContext.getContentResolver();
        Service[] services = SocialCloudProviderFacade.getServices(resolver);

        // With no services the list comes back empty, so load ends with no drawer items.
        if (services == null || services.length == 0) {
            return socialCloudItems;
        }

        services = WhitelistUtils.getSortedArray(services, mContext);

        for (Service service : services) {
            String authority = service.getAuthority();

            // Exclude the Facebook, Picasa and Flickr services
            if (authority.equals(mContext.getResources().getString(R.string.facebook))
                    || authority.equals(mContext.getResources().getString(R.string.picasa))
                    || authority.equals(mContext.getResources().getString(R.string.flickr))) {
                continue;
            }

            // The key is recorded even for a disabled service, so toggling that service's flag is
            // recognised by isPrefsKeyObserved and a reload can bring the entry back.
            String key = mOnlineItemPrefsHelper.getKey(authority);
            synchronized (mPrefsKeys) {
                if (!mPrefsKeys.contains(key)) {
                    mPrefsKeys.add(key);
                }
            }

            if (mOnlineItemPrefsHelper.isEnabled(authority)) {
                // The icon URI is the services URI with the service id appended as a path segment;
                // for example, id 7 gives the services URI followed by /7.
                Uri iconUri = Services.CONTENT_URI.buildUpon()
                        .appendPath(Long.toString(service.getId())).build();

                DrawerItem item = new DrawerItem(DrawerType.SOCIAL_CLOUD).setTitle(service.getName())
                        .setIconUri(iconUri.toString())
                        .setServiceName(service.getAuthority());
                socialCloudItems.add(item);
            }
        }
        return socialCloudItems;
    }
}
