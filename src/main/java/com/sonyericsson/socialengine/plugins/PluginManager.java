package com.sonyericsson.socialengine.plugins;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.TransactionTooLargeException;
import android.os.UserManager;
import android.util.Pair;

import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;
import com.sonyericsson.socialengine.utils.Logging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that encapsulates the management of installed plugins
 */
public class PluginManager extends BroadcastReceiver implements PluginUpdater {

    /**
     * Permission a plugin from another package needs in order to be loaded. The value is "com.sonyericsson.socialengine.PROVIDE_PLUGIN";
     */
    private static final String PERMISSION_PROVIDE_PLUGIN = "com.sonyericsson.socialengine.PROVIDE_PLUGIN";

    public static final int CURRENT_API_VERSION = 3;

    /**
     * The meta-data key for the plugin name in a plugin's manifest file
     */
    public static final String METADATA_KEY_PLUGIN_NAME_RES_ID = "com.sonyericsson.socialengine.PLUGIN_NAME_RES_ID";

    /**
     * The meta-data key for the plugin API version in a plugin's manifest file
     */
    public static final String METADATA_KEY_API_VERSION = "com.sonyericsson.socialengine.API_VERSION";

    /**
     * The meta-data key for the small plugin icon resource id in a plugin's manifest file
     */
    public static final String METADATA_KEY_ICON_RES_ID = "com.sonyericsson.socialengine.ICON_RES_ID";

    /**
     * The meta-data key for the medium plugin icon resource id in a plugin's manifest file
     */
    public static final String METADATA_KEY_ICON_MEDIUM_RES_ID = "com.sonyericsson.socialengine.ICON_MEDIUM_RES_ID";

    /**
     * The meta-data key for the large plugin icon resource id in a plugin manifest's file
     */
    public static final String METADATA_KEY_ICON_LARGE_RES_ID = "com.sonyericsson.socialengine.ICON_LARGE_RES_ID";

    /**
     * The meta-data key for the plugin capabilities resource id in a plugin manifest's file
     */
    public static final String METADATA_KEY_CAPABILITIES_RES_ID = "com.sonyericsson.socialengine.CAPABILITIES_RES_ID";

    /**
     * The meta-data key for the new plugin capabilities resource id in a plugin manifest's file
     */
    public static final String METADATA_KEY_NEW_CAPABILITIES_RES_ID = "com.sonyericsson.socialengine.NEW_CAPABILITIES_RES_ID";

    /**
     * Remote plugins are only used when the running package has exactly this name.
     */
    private static final String MUSIC_APP = "com.sonyericsson.music";


    /**
     * We need to filter on package as that is the only data scheme supported by the PACKAGE_***
     * broadcast messages.
     */
    private static final String SCHEME_PACKAGE = "package";

    /**
     * This list is also the lock for every read and write of it; getPlugins hands out copies.
     */
    private final ArrayList<Plugin> mPlugins = new ArrayList<Plugin>();
    private PluginListener mListener = null;
    /**
     * The worker handler is created on demand and cleared after an idle period. The
     * AtomicReference lets the STOP_MSG handler clear it, while sendMessage locks on the reference
     * itself.
     */
    private AtomicReference<Handler> mHandler = new AtomicReference<Handler>(null);
    private static final int ADD_PACKAGE_MSG = 1;
    private static final int REMOVE_PACKAGE_MSG = 2;
    private static final int STOP_MSG = 4;
    /**
     * In milliseconds: the worker thread quits 5 seconds after the last message was sent.
     */
    private static final long STOP_DELAY = 5000L;

    /**
     * Interface for callbacks when plugins are added or removed. Observers will only get calls when
     * there is actually something to add/remove.
     *
     */
    public interface PluginListener {
        void onPluginsAdded(List<Plugin> added);

        void onPluginsRemoved(List<Plugin> removed);
    }

    /**
     * Two filters, each with the package data scheme; without the scheme the package broadcasts
     * would not match.
     */
    protected PluginManager(Context context) {
        // Register for add/remove of packages
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        added.addDataScheme(SCHEME_PACKAGE);
        context.registerReceiver(this, added);
        IntentFilter removed = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        removed.addDataScheme(SCHEME_PACKAGE);
        context.registerReceiver(this, removed);
    }

    /**
     * Sends a runnable to a worker thread in order to load plugins.
     *
     * @param context - used for the queries
     * @param onComplete - runnable that should run when done adding plugins
     * @param threadPriority - priority of the worker thread
     */
    public void loadPlugins(final Context context, final Runnable onComplete, int threadPriority) {
        // Runs on its own thread, not the handler thread, so onComplete also runs on that thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clear all plugins before reloading them.
                synchronized (mPlugins) {
                    // Clearing first means known-plugin lookups during this load only find plugins
                    // added by the remote load below.
                    mPlugins.clear();
                }
                // Remote plugins go in first, through addPlugins. A local provider whose authority
                // is already known remotely is then only refreshed, not added again.
                loadRemotePluginsInternal(context);
                List<ProviderInfo> contentProviders = queryContentProviders(context);
                List<Plugin> pluginsAdded = addPluginsForProviders(contentProviders, context);
                // Drop the local share framework Facebook plugin when remote plugins are used
                if (PluginManager.useRemotePlugins(context)) {
                    // Removing from the list being iterated is only safe because the loop breaks
                    // right after the removal.
                    for (Plugin plugin : pluginsAdded) {
                        Logging.logI("Plugin: " + plugin.getAuthority());
                        if ("com.velnenor.socialengine.plugins.facebook_sharefrwk"
                                .equals(plugin.getAuthority())) {
                            Logging.logI("Removing Plugin: " + plugin.getAuthority());
                            pluginsAdded.remove(plugin);
                            break;
                        }
                    }
                }

                synchronized (mPlugins) {
                    // Added without an authority check or listener calls, unlike addPlugins.
                    mPlugins.addAll(pluginsAdded);
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        t.setPriority(threadPriority);
        t.start();
    }

    private void loadRemotePluginsInternal(Context context) {
        // Requires both remote plugins being in use and a user who may modify accounts.
        if (useRemotePlugins(context) && !restrictedUser(context)){
            RemotePluginManager remoteMgr = new RemotePluginManager(context,
                    new RemotePluginManager.RemotePluginManagerListener() {
                @Override
                public void onPluginsAdded(List<Plugin> plugins) {
                    // Null or empty results are skipped so the listener is not called with
                    // nothing.
                    if (plugins != null && !plugins.isEmpty()) {
                        addPlugins(plugins);
                    }
                }
            });
            remoteMgr.loadPlugins();
        }
    }

    /**
     *  Will requery the plugin and update the state accordingly.
     *  Will block the thread.
     *
     *  */
    @Override
    public void updatePlugin(Context context, String authority) {
        // A null authority or an unknown plugin is a no-op. Otherwise the content query runs on
        // the calling thread.
        if (authority != null) {
            Plugin p = findPlugin(authority);
            if (p != null) {
                boolean enabled = p.queryPluginEnabled(context, authority);
                p.setEnabled(enabled);
                p.setShouldQuery(false);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        // The data has the form package:<name>; for example package:com.example.app gives
        // com.example.app after the first colon.
        if (uri != null && SCHEME_PACKAGE.equals(uri.getScheme())) {
            String uriAsString = uri.toString();
            int indexOfColon = uriAsString.indexOf(':');
            // Requires a non-empty scheme before the colon.
            if (indexOfColon > 0) {
                String packageName = uriAsString.substring(indexOfColon + 1);
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    Logging.logI("Package " + packageName + " was added");
                    addPackage(packageName, context);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    Logging.logI("Package " + packageName + " was removed");
                    removePackage(packageName);
                }
            }
        }
    }

    /**
     * Find out if remote plugins should be used or not. Returns true only when the renren
     * plugin is not installed and the current package is the music app.
     *
     * @param context - the context to query in
     *
     * @return true if remote plugins should exist, false if not
     */
    public static boolean useRemotePlugins(Context context) {
        // True only when the renren plugin package is missing (lookup throws
        // NameNotFoundException) and the running package is MUSIC_APP.
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.velnenor.renren.plugin", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            result = true;
        }
        if (result) {
            String current = context.getPackageName();
            result = current.equals(MUSIC_APP);
        }
        return result;
    }

    @SuppressLint("NewApi")
    private static boolean restrictedUser(Context context) {
        boolean restrictedUser = false;
        // getUserRestrictions exists from API 18; on older releases no user counts as restricted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
            if (um.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) {
                restrictedUser = true;
            }
        }

        return restrictedUser;
    }

    /**
     * Add packages that can provide plugins.
     * The method is called from the package broadcast receiver, but will send a message
     * to a worker thread in order to avoid blocking the main thread.
     *
     * @param packageName - the package name of the package that was added
     * @param context - the context to work in
     */
    protected void addPackage(String packageName, Context context) {
        sendMessage(ADD_PACKAGE_MSG, Pair.create(packageName, context));
    }

    /**
     * Remove plugins from a package.
     * The method is called from the package broadcast receiver, but will send a message
     * to a worker thread in order to avoid blocking the main thread.
     *
     * @param packageName - the package name of the package that was removed
     */
    protected void removePackage(String packageName) {
        sendMessage(REMOVE_PACKAGE_MSG, packageName);
    }

    /**
     * Creation happens under the lock so at most one worker thread is started per idle period.
     * Messages run in order on that thread.
     */
    private void sendMessage(int what, Object obj) {
        synchronized (mHandler) {
            if (mHandler.get() == null) {
                HandlerThread t = new HandlerThread("PluginManagerHandler");
                t.start();
                mHandler.set(new Handler(t.getLooper(), mCallback));
            }
            Handler h = mHandler.get();
            // Any pending stop is cancelled before the new work is queued, and a fresh stop is
            // queued behind it. The thread thus quits STOP_DELAY after the latest message.
            h.removeMessages(STOP_MSG);
            Message msg = h.obtainMessage(what, obj);
            h.sendMessage(msg);
            h.sendEmptyMessageDelayed(STOP_MSG, STOP_DELAY);
        }
    }

    /**
     * Looks for plugins from the package given
     * @param packageName the package to look for plugins in
     * @param context the context to work in
     */
    protected void addPackageInternal(String packageName, Context context) {
        // Queries every provider and keeps only those of the given package.
        List<ProviderInfo> contentProviders = new ArrayList<ProviderInfo>();
        List<ProviderInfo> providerInfos = queryContentProviders(context);
        for (ProviderInfo pi : providerInfos) {
            if (pi.packageName.equals(packageName)) {
                contentProviders.add(pi);
            }
        }
        List<Plugin> pluginsAdded = addPluginsForProviders(contentProviders, context);
        addPlugins(pluginsAdded);
    }

    /**
     * A new plugin replaces any existing one with the same authority. Only the first match per
     * authority is removed.
     */
    private void addPlugins(List<Plugin> pluginsAdded) {
        List<Plugin> pluginsToRemove = new ArrayList<Plugin>();
        synchronized (mPlugins) {
            // check if we already have a plugin with the same authority
            for (Plugin plugin : pluginsAdded) {
                for (Plugin p : mPlugins) {
                    if (plugin.getAuthority().equals(p.getAuthority())) {
                        // Replace the existing plugin with the new one.
                        Logging.logI("Removing existing plugin: " + p.getAuthority());
                        pluginsToRemove.add(p);
                        break;
                    }
                }
            }
            // Listeners run while mPlugins is held and before the list changes, removals before
            // additions. A getPlugins call from a listener sees the old contents.
            if (mListener != null && !pluginsToRemove.isEmpty()) {
                mListener.onPluginsRemoved(pluginsToRemove);
            }
            if (mListener != null && !pluginsAdded.isEmpty()) {
                mListener.onPluginsAdded(pluginsAdded);
            }
            mPlugins.removeAll(pluginsToRemove);
            mPlugins.addAll(pluginsAdded);
        }
    }

    /**
     * Matches only local plugins whose provider belongs to the package. The listener is called
     * after the lock is released.
     */
    protected void removePackageInternal(String packageName) {
        List<Plugin> pluginsToRemove = new ArrayList<Plugin>();
        synchronized (mPlugins) {
            for (Plugin p : mPlugins) {
                if (!p.isRemote() && p.getProvider().getPackageName().equals(packageName)) {
                    pluginsToRemove.add(p);
                }
            }
            // Collected first and removed afterwards so the list is not changed while being
            // iterated.
            for (Plugin p : pluginsToRemove) {
                mPlugins.remove(p);
                Logging.logD("Removing " + p.toString());
            }
        }
        if (mListener != null && !pluginsToRemove.isEmpty()) {
            mListener.onPluginsRemoved(pluginsToRemove);
        }
    }

    private List<ProviderInfo> queryContentProviders(Context context) {
        List<ProviderInfo> providerInfos = null;
        try {
            // A null process name asks for providers of all processes.
            providerInfos = context.getPackageManager().queryContentProviders(null, 0,
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // Only a binder result that is too large triggers the per-package fallback. Any other
            // failure leaves the list null.
            if (e.getCause() instanceof TransactionTooLargeException) {
                providerInfos = queryProvidersPackagewise(context);
            }
        }

        // Callers always get a list, possibly empty.
        if (providerInfos == null){
            providerInfos = new ArrayList<ProviderInfo>();
        }

        return providerInfos;
    }

    /*
     * Fallback when a single provider query is too large: query the providers process by
     * process for socialengine plugin packages, keeping track of the processes already queried.
     *
     * */
    private List<ProviderInfo> queryProvidersPackagewise(Context context) {

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> piList = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        ListIterator<PackageInfo> pilIter = piList.listIterator();
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        HashSet<String> checkedProcesses = new HashSet<String>();

        while(true) {
            PackageInfo pi = pilIter.next();

            // Only packages whose name contains "socialengine.plugins" are queried.
            if (pi.packageName.contains("socialengine.plugins")) {
                // Providers are returned per process, so a process shared by several packages is
                // queried once to avoid listing its providers twice.
                if(!checkedProcesses.contains(pi.applicationInfo.processName)) {
                    List<ProviderInfo> packageProviders = pm.queryContentProviders(pi.applicationInfo.processName, pi.applicationInfo.uid, PackageManager.GET_META_DATA);
                    checkedProcesses.add(pi.applicationInfo.processName);

                    if(packageProviders != null){
                        result.addAll(packageProviders);
                    }
                }
            }
            if(!pilIter.hasNext()){
                break;
            }
        }

        return result;
    }

    /**
     * Synchronized on this, which is a separate lock from mPlugins. Concurrent loads and package
     * additions therefore build their lists one at a time.
     */
    private synchronized List<Plugin> addPluginsForProviders(List<ProviderInfo> contentProviders,
            Context context) {
        List<Plugin> pluginsAdded = new ArrayList<Plugin>();
        for (ProviderInfo pi : contentProviders) {
            // Requires the name, API version and small icon keys, plus at least one of the two
            // capabilities keys. The other keys are optional.
            boolean potentialPlugin = pi.authority != null
                    && pi.metaData != null
                    && pi.name != null
                    && pi.packageName != null
                    && pi.metaData.containsKey(METADATA_KEY_PLUGIN_NAME_RES_ID)
                    && pi.metaData.containsKey(METADATA_KEY_API_VERSION)
                    && pi.metaData.containsKey(METADATA_KEY_ICON_RES_ID)
                    && (pi.metaData.containsKey(METADATA_KEY_CAPABILITIES_RES_ID)
                            || pi.metaData.containsKey(METADATA_KEY_NEW_CAPABILITIES_RES_ID));
            if (potentialPlugin) {
                String authority = pi.authority;
                ComponentName provider = new ComponentName(pi.packageName, pi.name);
                Logging.logI("New potential plugin with authority '" + authority + "'");
                // A known authority, including a remote plugin, is not recreated. Only its enabled
                // state is refreshed, and it is left out of the returned list.
                Plugin p = findPlugin(authority);
                if (p != null) {
                    Logging.logI("New plugin already known");
                    // Refresh the enabled status of the known plugin.
                    boolean enabled = p.queryPluginEnabled(context, p.getAuthority());
                    p.setEnabled(enabled);
                    continue;
                }

                // Providers in the running package do not need the permission.
                boolean samePackage = context.getPackageName().equals(pi.packageName);
                if (!samePackage
                        && context.getPackageManager().checkPermission(PERMISSION_PROVIDE_PLUGIN,
                                pi.packageName) != PackageManager.PERMISSION_GRANTED) {
                    Logging.logW("Can not load plugin " + provider.toString() + " (it does not use the "
                            + PERMISSION_PROVIDE_PLUGIN
                            + " permission)");
                    continue;
                }

                Object nameAsObj = pi.metaData.get(METADATA_KEY_PLUGIN_NAME_RES_ID);
                // Bundle.getInt gives 0 when the stored value is not an int.
                int apiVersion = pi.metaData.getInt(METADATA_KEY_API_VERSION);
                int iconResId = pi.metaData.getInt(METADATA_KEY_ICON_RES_ID);
                // A missing key gives -1, the same value as NO_RESOURCE_ID.
                int capabilitiesResId = pi.metaData.getInt(METADATA_KEY_CAPABILITIES_RES_ID, -1);

                int newCapabilitiesResId = pi.metaData.getInt(METADATA_KEY_NEW_CAPABILITIES_RES_ID, -1);
                int iconLargeResId = Plugin.NO_RESOURCE_ID;
                if (pi.metaData.containsKey(METADATA_KEY_ICON_LARGE_RES_ID)) {
                    iconLargeResId = pi.metaData.getInt(METADATA_KEY_ICON_LARGE_RES_ID);
                }
                int iconMediumResId = Plugin.NO_RESOURCE_ID;
                if (pi.metaData.containsKey(METADATA_KEY_ICON_MEDIUM_RES_ID)) {
                    iconMediumResId = pi.metaData.getInt(METADATA_KEY_ICON_MEDIUM_RES_ID);
                }

                try {
                    Context packageContext = context.createPackageContext(pi.packageName, 0);
                    String name = "";
                    // The name is either a string resource id, resolved in the plugin's package,
                    // or a literal string. An id of 0 or any other type leaves the name empty, but
                    // the plugin is still added.
                    if (nameAsObj instanceof Integer) {
                        int nameResId = (Integer) nameAsObj;
                        if (nameResId != 0) {
                            name = packageContext.getResources().getString(nameResId);
                        }
                    } else if (nameAsObj instanceof String) {
                        name = (String) nameAsObj;
                    } else {
                        Logging.logE("No plugin name found for " + pi.packageName);
                    }

                    Plugin plugin = new LocalPlugin(name, apiVersion, provider, authority,
                            iconResId, iconMediumResId, iconLargeResId, capabilitiesResId,
                            newCapabilitiesResId);

                    // New plugins start enabled with a query pending, so hasQueried() is false
                    // until updatePlugin or requeryPluginEnabledState runs.
                    plugin.setShouldQuery(true);
                    plugin.setEnabled(true);
                    pluginsAdded.add(plugin);
                    Logging.logI("Added plugin: " + plugin.toString());
                } catch (PackageManager.NameNotFoundException e) {
                    // Either failure skips only this provider; the loop continues.
                    Logging.logE("Can not load plugin " + provider.toString()
                            + ", failed to load name");
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logging.logE("Can not load plugin " + provider.toString()
                            + ", failed to load plugin context");
                }
            }
        }
        return pluginsAdded;
    }

    /**
     * Returns a copy of the loaded plugins
     *
     * @return the loaded plugins
     */
    public List<Plugin> getPlugins() {
        synchronized (mPlugins) {
            // A copy, so callers can iterate without the lock; the Plugin objects themselves are
            // shared.
            return new ArrayList<Plugin>(mPlugins);
        }
    }

    /**
     * Returns a plugin that matches authority, or null if no such plugin is installed
     *
     * @param authority the plugin authority to match
     *
     * @return a plugin that matches authority or null if no such plugin is installed
     */
    public Plugin findPlugin(String authority) {
        synchronized (mPlugins) {
            for (Plugin p : mPlugins) {
                if (p.getAuthority().equals(authority)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Set the enabled state of a plugin.
     *
     * @param plugin The plugin to set enabled state for.
     * @param enabled True if plugin should be enabled, false otherwise.
     */
    public void setPluginEnabled(Plugin plugin, boolean enabled) {
        // Only sets the flag; a later updatePlugin or requery overwrites it with the provider's
        // answer.
        plugin.setEnabled(enabled);
    }

    /**
     * Set the listener that is notified when plugins are added and/or removed.
     *
     * @param listener
     */
    public void setPluginListener(PluginListener listener) {
        mListener = listener;
    }

    /**
     * Unlike updatePlugin, this works on any plugin passed in, listed or not. It blocks on the
     * content query.
     */
    public void requeryPluginEnabledState(Context context, Plugin plugin) {
        boolean enabled = plugin.queryPluginEnabled(context, plugin.getAuthority());
        plugin.setShouldQuery(false);
        plugin.setEnabled(enabled);
    }

    /**
     * Runs on the worker thread. For ADD_PACKAGE_MSG, obj is the Pair built by addPackage; for
     * REMOVE_PACKAGE_MSG, it is the package name.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            if (msg.what == ADD_PACKAGE_MSG) {
                @SuppressWarnings("unchecked")
                Pair<String, Context> p = (Pair<String, Context>) msg.obj;
                String packageName = p.first;
                Context context = p.second;
                addPackageInternal(packageName, context);
                handled = true;
            } else if (msg.what == REMOVE_PACKAGE_MSG) {
                String packageName = (String) msg.obj;
                removePackageInternal(packageName);
                handled = true;
            } else if (msg.what == STOP_MSG) {
                // The reference is cleared before quitting, so the next sendMessage starts a new
                // thread.
                // A stop still queued means newer work arrived; that later stop ends the thread.
                synchronized (mHandler) {
                    Handler h = mHandler.get();
                    if (h != null && !h.hasMessages(STOP_MSG)) {
                        mHandler.set(null);
                        h.getLooper().quit();
                    }
                }
                handled = true;
            }
            return handled;
        }
    };
}
