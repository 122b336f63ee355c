/*
 * Gathers the shared names for the account activities: the intent action, the extra key that
 * carries a request code, the request codes themselves, and string keys for request data.
 * VisibilityFlag values are bit flags, and ServiceEntity lists service URNs as strings.
 */
package com.draratro.snei.np.android.account.activity;

public interface ActivityConstants {
	public static final String ACTION = "com.draratro.snei.np.android.account.ACTION";
	public static final String KEY_REQUEST = "request";
	/**
	 * Lies below every request code, which run from 2 to 6, so it cannot clash with one.
	 */
	public static final int INVALID_REQUEST = -1;
	public interface VisibilityFlag {
		/**
		 * Bit flags can be OR'd together; this one takes bit 0, so a value of 0x01 sets it.
		 */
		public static final int INVISIBLE_CREATE_ACCOUNT  = 0x01;
	}
	public static final int REQ_UPDATE_CONFIRM = 2;
	public static final int REQ_ADD_ACCOUNT = 3;
	public static final int REQ_CREATE_ACCOUNT = 4;
	public static final int REQ_AUTHENTICATE = 5;
	public static final int REQ_GRC_BROWSER = 6;
	//
	// Request data keys
	//
	public static final String KEY_REASON_CODE = "Bvr";
	public static final String KEY_GRC_PAGEID = "yyh";
	public static final String KEY_SERVICEENTITY = "mbi";
	public static final String KEY_ACCEPT_LANGUAGES = "cNU";
	public static final String KEY_SERVICEID = "dXu";
	public static final String KEY_CONSOLEID = "uob";
	public static final String KEY_TICKET_VERSION = "IsQ";
	public static final String KEY_COOKIE = "Eli";
	public static final String KEY_ACCOUNT_DIGEST = "MCR";
	public static final String KEY_VISIBILITY_FLAGS = "Cfd"; // Please refer to VisibilityFlag.
	public static final String KEY_UPDATE_FLAGS = "EK9";
	public static final String KEY_API_VERSION = "DUh";
	public static final String KEY_KICKED_UPDATE = "woz";
	public static final String KEY_SAVE_ACCOUNT = "Lgv";
	public interface ServiceEntity {
		/**
		 * All five values share the "urn:service-entity:" prefix.
		 */
		public static final String PSN = "urn:service-entity:psn";
		public static final String MUSIC = "urn:service-entity:music";
		public static final String MOBILEVIDEO = "urn:service-entity:mobilevideo";
		public static final String BIVLVIDEO = "urn:service-entity:bivlvideo";
		public static final String NP = "urn:service-entity:np";
	}
}
