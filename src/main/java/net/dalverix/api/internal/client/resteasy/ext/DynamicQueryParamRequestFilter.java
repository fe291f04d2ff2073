/*
 * Appends the dynamic query parameters that the invocation handler stored in the thread-local
 * holder to the outgoing request URI, so it depends on the filter running on the same thread as
 * the proxied call. The names in the existing raw query are split out and decoded, and any dynamic
 * key matching one of them aborts the request. Each remaining pair is URL-encoded and joined with
 * "&". The combined query is spliced back into the URI string ahead of any fragment, and the
 * holder is cleared once the URI has been replaced.
 */
package net.dalverix.api.internal.client.resteasy.ext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * A {@link ClientRequestFilter} that appends dynamic query parameters captured by
 * {@link DynamicQueryParamInvocationHandler} to the outgoing request URL.
 *
 * <p>A key that collides with an already-present query parameter is rejected.
 */
public final class DynamicQueryParamRequestFilter implements ClientRequestFilter {

    private static final String CHARSET = StandardCharsets.UTF_8.name();
    private static final String QUERY_DELIMITER = "?";
    private static final String FRAGMENT_DELIMITER = "#";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String EMPTY = "";

    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        // This is null when the current thread's invocation carried no annotated map; an empty map
        // also leaves the URI untouched.
        final Map<String, String> params = DynamicQueryParamHolder.get();
        if (params == null || params.isEmpty()) {
            return;
        }

        final URI uri = requestContext.getUri();
        final String existingRawQuery = uri.getRawQuery();
        // Names are decoded so that an encoded existing name such as "a%20b" still collides with
        // the dynamic key "a b".
        final Set<String> existingParamNames = existingQueryParamNames(existingRawQuery);

        final StringBuilder appendedQuery = new StringBuilder();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            if (existingParamNames.contains(entry.getKey())) {
                throw new IllegalArgumentException("Dynamic query parameter '" + entry.getKey() + "' collides with an existing query parameter");
            }
            if (appendedQuery.length() > 0) {
                appendedQuery.append(PARAM_SEPARATOR);
            }
            // A null value is sent as an empty one, so {"k": null} becomes "k=".
            final String value = entry.getValue() == null ? EMPTY : entry.getValue();
            appendedQuery.append(encode(entry.getKey())).append(KEY_VALUE_SEPARATOR).append(encode(value));
        }

        requestContext.setUri(URI.create(insertQuery(uri.toString(), existingRawQuery, appendedQuery.toString())));
        // Clearing here means a second pass of this filter on the same thread finds no parameters
        // and returns early, instead of appending the pairs again and failing on the collision
        // check.
        DynamicQueryParamHolder.clear();
    }

    // Re-assembles the URI as a String, inserting the new query before any fragment. Existing escape
    // sequences are left untouched; only the appended parameters are encoded, by encode() below.
    private static String insertQuery(final String uriString, final String existingRawQuery, final String newQuery) {
        final int fragmentIndex = uriString.indexOf(FRAGMENT_DELIMITER);
        final String uriWithoutFragment = fragmentIndex >= 0 ? uriString.substring(0, fragmentIndex) : uriString;
        final String fragment = fragmentIndex >= 0 ? uriString.substring(fragmentIndex) : EMPTY;
        final String querySeparator;
        // A null raw query means there is no "?" yet, so one is added. An empty raw query means
        // the URI already ends in "?", so nothing is added. Otherwise "&" joins the new pairs to
        // the existing ones.
        if (existingRawQuery == null) {
            querySeparator = QUERY_DELIMITER;
        } else if (existingRawQuery.isEmpty()) {
            querySeparator = EMPTY;
        } else {
            querySeparator = PARAM_SEPARATOR;
        }
        return uriWithoutFragment + querySeparator + newQuery + fragment;
    }

    private static Set<String> existingQueryParamNames(final String rawQuery) {
        final Set<String> names = new HashSet<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return names;
        }
        // A pair without "=", such as "flag", counts as a name in full.
        for (final String pair : rawQuery.split(PARAM_SEPARATOR)) {
            final int separatorIndex = pair.indexOf(KEY_VALUE_SEPARATOR);
            final String rawName = separatorIndex >= 0 ? pair.substring(0, separatorIndex) : pair;
            names.add(decode(rawName));
        }
        return names;
    }

    private static String decode(final String value) {
        try {
            // URLDecoder turns "+" into a space, which mirrors how URLEncoder in encode() writes
            // spaces.
            return URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is always supported", e);
        }
    }

    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is always supported", e);
        }
    }

}
