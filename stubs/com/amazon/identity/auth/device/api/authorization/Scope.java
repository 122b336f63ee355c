// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): a permission asked for.
package com.amazon.identity.auth.device.api.authorization;

/**
 * A permission asked for at sign-in.
 */
public interface Scope {

    /** @return the scope name */
    String getName();
}
