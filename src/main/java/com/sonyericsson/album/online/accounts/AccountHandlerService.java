package com.sonyericsson.album.online.accounts;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.NotificationUtil;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.ResourcesNotLoadedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the account handler of each online service (Facebook, Flickr, Picasa) that the device's
 * accounts changed, off the main thread. Each handler then syncs its service again or removes its
 * data when its account is gone.
 */
public class AccountHandlerService extends IntentService {

    /** The action the launcher starts this service with. */
    public static final String ACTION_ACCOUNT_CHANGED =
            "com.sonyericsson.album.online.accounts.ACCOUNT_CHANGED";

    /**
     * Creates the service.
     */
    public AccountHandlerService() {
        super(AccountHandlerService.class.getName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService from Android O, so it must show a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationUtil.getRelatedAppsNotification(
                    getApplicationContext())
                    .setSmallIcon(R.drawable.icon_album_status)
                    .setContentTitle(getString(
                            R.string.album_notification_title_external_related_apps_txt))
                    .setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.related_apps_notification_items_color))
                    .build();
            startForeground(NotificationUtil.NotificationType.RELATED_APPS.getId(), notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_ACCOUNT_CHANGED.equals(intent.getAction())) {
            return;
        }
        for (AccountHandler handler : createHandlers()) {
            handler.onAccountChanged();
        }
    }

    private List<AccountHandler> createHandlers() {
        List<AccountHandler> handlers = new ArrayList<AccountHandler>();
        try {
            handlers.add(new FacebookAccountHandler(getApplicationContext()));
            handlers.add(new FlickrAccountHandler(getApplicationContext()));
            handlers.add(new PicasaAccountHandler(getApplicationContext()));
        } catch (ResourcesNotLoadedException e) {
            Logger.w("Account handlers could not be created: " + e.getMessage());
        }
        return handlers;
    }
}
