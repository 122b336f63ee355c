package com.draratro.nfx.app.note.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class NoteCallback<Param, Result> extends BroadcastReceiver {
	/**
	 * Shared static filter. Registering a receiver with it delivers only ACTION_GET_INFO requests.
	 */
	public static final IntentFilter FILTER = new IntentFilter();
	static {
		FILTER.addAction(SdkConstants.ACTION_GET_INFO);
	}

	private Context mContext;
	private Param mParam;
	/**
	 * Single reply intent reused for every request, so extras from an earlier request stay unless
	 * overwritten.
	 */
	private Intent mIntent = new Intent(SdkConstants.ACTION_SEND_INFO);

	public interface IntentParams {
		/**
		 * Optional. URI to your application specific item data.
		 * <p>
		 * null is accepted.
		 */
		public static final String EXTRA_ORIGINAL_SOURCE = SdkConstants.EXTRA_ORIGINAL_SOURCE;

		/**
		 * Optional. Extended data.
		 * <p>
		 * See {@link NoteCallback#saveExtendedData(byte[])}.
		 */
		public static final String EXTRA_EXTENDED_DATA = SdkConstants.EXTRA_EXTENDED_DATA;

		/**
		 * Optional. Text to propose as post body value.
		 * <p>
		 * null is accepted.
		 */
		public static final String EXTRA_DESCRIPTION = SdkConstants.EXTRA_DESCRIPTION;
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param param
	 *            instance of data container. Each method is called with this
	 *            instance.
	 */
	public NoteCallback(Param param) {
		// Restricts the reply broadcast to the note application package.
		mIntent.setPackage(SdkConstants.PACKAGE);
		mParam = param;
	}

	/**
	 * Do not nullify the returned instance (never call Intent.setAction etc.)
	 */
	public final Intent getCallbackIntent() {
		return mIntent;
	}

	/**
	 * Set parameters.
	 */
	public final void putExtra(String key, String value) {
		mIntent.putExtra(key, value);
	}

	/**
	 * Set the data container.
	 * 
	 * @param param
	 *            instance of data container. Each method is called with this
	 *            instance.
	 */
	public void setParam(Param param) {
		mParam = param;
	}

	public Param getParam() {
		return mParam;
	}

	/**
	 * Call this method from {@link #onDataRequired}.
	 * 
	 * @return parcelable string for set it to extended data of the intent.
	 */
	public String saveExtendedData(byte[] data) {
		// The context is only set by onReceive, so this throws if called outside onDataRequired.
		if (mContext == null) {
			throw new IllegalStateException("Context is not yet set");
		}
		if (data == null) {
			// Null data writes nothing and yields null, which is accepted as extended data.
			return null;
		}

		// save image data
		SdkUtils.createDirIfNotExist(SdkConstants.EXTERNAL_APP_DATA_DIR_PATH);
		return SdkUtils.writeBytes(SdkConstants.TEMPORAL_EXTENDED_DATA, data);
	}

	/**
	 * Call this method at the end of onDataRequired method.
	 */
	public void invokeCallback() {
		// Needs the context from onReceive; before the first request mContext is still null.
		mContext.sendBroadcast(mIntent);
	}

	/**
	 * Do not override this method.
	 * 
	 * @param context
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only ACTION_GET_INFO is handled; any other action is ignored.
		if (action.equals(SdkConstants.ACTION_GET_INFO)) {
			if (mParam == null) {
				throw new IllegalStateException("Param is not yet set");
			}
			// Stored before onDataRequired so saveExtendedData and invokeCallback work inside it.
			mContext = context;
			// set integrity checker
			int id = intent.getExtras().getInt(
					SdkConstants.EXTRA_INTEGRITY_CHECKER);
			// Echoes the request's integrity id into the reply. A missing key reads as 0.
			mIntent.putExtra(SdkConstants.EXTRA_INTEGRITY_CHECKER, id);
			// prepare UI data for your application content item
			Result result = onDataRequired(context, mParam);

			// send callback result
			onPostExecute(result);
		}
	}

	protected abstract Result onDataRequired(Context context, Param param);

	protected abstract void onPostExecute(Result result);
}
