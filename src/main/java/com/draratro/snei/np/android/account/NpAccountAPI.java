package com.draratro.snei.np.android.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.draratro.snei.np.android.account.api.APIConstants;
import com.draratro.snei.np.android.account.api.APIRequestCreator;
import com.draratro.snei.np.android.account.api.APIResponseParser;
import com.draratro.snei.np.android.account.api.APIResults;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The set of NPAM interface class.
 */
public enum NpAccountAPI {

	/**
	 * Instance of NPAMAPI.
	 */
	INSTANCE;
	
	/**
	 * Callback interface for the Authentication Asynchronous API.
	 */
	public static interface AuthenticateAsyncCallback {
		
		/**
		 * Called when the Authentication Asynchronous API has been succeeded.
		 * 
		 * @param reqId This is the request ID of the task.
		 *              You can trace the task by this ID.
		 * @param ticket The Authentication Ticket data.
		 * @param digest The digest of the NP user account.
		 */
		public void onCompleted( final int reqId, byte[] ticket, String digest );
		
		/**
		 * Called when the Authentication Asynchronous API has been failed.
		 * 
		 * @param reqId This is the request ID of the task.
		 *              You can trace the task by this ID.
		 * @param retryable Indicates if the retry of this task is possible. 
		 *                                          {@code true} if the retry is possible, {@code false} if not. 
		 */
		public void onError( final int reqId, final boolean retryable );
		
	}

	/**
	 * Stores the Authentication Asynchronous callback.
	 */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, AuthenticateAsyncCallback>	mAuthCallbacks	= new HashMap<Integer, AuthenticateAsyncCallback>();

	/**
	 * The Authentication Asynchronous callback.
	 */
	private final APICallback mAuthenticationCallback = new APICallback() {
		
		/**
		 * Called when the Authentication Asynchronous API has been completed.
		 */
		@Override
		public void onResponse( final int reqId, final int apiId, final int errorCode, final Bundle result ) {
			
			/* retrieve user callback. */
			synchronized ( mAuthCallbacks ) {
				// Removing the entry means each user callback fires at most once.
				// authenticateAsync stores the entry while holding this same lock, so a quick
				// response waits here until the entry exists.
				AuthenticateAsyncCallback callback = mAuthCallbacks.remove( Integer.valueOf( reqId ) );
				if ( callback != null ) {
					
					if ( errorCode == 0 ) {
						
						try {
							
							byte[] ticket = mAPIResponseParser.getAuthAsyncTicketData( result );
							String digest = mAPIResponseParser.getAuthAsyncAccountDigest( result );
							
							// The user callback runs while mAuthCallbacks is locked, so slow work
							// in it delays every other authenticateAsync call and response.
							callback.onCompleted( reqId, ticket, digest );
							
						} catch ( AccountManagerException aErr ) {
							
							// A success code whose ticket or digest cannot be parsed is reported
							// as a failure that retrying will not fix.
							callback.onError( reqId, false );
							
						}
						
					} else {
						
						// These error codes indicate a failure that may succeed on retry.
						boolean retry = false;
						// Only these codes are reported as retryable; every other nonzero code
						// gives retry = false.
						switch ( errorCode ) {
						case APIResults.VERSION_CHECK_ERROR_CANNOT_CONNECT_URL:
						case APIResults.VERSION_CHECK_ERROR_CANNOT_READ_XML:
						case APIResults.VERSION_CHECK_ERROR_TIMEOUT:
						case APIResults.NPAM_ERROR_SERVICE_AUTH_INTERNAL:
							retry = true;
						}
						
						callback.onError( reqId, retry );
						
					}
					
				}
				
			}
			
		}
		
	};	

	/**
	 * Request creator for the NPAM API.
	 */
	private final APIRequestCreator mAPIRequestCreator = new APIRequestCreator( 7 );

	/**
	 * Response parser for the NPAM API.
	 */
	private final APIResponseParser mAPIResponseParser = new APIResponseParser( 7 );

	/**
	 * The service invoker of the Account Manager.
	 */
	private final ServiceInvoker mInvoker = new ServiceInvoker( mAPIResponseParser );
	
	/**
	 * Holds the contexts that were used by {@link #initialize(Context)}
	 */
	private final Set<Context> mContexts = new HashSet<Context>();

	/**
	 * Initializes the NPAMAPI with the application context.
	 * 
	 * @param context The application context.
	 * @throws AccountManagerException If failed to initialize.
	 */
	public void initialize(final Context context) throws AccountManagerException {
		// Calling initialize again releases the earlier binding first, and that release also
		// clears all registered ServiceConnection listeners. Release errors are ignored so the new
		// initialization can go ahead.
		if (mInvoker.isInitialized()) {
			try {
				mInvoker.release();
			} catch (AccountManagerException e) {
				// Ignore the exception and continue
			}
		}

		// initialize must come before bind, because bind throws when the signature validator has
		// not been created.
		mInvoker.initialize(context);
		if (!mInvoker.isBound()) {
			mInvoker.bind();
		}
		// Contexts are kept in a set, so a context initialized twice counts once and needs only
		// one release.
		mContexts.add(context);

	}
	
	/**
	 * Releases the NPAMAPI.
	 * @param context The application context that was provided to {@link #initialize(Context)}
	 * @throws AccountManagerException When failed release pam api
	 */
	public void release(Context context) throws AccountManagerException {

		// Removing a context that was never added changes nothing. The invoker is released only
		// when no context remains.
		mContexts.remove(context);
		
		// Release only once there are no contexts left
		if (mContexts.isEmpty() && mInvoker.isInitialized()) {
			mInvoker.release();
		}

	}
	
	/**
	 * Waits until the account manager service is bound.
	 * @param millisec Timeout in milliseconds.
	 * @return {@code true} if the service is connected, {@code false} if not.
	 */
	public boolean waitForBoundService(final int millisec) {
		return mInvoker.waitForBound(millisec);
	}

	/**
	 * Checks the initialize state.
	 * @param includesBinding If {@code true} includes binding phase.
	 * @return {@code true} if initialized, {@code false} if not.
	 */
	public boolean isInitialized(boolean includesBinding) {
		boolean res;
		
		// With includesBinding set, a bind still in progress already counts as initialized.
		if(includesBinding) {
			if (mInvoker.isBinding()||mInvoker.isBound()) {
				res = true;
			} else {
				res = false;
			}			
		} else {
			res = mInvoker.isBound();
		}
		return res;
	}
	
	
	/**
	 * Registers a {@code ServiceConnection} listener.
	 * The listener will be called when the service is connected or disconnected.
	 * 
	 * @param listener {@code ServiceConnection} the listener to register,
	 */
	public void addServiceConnectionListener(ServiceConnection listener) {
		mInvoker.addListener(listener);
	}
	
	/**
	 * Unregisters a {@code ServiceConnection} listener that was previously registered with {@code addServiceConnectionListener}.
	 * 
	 * @param listener {@code ServiceConnection} the listener to unregister,
	 */
	public void removeServiceConnectionListener(ServiceConnection listener) {
		mInvoker.removeListener(listener);
	}
	
	/**
	 * Removes all {@code ServiceConnection} listeners.
	 */
	public void clearServiceConnectionListener() {
		mInvoker.clearListener();
	}
	
	/**
	 * Requests to the account manager service.
	 * This method is synchronized so that the communication via the service (via the ServiceInvoker)
	 * can only process one request at a time. 
	 * 
	 * @param request The Bundle structured send to the account manager service.
	 * @return The Bundle structured received from the account manager service.
	 * @throws AccountManagerException If the invoke process is failed.
	 */
	private synchronized Bundle invoke(Bundle request) throws AccountManagerException {
		// All invoke, invokeAsync and cancel calls share the lock on INSTANCE. A synchronous call
		// can wait about 5 s (10 × 500 ms) for its reply, and it blocks the other calls meanwhile.
		return mInvoker.invokeSync(request);
	}

	/**
	 * Asynchronous requests to the account manager service.
	 * This method is synchronized so that the communication via the service (via the ServiceInvoker)  
	 * can only process one request at a time. 
	 *
	 * @param request The Bundle structured send to the account manager service.
	 * @param minSupportApiVersion The minimum required or supported API Version.
	 * @param atuCallback The callback.
	 * @return The request ID.
	 * @throws AccountManagerException If the invoke process is failed.
	 */
	private synchronized int invokeAsync( Bundle request, int minSupportApiVersion, APICallback atuCallback) throws AccountManagerException {
		return mInvoker.invokeAsync( request, minSupportApiVersion, atuCallback);
	}
	
	/**
	 * Cancels asynchronous request.
	 * This method is synchronized so that the communication via the service (via the ServiceInvoker)  
	 * can only process one request at a time. 
	 * @param requestId request id
	 */
	
	private synchronized void cancelInvokeAsync(int requestId) {
		mInvoker.cancelInvokeAsync(requestId);
	}

	/**
	 * Checks for update.
	 * This API checks the API availability of your application.
	 * 
	 * @return The supported protocol version.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public int checkForUpdate() throws AccountManagerException {

		Bundle request, response;

		request = mAPIRequestCreator.checkForUpdate();

		response = invoke( request );
		int errorCode = mAPIResponseParser.getResponseCode( response );
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}

		// The protocol version is read only after a zero response code; any other code throws
		// instead.
		return mAPIResponseParser.getMandatoryDataInteger( response );
	
	}
	
	/**
	 * Checks for update(Supports Version).
	 * This API checks the API availability of your application.
	 * @param versionNo Version number for checking
	 * @return The supported protocol version.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public  int checkForUpdateWithCapability(int versionNo) throws AccountManagerException {

		Bundle request, response;
		
		request = mAPIRequestCreator.checkForUpdateWithCapability(versionNo);

		response = invoke( request );
		int errorCode = mAPIResponseParser.getResponseCode( response );
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		return mAPIResponseParser.getMandatoryDataInteger( response );
	}
	
	/**
	 * Gets the User Account information.
	 * This API retrieves api "Get User Account" information.
	 * 
	 * @return The User Account info.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public UserAccountInfo getUserAccount() throws AccountManagerException {
		
		Bundle request, response;
		int errorCode;
		
		request = mAPIRequestCreator.getUserAccount();
		response = invoke( request );

		int apiVersion = mAPIResponseParser.getVersion(response);
		errorCode = mAPIResponseParser.getResponseCode( response );

		if ( errorCode != 0 ) {
			// Responses reporting version 2 or lower still return account info when the code is
			// -2013200129. For higher versions, any nonzero code throws.
			if ( apiVersion > APIConstants.API_VERSION_2 ) {
				throw new AccountManagerException( errorCode );
			} else {
				if ( errorCode != APIResults.NPAM_ERROR_SERVICE_UNKNOWN ) {
					throw new AccountManagerException( errorCode );
				}
			}
		}

		return mAPIResponseParser.getUserAccountInfo( response );
		
	}
	
	/**
	 * Registers a User Account.
	 * This API retrieves api "Add User Account".
	 * 
	 * @param aInfo The User Account information.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void addUserAccount( final UserAccountInfo aInfo ) throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.addUserAccount( aInfo );
		response = invoke( request );

		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Modifies the User Account.
	 * This API retrieves api "Modify User Account".
	 * 
	 * @param aInfo The User Account information.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void modifyUserAccount( final UserAccountInfo aInfo ) throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.modifyUserAccount( aInfo );
		response = invoke( request );

		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Removes the User Account.
	 * This API retrieves api "Remove User Account".
	 * 
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void removeUserAccount() throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.removeUserAccount();
		response = invoke( request );
		
		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Checks if the User Account is registered.
	 * This API retrieves api "Is User Account Registered".
	 * 
	 * @return {@code true} if already registered, {@code false} if not.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public boolean isUserAccountRegistered() throws AccountManagerException {

		Bundle request, response;
		
		request = mAPIRequestCreator.isUserAccountRegistered();
		response = invoke( request );
		
		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
		// A response without the boolean counts as not registered.
		return mAPIResponseParser.getOptionalDataBoolean( response, false );
		
	}

	/**
	 * Gets the Guest Account information.
	 * This API retrieves api "Get GuestAccount".
	 * 
	 * @return The Guest Account info.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public GuestAccountInfo getGuestAccount() throws AccountManagerException {
		
		Bundle request, response;
		int errorCode;
		
		request = mAPIRequestCreator.getGuestAccount();
		response = invoke( request );

		errorCode = mAPIResponseParser.getResponseCode( response );
		int apiVersion =  mAPIResponseParser.getVersion(response);
		
		if ( errorCode != 0 ) {
			// This is the same version rule as getUserAccount: at version 2 or lower, -2013200129
			// still falls through to parsing.
			if (apiVersion > APIConstants.API_VERSION_2) {
				throw new AccountManagerException( errorCode );								
			} else {
				if ( errorCode != APIResults.NPAM_ERROR_SERVICE_UNKNOWN ) {
					throw new AccountManagerException( errorCode );
				}
			} 
		}
		
		return mAPIResponseParser.getGuestAccountInfo( response );
		
	}
	
	/**
	 * Registers the Guest Account.
	 * This API retrieves api "Add GuestAccount".
	 * 
	 * @param info The Guest Account information.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void addGuestAccount( final GuestAccountInfo info ) throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.addGuestAccount( info );
		response = invoke( request );

		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Modifies the Guest Account.
	 * This API retrieves api "Modify Guest Account".
	 * 
	 * @param info The Guest Account information.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void modifyGuestAccount( final GuestAccountInfo info ) throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.modifyGuestAccount( info );
		response = invoke( request );

		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Removes the Guest Account.
	 * This API retrieves api "Remove Guest Account".
	 * 
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public void removeGuestAccount() throws AccountManagerException {
		
		Bundle request, response;
		
		request = mAPIRequestCreator.removeGuestAccount();
		response = invoke( request );
		
		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
	}

	/**
	 * Checks if the Guest Account is registered.
	 * This API retrieves api "Is Guest Account Registered".
	 * 
	 * @return {@code true} if already registered, {@code false} if not.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public boolean isGuestAccountRegistered() throws AccountManagerException {

		Bundle request, response;
		
		request = mAPIRequestCreator.isGuestAccountRegistered();
		response = invoke( request );
		
		int errorCode = mAPIResponseParser.getResponseCode( response );
		
		if ( errorCode != 0 ) {
			throw new AccountManagerException( errorCode );
		}
		
		// A response without the boolean counts as not registered.
		return mAPIResponseParser.getOptionalDataBoolean( response, false );
		
	}

	/**
	 * Gets the Authentication Ticket.
	 * 
	 * @param serviceEntity The cookie identifying the authentication result.
	 * @return The Authentication Ticket data.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public byte[] getAuthResultTicketData( final String serviceEntity ) throws AccountManagerException {
		
		Bundle request, response;

		request = mAPIRequestCreator.getAuthResultTicketData( serviceEntity );
		response = invoke( request );

		int resCode = mAPIResponseParser.getResponseCode( response );
		if ( resCode != 0 ) {
			throw new AccountManagerException( resCode );
		}

		return mAPIResponseParser.getAuthResultTicketData( response );
		
	}
	
	/**
	 * Gets the NPAM Service capability.
	 * @return The Bundle structured containing the NPAM capability.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public  Bundle getNpamCapability() throws AccountManagerException {
		
		Bundle request, response;

		request = mAPIRequestCreator.getNpamCapability();
		response = invoke( request );

		int resCode = mAPIResponseParser.getResponseCode( response );
		if ( resCode != 0 ) {
			throw new AccountManagerException( resCode );
		}

		return mAPIResponseParser.getNpamCapability( response );

	}
	
	/**
	 * Gets the Authentication Ticket Asynchronously.
	 * 
	 * @param serviceEntity The service entity of your application.
	 * @param pid service id.
	 * @param cid console id.
	 * @param vector ticket version.
	 * @param acceptLanguage The list of acceptable languages.
	 * @param callback The callback.
	 * @return Request Id.
	 * @throws AccountManagerException If the communication with the account manager service is failed.
	 */
	public int authenticateAsync(	final String					serviceEntity,
									final String					pid,
									final String					cid,
									final String					vector,
									final String					acceptLanguage,
									final AuthenticateAsyncCallback callback ) throws AccountManagerException {

		int nRet = 0;
		// The lock is held across invokeAsync and put so the response handler cannot look up this
		// request ID before its callback is stored.
		synchronized( mAuthCallbacks ) {
			
			Bundle request;

			request = mAPIRequestCreator.authenticateAsync( serviceEntity,
															pid, 
															cid,
															vector,
															acceptLanguage );
			nRet = invokeAsync( request, 7, mAuthenticationCallback );
			// 0 is never a valid request ID, so nothing is stored for it.
			if ( nRet == 0 ) {
				throw new AccountManagerException( -2013134593 );
			}

			// This runs only after invokeAsync returned a nonzero ID; if invokeAsync throws, no
			// callback is stored.
			mAuthCallbacks.put( nRet, callback );
		}
		
		return nRet;
		
	}

	/**
	 * Cancels the Authentication Ticket Asynchronous request.
	 * 
	 * @param reqId The request id.
	 */
	public void cancelAsync(final int reqId) {
		// ServiceInvoker drops its own entry for this ID, so a response that arrives later is not
		// forwarded and the user callback is not called.
		cancelInvokeAsync(reqId);
		synchronized ( mAuthCallbacks ) {
			mAuthCallbacks.remove( Integer.valueOf( reqId ) );
		}
	}
}
