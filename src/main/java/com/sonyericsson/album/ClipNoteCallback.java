/*
 * Answers the note SDK's info request with the source of the item shown in the album's fullscreen
 * viewer. The source goes into the original-source extra, and the reply is broadcast right away.
 */
package com.sonyericsson.album;

import android.content.Context;

import com.draratro.nfx.app.note.sdk.NoteCallback;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.AlbumItem;

public class ClipNoteCallback extends
		NoteCallback<AbstractAlbumFragment, Void> {

	public ClipNoteCallback(AbstractAlbumFragment f) {
		super(f);
	}

	@Override
	protected Void onDataRequired(Context context, AbstractAlbumFragment f) {
		FullscreenViewer fullscreenViewer = f.getFullscreenViewer();
		// This stays null, and null is sent, when the viewer is detached or the item is missing or
		// not sharable.
		String orignalUri = null;

		if (fullscreenViewer.isAttached()) {
			AlbumItem albumItem = fullscreenViewer.getAlbumItem();
			if (albumItem != null && albumItem.isSharable()) {
				// Local items are sent as their content URI, others as their high-resolution URI.
				if (albumItem.isLocal()) {
					orignalUri = albumItem.getContentUri().toString();
				} else {
					orignalUri = albumItem.getHighResUri();
				}
			}
		}
		super.putExtra(IntentParams.EXTRA_ORIGINAL_SOURCE, orignalUri);

		// No result is needed, because onPostExecute only sends the reply.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		invokeCallback();
	}
}
