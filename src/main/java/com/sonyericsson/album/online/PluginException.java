package com.sonyericsson.album.online;

/**
 * PluginException is an exception that is thrown when there is something wrong with a plugin.
 */
public class PluginException extends Exception {

    /**
     * The exception is Serializable, and a fixed UID keeps instances serialized earlier readable
     * after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new PluginException.
     * @param message The message for the cause of the exception
     */
    public PluginException(String message) {
        super(message);
    }
}
