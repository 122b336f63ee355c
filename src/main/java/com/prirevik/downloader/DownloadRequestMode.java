package com.prirevik.downloader;

/**
 * The mode which that defines what types of data can be accepted. Read as: As soon as {A} is available and {B} otherwise
 * {A | B} and {C} if {A | B} is not available.
 */
public enum DownloadRequestMode {
	/** Purge / invalidate the cache first and then return a non-null reference {B} */
	INVALIDATE_CACHE,
	/* Prefconditions for {A} */ 
	/* 1. The hard expiry time if any (nothing is returned post hard expiry time) */ 
	/* 2. The soft expiry time if any ({B} is downloaded if {A} contains a soft expiry) */
	/** Return it from the cache if it meets the pre-conditions of {A}. If not, then fetch it from the network */
	CONDITIONAL_RETURN,
	/**
	 * Unlike the two constants above, this one states no cache precondition, so callers should not
	 * assume which of {A}, {B} or {C} it yields.
	 */
	ALWAYS_RETURN
}
