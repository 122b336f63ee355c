package com.sonyericsson.album.recovery.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD(in device diagnostic) event class managing Album recovery process.
 */
public class IddRecoveryNomediaEvent extends BaseEvent {
	private static final String TYPE = "AlbumRecoveryNomedia";

	@SerializedName("data")
	private final Data mData;

	private static class Data {

		/**
		 * The key "num_of_nomedia" is what the receiver reads, not the field name.
		 */
		@SerializedName("num_of_nomedia")
		private final int mSize;

		Data(int size) {
			// Negative counts are clamped, so -3 is reported as 0. Zero and positive counts pass
			// through unchanged.
			mSize = size < 0 ? 0 : size;
		}
	}

	private IddRecoveryNomediaEvent(int size) {
		super(TYPE);
		mData = new Data(size);
	}

	/**
	 * Start event tracking.
	 *
	 * @param size represents the number of nomedia files
	 */
	public static void trackEvent(int size) {
		IddRecoveryNomediaEvent event = new IddRecoveryNomediaEvent(size);
		DataSenderManager.getInstance().sendEvent(event);
	}
}
