// Stand-in for Amazon login (com.amazon.identity.auth, not served by any registry): makes named scopes.
package com.amazon.identity.auth.device.api.authorization;

/**
 * Makes scopes by name.
 */
public final class ScopeFactory {

    private ScopeFactory() {
    }

    /**
     * @param name the scope name
     * @return a scope with that name
     */
    public static Scope scopeNamed(final String name) {
        return new Scope() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}
