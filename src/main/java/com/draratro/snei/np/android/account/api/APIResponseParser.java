package com.draratro.snei.np.android.account.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.GuestAccountInfo;
import com.draratro.snei.np.android.account.UserAccountInfo;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.io.IOException;

/**
 * This class parses the response from the AccountService.
 */
public class APIResponseParser {
	/**
	 * The version argument is not stored; parsing is the same for every version.
	 */
	public APIResponseParser(int version) {
	}

	/**
	 * Gets the ID of the requested API.<br>
	 * <BR>
	 * Extracts and reads the API ID from the contents of the parcel it was sent with.
	 * <br>
	 * 
	 * @param request
	 *            Data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly
	 */
	public int getAPI_ID(Bundle request) throws AccountManagerException {
		if (request == null) {
			throw new AccountManagerException(-2013069310);
		}

		// A missing API ID reads as 0, which matches no API_ID constant, since all of them carry
		// the MASK bits.
		return request.getInt(APIConstants.KEY_API_ID, 0);
	}

	/**
	 * Gets the ID of the request related to this response.<br>
	 * <BR>
	 * Extracts and reads the request ID from the contents of the parcel it was sent with.
	 * <br>
	 * 
	 * @param response
	 *            Data parcel
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly
	 */
	public int getRequestId(Bundle response) throws AccountManagerException {
		if (response == null) {
			throw new AccountManagerException(-2013069310);
		}

		// A missing request ID reads as INVALID_REQUEST_ID, 0.
		return response.getInt(APIConstants.KEY_REQUEST_ID, APIConstants.INVALID_REQUEST_ID);
	}

	/**
	 * Gets the response code for the API call.<br>
	 * 
	 * @param response
	 *            The data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly.
	 */
	public int getResponseCode(Bundle response) throws AccountManagerException {
		if (response == null) {
			throw new AccountManagerException(-2013069310);
		}

		// A missing result code reads as -2013069057, the same code thrown when mandatory data is
		// absent.
		return response.getInt(APIConstants.KEY_RESULT_CODE, -2013069057);
	}

	/**
	 * Gets the parcel that contains the embedded data in the response.<br>
	 * <BR>
	 *
	 * @param response
	 *            The data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly.
	 */
	public Bundle getData(Bundle response) throws AccountManagerException {
		if (response == null) {
			throw new AccountManagerException(-2013069310);
		}

		// Only a null response throws; a response without result data returns null, and every
		// caller below handles that.
		return response.getBundle(APIConstants.KEY_RESULT_DATA);
	}

	/**
	 * Gets the version of the protocol.<br>
	 * 
	 * @param response
	 *            The data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly.
	 */
	public int getVersion(Bundle response) throws AccountManagerException {
		if (response == null) {
			throw new AccountManagerException(-2013069310);
		}

		return response.getInt(APIConstants.KEY_VERSION, APIConstants.INVALID_VERSION);
	}

	/**
	 * Shortcut for getting a user account object from a parsed response.<br>
	 * 
	 * @param response
	 *            The data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly.
	 */
	public UserAccountInfo getUserAccountInfo(Bundle response) throws AccountManagerException {
		// Returns null when there is no result data or no parcel key. It throws only when the key
		// is present but empty or can't be deserialized.
		UserAccountInfo userAccount = null;

		Bundle data = getData(response);
		if ((data != null) && (data.containsKey(APIConstants.KEY_PARCEL_DATA))) {
			String serializeData = data.getString(APIConstants.KEY_PARCEL_DATA);
			// isEmpty catches both a stored null and "".
			if (TextUtils.isEmpty(serializeData)) {
				throw new AccountManagerException(-2013069311);
			}
			try {
				userAccount = new UserAccountInfo();
				// Both exception types map to -2013069311, and the partly filled object is not
				// returned.
				userAccount.deserializeAll(serializeData);
			} catch (ClassNotFoundException e) {
				throw new AccountManagerException(-2013069311);
			} catch (IOException e) {
				throw new AccountManagerException(-2013069311);
			}
		}

		return userAccount;
	}

	/**
	 * Shortcut for getting a guest account object from a parsed response.<br>
	 * 
	 * @param response
	 *            The data parcel.
	 * @throws AccountManagerException
	 *             if the response can't be handled correctly.
	 */
	public GuestAccountInfo getGuestAccountInfo(Bundle response) throws AccountManagerException {
		GuestAccountInfo guestAccount = null;

		Bundle data = getData(response);
		if ((data != null) && (data.containsKey(APIConstants.KEY_PARCEL_DATA))) {
			String serializeData = data.getString(APIConstants.KEY_PARCEL_DATA);
			if (TextUtils.isEmpty(serializeData)) {
				throw new AccountManagerException(-2013069311);
			}
			try {
				guestAccount = new GuestAccountInfo();
				// Re-reads the same key, so the value equals serializeData, which was checked
				// above.
				guestAccount.deserializeAll(data.getString(APIConstants.KEY_PARCEL_DATA));
			} catch (ClassNotFoundException e) {
				throw new AccountManagerException(-2013069311);
			} catch (IOException e) {
				throw new AccountManagerException(-2013069311);
			}
		}

		return guestAccount;
	}

	/**
	 * Get a boolean value in the bundle.
	 * 
	 * @throws AccountManagerException
	 *             , the data, whose key is <B>"booleanResult"</B>, is not existed.
	 */
	public boolean getMandatoryDataBoolean(Bundle response) throws AccountManagerException {
		Bundle data = this.getData(response);
		// The key is the literal "booleanResult", not KEY_RESULT_DATA_BOOLEAN;
		// getOptionalDataBoolean reads the same literal.
		if ((data != null) && (data.containsKey("booleanResult"))) {
			// If the stored value is not a boolean, Bundle.getBoolean returns false.
			return data.getBoolean("booleanResult");
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	/**
	 * Get a boolean value in the bundle, or defaultValue if there is no response data.
	 * 
	 * @throws AccountManagerException
	 *             if the response is null.
	 */
	public boolean getOptionalDataBoolean(Bundle response, boolean defaultValue) throws AccountManagerException {
		Bundle data = this.getData(response);
		if (data != null) {
			// Falls back to defaultValue both when the data bundle is absent and when the key is
			// missing.
			return data.getBoolean("booleanResult", defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get a integer value in the bundle.
	 * 
	 * @throws AccountManagerException
	 *             , the data, whose key is KEY_RESULT_DATA_INTEGER, is not existed.
	 */
	public int getMandatoryDataInteger(Bundle response) throws AccountManagerException {
		Bundle data = this.getData(response);
		if ((data != null) && (data.containsKey(APIConstants.KEY_RESULT_DATA_INTEGER))) {
			// If the key holds a non-int value, Bundle.getInt returns 0 rather than throwing.
			return data.getInt(APIConstants.KEY_RESULT_DATA_INTEGER);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	public Bundle getMandatoryDataBundle(Bundle response) throws AccountManagerException {
		Bundle data = this.getData(response);
		if ((data != null) && (data.containsKey(APIConstants.KEY_RESULT_DATA_BUNDLE))) {
			// containsKey is true for a stored null too, so the result can still be null.
			return data.getBundle(APIConstants.KEY_RESULT_DATA_BUNDLE);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	/**
	 * Get a integer value in the bundle, or defaultValue if there is no response data.
	 * 
	 * @throws AccountManagerException
	 *             if the response is null.
	 */
	public int getOptionalDataInteger(Bundle response, int defaultValue) throws AccountManagerException {
		Bundle data = this.getData(response);
		if (data != null) {
			return data.getInt(APIConstants.KEY_RESULT_DATA_INTEGER, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get a String value in the bundle.
	 * 
	 * @throws AccountManagerException
	 *             , the data, whose key is KEY_RESULT_DATA_STRING, is not existed.
	 */
	public String getMandatoryDataString(Bundle response) throws AccountManagerException {
		Bundle data = getData(response);

		if ((data != null) && (data.containsKey(APIConstants.KEY_RESULT_DATA_STRING))) {
			// Can return null when the key is present with a null value.
			return data.getString(APIConstants.KEY_RESULT_DATA_STRING);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	/**
	 * Get a String value in the bundle, or defaultValue if it is not contained.
	 * 
	 * @throws AccountManagerException
	 *             if the response is null.
	 */
	public String getOptionalDataString(Bundle response, String defaultValue) throws AccountManagerException {
		Bundle data = this.getData(response);
		// Checks containsKey, so a stored null comes back as null rather than defaultValue.
		if ((data != null) && (data.containsKey(APIConstants.KEY_RESULT_DATA_STRING))) {
			return data.getString(APIConstants.KEY_RESULT_DATA_STRING);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Get a "Auth ticket data" value in the bundle.
	 * 
	 * @throws AccountManagerException
	 *             , the data, whose key is ResponseKeys.GetAuthResultTicketData.KEY_TICKET_DATA, is not existed.
	 */
	public byte[] getAuthResultTicketData(Bundle response) throws AccountManagerException {
		Bundle data = getData(response);
		if ((data != null) && (data.containsKey(APIConstants.ResponseKeys.GetAuthResultTicketData.KEY_TICKET_DATA))) {
			// The array can be null if the key was stored with a null value.
			return data.getByteArray(APIConstants.ResponseKeys.GetAuthResultTicketData.KEY_TICKET_DATA);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	public Bundle getNpamCapability(Bundle response) throws AccountManagerException {
		// Throws -2013069057 when the capability bundle is missing.
		return this.getMandatoryDataBundle(response);
	}

	public String getAuthAsyncAccountDigest(Bundle response) throws AccountManagerException {
		Bundle data = getData(response);
		if ((data != null) && (data.containsKey(APIConstants.ResponseKeys.AuthenticateAsync.KEY_ACCOUNT_DIGEST))) {
			// Reads the digest under the AuthenticateAsync response key, which differs from
			// ActivityConstants.KEY_ACCOUNT_DIGEST.
			return data.getString(APIConstants.ResponseKeys.AuthenticateAsync.KEY_ACCOUNT_DIGEST);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}

	public byte[] getAuthAsyncTicketData(Bundle response) throws AccountManagerException {
		Bundle data = getData(response);
		if ((data != null) && (data.containsKey(APIConstants.ResponseKeys.AuthenticateAsync.KEY_TICKET_DATA))) {
			// The AuthenticateAsync ticket key differs from the GetAuthResultTicketData one; each
			// response must be read with its own key.
			return data.getByteArray(APIConstants.ResponseKeys.AuthenticateAsync.KEY_TICKET_DATA);
		} else {
			throw new AccountManagerException(-2013069057); // This is mandatory data.
		}
	}
}
