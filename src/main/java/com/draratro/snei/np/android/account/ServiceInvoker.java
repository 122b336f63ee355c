package com.draratro.snei.np.android.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.draratro.snei.np.android.account.api.APIResponseParser;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service Invoker class.
 */
public class ServiceInvoker extends INpAccountServiceCallback.Stub implements ServiceConnection {

	/**
	 * Request data class.
	 */
	private static final class Request {

		/**
		 * The OnResponseCallback for the asynchronous API.
		 */
		private final APICallback mCallback;
		
		/**
		 * Indicates whether the request is a synchronous request or not.
		 * {@code true} if the request is a synchronous request, {@code false} if not. 
		 */
		private final boolean mIsSync;

		/**
		 * The response.
		 */
		private Bundle mResponse;
		
		/**
		 * Constructor.
		 * 
		 * @param isSync The flag that this request is a synchronous request or not.
		 * @param callback The callback for the asynchronous API.
		 */
		public Request( final boolean isSync, final APICallback callback ) {
			mCallback = callback;
			mIsSync = isSync;
			mResponse = null;
		}
		
		/**
		 * Indicates whether the request is a synchronous request or not.
		 * 
		 * @return {@code true} if it is a synchronous request, {@code false} if not.
		 */
		public boolean isSync() {
			return mIsSync;
		}

		/**
		 * Gets the callback.
		 * 
		 * @return The callback.
		 */
		public APICallback getCallback() {
			return mCallback;
		}
		
		/**
		 * Sets the response.
		 * 
		 * @param response The response.
		 */
		public void setResponse( Bundle response ) {
			mResponse = response;
		}
		
		/**
		 * Gets the response.
		 * 
		 * @return The response.
		 */
		public Bundle getResponse() {
			return mResponse;
		}
		
		/**
		 * Indicates whether a response is defined or not.
		 * 
		 * @return {@code true} if a response is defined, {@code false} if not.
		 */
		public boolean isRespond() {
			return mResponse != null;
		}
		
	}
	
	/** The maximum wait count at synchronous request. */
	private static final int WAIT_COUNT_MAX = 10;
	
	/** The waiting millisecond to check the response of synchronous request. */
	private static final int WAIT_TIMEOUT = 500;

	/**
	 * Our application's context.
	 */
	private Context mContext;

	/**
	 * APK signature validator.
	 */
	private APKSignatureValidator mSignatureValidator;
	/**
	 * APK version validator.
	 */
	private APKVersionValidator mVersionValiadtor;
	
	/**
	 * The request map.
	 * <p>
	 * <b>Note</b>
	 * Transferred request ID to the Account Manager Service will be given as a key.
	 */
	private final HashMap<Integer, Request> mRequestMap;
	
	/**
	 * The service object.
	 */
	private INpAccountService mService;

	/**
	 * The response parser for NP Account service.
	 */
	private final APIResponseParser mAPIResponseParser;

	/**
	 * The synchronous object that synchronizes with the binding status and 
	 * requesting to the PAM service.
	 */
	private final Object mServiceSyncObject;

	/**
	 * The flag indicating the connecting status.
	 */
	private boolean mRequestConnecting;

	/**
	 * Service listeners
	 */
	private final ArrayList<ServiceConnection> mServiceListeners;

	/**
	 * Constructor.
	 * 
	 * @param apiResponseParser Response parser for the PAM.
	 */
	public ServiceInvoker(final APIResponseParser apiResponseParser ) {

		mAPIResponseParser = apiResponseParser;
		mServiceListeners = new ArrayList<ServiceConnection>();
		mRequestMap = new HashMap<Integer, Request>();
		mServiceSyncObject = new Object();
		mRequestConnecting = false;
		mService = null;
		mContext = null;
		mSignatureValidator = null;
		mVersionValiadtor = null;
	}

	/**
	 * Initializes ServiceInvoker with the application context.
	 * 
	 * @param aContext The application context.
	 * @throws AccountManagerException If initialize failed.
	 */
	public void initialize( final Context aContext ) throws AccountManagerException {
		mContext = aContext;
		mSignatureValidator = new APKSignatureValidator( aContext );
		mVersionValiadtor = new APKVersionValidator( aContext );
	}

	/**
	 * Releases ServiceInvoker.
	 * 
	 * @throws AccountManagerException When failed to release PAM Service
	 */
	public void release()
		  throws AccountManagerException {
		try {
			clearListener();
			unbind();
		} finally {
			// Runs even when unbind throws, so isInitialized() is false after any release.
			mRequestConnecting = false;
			mService = null;
			mContext = null;
			mSignatureValidator = null;
		}
	}
	
	/**
	 * Checks the initialize state.
	 * 
	 * @return {@code true} if initialized, {@code false} if not.
	 */
	public boolean isInitialized() {
		return mContext != null;
	}

	/**
	 * Binds to the PAM Service.
	 * 
	 * @throws AccountManagerException If binding has been failed.
	 */
	public void bind() throws AccountManagerException {
		
		Intent bindIntent;
		
		// Validation Target App.
		if ( mSignatureValidator == null ) {
			throw new AccountManagerException( -2013134719 );
		}
		// The signature check runs on every bind() call, even when already bound.
		mSignatureValidator.checkSignatures();
		
		synchronized ( mServiceSyncObject ) {

			// A bind is started only when there is no service and no bind in progress; otherwise
			// bind() returns after the signature check.
			if ( mService == null && ! mRequestConnecting ) {

				bindIntent = new Intent( "com.draratro.snei.np.android.account.INpAccountService" );
				bindIntent.setComponent( new ComponentName( "com.draratro.snei.np.android.account",
															"com.draratro.snei.np.android.account.AccountService" ) );

				// mRequestConnecting stays true until onServiceConnected clears it, so a second
				// bind() in the meantime does nothing.
				mRequestConnecting = mContext.bindService( bindIntent, this, Context.BIND_AUTO_CREATE );
				if ( ! mRequestConnecting ) {
					// When bindService fails, the package state picks the error code: an enabled
					// package, a disabled package and a missing package each get a distinct code.
					PackageManager packageManager = mContext.getPackageManager();
					if ( packageManager == null ) {
						throw new AccountManagerException( -2013134719 );
					}
					try {
						// Determine why binding failed from the state of the service package.
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo( "com.draratro.snei.np.android.account", PackageManager.GET_META_DATA );
						if ( applicationInfo == null ) {
							throw new AccountManagerException( -2013134719 );
						}
						if ( applicationInfo.enabled ) {
							throw new AccountManagerException( -2013134720 );
						}
						throw new AccountManagerException( -2013134843 );
					} catch ( PackageManager.NameNotFoundException aErr ) {
						throw new AccountManagerException( -2013134844 );
					}
				}
			}
		}
		
	}
	
	/**
	 * Unbinds from the PAM Service.
     * @throws AccountManagerException When failed to release PAM Service
	 */
	public void unbind() throws AccountManagerException {
		// if still attempting to connect - wait
		if( mRequestConnecting ) {
			// A pending bind gets up to 500 ms to settle. The unbind below runs either way.
			waitForBound( 500 );
		}
		try {
			synchronized( mServiceSyncObject ) {
				// unbindService is called only if a bind was made. Android throws
				// IllegalArgumentException for a connection it does not know, and that is mapped
				// to an AccountManagerException below.
				if ( ( mService != null || mRequestConnecting ) && mContext != null) {
					mContext.unbindService( this );
				}
				mService = null;
				mRequestConnecting = false;
			}
		} catch ( IllegalArgumentException aErr ) {
			throw new AccountManagerException( -2013134720 );
		}
	}
	
	/**
	 * Checks if the service is binding or not.
	 * 
	 * @return {@code true} if the service is binding, {@code false} if not.
	 */
	public boolean isBinding() {
		return mRequestConnecting;
	}
	
	/**
	 * Indicates whether the service is bound to or not.
	 *  
	 * @return {@code true} if the service is bound to, {@code false} if not.
	 */
	public boolean isBound() {
		return mService != null;
	}
	
	/**
	 * Registers a {@code ServiceConnection} listener.
	 * The listener will be called when the service is connected or disconnected.
	 * 
	 * @param listener {@code ServiceConnection} the listener to register,
	 */
	public void addListener(ServiceConnection listener) {
		synchronized (mServiceListeners) {
			mServiceListeners.add(listener);
		}
	}
	
	/**
	 * Unregisters a {@code ServiceConnection} listener that was previously registered with {@code addListener}.
	 * 
	 * @param listener {@code ServiceConnection} the listener to unregister,
	 */
	public void removeListener(ServiceConnection listener) {
		synchronized (mServiceListeners) {
			mServiceListeners.remove(listener);
		}
	}
	
	/**
	 * Removes all {@code ServiceConnection} listeners.
	 */
	public void clearListener() {
		synchronized (mServiceListeners) {
			mServiceListeners.clear();
		}
	}
	
	/**
	 * Notify {@link ServiceConnection} listeners that the service connected
	 *
	 * @param name the service name
	 */
	private void notifyServiceConnected(ComponentName name) {
		// Listeners get null as the binder; only the notification is passed on.
		ArrayList<ServiceConnection> listeners;
		synchronized (mServiceListeners) {
			listeners = new ArrayList<ServiceConnection>(mServiceListeners);
		}
		for (ServiceConnection listener : listeners) {
			if (listener != null) {
				try {
					listener.onServiceConnected(name, null);
				} catch (Exception e) {
					// Ignore the exception so that the other listeners can be called
				}
			}
		}
	}

	/**
	 * Notify {@link ServiceConnection} listeners that the service disconnected
	 *  
	 * @param name the service name
	 */
	private void notifyServiceDisconnected(ComponentName name) {
		ArrayList<ServiceConnection> listeners;
		synchronized (mServiceListeners) {
			listeners = new ArrayList<ServiceConnection>(mServiceListeners);
		}
		for (ServiceConnection listener : listeners) {
			if (listener != null) {
				try {
					listener.onServiceDisconnected(name);
				} catch (Exception e) {
					// Ignore the exception so that the other listeners can be called
				}
			}
		}
	}
	
	/**
	 * Waits for the binding state.
	 * 
	 * @param millisec The waiting millisecond.
	 * @return {@code true} if the binding attempt has finished, {@code false} if timed out or interrupted.
	 */
	public boolean waitForBound(final int millisec) {
		try {
			synchronized ( mServiceSyncObject ) {
				long lTerm = System.currentTimeMillis();
				while ( mRequestConnecting ) {
					long lPresent = System.currentTimeMillis();
					// The remaining time is computed again after each wake, so early wakeups do
					// not extend the total. Example: millisec 500, woken after 200 ms, waits 300
					// ms more.
					long lWait = millisec - ( lPresent - lTerm );
					if(lWait <= 0) {
						break;
					}
					mServiceSyncObject.wait(lWait);
				}
				// This also returns true when the bind ended without a service, so callers must
				// check isBound().
				if(!mRequestConnecting) {
					return true;
				} else {
					return false;
				}
			}
		} catch ( InterruptedException e ) {
			return false;
		}
	}

	@Override
	public void onServiceConnected( ComponentName className, IBinder service ) {

		synchronized ( mServiceSyncObject ) {

			// Only the first connection after bind() is handled. A later onServiceConnected
			// arriving while no bind is pending is ignored.
			if ( mRequestConnecting ) {
				
				mRequestConnecting = false;
					
				boolean bRet = false;
				
				if( className != null ) {
					if( service != null ) {
	                    String packageName = className.getPackageName();
	                    String compName = className.getClassName();
	                    // Only the expected package and class are accepted; anything else leaves
	                    // bRet false and is unbound.
	                    if ( "com.draratro.snei.np.android.account".equals( packageName )
	                            && "com.draratro.snei.np.android.account.AccountService".equals( compName ) ) {
	                        mService = INpAccountService.Stub.asInterface( service );
	
	                        if ( mService != null ) {
	                            bRet = true;
	                        } else {
	                            bRet = false;
	                        }
	                    }
	                }
				}
				
				try {
	                if (!bRet) {
	                    // mRequestConnecting was already cleared above, so unbind does not wait
	                    // here.
	                    unbind();
	                } else {
	                	notifyServiceConnected(className);
					}
	            } catch ( AccountManagerException aErr ) {}
				
				// This wakes waitForBound callers whether the connection succeeded or not.
				mServiceSyncObject.notifyAll();
			}

		}
	}

	@Override
	public void onServiceDisconnected( ComponentName className ) {
		synchronized ( mServiceSyncObject ) {
			mService = null;
			// The binding stays registered, so the system reconnects and onServiceConnected
			// handles it.
			mRequestConnecting = true;
			mServiceSyncObject.notifyAll();
		}
		// Listeners are notified outside mServiceSyncObject.
		notifyServiceDisconnected(className);
	}

	/**
	 * Invoke request to the PAM Service.
	 * 
	 * @param aRequest The request Bundle data.
	 * @return The response Bundle data.
	 * @throws AccountManagerException If the invoke process is failed.
	 */
	public Bundle invokeSync( final Bundle aRequest )
												throws AccountManagerException {
		
		// A null response means the reply timed out or the request was not found.
		Bundle response = waitForResponse( invokeImpl( aRequest, true, null, null ) );
		if ( response == null ) {
			throw new AccountManagerException( -2013134845 );
		}

		return response;

	}

	/**
	 * Invoke request to the PAM Service( Async ).
	 * 
	 * @param request The request Bundle data.
	 * @param minSupportApiVersion The minimum API version required.
	 * @param callback The callback for the asynchronous API.
	 * @return The request ID.
	 * 
	 * @throws AccountManagerException If the invoke process is failed.
	 */
	public int invokeAsync( final Bundle			request,
							final int				minSupportApiVersion,
							final APICallback	callback ) throws AccountManagerException {
		
		return invokeImpl( request, false, minSupportApiVersion, callback );
	
	}
	
	/**
	 * cancel asynchronous request
	 * @param requestId requestId created with invokeAsync
	 */
	public void cancelInvokeAsync(int requestId) {
		// A RemoteException from cancel is ignored, and the local entry is still removed, so a
		// late response is dropped.
		if(mService!=null) {
			try {
				mService.cancel(requestId);
			} catch (RemoteException e) {
			}
		}
		synchronized ( mRequestMap ) {
			mRequestMap.remove( requestId );				
		}
	}
	
	/**
	 * The Request invocation.
	 * 
	 * @param request The request Bundle data.
	 * @param isSync The flag of the synchronous requesting.
	 * @param minSupportApiVersion The minimum API version required.
	 *                             If null is specified, nothing is checked.
	 * @param callback The callback for the asynchronous API.
	 * @return The request ID.
	 * @throws AccountManagerException If the invoke process is failed.
	 */
	private int invokeImpl( 	final Bundle			request,
										final boolean			isSync,
										final Integer			minSupportApiVersion,
										final APICallback	callback ) throws AccountManagerException {

		try {
	
			int nRet = 0;
			
			// Check request parameter.
			if ( request == null ) {
				throw new AccountManagerException( -2013134829 );
			}
			
			// Check API version.
			if (minSupportApiVersion != null) {
				// Only asynchronous calls carry a minimum version; synchronous calls pass null and
				// skip this check.
				mVersionValiadtor.verifyMinSupportedVersion(minSupportApiVersion.intValue());
			}
			
			// Invoke to PAM Service.
			INpAccountService aService;
			synchronized ( mServiceSyncObject ) {
				if ( mService == null ) {
					throw new AccountManagerException( -2013134847 );
				}
				// The reference is copied under the lock so the binder call below runs without
				// holding mServiceSyncObject.
				aService = mService;
			}

			synchronized ( mRequestMap ) {
				// invoke and put happen under the same lock onResponse uses for its lookup, so a
				// fast reply cannot miss its Request entry.
				nRet = aService.invoke( request, this );
				// 0 marks failure; onResponse also ignores request ID 0.
				if ( nRet == 0 ) {
					throw new AccountManagerException( -2013134593 );
				}
	
				mRequestMap.put( nRet, new Request( isSync, callback ) );
			}

			return nRet;
			
		} catch ( RemoteException aErr ) {
			throw new AccountManagerException( -2013134846 );
		}
		
	}

	@Override
	public void onResponse( final Bundle aRequest, final Bundle aResponse )
													throws RemoteException {

		if ( aRequest != null && aResponse != null ) {
			try {
				int reqId;
				// The request ID is read from the response, not from the request Bundle.
				reqId = mAPIResponseParser.getRequestId( aResponse );
				if ( reqId != 0 ) {
	
					Request req;
					
					synchronized ( mRequestMap ) {
						req = mRequestMap.get( reqId );
					}
				
					if ( req != null ) {
						
						// A synchronous entry stays in the map for waitForResponse to remove. An
						// asynchronous entry is removed before its callback runs, so the callback
						// fires once.
						if ( req.isSync() ) {
							
							synchronized ( req ) {
								req.setResponse( aResponse );
								req.notifyAll();
							}
							
						} else {
							
							synchronized ( mRequestMap ) {
								mRequestMap.remove( reqId );
							}
							
							APICallback callback = req.getCallback();
							if ( callback != null ) {
								// The API ID comes from the request Bundle and the error code from
								// the response.
								callback.onResponse( reqId, aRequest.getInt( "PR2" ), aResponse.getInt( "qmR" ), aResponse );
							}
							
						}
						
					}
					
				}
			} catch ( AccountManagerException aErr ) {
			}
		}

	}

	/**
	 * Waits for the response of the given request.
	 * 
	 * @param reqId The request ID for the requesting.
	 * @return The response data.
	 */
	private Bundle waitForResponse( final int reqId ) {
		
		Bundle response = null;
		Request req;
		
		synchronized ( mRequestMap ) {
			req = mRequestMap.get( reqId );
		}
		
		if ( req != null ) {
			
			if ( req.isSync() ) {
				
				synchronized ( req ) {
									
					// This waits at most 10 rounds of 500 ms, about 5 s. An interrupt or an early
					// notify uses up one round, and a reply stored before the wait skips the loop.
					for ( int i = 0 ; ( ! req.isRespond() ) && i < WAIT_COUNT_MAX ; ++i ) {
						try {
							// If there are no replies at a specified time, will be Time out.
							req.wait( WAIT_TIMEOUT );
						} catch ( InterruptedException aErr ) {
						}
					}
				}
				
			}
			
			synchronized ( mRequestMap ) {
				// The entry is removed even after a timeout, so a reply arriving later finds no
				// Request and is dropped; the response is then null.
				req = mRequestMap.remove( reqId );
			}
			
			response = req.getResponse();
			
		}

		return response;

	}
	
}
