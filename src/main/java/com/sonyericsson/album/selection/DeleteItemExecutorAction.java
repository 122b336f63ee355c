/*
 * Abstract base for delete actions; it only forwards the content resolver and listener to the
 * multi-source action.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;

abstract class DeleteItemExecutorAction extends MultiSourceExecutorAction {
    DeleteItemExecutorAction(ContentResolver contentResolver, MultiSourceExecutorActionListener listener) {
        super(contentResolver, listener);
    }
}
