/*
 * Reports how a recovery run ended as a diagnostic event of type AlbumRecoveryResult: trackEvent
 * maps the enum to its fixed label, stores it under data.recovery_result and passes the event to
 * the shared DataSenderManager.
 */
package com.sonyericsson.album.recovery.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * IDD(in device diagnostic) event class managing Album recovery process.
 */
public class IddRecoveryResultEvent extends BaseEvent {
	private static final String TYPE = "AlbumRecoveryResult";

	@SerializedName("data")
	private final Data mData;

	/**
	 * Recovery's result type.
	 */
	public enum RecoveryResult {
/**
 * The labels, not the constant names, are what gets serialized, so renaming a constant keeps the
 * output but changing a label changes it.
 */
SUCCEEDED("Succeeded"), FAILED("Failed"), CANCELED("Canceled");
		private final String mRecoveryResult;

		RecoveryResult(String result) {
			mRecoveryResult = result;
		}

		String getString() {
			return mRecoveryResult;
		}
	}

	private static class Data {

		@SerializedName("recovery_result")
		private final String mResult;

		Data(String result) {
			mResult = result;
		}
	}

	private IddRecoveryResultEvent(String result) {
		super(TYPE);
		mData = new Data(result);
	}

	/**
	 * Start event tracking.
	 */
	public static void trackEvent(RecoveryResult result) {
		// A null result throws NullPointerException here, before any event is built or sent.
		IddRecoveryResultEvent event = new IddRecoveryResultEvent(result.getString());
		DataSenderManager.getInstance().sendEvent(event);
	}
}
