/*
 * Gets access tokens for end users by signing in as a service account and calling an impersonation
 * endpoint on their behalf, with an optional per-email cache. A public token call goes through
 * getAuthentication. It checks the cache, then makes sure only one thread per email does the
 * loading while the others join its future. loadAuthentication then tries to refresh a stale
 * cached token before falling back to a full impersonation. doImpersonate takes the shared
 * service-user token from the synchronized getServiceUserToken and retries once after a 401/403.
 * The instance owns its HTTP client until close.
 */
package net.dalverix.api.internal.client.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

@Slf4j
public class ServiceUserImpersonator implements Closeable {

    /**
     * Sent as clientId in the body of every impersonation request.
     */
    private static final String AUTH_CLIENT_ID = "authentication-service";

    private static final String DEFAULT_API_HOST = "api.dalverix.com";

    private static final String DEFAULT_SSO_HOST = "sso.dalverix.com";

    /**
     * The authenticate and refresh patterns are filled with apiHost and the impersonate pattern
     * with ssoHost in the constructor; the refresh URL serves both service-user and
     * impersonated-token refreshes.
     */
    private static final String AUTH_URL_PATTERN = "https://%s/auth-api/v2/authenticate";

    private static final String REFRESH_URL_PATTERN = "https://%s/auth-api/v2/authenticate/refresh";

    private static final String IMPERSONATE_URL_PATTERN =
        "https://%s/auth/admin/realms/Dalverix/dalverix-impersonate";

    private final String userIdentifier;

    private final String userSecret;

    private final CloseableHttpClient httpClient;

    private final ObjectMapper objectMapper;

    private final String authUrl;

    private final String refreshUrl;

    private final String impersonateUrl;

    /**
     * May be null; then the only reuse is between threads that ask for the same email at the same
     * time, and stale tokens are never refreshed.
     */
    private final ImpersonationCache cache;

    /**
     * Maps an email to the future of the single thread currently loading it; the loader removes
     * its own entry when it finishes, whether it succeeds or fails.
     */
    private final ConcurrentMap<String, CompletableFuture<Authentication>> inFlightByEmail = new ConcurrentHashMap<>();

    // Guarded by `this` (intrinsic lock).
    private Authentication serviceUserAuth;

    public ServiceUserImpersonator(final String userIdentifier,
                                   final String userSecret) {
        // Uses the default hosts and no cache.
        this(userIdentifier, userSecret, DEFAULT_API_HOST, DEFAULT_SSO_HOST, null);
    }

    public ServiceUserImpersonator(final String userIdentifier,
                                   final String userSecret,
                                   final ImpersonationCache cache) {
        this(userIdentifier, userSecret, DEFAULT_API_HOST, DEFAULT_SSO_HOST, cache);
    }

    public ServiceUserImpersonator(final String userIdentifier,
                                   final String userSecret,
                                   final String apiHost,
                                   final String ssoHost) {
        this(userIdentifier, userSecret, apiHost, ssoHost, null);
    }

    public ServiceUserImpersonator(final String userIdentifier,
                                   final String userSecret,
                                   final String apiHost,
                                   final String ssoHost,
                                   final ImpersonationCache cache) {
        this(userIdentifier, userSecret, apiHost, ssoHost, cache, HttpClientConfig.defaults());
    }

    public ServiceUserImpersonator(final String userIdentifier,
                                   final String userSecret,
                                   final String apiHost,
                                   final String ssoHost,
                                   final ImpersonationCache cache,
                                   final HttpClientConfig httpConfig) {
        // httpConfig is checked before the pooled client is built from it.
        this(userIdentifier, userSecret, apiHost, ssoHost, cache,
            createDefaultHttpClient(Objects.requireNonNull(httpConfig, "httpConfig required")),
            new ObjectMapper());
    }

    /**
     * Lets the caller supply the client and mapper; unlike the credentials and hosts, these two
     * and the cache are not null-checked here.
     */
    ServiceUserImpersonator(final String userIdentifier,
                            final String userSecret,
                            final String apiHost,
                            final String ssoHost,
                            final ImpersonationCache cache,
                            final CloseableHttpClient httpClient,
                            final ObjectMapper objectMapper) {
        Objects.requireNonNull(userIdentifier, "userIdentifier required");
        Objects.requireNonNull(userSecret, "userSecret required");
        Objects.requireNonNull(apiHost, "apiHost required");
        Objects.requireNonNull(ssoHost, "ssoHost required");
        this.userIdentifier = userIdentifier;
        this.userSecret = userSecret;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.authUrl = String.format(AUTH_URL_PATTERN, apiHost);
        this.refreshUrl = String.format(REFRESH_URL_PATTERN, apiHost);
        this.impersonateUrl = String.format(IMPERSONATE_URL_PATTERN, ssoHost);
        this.cache = cache;
    }

    /**
     * Applies the config's connect, socket and pool-lease timeouts to every request, and caps
     * pooled connections per route and in total.
     */
    private static CloseableHttpClient createDefaultHttpClient(final HttpClientConfig httpConfig) {
        final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(httpConfig.getConnectTimeoutMs())
            .setSocketTimeout(httpConfig.getSocketTimeoutMs())
            .setConnectionRequestTimeout(httpConfig.getConnectionRequestTimeoutMs())
            .build();
        return HttpClients.custom()
            .setDefaultRequestConfig(requestConfig)
            .setMaxConnPerRoute(httpConfig.getMaxConnectionsPerRoute())
            .setMaxConnTotal(httpConfig.getMaxTotalConnections())
            .build();
    }

    /**
     * Get access token for an account user.
     *
     * @param email an account user's email
     * @return the account user's access token
     */
    public String getAccessTokenForUser(final String email) {
        return getAccessTokenForUser(email, null);
    }

    /**
     * Get access token for an account user.
     *
     * @param email     an account user's email
     * @param requestId nullable request id for X-SL-RequestId header
     * @return the account user's access token
     */
    public String getAccessTokenForUser(final String email, final String requestId) {
        // Failures in loading or refreshing surface here as unchecked exceptions, usually
        // ImpersonationException.
        final Authentication authentication = getAuthentication(email, requestId);
        return authentication.getAccessToken();
    }

    /**
     * Gets access token header which may be used to generate Authorization header. Note that its
     * don't return complete Authorization header, only its value. Example of access token header:
     * "Bearer <YOUR_TOKEN_HERE>"
     *
     * @param email account user email
     * @return the access token header
     */
    public String getAccessTokenHeader(final String email) {
        return getAccessTokenHeader(email, null);
    }

    /**
     * Gets access token header which may be used to generate Authorization header. Note that its
     * don't return complete Authorization header, only its value. Example of access token header:
     * "Bearer <YOUR_TOKEN_HERE>"
     *
     * @param email     account user email
     * @param requestId nullable request id for X-SL-RequestId header
     * @return the access token header
     */
    public String getAccessTokenHeader(final String email, final String requestId) {
        final Authentication authentication = getAuthentication(email, requestId);
        // The token type comes from the server response as is; a type of "Bearer" and token "abc"
        // give "Bearer abc".
        return authentication.getTokenType() + " " + authentication.getAccessToken();
    }

    @Override
    public void close() throws IOException {
        // Closes the client even when it was passed in through the package-private constructor, so
        // this instance owns it.
        httpClient.close();
    }

    private Authentication getAuthentication(final String email, final String requestId) {
        // The email is the key for both the cache and the in-flight map.
        Objects.requireNonNull(email, "email must not be null");

        // Fast path: a valid cached token is returned without touching the in-flight map.
        if (cache != null) {
            final Authentication cached = cache.get(email);
            if (cached != null && cached.isValid()) {
                return cached;
            }
        }

        final CompletableFuture<Authentication> mine = new CompletableFuture<>();
        // putIfAbsent is atomic, so exactly one thread per email becomes the loader and the others
        // get its future.
        final CompletableFuture<Authentication> leader = inFlightByEmail.putIfAbsent(email, mine);
        if (leader != null) {
            return awaitLeader(leader);
        }
        try {
            final Authentication result = loadAuthentication(email, requestId);
            mine.complete(result);
            return result;
        } catch (final RuntimeException | Error failure) {
            mine.completeExceptionally(failure);
            throw failure;
        } finally {
            // Two-argument remove drops only this thread's own future, and finally makes sure a
            // failed load does not block later calls for the email.
            inFlightByEmail.remove(email, mine);
        }
    }

    /**
     * join wraps the loader's failure in CompletionException; unwrapping it rethrows the same
     * runtime exception or error the loader threw, and any other cause is wrapped.
     */
    private Authentication awaitLeader(final CompletableFuture<Authentication> leader) {
        try {
            return leader.join();
        } catch (final CompletionException completionException) {
            final Throwable cause = completionException.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ImpersonationException("Impersonation failed while awaiting concurrent request", cause);
        }
    }

    private Authentication loadAuthentication(final String email, final String requestId) {
        // Starts as null so that, without a cache, the refresh branch is skipped.
        Authentication authentication = null;

        // Read again because another loader may have stored a fresh token between the fast-path
        // check and this thread winning the in-flight slot.
        if (cache != null) {
            authentication = cache.get(email);
            if (authentication != null && authentication.isValid()) {
                return authentication;
            }
        }

        // A cached token that is expired but still refreshable is renewed rather than impersonated
        // again; any failure is logged and falls through to a full impersonation.
        if (authentication != null && authentication.isRefreshable()) {
            try {
                final Authentication refreshed = refreshImpersonatedToken(authentication, requestId);
                if (cache != null) {
                    cache.put(email, refreshed);
                }
                return refreshed;
            } catch (final Exception exception) {
                log.warn("Failed to refresh accessToken. Requesting new token.", exception);
            }
        }

        final Authentication impersonated = doImpersonate(email, requestId);
        if (cache != null) {
            cache.put(email, impersonated);
        }
        return impersonated;
    }

    // --- Service user auth lifecycle ---

    private synchronized String getServiceUserToken() {
        if (serviceUserAuth != null && serviceUserAuth.isValid()) {
            return serviceUserAuth.getAccessToken();
        }
        if (serviceUserAuth != null && serviceUserAuth.isRefreshable()) {
            try {
                serviceUserAuth = refreshServiceUserToken();
                return serviceUserAuth.getAccessToken();
            } catch (final Exception e) {
                log.warn("Failed to refresh service user token. Requesting new token.", e);
            }
        }
        serviceUserAuth = authenticateServiceUser();
        return serviceUserAuth.getAccessToken();
    }

    /**
     * Clearing the field makes the next getServiceUserToken skip both the valid and the refresh
     * branches and sign in again.
     */
    private synchronized void invalidateServiceUserAuth() {
        serviceUserAuth = null;
    }

    // --- HTTP operations ---

    private Authentication authenticateServiceUser() {
        // Posts the service credentials as JSON; a non-200 status becomes an
        // ImpersonationException carrying the response body, and an IOException is wrapped.
        try {
            final HttpPost post = new HttpPost(authUrl);
            final String requestBody = objectMapper.writeValueAsString(
                new AuthenticateRequest(userIdentifier, userSecret));
            post.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

            try (final CloseableHttpResponse response = httpClient.execute(post)) {
                final int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check so error messages can include it.
                final String body = EntityUtils.toString(response.getEntity());

                if (status != HttpStatus.SC_OK) {
                    throw new ImpersonationException(
                        "Service user authentication failed with status " + status + ": " + body);
                }

                return parseNestedAuthResponse(body);
            }
        } catch (final ImpersonationException e) {
            throw e;
        } catch (final IOException e) {
            throw new ImpersonationException("Unable to authenticate service user", e);
        }
    }

    /**
     * Reads serviceUserAuth, so it must be called only from getServiceUserToken, which holds the
     * lock and has already checked that the field is non-null.
     */
    private Authentication refreshServiceUserToken() throws IOException {
        final HttpPost post = new HttpPost(refreshUrl);
        final String requestBody = objectMapper.writeValueAsString(
            new RefreshRequest(serviceUserAuth.getRefreshToken()));
        post.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        try (final CloseableHttpResponse response = httpClient.execute(post)) {
            final int status = response.getStatusLine().getStatusCode();
            final String body = EntityUtils.toString(response.getEntity());

            if (status != HttpStatus.SC_OK) {
                throw new ImpersonationException(
                    "Service user token refresh failed with status " + status + ": " + body);
            }

            return parseNestedAuthResponse(body);
        }
    }

    /**
     * Gets a service token, tries to impersonate, and on a null (401/403) result signs in again
     * and makes one retry.
     */
    private Authentication doImpersonate(final String email, final String requestId) {
        try {
            final String token = getServiceUserToken();
            final Authentication result = tryImpersonate(email, requestId, token);
            if (result != null) {
                return result;
            }
            // 401/403 returned: service user token may be stale, force re-auth
            log.info("Impersonation returned 401/403. Force re-authenticating service user and retrying.");
            // Without this, getServiceUserToken would hand back the same token the server just
            // rejected, as long as it still counts as valid locally.
            invalidateServiceUserAuth();
            final String freshToken = getServiceUserToken();
            final Authentication retryResult = tryImpersonate(email, requestId, freshToken);
            if (retryResult == null) {
                // A second 401/403 ends the attempt; there is no further retry.
                throw new ImpersonationException("Access denied during impersonation after retry");
            }
            return retryResult;
        } catch (final ImpersonationException e) {
            throw e;
        } catch (final IOException e) {
            throw new ImpersonationException("Unable to impersonate", e);
        }
    }

    /**
     * Returns null on 401/403 so the caller can sign in again; 400 and other non-200 statuses
     * throw, and a 200 is parsed.
     */
    private Authentication tryImpersonate(
        final String email, final String requestId, final String serviceUserToken
    ) throws IOException {
        final HttpPost post = new HttpPost(impersonateUrl);
        post.setHeader("Authorization", "Bearer " + serviceUserToken);
        if (requestId != null) {
            // The request id header is sent only when a non-null id is given; service-user calls
            // never carry it.
            post.setHeader("X-SL-RequestId", requestId);
        }

        final ImpersonateRequest impersonateRequest = new ImpersonateRequest(email, AUTH_CLIENT_ID);
        post.setEntity(new StringEntity(objectMapper.writeValueAsString(impersonateRequest),
            ContentType.APPLICATION_JSON));

        try (final CloseableHttpResponse response = httpClient.execute(post)) {
            final int status = response.getStatusLine().getStatusCode();
            final String body = EntityUtils.toString(response.getEntity());

            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                // Signal caller to re-auth and retry
                return null;
            }
            if (status == HttpStatus.SC_BAD_REQUEST) {
                throw new ImpersonationException("Bad impersonation request: " + body);
            }
            if (status != HttpStatus.SC_OK) {
                throw new ImpersonationException("Impersonation failed with status " + status + ": " + body);
            }

            return parseImpersonationResponse(body);
        }
    }

    /**
     * Uses the same refresh endpoint and nested response shape as the service-user refresh, but
     * with the impersonated user's refresh token. Every non-200 status throws, and
     * loadAuthentication catches that and falls back to impersonation.
     */
    private Authentication refreshImpersonatedToken(
        final Authentication staleAuthentication, final String requestId
    ) throws IOException {
        final HttpPost post = new HttpPost(refreshUrl);
        if (requestId != null) {
            post.setHeader("X-SL-RequestId", requestId);
        }

        final String requestBody = objectMapper.writeValueAsString(
            new RefreshRequest(staleAuthentication.getRefreshToken()));
        post.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));

        try (final CloseableHttpResponse response = httpClient.execute(post)) {
            final int status = response.getStatusLine().getStatusCode();
            final String body = EntityUtils.toString(response.getEntity());

            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                throw new ImpersonationException("Access denied during token refresh: " + status);
            }
            if (status == HttpStatus.SC_BAD_REQUEST) {
                throw new ImpersonationException("Bad refresh request: " + body);
            }
            if (status != HttpStatus.SC_OK) {
                throw new ImpersonationException(
                    "Token refresh failed with status " + status + ": " + body);
            }

            return parseNestedAuthResponse(body);
        }
    }

    /**
     * Expects a flat object with snake_case keys, e.g.
     * {"access_token":"x","refresh_token":"y","expires_in":300,"refresh_expires_in":1800,"token_type":"Bearer"};
     * the expiry fields are read as ints. Only the presence of access_token decides whether the
     * body is accepted.
     */
    private Authentication parseImpersonationResponse(final String body) throws IOException {
        final JsonNode node = objectMapper.readTree(body);
        if (node != null && node.get("access_token") != null) {
            return Authentication.create(
                node.get("access_token").asText(),
                node.get("refresh_token").asText(),
                node.get("expires_in").asInt(),
                node.get("refresh_expires_in").asInt(),
                node.get("token_type").asText());
        }
        throw new ImpersonationException("Unexpected impersonation response format: " + body);
    }

    /**
     * Expects the tokens nested under response.data with camelCase keys, e.g.
     * {"response":{"data":{"accessToken":"x","refreshToken":"y","expiresIn":300,"refreshExpiresIn":1800,"tokenType":"Bearer"}}};
     * a missing level at any point gives the format error.
     */
    private Authentication parseNestedAuthResponse(final String body) throws IOException {
        final JsonNode root = objectMapper.readTree(body);
        final JsonNode response = root != null ? root.get("response") : null;
        final JsonNode data = response != null ? response.get("data") : null;
        if (data != null && data.get("accessToken") != null) {
            return Authentication.create(
                data.get("accessToken").asText(),
                data.get("refreshToken").asText(),
                data.get("expiresIn").asInt(),
                data.get("refreshExpiresIn").asInt(),
                data.get("tokenType").asText());
        }
        throw new ImpersonationException("Unexpected auth response format: " + body);
    }

    // --- Request/response DTOs ---

    private static class AuthenticateRequest {
        @JsonProperty("userIdentifier")
        private final String userIdentifier;

        @JsonProperty("userSecret")
        private final String userSecret;

        AuthenticateRequest(final String userIdentifier, final String userSecret) {
            this.userIdentifier = userIdentifier;
            this.userSecret = userSecret;
        }
    }

    private static class ImpersonateRequest {
        /**
         * Serialized as {"email":...,"clientId":...}, with clientId always set to AUTH_CLIENT_ID
         * by tryImpersonate.
         */
        @JsonProperty("email")
        private final String email;

        @JsonProperty("clientId")
        private final String clientId;

        ImpersonateRequest(final String email, final String clientId) {
            this.email = email;
            this.clientId = clientId;
        }
    }

    private static class RefreshRequest {
        /**
         * Serialized as {"refreshToken":...} and used by both refresh paths.
         */
        @JsonProperty("refreshToken")
        private final String refreshToken;

        RefreshRequest(final String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }
}
