package com.sonyericsson.socialengine.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps which remote plugins (by authority) want to hear of which broadcast actions. Plugins
 * register in their init; receivers look up the plugins of the action they got and notify each.
 */
public final class RemotePluginReceiverMapper {

    private static final RemotePluginReceiverMapper sInstance = new RemotePluginReceiverMapper();

    private final Map<String, ArrayList<String>> mAuthoritiesByAction =
            new HashMap<String, ArrayList<String>>();

    private RemotePluginReceiverMapper() {
    }

    /**
     * @return the one mapper of the process
     */
    public static RemotePluginReceiverMapper getInstance() {
        return sInstance;
    }

    /**
     * Registers a plugin for actions. Registering the same pair twice keeps one entry.
     *
     * @param authority the plugin authority
     * @param actions the broadcast actions
     */
    public synchronized void register(String authority, List<String> actions) {
        for (String action : actions) {
            ArrayList<String> authorities = mAuthoritiesByAction.get(action);
            if (authorities == null) {
                authorities = new ArrayList<String>();
                mAuthoritiesByAction.put(action, authorities);
            }
            if (!authorities.contains(authority)) {
                authorities.add(authority);
            }
        }
    }

    /**
     * @param action a broadcast action, may be null
     * @return a copy of the authorities registered for the action, empty when none
     */
    public synchronized ArrayList<String> getRemotePlugins(String action) {
        ArrayList<String> authorities = mAuthoritiesByAction.get(action);
        return authorities != null ? new ArrayList<String>(authorities)
                : new ArrayList<String>();
    }
}
