package com.draratro.snei.np.android.account.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.GuestAccountInfo;
import com.draratro.snei.np.android.account.UserAccountInfo;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.io.IOException;

/**
 * This class constructs the parameters that are used to communicate with the
 * AccountService.
 */
public class APIRequestCreator {
	/**
	 * Written into every request under KEY_VERSION; it is not checked against the API_VERSION_
	 * constants.
	 */
	private final int mVersion;

	/**
	 * <B>Parameters used for the AccountService</B> <br>
	 * The base communication API can be configured.
	 * 
	 * @param version
	 *            The communication API that should be used for this
	 *            communication. Please refer to "APIConstants" for
	 *            more details.
	 */
	public APIRequestCreator(int version) {
		mVersion = version;
	}

	/**
	 * Every request starts from this bundle, so each one carries the version before its API ID is
	 * added.
	 */
	protected Bundle newBundle() {
		Bundle requestParams = new Bundle();
		requestParams.putInt(APIConstants.KEY_VERSION, mVersion);

		return requestParams;
	}

	//
	// AccountManager
	//

	/**
	 * Checks to see if there are any update available.<br>
	 * <br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle checkForUpdate() throws AccountManagerException {
		// The declared AccountManagerException is never thrown here; the body only fills a bundle.
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.CHECK_FOR_UPDATE);

		return requestParams;
	}

	/**
	 * requiredApiLevel is stored as given, with no range check.
	 */
	public Bundle checkForUpdateWithCapability(int requiredApiLevel) throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.CHECK_FOR_UPDATE_WITH_CAPABILITY);
		requestParams.putInt(APIConstants.KEY_REQUIRED_API_VERSION, requiredApiLevel);

		return requestParams;
	}

	/**
	 * Gets the digest of the user account saved on the user's device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle getUserAccountDigest() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_USER_ACCOUNT_DIGEST);

		return requestParams;
	}

	/**
	 * Gets user account information, such as use name and password, from the user's
	 * device.<br>
	 * <br>
	 * The information returned comes from a parcel
	 * embedded in a message that contains the user account information saved
	 * on the user's device. Use
	 * APIResponseParser.getUserAccountInfo(Bundle response) to turn the contents
	 * into a UserAccountInfo object.
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 * @see APIResponseParser#getUserAccountInfo(Bundle)
	 */
	public Bundle getUserAccount() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_USER_ACCOUNT);

		return requestParams;
	}

	/**
	 * Saves the account information of the user.<br>
	 * <br>
	 * The data parcel can be used to save a UserAccountInfo object
	 * containing the user account information to the user's device.<br>
	 * To do this:<br>
	 * 1.) create a UserAccountInfo object.<br>
	 * 2.) Set it using the following methods:<br>
	 * a.) UserAccountInfo.setCredential(username, password)<br>
	 * b.) UserAccountInfo.setAccountInfo(region, language, accountId, age)
	 * 
	 * @param info
	 *            Information about the user's account
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 * @see UserAccountInfo#setCredential
	 * @see UserAccountInfo#setAccountInfo
	 */
	public Bundle addUserAccount(UserAccountInfo info) throws AccountManagerException {
		// A null account is rejected before any bundle is built. -2013069310 is the same code
		// every null or empty argument check in these classes throws.
		if (info == null) {
			throw new AccountManagerException(-2013069310);
		}

		try {
			// serializeAll can throw IOException; it surfaces as -2013069311, the same code the
			// parser throws for unreadable parcel data.
			Bundle requestParams = newBundle();
			requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.ADD_USER_ACCOUNT);

			Bundle requestParamsEx = new Bundle();
			// The serialized account goes into a nested bundle under KEY_PARCEL_DATA, not at the
			// top level; the parser reads the same key from the nested result bundle.
			requestParamsEx.putString(APIConstants.KEY_PARCEL_DATA, info.serializeAll());
			requestParams.putBundle(APIConstants.KEY_REQUEST_DATA, requestParamsEx);

			return requestParams;
		} catch (IOException e) {
			throw new AccountManagerException(-2013069311);
		}
	}

	/**
	 * Modifies the account information of the user.<br>
	 * <br>
	 * The data parcel can be used to modify a UserAccountInfo object
	 * containing the user account information saved to the user's device.<br>
	 * To do this:<br>
	 * 1.) create a UserAccountInfo object.<br>
	 * 2.) Set it using the following methods:<br>
	 * a.) UserAccountInfo.setCredential(username, password)<br>
	 * b.) UserAccountInfo.setAccountInfo(region, language, accountId, age)
	 * 
	 * @param info
	 *            Information about the user's account
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 * @see UserAccountInfo#setCredential
	 * @see UserAccountInfo#setAccountInfo
	 */
	public Bundle modifyUserAccount(UserAccountInfo info) throws AccountManagerException {
		// Built the same way as addUserAccount; only the API ID differs.
		if (info == null) {
			throw new AccountManagerException(-2013069310);
		}

		try {
			Bundle requestParams = newBundle();
			requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.MODIFY_USER_ACCOUNT);

			Bundle requestParamsEx = new Bundle();
			requestParamsEx.putString(APIConstants.KEY_PARCEL_DATA, info.serializeAll());
			requestParams.putBundle(APIConstants.KEY_REQUEST_DATA, requestParamsEx);

			return requestParams;
		} catch (IOException e) {
			throw new AccountManagerException(-2013069311);
		}
	}

	/**
	 * Removes the account information of the user.<br>
	 * <br>
	 * This will remove the account information of the user from their device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle removeUserAccount() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.REMOVE_USER_ACCOUNT);

		return requestParams;
	}

	/**
	 * Determines whether the user's account information is stored on the user's
	 * device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle isUserAccountRegistered() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.IS_USER_ACCOUNT_REGISTERED);

		return requestParams;
	}

	/**
	 * Gets the digest of the guest account saved on the user's device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle getGuestAccountDigest() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_GUEST_ACCOUNT_DIGEST);

		return requestParams;
	}

	/**
	 * Gets guest account information, such as use name and password, from the user's
	 * device.<br>
	 * <br>
	 * The information returned comes from a parcel
	 * embedded in a message that contains the guest account information saved on the
	 * user's device. Use
	 * APIResponseParser.getGuestAccountInfo(Bundle response) to turn the contents
	 * into a GuestAccountInfo object.
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 * @see APIResponseParser#getGuestAccountInfo(Bundle)
	 */
	public Bundle getGuestAccount() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_GUEST_ACCOUNT);

		return requestParams;
	}

	/**
	 * Saves the account information of the guest.<br>
	 * <br>
	 * The data parcel can be used to save a GuestAccountInfo object
	 * containing the guest account information to the user's device.<br>
	 * 
	 * @param info
	 *            Information about the guest's account
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle addGuestAccount(GuestAccountInfo info) throws AccountManagerException {
		// Same layout as the user account requests, with the guest API ID.
		if (info == null) {
			throw new AccountManagerException(-2013069310);
		}

		try {
			Bundle requestParams = newBundle();
			requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.ADD_GUEST_ACCOUNT);

			Bundle requestParamsEx = new Bundle();
			requestParamsEx.putString(APIConstants.KEY_PARCEL_DATA, info.serializeAll());
			requestParams.putBundle(APIConstants.KEY_REQUEST_DATA, requestParamsEx);

			return requestParams;
		} catch (IOException e) {
			throw new AccountManagerException(-2013069311);
		}
	}

	/**
	 * Modifies the account information of the guest.<br>
	 * <br>
	 * The data parcel can be used to modify a GuestAccountInfo object
	 * containing the guest account information to the user's device.<br>
	 * 
	 * @param info
	 *            Information about the guest's account
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle modifyGuestAccount(GuestAccountInfo info) throws AccountManagerException {
		// Built the same way as addGuestAccount; only the API ID differs.
		if (info == null) {
			throw new AccountManagerException(-2013069310);
		}

		try {
			Bundle requestParams = newBundle();
			requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.MODIFY_GUEST_ACCOUNT);

			Bundle requestParamsEx = new Bundle();
			requestParamsEx.putString(APIConstants.KEY_PARCEL_DATA, info.serializeAll());
			requestParams.putBundle(APIConstants.KEY_REQUEST_DATA, requestParamsEx);

			return requestParams;
		} catch (IOException e) {
			throw new AccountManagerException(-2013069311);
		}
	}

	/**
	 * Removes the account information of the guest.<br>
	 * <br>
	 * This will remove the account information of the guest from their device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle removeGuestAccount() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.REMOVE_GUEST_ACCOUNT);

		return requestParams;
	}

	/**
	 * Determines whether the guest's account information is stored on the user's
	 * device.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle isGuestAccountRegistered() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.IS_GUEST_ACCOUNT_REGISTERED);

		return requestParams;
	}

	/**
	 * Gets the ticket data of an authentication result.<br>
	 * 
	 * @param cookie
	 *            Cookie of the authentication result; must not be empty.
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle getAuthResultTicketData(String cookie) throws AccountManagerException {
		// TextUtils.isEmpty rejects both null and "".
		if (TextUtils.isEmpty(cookie)) {
			throw new AccountManagerException(-2013069310);
		}

		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_AUTH_RESULT_TICKET_DATA);

		// The cookie sits at the top level of the request, not inside a KEY_REQUEST_DATA bundle as
		// account payloads do.
		requestParams.putString(APIConstants.ParamKeys.GetAuthResultTicketData.KEY_COOKIE, cookie);

		return requestParams;
	}

	public Bundle getNpamCapability() throws AccountManagerException {
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.GET_NPAM_CAPABILITY);

		return requestParams;
	}

	/**
	 * Requests an asynchronous authentication.<br>
	 * 
	 * @throws AccountManagerException
	 *             if the request can't be created correctly.
	 */
	public Bundle authenticateAsync(String serviceEntity, String serviceId, String consoleId, String ticketVersion, String acceptLanguages) throws AccountManagerException {
		// None of the five arguments is checked; a null string is stored as a null mapping under
		// its key.
		Bundle requestParams = newBundle();
		requestParams.putInt(APIConstants.KEY_API_ID, APIConstants.API_ID.AUTHENTICATE_ASYNC);

		requestParams.putString(APIConstants.ParamKeys.AuthenticateAsync.KEY_SERVICEENTITY, serviceEntity);
		requestParams.putString(APIConstants.ParamKeys.AuthenticateAsync.KEY_SERVICEID, serviceId);
		requestParams.putString(APIConstants.ParamKeys.AuthenticateAsync.KEY_CONSOLEID, consoleId);
		requestParams.putString(APIConstants.ParamKeys.AuthenticateAsync.KEY_TICKET_VERSION, ticketVersion);
		requestParams.putString(APIConstants.ParamKeys.AuthenticateAsync.KEY_ACCEPT_LANGUAGES, acceptLanguages);

		return requestParams;
	}
}
