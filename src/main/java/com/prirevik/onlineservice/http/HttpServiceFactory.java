package com.prirevik.onlineservice.http;

import android.content.Context;

import com.prirevik.onlineservice.OnlineService;

import java.util.Hashtable;

/**
 * Factory class for creating HTTP services that can be used to perform network requests.
 */
public class HttpServiceFactory {
	/**
	 * Not instantiable; services are only obtained through the static factory methods.
	 */
	private HttpServiceFactory() {

	}

	/**
	 * Factory method for creating an HTTP service.
	 *
	 * @param threadCount The number of worker threads to use for requests.
	 * @param requestQueueSize The size of the request queue.
	 * @param connectionHandler Connection handler responsible for opening and closing connections.
	 * If null, a default connection handler will be used.
	 * @param validationHandler Validation handler responsible for validating content.
	 * If null, a default validation handler will be used.
	 */
	public static OnlineService createHttpService(int threadCount, int requestQueueSize, HttpConnectionHandler connectionHandler, HttpValidationHandler validationHandler) {
		// Null handlers are replaced here, so the service is never built with a null connection or
		// validation handler.
		if (null == connectionHandler) {
			connectionHandler = new DefaultHttpConnectionHandler();
		}
		if (null == validationHandler) {
			validationHandler = new DefaultHttpValidationHandler();
		}
		return new HttpOnlineService(connectionHandler, validationHandler, threadCount, requestQueueSize);
	}
	
	/**
	 * One validation database per path for the whole process. Lookups, checks and inserts are
	 * synchronized on this table so two callers cannot both create a database for one path.
	 */
	private static Hashtable<String, HttpValidationDatabase> databases = new Hashtable<String, HttpValidationDatabase>();

	/**
	 * Creates an HTTP Online Service that uses a HttpValidationDatabase as the implementation
	 * of its HttpValidationHandler.
	 * 
	 * <em>The same database may be shared between multiple Online Services. A database that is
	 * already in use for the given path is reused, provided it was created with the same settings.</em>
	 *  
	 * @param threadCount
	 * @param requestQueueSize
	 * @param connectionHandler
	 * @param databasePath
	 * @param context
	 * @param defaultExpire the default expiration time; must be greater than 0.
	 * @param minExpire the minimum expiration time; must not be negative.
	 * @param maximumDatabaseSize the maximum size that the database can have; must not be negative.
	 * @return OnlineService that should be closed when not needed.
	 * @see HttpValidationDatabase
	 */
	public static OnlineService createStandardValidatingHttpService(int threadCount, int requestQueueSize, HttpConnectionHandler connectionHandler, String databasePath, Context context, int defaultExpire, int minExpire, long maximumDatabaseSize) {
		
		// Arguments are checked before the shared table is touched, so a rejected call leaves no
		// entry behind.
		if (defaultExpire <= 0) {
			throw new IllegalArgumentException("defaultExpireTime time must be > 0");
		}
		if (minExpire < 0) {
			throw new IllegalArgumentException("minExpireTime time must not be negative");
		}
		if (maximumDatabaseSize < 0) {
			throw new IllegalArgumentException("Maximum validation database size must not be negative");
		}
		
		HttpValidationDatabase validationDatabase;
		synchronized (databases) {
			validationDatabase = databases.get(databasePath);
			if (null != validationDatabase) {
				// Only a database still in use is shared. The context is compared by identity, not
				// equals(), and any setting mismatch throws rather than silently reusing different
				// settings.
				if (validationDatabase.isInUse()) {
					// Database exists already, increment its reference count.
					if (validationDatabase.getMinExpireTime() != minExpire || 
						validationDatabase.getDefaultExpireTime() != defaultExpire ||
						validationDatabase.getContext() != context || 
						validationDatabase.getMaxSize() != maximumDatabaseSize) {
						
						throw new IllegalArgumentException("The database at: " + databasePath + " is already in use with different settings.");
					}
					validationDatabase.addReference();
				}
				else {
					// Existing database is no longer in use - create a new one
					databases.remove(databasePath);
					// A stale database is replaced even when its settings match; nulling the
					// variable sends it into the creation branch below.
					validationDatabase = null;
				}
			}
			
			if (null == validationDatabase) {
				// The new database is registered under its path so later calls with the same path
				// and settings share it.
				validationDatabase = new HttpValidationDatabase(databasePath, defaultExpire, minExpire, maximumDatabaseSize, context);
				databases.put(databasePath, validationDatabase);
			}
		}

		// Create the actual service
		return createHttpService(threadCount, requestQueueSize, connectionHandler, validationDatabase);
	}
}
