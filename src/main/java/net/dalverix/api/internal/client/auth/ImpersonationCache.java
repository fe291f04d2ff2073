package net.dalverix.api.internal.client.auth;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe in-memory cache of impersonated users' tokens, keyed by the exact email string. One
 * instance may be shared by several {@link ServiceUserImpersonator}s.
 */
public class ImpersonationCache {

    private final ConcurrentMap<String, Authentication> authenticationByEmail = new ConcurrentHashMap<>();

    /**
     * @return the stored authentication, expired or not, or null when there is none
     */
    public Authentication get(final String email) {
        return authenticationByEmail.get(email);
    }

    public void put(final String email, final Authentication authentication) {
        authenticationByEmail.put(email, authentication);
    }
}
