/*
 * STAND-IN, not the real service. The sign-in hosts (the API host's /auth-api/v2/authenticate
 * endpoints and the SSO host's impersonation endpoint) and the API behind them can't be reached
 * from here, so this small HTTPS server answers in their place on localhost, for the example and
 * the tests. It uses the JDK alone, makes a self-signed certificate for localhost with keytool and
 * keeps random tokens in memory with their subject and expiry.
 *
 * Run alone: java stubs/net/dalverix/stub/SignInStandIn.java PORT [IDENTIFIER SECRET [ACCESS_SECONDS REFRESH_SECONDS]]
 */
package net.dalverix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInStandIn {

    public static final String DEFAULT_IDENTIFIER = "service-user";

    public static final String DEFAULT_SECRET = "service-secret";

    private static final String AUTH_PATH = "/auth-api/v2/authenticate";

    private static final String REFRESH_PATH = AUTH_PATH + "/refresh";

    private static final String IMPERSONATE_PATH = "/auth/admin/realms/Dalverix/dalverix-impersonate";

    private static final String KEYSTORE = "target/stand-in-keystore.p12";

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static final String BEARER = "Bearer ";

    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    private final String identifier;

    private final String secret;

    private final int accessSeconds;

    private final int refreshSeconds;

    private final PrintStream log;

    private final HttpsServer server;

    /**
     * @param port 0 for a free port
     */
    public SignInStandIn(final int port, final String identifier, final String secret,
                         final int accessSeconds, final int refreshSeconds, final PrintStream log) throws Exception {
        this.identifier = identifier;
        this.secret = secret;
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
        this.log = log;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(final String[] args) throws Exception {
        final SignInStandIn standIn = new SignInStandIn(Integer.parseInt(args[0]),
            args.length > 2 ? args[1] : DEFAULT_IDENTIFIER, args.length > 2 ? args[2] : DEFAULT_SECRET,
            args.length > 4 ? Integer.parseInt(args[3]) : 300, args.length > 4 ? Integer.parseInt(args[4]) : 3600,
            System.out);
        System.out.println("Sign-in stand-in on https://localhost:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Forgets every token issued so far, as a restart would.
     */
    public void forgetTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getRawPath();
        final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        final Token bearer = bearer(exchange.getRequestHeaders().getFirst("Authorization"));
        final Reply reply;
        if ("POST".equals(method) && AUTH_PATH.equals(path)) {
            reply = identifier.equals(field(body, "userIdentifier")) && secret.equals(field(body, "userSecret"))
                ? nested(issue(identifier, true)) : Reply.UNAUTHORIZED;
        } else if ("POST".equals(method) && REFRESH_PATH.equals(path)) {
            final String refreshToken = field(body, "refreshToken");
            final Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
            reply = old != null && old.isLive() ? nested(issue(old.subject, old.service)) : Reply.UNAUTHORIZED;
        } else if ("POST".equals(method) && IMPERSONATE_PATH.equals(path)) {
            final String email = field(body, "email");
            if (bearer == null || !bearer.service) {
                reply = Reply.UNAUTHORIZED;
            } else if (email == null || email.trim().isEmpty()) {
                reply = new Reply(400, "text/plain", "email required");
            } else {
                reply = snakeCase(issue(email, false));
            }
        } else if ("GET".equals(method)) {
            final URI uri = exchange.getRequestURI();
            reply = bearer == null || bearer.service ? Reply.UNAUTHORIZED : new Reply(200, "text/plain",
                "user " + bearer.subject + " GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        } else {
            reply = new Reply(404, "text/plain", "not found");
        }

        final String requestId = exchange.getRequestHeaders().getFirst("X-SL-RequestId");
        log.println(method + " " + path + " " + reply.status + (requestId == null ? "" : " X-SL-RequestId=" + requestId));
        final byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @return the live access token named by an Authorization header, or null
     */
    private Token bearer(final String authorization) {
        if (authorization == null || !authorization.startsWith(BEARER)) {
            return null;
        }
        final Token token = accessTokens.get(authorization.substring(BEARER.length()));
        return token != null && token.isLive() ? token : null;
    }

    /**
     * @return an access token and a refresh token for the subject, both held until they expire
     */
    private String[] issue(final String subject, final boolean service) {
        final long now = System.currentTimeMillis();
        final String accessToken = new BigInteger(128, random).toString(16);
        final String refreshToken = new BigInteger(128, random).toString(16);
        accessTokens.put(accessToken, new Token(subject, service, now + accessSeconds * 1000L));
        refreshTokens.put(refreshToken, new Token(subject, service, now + refreshSeconds * 1000L));
        return new String[] {accessToken, refreshToken};
    }

    private Reply nested(final String[] tokens) {
        return new Reply(200, "application/json", "{\"response\":{\"data\":{\"accessToken\":\"" + tokens[0]
            + "\",\"refreshToken\":\"" + tokens[1] + "\",\"expiresIn\":" + accessSeconds
            + ",\"refreshExpiresIn\":" + refreshSeconds + ",\"tokenType\":\"Bearer\"}}}");
    }

    private Reply snakeCase(final String[] tokens) {
        return new Reply(200, "application/json", "{\"access_token\":\"" + tokens[0] + "\",\"refresh_token\":\""
            + tokens[1] + "\",\"expires_in\":" + accessSeconds + ",\"refresh_expires_in\":" + refreshSeconds
            + ",\"token_type\":\"Bearer\"}");
    }

    /**
     * @return the string value of a top-level field of a flat JSON object, unescaped, or null
     */
    private static String field(final String json, final String name) {
        final Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Loads the keystore under target/, making a self-signed certificate for localhost first when
     * there is none. Callers trust it through the javax.net.ssl.trustStore property.
     */
    private static SSLContext sslContext() throws Exception {
        final File keystoreFile = new File(KEYSTORE);
        if (!keystoreFile.exists()) {
            keystoreFile.getParentFile().mkdirs();
            final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", KEYSTORE,
                "-storepass", new String(KEYSTORE_PASSWORD), "-keypass", new String(KEYSTORE_PASSWORD))
                .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + KEYSTORE);
            }
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static final class Token {

        private final String subject;

        private final boolean service;

        private final long expiresAtMillis;

        Token(final String subject, final boolean service, final long expiresAtMillis) {
            this.subject = subject;
            this.service = service;
            this.expiresAtMillis = expiresAtMillis;
        }

        boolean isLive() {
            return System.currentTimeMillis() < expiresAtMillis;
        }
    }

    private static final class Reply {

        static final Reply UNAUTHORIZED = new Reply(401, "text/plain", "unauthorized");

        private final int status;

        private final String contentType;

        private final String body;

        Reply(final int status, final String contentType, final String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
