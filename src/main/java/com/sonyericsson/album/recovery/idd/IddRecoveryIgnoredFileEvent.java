/*
 * Builds a diagnostic event of type AlbumRecoveryIgnoredFile that carries one flag, stored by Gson
 * under data.reveal_ignored_files, and hands it to the shared DataSenderManager for sending. The
 * constructor is private, so trackEvent is the only way to create one, and each call sends a new
 * event.
 */
package com.sonyericsson.album.recovery.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD(in device diagnostic) event class managing Album recovery process.
 */
public class IddRecoveryIgnoredFileEvent extends BaseEvent {
	private static final String TYPE = "AlbumRecoveryIgnoredFile";

	@SerializedName("data")
	private final Data mData;

	private static class Data {

		/**
		 * The JSON key, not the Java field name, is what the receiving side sees, so renaming the
		 * field leaves the output unchanged.
		 */
		@SerializedName("reveal_ignored_files")
		private final boolean mIsClearedHiddenState;

		Data(boolean isClearedHiddenFileState) {
			mIsClearedHiddenState = isClearedHiddenFileState;
		}
	}

	private IddRecoveryIgnoredFileEvent(boolean isClearedHiddenFileState) {
		super(TYPE);
		mData = new Data(isClearedHiddenFileState);
	}

	/**
	 * Start event tracking.
	 *
	 * @param isClearedHiddenFileState represents hidden state is cleared or not.
	 */
	public static void trackEvent(boolean isClearedHiddenFileState) {
		IddRecoveryIgnoredFileEvent event = new IddRecoveryIgnoredFileEvent(isClearedHiddenFileState);
		DataSenderManager.getInstance().sendEvent(event);
	}
}
