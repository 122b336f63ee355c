// Stand-in for the phone's DLNA service (com.sonyericsson.dlna, not served by any registry): creates
// the managers of the DLNA service.
package com.sonyericsson.dlna;

import android.content.Context;

/**
 * Creates the managers of the DLNA service.
 */
public final class DlnaFactory {

    private DlnaFactory() {
    }

    /**
     * @param context a context
     * @return a renderer manager
     */
    public static DlnaRendererManager createDlnaRendererManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new DlnaRendererManager(context);
    }
}
