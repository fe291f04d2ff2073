package net.dalverix.api.internal.client.resteasy.ext;

import java.util.Map;

/**
 * Thread-local holder that carries the dynamic query parameters of a single in-flight request
 * from {@link DynamicQueryParamInvocationHandler} to {@link DynamicQueryParamRequestFilter}.
 */
final class DynamicQueryParamHolder {

    /**
     * Each thread holds its own map, so requests running on different threads never see each
     * other's parameters.
     */
    private static final ThreadLocal<Map<String, String>> PARAMS = new ThreadLocal<>();

    private DynamicQueryParamHolder() {
        // Utility class.
    }

    public static void set(final Map<String, String> params) {
        PARAMS.set(params);
    }

    public static Map<String, String> get() {
        return PARAMS.get();
    }

    public static void clear() {
        PARAMS.remove();
    }

}
