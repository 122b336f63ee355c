package com.velnenor.mediacontent;

/**
 * Content plugin contract of video items; its subclasses (e.g. broadcast recordings) add their
 * own item columns to those of {@link ContentPlugin}.
 */
public class ContentPluginVideo extends ContentPlugin {

    protected ContentPluginVideo() {
        // Not used, only static
    }

    /**
     * The video items.
     */
    public static class Items extends ContentPlugin.Items {

        protected Items() {
        }
    }

    /**
     * Columns of video items that may be protected by DTCP (copy protection for content moved
     * over a home network).
     */
    public interface DtcpColumns extends ContentPlugin.Items.Columns {
    }
}
