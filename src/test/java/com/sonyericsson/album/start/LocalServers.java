package com.sonyericsson.album.start;

import android.content.Context;

import com.flickr.services.FlickrServer;
import com.sonyericsson.album.amazon.util.AmazonSupportedCountryHelper;
import com.sonyericsson.album.debug.DebugOptionsStore;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;

import localserver.countries.CountryListServer;
import localserver.photoservice.PhotoServiceServer;
import localserver.socialcloud.SocialCloudSyncServer;

import java.io.IOException;
import java.util.List;

/**
 * The outside servers of a run: starts the local replacements in stubs/ on this machine (loopback,
 * free ports) and points the app's settings at them, so no run reaches an outside host. Takes its
 * options out of the driver's arguments: {@code --social-service NAME[:PERMISSION,...]} (repeatable)
 * is a service the social-cloud sync server offers (with the permissions its album paths need), {@code --countries CC,CC} the cloud backup's supported
 * countries.
 */
public final class LocalServers {

    private LocalServers() {
    }

    /**
     * Starts the servers and points the settings at them.
     *
     * @param context the application
     * @param args the driver's arguments; the options read here are removed
     */
    public static void start(Context context, List<String> args) throws IOException {
        PhotoServiceServer photos = PhotoServiceServer.start();
        System.setProperty(PlayMemoriesServer.SERVER_PROPERTY, photos.getAddress());
        PlayMemoriesServer.initUrls(context);
        FlickrServer flickr = FlickrServer.start();
        System.setProperty(UrlUtils.SERVER_PROPERTY, flickr.getAddress());
        SocialCloudSyncServer sync = SocialCloudSyncServer.start();
        DebugOptionsStore.SocialCloud.setServerBaseUrl(context, sync.getAddress());
        String countries = "";
        for (int i = 0; i < args.size() - 1; i++) {
            if (args.get(i).equals("--social-service")) {
                String[] service = args.get(i + 1).split(":", 2);
                sync.addService(service[0], service[0],
                        service.length > 1 ? service[1].split(",") : new String[0]);
            } else if (args.get(i).equals("--countries")) {
                countries = args.get(i + 1);
            } else {
                continue;
            }
            args.subList(i, i + 2).clear();
            i--;
        }
        CountryListServer list = CountryListServer.start(countries.isEmpty()
                ? new String[0] : countries.split(","));
        System.setProperty(AmazonSupportedCountryHelper.COUNTRIES_LIST_PROPERTY, list.getListUrl());
        System.out.println("== local servers: photo service " + photos.getAddress() + ", Flickr "
                + flickr.getAddress() + ", social-cloud sync " + sync.getAddress()
                + ", country list " + list.getListUrl() + " (" + countries + ")");
    }
}
