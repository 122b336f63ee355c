package com.sonyericsson.album.selection.idd;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD event for an option menu event.
 *
 * IDD SPECIFICATION:
 * <p>
 * "AlbumOptionMenu": <br>
 * Detail menus. <br>
 * <ul>
 * <li>"event": resource entry name of the selected menu item id
 * </ul>
 * </p>
 */
public class IddOptionMenuEvent extends BaseEvent {

    private static final String TYPE = "AlbumOptionMenu";

    @SerializedName("data")
    private final Data mData;

    private IddOptionMenuEvent(String optionMenu) {
        super(TYPE);
        mData = new Data(optionMenu);
    }

    public static void trackEvent(Context context, int id) {
        try {
            // The resource entry name is sent as "event", not the generated int id.
            String type = context.getResources().getResourceEntryName(id);
            IddOptionMenuEvent event = new IddOptionMenuEvent(type);
            DataSenderManager.getInstance().sendEvent(event);
        } catch (Resources.NotFoundException e) {
            Logger.w("resource id " + id + " not found!");
        }
    }

    private static class Data {
        @SerializedName("event")
        private final String mOptionMenu;

        Data(String optionMenu) {
            mOptionMenu = optionMenu;
        }
    }
}
