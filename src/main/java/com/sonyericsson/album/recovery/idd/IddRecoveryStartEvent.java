package com.sonyericsson.album.recovery.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD(in device diagnostic) event class managing Album recovery process.
 */
public class IddRecoveryStartEvent extends BaseEvent {
	private static final String TYPE = "AlbumRecoveryStart";

	@SerializedName("data")
	private final Data mData;

	private static class Data {

		/**
		 * Sent under the key "start_find_and_fix"; that key is what receivers read.
		 */
		@SerializedName("start_find_and_fix")
		private final boolean mIsStarted;

		Data(boolean isStarted) {
			mIsStarted = isStarted;
		}
	}

	private IddRecoveryStartEvent(boolean isStarted) {
		super(TYPE);
		mData = new Data(isStarted);
	}

	/**
	 * Start event tracking.
	 *
	 * @param isStarted is current status allow start recovery.
	 */
	public static void trackEvent(boolean isStarted) {
		// Each call sends one event, with the flag recorded as given.
		IddRecoveryStartEvent event = new IddRecoveryStartEvent(isStarted);
		DataSenderManager.getInstance().sendEvent(event);
	}
}
