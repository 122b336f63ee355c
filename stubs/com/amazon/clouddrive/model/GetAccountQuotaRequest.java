// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the account quota
package com.amazon.clouddrive.model;

/**
 * Asks for the account quota.
 */
public class GetAccountQuotaRequest {
}
