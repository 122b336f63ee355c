package com.sonyericsson.socialengine.plugins;

import android.content.Context;
import android.net.Uri;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.repackaged.annotations.SerializedName;
import com.sonyericsson.socialengine.plugins.facebook.FacebookPlugin;
import com.sonyericsson.socialengine.utils.Constants;
import com.sonyericsson.socialengine.utils.Logging;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the descriptors of the remote plugins from the plugin server and hands the plugins made
 * from them to a listener. The server's base URL is the "remote_plugins_host" setting in the
 * core-lib preferences; without it no remote plugin is loaded.
 */
public class RemotePluginManager {

    /** Key of the server base URL in the core-lib preferences. */
    public static final String PREF_REMOTE_PLUGINS_HOST = "remote_plugins_host";

    private static final String PLUGINS_PATH = "plugins";

    private static final String TYPE_FACEBOOK = "facebook";

    /**
     * Told about the plugins a load produced.
     */
    public interface RemotePluginManagerListener {
        /**
         * @param plugins the plugins loaded, empty when none
         */
        void onPluginsAdded(List<Plugin> plugins);
    }

    private final Context mContext;

    private final RemotePluginManagerListener mListener;

    /**
     * @param context the context
     * @param listener told about the loaded plugins
     */
    public RemotePluginManager(Context context, RemotePluginManagerListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Asks the server for its plugin list ({"data": [descriptor, ...]}), builds a plugin of each
     * descriptor's type, initialises it and hands the list to the listener. Blocks the thread.
     */
    public void loadPlugins() {
        List<Plugin> plugins = new ArrayList<Plugin>();
        String host = mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_REMOTE_PLUGINS_HOST, null);
        if (host == null || host.isEmpty()) {
            Logging.logI("No remote plugin server set");
        } else {
            RemotePluginCommunication communication = new RemotePluginCommunication();
            RemotePluginCommunication.ServerResponse response = communication.get(
                    Uri.parse(host).buildUpon().appendPath(PLUGINS_PATH).build());
            if (response.success && response.content != null) {
                JSONArray descriptors = response.content.optJSONArray("data");
                Gson gson = createGson();
                for (int i = 0; descriptors != null && i < descriptors.length(); i++) {
                    JSONObject descriptor = descriptors.optJSONObject(i);
                    if (descriptor == null) {
                        continue;
                    }
                    Class<? extends RemotePlugin> type =
                            TYPE_FACEBOOK.equals(descriptor.optString("type"))
                                    ? FacebookPlugin.class : RemotePlugin.class;
                    try {
                        RemotePlugin plugin = gson.fromJson(descriptor.toString(), type);
                        plugin.init(mContext, host, communication);
                        plugins.add(plugin);
                    } catch (JsonSyntaxException e) {
                        Logging.logE("Bad plugin descriptor: " + e.getMessage());
                    }
                }
            } else {
                Logging.logW("Remote plugins could not be loaded, status "
                        + response.responseCode);
            }
        }
        mListener.onPluginsAdded(plugins);
    }

    /**
     * The plugin classes name their JSON keys with the repackaged SerializedName annotation.
     */
    private static Gson createGson() {
        return new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
            @Override
            public String translateName(Field field) {
                SerializedName name = field.getAnnotation(SerializedName.class);
                return name != null ? name.value() : field.getName();
            }
        }).create();
    }
}
