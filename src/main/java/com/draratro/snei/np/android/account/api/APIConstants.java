/*
 * Defines the wire contract for the account service. APIRequestCreator builds each request Bundle
 * with KEY_VERSION and KEY_API_ID, and puts any payload under the names in ParamKeys or in a
 * nested KEY_REQUEST_DATA Bundle. APIResponseParser reads KEY_REQUEST_ID, KEY_RESULT_CODE and
 * KEY_VERSION from the reply, then takes typed results from the nested KEY_RESULT_DATA Bundle.
 * Both sides must use the same key strings, or the lookups fall back to their defaults.
 */
package com.draratro.snei.np.android.account.api;

/**
 * This interface is used by the NpAccountManager class.
 * It contains constants used to communicate with the account service.
 */
public interface APIConstants {
	/**
	 * The package name of the account Service.  This is needed to construct the Intent needed to run the service.
	 */
	public static final String PACKAGE_NAME = "com.draratro.snei.np.android.account";
	/**
	 * The name of the service that runs the account service.
	 */
	public static final String CLASS_NAME = PACKAGE_NAME + ".AccountService";
	/**
	 * The name of the service. This is needed to construct the Intent needed to run the service.
	 */
	public static final String SERVICE_NAME = PACKAGE_NAME + ".INpAccountService";

	//
	// The keys of Bundle
	public static final String KEY_REQUEST_ID = "HC8";
	public static final String KEY_API_ID = "PR2";
	public static final String KEY_VERSION = "w4p";
	/**
	 * Holds a nested Bundle; the add and modify calls put the serialized account text in it under
	 * KEY_PARCEL_DATA.
	 */
	public static final String KEY_REQUEST_DATA = "Gbf";
	public static final String KEY_RESULT_CODE = "qmR";
	public static final String KEY_RESULT_DATA = "saV";
	public static final String KEY_RESULT_DATA_BOOLEAN = "vPV";
	public static final String KEY_RESULT_DATA_INTEGER = "KNI";
	public static final String KEY_RESULT_DATA_STRING = "RAD";
	public static final String KEY_RESULT_DATA_BUNDLE = "TI9";
	public static final String KEY_PARCEL_DATA = "rDt";
	public static final String KEY_INTENT = "Ly5";

	//
	// The binary version of API
	public static final int API_VERSION_1 = 1;
	public static final int API_VERSION_2 = 2;
	public static final int API_VERSION_3 = 3;
	public static final int API_VERSION_4 = 4;
	public static final int API_VERSION_5 = 5;
	public static final int API_VERSION_6 = 6;
	public static final int API_VERSION_7 = 7;

	/**
	 * APIRequestCreator takes its version in its constructor, so callers choose which of these
	 * numbers goes under KEY_VERSION.
	 */
	public static final int CURRENT_API_VERSION = API_VERSION_7;
	/**
	 * When KEY_VERSION is missing, getVersion returns this value.
	 */
	public static final int INVALID_VERSION = -1;

	//
	// The API ID
	//
	public interface API_ID {
		/**
		 * Every ID below matches this value in its high bits, so that ID & MASK == MASK. For
		 * example, GET_NPAM_CAPABILITY is 0x88800011, and 0x88800011 & 0x88800000 gives
		 * 0x88800000, with the low part 0x11 naming the call.
		 */
		public static final int MASK = 0x88800000;
		//
		// Account Manager
		//
		public static final int CHECK_FOR_UPDATE = 0x8880000B;
		public static final int GET_USER_ACCOUNT_DIGEST = 0x8880000E;
		public static final int GET_USER_ACCOUNT = 0x88800001;
		public static final int ADD_USER_ACCOUNT = 0x88800002;
		public static final int MODIFY_USER_ACCOUNT = 0x88800003;
		public static final int REMOVE_USER_ACCOUNT = 0x88800004;
		public static final int IS_USER_ACCOUNT_REGISTERED = 0x88800005;
		public static final int GET_GUEST_ACCOUNT_DIGEST = 0x8880000F;
		public static final int GET_GUEST_ACCOUNT = 0x88800006;
		public static final int ADD_GUEST_ACCOUNT = 0x88800007;
		public static final int MODIFY_GUEST_ACCOUNT = 0x88800008;
		public static final int REMOVE_GUEST_ACCOUNT = 0x88800009;
		public static final int IS_GUEST_ACCOUNT_REGISTERED = 0x8880000A;

		public static final int GET_AUTH_RESULT_TICKET_DATA = 0x8880000D;

		public static final int GET_NPAM_CAPABILITY = 0x88800011;
		public static final int AUTHENTICATE_ASYNC = 0x88800012;
		public static final int CHECK_FOR_UPDATE_WITH_CAPABILITY = 0x88800010;
	}

	/**
	 * Covers the top nibble, which holds the SELF flags, and bits 12 to 15, which hold the DEPEND
	 * flags. For example, TERMINATED_SELF | LATEST_DEPEND = 0x80002000, and both of its bits lie
	 * inside the mask.
	 */
	public static final int UPDATE_FLAG_MASK = 0xF000F000;
	public static final int UPDATE_FLAG_TERMINATED_SELF = 0x80000000;
	public static final int UPDATE_FLAG_MANDATORY_SELF = 0x40000000;
	public static final int UPDATE_FLAG_LATEST_SELF = 0x20000000;
	public static final int UPDATE_FLAG_TERMINATED_DEPEND = 0x00008000;
	public static final int UPDATE_FLAG_MANDATORY_DEPEND = 0x00004000;
	public static final int UPDATE_FLAG_LATEST_DEPEND = 0x00002000;

	/**
	 * getRequestId returns this value when a response carries no request ID.
	 */
	public static final int INVALID_REQUEST_ID = 0;

	//
	// Capability Flag for RequestCode
	public static final int CAPABILITY_FLAG_MASK = 0x0000000F;
	/**
	 * This takes bit 0, so a value of 1 sets it, and it falls inside CAPABILITY_FLAG_MASK.
	 */
	public static final int CAPABILITY_FLAG_SUPPORTS_REQUIRED_API_LEVEL = 1 << 0;

	public interface NpamCapabilityKeys {
		public static final String CREDENTIAL = "4ie";
		public static final String WALKMAN_SUPPORT = "gjn";
		public static final String NP_TICKET = "dch";
	}

	public interface ParamKeys {
		/**
		 * authenticateAsync writes its five string arguments under these keys at the top level of
		 * the request Bundle, not in KEY_REQUEST_DATA.
		 */
		public interface AuthenticateAsync {
			public static final String KEY_SERVICEENTITY = "BsO";
			public static final String KEY_SERVICEID = "6vb";
			public static final String KEY_ACCEPT_LANGUAGES = "BiT";
			public static final String KEY_CONSOLEID = "NEU";
			public static final String KEY_TICKET_VERSION = "fjd";
		}

		public interface GetAuthResultTicketData {
			/**
			 * getAuthResultTicketData rejects an empty or null cookie before storing it here.
			 */
			public static final String KEY_COOKIE = "hir";
		}
	}

	public interface ResponseKeys {
		/**
		 * The parser reads the account digest as a String and the ticket as a byte array. If
		 * either key is missing from the result Bundle, it throws.
		 */
		public interface AuthenticateAsync {
			public static final String KEY_ACCOUNT_DIGEST = "CoQ";
			public static final String KEY_TICKET_DATA = "Bdx";
		}

		public interface GetAuthResultTicketData {
			public static final String KEY_TICKET_DATA = "e7e";
		}
	}

	//
	// Key for version check
	public static final String KEY_REQUIRED_API_VERSION = "cEQ";
}
