/*
 * Shared constants for the note SDK. They hold the broadcast actions and extra keys that
 * NoteCallback uses to receive a request and send its reply, the receiving package and a content
 * authority built from it, and external-storage paths where extended data is written.
 */
package com.draratro.nfx.app.note.sdk;

import android.os.Environment;

public interface SdkConstants {
	/**
	 * NoteCallback listens for this action and answers with ACTION_SEND_INFO, aimed at PACKAGE.
	 */
	public static final String ACTION_GET_INFO = "com.draratro.nfx.app.note.action.GET_INFO";
	public static final String ACTION_SEND_INFO = "com.draratro.nfx.app.note.action.SEND_INFO";
	public static final String EXTRA_ORIGINAL_SOURCE = "original_source";
	public static final String EXTRA_EXTENDED_DATA = "extended_data_id";
	public static final String EXTRA_DESCRIPTION = "description";
	/**
	 * Integer read from each incoming request and copied unchanged into the reply.
	 */
	public static final String EXTRA_INTEGRITY_CHECKER = "integrity_checker";
	public static final String EXTRA_LARGE_DATA = "large_data";

	public static final String PACKAGE = "com.draratro.nfx.app.note";
	public static final String AUTHORITY = PACKAGE + ".content";
	public static final String LARGE_DATA_TABLE = "large_data_table";

	/**
	 * Computed once, when the interface is first initialized, from the device's external storage
	 * directory.
	 */
	public static final String EXTERNAL_STORAGE_PATH = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * NoteCallback.saveExtendedData creates this directory before writing into it.
	 */
	public static final String EXTERNAL_APP_DATA_DIR_PATH = EXTERNAL_STORAGE_PATH
			+ "/Android/data/" + PACKAGE + "/";
	/**
	 * Resolves to <storage>/Android/data/com.draratro.nfx.app.note/extended.bin, since the directory
	 * path ends in a slash.
	 */
	public static final String TEMPORAL_EXTENDED_DATA = EXTERNAL_APP_DATA_DIR_PATH
			+ "extended.bin";
}
