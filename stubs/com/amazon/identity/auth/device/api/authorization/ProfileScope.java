// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): the profile scopes.
package com.amazon.identity.auth.device.api.authorization;

/**
 * Scopes for reading the user's profile.
 */
public final class ProfileScope {

    private ProfileScope() {
    }

    /** @return the scope "profile" */
    public static Scope profile() {
        return ScopeFactory.scopeNamed("profile");
    }
}
