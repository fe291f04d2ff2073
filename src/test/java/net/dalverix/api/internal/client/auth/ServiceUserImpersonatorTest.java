/*
 * Tests ServiceUserImpersonator against a local SignInStandIn HTTPS server that is started anew
 * for each test with a chosen access-token lifetime and a 60-second refresh lifetime. The server
 * writes one line per request to log, in the form "METHOD path status" plus " X-SL-RequestId=id"
 * when that header is sent. count() tallies lines by prefix, which is how the tests prove how many
 * authentications, refreshes and impersonations took place. get() calls /whoami with an
 * Authorization header and returns the body, which names the user the token belongs to.
 */
package net.dalverix.api.internal.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.dalverix.stub.SignInStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceUserImpersonatorTest {

    private static final String EMAIL = "alice@example.com";

    /**
     * Log prefix of a successful service-user authentication.
     */
    private static final String AUTHENTICATED = "POST /auth-api/v2/authenticate 200";

    /**
     * Ends with a space so that a status can be appended, for example IMPERSONATE + "401".
     */
    private static final String IMPERSONATE = "POST /auth/admin/realms/Dalverix/dalverix-impersonate ";

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private SignInStandIn standIn;

    private String host;

    /**
     * Runs after each test, so every test must call startStandIn.
     */
    @AfterEach
    void stopStandIn() {
        standIn.stop();
    }

    @Test
    void impersonatesUserWithRequestId() throws Exception {
        startStandIn(300);
        // Passes a null cache and an explicit HttpClientConfig instead of the defaults.
        try (ServiceUserImpersonator impersonator = new ServiceUserImpersonator(SignInStandIn.DEFAULT_IDENTIFIER,
            SignInStandIn.DEFAULT_SECRET, host, host, null, new HttpClientConfig(2_000, 5_000, 2_000, 4, 8))) {
            final String header = impersonator.getAccessTokenHeader(EMAIL, "request-7");
            assertEquals("user " + EMAIL + " GET /whoami", get(header));
            // Proves that the request id reached the impersonation request as the X-SL-RequestId
            // header.
            assertEquals(1, count(IMPERSONATE + "200 X-SL-RequestId=request-7"));
            // getAccessTokenForUser returns the bare token, so "Bearer " is added here.
            assertEquals("user " + EMAIL + " GET /whoami", get("Bearer " + impersonator.getAccessTokenForUser(EMAIL)));
        }
    }

    @Test
    void cachedTokenIsReusedThenRefreshedThenRenewedWhenRefreshIsRefused() throws Exception {
        // A 1-second access lifetime lets the 1.1-second sleeps below expire the token while the
        // 60-second refresh token stays live.
        startStandIn(1);
        try (ServiceUserImpersonator impersonator = impersonator(SignInStandIn.DEFAULT_SECRET, new ImpersonationCache())) {
            final String first = impersonator.getAccessTokenForUser(EMAIL);
            // The second call is served from the cache, so only one impersonation is logged.
            assertEquals(first, impersonator.getAccessTokenForUser(EMAIL));
            assertEquals(1, count(IMPERSONATE));

            Thread.sleep(1_100);
            // The access token has expired but the refresh token has not, so the user's token is
            // refreshed instead of impersonated again.
            final String refreshed = impersonator.getAccessTokenForUser(EMAIL);
            assertNotEquals(first, refreshed);
            assertEquals(1, count("POST /auth-api/v2/authenticate/refresh 200"));
            assertEquals(1, count(IMPERSONATE));

            // The stand-in forgets both refresh tokens: the user's and the service user's refreshes are
            // refused, so the service user authenticates afresh and the user is impersonated anew.
            standIn.forgetTokens();
            Thread.sleep(1_100);
            // Expected sequence: the user's refresh gets 401, the service user's refresh gets 401,
            // the service user authenticates again, and the user is impersonated again. Hence two
            // 401 refreshes, two authentications and two impersonations.
            assertEquals("user " + EMAIL + " GET /whoami", get(impersonator.getAccessTokenHeader(EMAIL)));
            assertEquals(2, count("POST /auth-api/v2/authenticate/refresh 401"));
            assertEquals(2, count(AUTHENTICATED));
            assertEquals(2, count(IMPERSONATE + "200"));
        }
    }

    @Test
    void refusedServiceUserTokenIsRenewedOnce() throws Exception {
        startStandIn(300);
        // With no cache, each call impersonates, so the second email needs the service user's
        // token.
        try (ServiceUserImpersonator impersonator = impersonator(SignInStandIn.DEFAULT_SECRET, null)) {
            impersonator.getAccessTokenForUser(EMAIL);
            // The service user's access token becomes unknown to the server, so the next
            // impersonation is refused with 401.
            standIn.forgetTokens();
            assertEquals("user bob@example.com GET /whoami", get(impersonator.getAccessTokenHeader("bob@example.com")));
            assertEquals(1, count(IMPERSONATE + "401"));
            // The first authentication plus exactly one renewal after the 401; a second renewal
            // would make this 3.
            assertEquals(2, count(AUTHENTICATED));
        }
    }

    @Test
    void concurrentCallsForOneEmailShareOneLoadAndItsFailure() throws Exception {
        startStandIn(300);
        // The second impersonator uses a wrong secret, so its authentication is refused.
        try (ServiceUserImpersonator impersonator = impersonator(SignInStandIn.DEFAULT_SECRET, new ImpersonationCache());
             ServiceUserImpersonator refused = impersonator("wrong", null)) {
            final Set<String> tokens = new HashSet<>();
            for (final Future<String> token : callTogether(impersonator)) {
                tokens.add(token.get());
            }
            // All eight concurrent calls got the same token, and only one impersonation request
            // was made.
            assertEquals(1, tokens.size());
            assertEquals(1, count(IMPERSONATE));

            for (final Future<String> token : callTogether(refused)) {
                // Each failed future wraps the ImpersonationException in an ExecutionException.
                assertInstanceOf(ImpersonationException.class, assertThrows(ExecutionException.class, token::get).getCause());
            }
        }
    }

    @Test
    void failuresAreReported() throws Exception {
        startStandIn(300);
        try (ServiceUserImpersonator impersonator = impersonator(SignInStandIn.DEFAULT_SECRET, null);
             ServiceUserImpersonator refused = impersonator("wrong", null)) {
            // A null email fails before any request, so the log stays empty.
            assertThrows(NullPointerException.class, () -> impersonator.getAccessTokenForUser(null));
            assertEquals("", log.toString());

            assertThrows(ImpersonationException.class, () -> refused.getAccessTokenForUser(EMAIL));
            // A blank email reaches the server, which answers 400; that becomes an
            // ImpersonationException.
            assertThrows(ImpersonationException.class, () -> impersonator.getAccessTokenForUser(" "));
            assertEquals(1, count(IMPERSONATE + "400"));
        }
    }

    private void startStandIn(final int accessSeconds) throws Exception {
        // Port 0 lets the server pick a free port; the log stream autoflushes.
        standIn = new SignInStandIn(0, SignInStandIn.DEFAULT_IDENTIFIER, SignInStandIn.DEFAULT_SECRET,
            accessSeconds, 60, new PrintStream(log, true));
        host = "localhost:" + standIn.getPort();
    }

    private ServiceUserImpersonator impersonator(final String secret, final ImpersonationCache cache) {
        return new ServiceUserImpersonator(SignInStandIn.DEFAULT_IDENTIFIER, secret, host, host, cache);
    }

    private static List<Future<String>> callTogether(final ServiceUserImpersonator impersonator) {
        final ExecutorService pool = Executors.newFixedThreadPool(8);
        // The latch holds all eight tasks until every one is submitted, so their calls overlap.
        final CountDownLatch start = new CountDownLatch(1);
        final List<Future<String>> tokens = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            tokens.add(pool.submit(() -> {
                start.await();
                return impersonator.getAccessTokenForUser(EMAIL);
            }));
        }
        start.countDown();
        // shutdown lets the tasks already submitted run to completion; the futures are still
        // awaited by the caller.
        pool.shutdown();
        return tokens;
    }

    private long count(final String linePrefix) {
        long count = 0;
        for (final String line : log.toString().split("\n")) {
            if (line.startsWith(linePrefix)) {
                count++;
            }
        }
        return count;
    }

    private String get(final String authorization) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/whoami").openConnection();
        connection.setRequestProperty("Authorization", authorization);
        assertEquals(200, connection.getResponseCode());
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token.
            return body.useDelimiter("\\A").next();
        }
    }
}
