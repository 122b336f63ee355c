// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): asks for the account endpoints
package com.amazon.clouddrive.model;

/**
 * Asks for the account endpoints.
 */
public class GetAccountEndpointRequest {
}
