package net.dalverix.api.internal.client.auth;

import lombok.Value;

/**
 * Settings of the HTTP client that a {@link ServiceUserImpersonator} creates. All timeouts are in
 * milliseconds.
 */
@Value
public class HttpClientConfig {

    private static final HttpClientConfig DEFAULTS = new HttpClientConfig(10_000, 30_000, 10_000, 20, 50);

    int connectTimeoutMs;

    int socketTimeoutMs;

    int connectionRequestTimeoutMs;

    int maxConnectionsPerRoute;

    int maxTotalConnections;

    public static HttpClientConfig defaults() {
        return DEFAULTS;
    }
}
