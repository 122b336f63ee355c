// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): which account the client works for.
package com.amazon.clouddrive.configuration;

import com.amazon.clouddrive.auth.AmazonAuthorizationConnectionFactory;

/**
 * Which account the client works for, through its sign-in.
 */
public class AccountConfiguration {

    private final AmazonAuthorizationConnectionFactory mConnectionFactory;

    /**
     * @param connectionFactory the account's sign-in
     */
    public AccountConfiguration(AmazonAuthorizationConnectionFactory connectionFactory) {
        mConnectionFactory = connectionFactory;
    }

    /** @return the account's sign-in */
    public AmazonAuthorizationConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }
}
