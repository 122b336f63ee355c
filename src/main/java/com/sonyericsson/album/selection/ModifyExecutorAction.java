package com.sonyericsson.album.selection;

import android.content.ContentResolver;

/**
 * Base class for modifying executor action.
 */
/* package */abstract class ModifyExecutorAction extends MultiSourceExecutorAction {

    /**
     * Creates a modifying executor action.
     *
     * @param resolver the ContentResolver
     * @param queryRunnable the listener to notify about progress
     */
    ModifyExecutorAction(ContentResolver resolver,
            final MultiSourceExecutorActionListener queryRunnable) {
        // Adds nothing to the base. Subclasses still provide prepare and performForLocalUris.
        super(resolver, queryRunnable);
    }

}
