/*
 * Supplies the local and prepare steps of a delete action for items in a collection. Local URIs
 * are never modified and always yield success. The prepare step passes the remote URIs to the
 * input built from the selected AlbumItems.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;

import java.util.List;

class RemoveFromCollectionExecutorAction extends DeleteItemExecutorAction {

    private final AlbumItemExecutorActionInput mInput;

    RemoveFromCollectionExecutorAction(ContentResolver contentResolver,
            MultiSourceExecutorActionListener listener, List<AlbumItem> albumItems) {
        super(contentResolver, listener);
        mInput = new AlbumItemExecutorActionInput(albumItems);
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> localUris) {
        // Local items are left untouched; the action always reports success.
        return new ExecutorActionResult(true);
    }

    @Override
    protected void prepare(List<Uri> remoteUris) {
        mInput.prepare(remoteUris);
    }
}
