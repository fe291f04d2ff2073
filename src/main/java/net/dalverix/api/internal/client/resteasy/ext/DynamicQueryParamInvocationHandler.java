package net.dalverix.api.internal.client.resteasy.ext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.BeanParam;

import lombok.RequiredArgsConstructor;

/**
 * Java dynamic proxy based {@link InvocationHandler} for Resteasy's client proxy to allow for dynamic query
 * parameters specified in a {@code @DynamicQueryParam}-annotated {@link java.util.Map} field.  The parameters
 * are detected only when the annotated holder object is passed as an argument to the proxied method.
 *
 * <p>Delegates method invocations to the wrapped Resteasy proxy handler, but before proxied method execution,
 * extracts any annotated fields from {@code @BeanParam}-annotated method arguments and stores them in
 * {@link DynamicQueryParamHolder} for use by {@link DynamicQueryParamRequestFilter} when the request is built.
 */
@RequiredArgsConstructor
public final class DynamicQueryParamInvocationHandler implements InvocationHandler {

    private final InvocationHandler delegate;

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // The holder is set only when an annotated field was found. Otherwise it stays empty and
        // the filter returns early.
        final Map<String, String> dynamicParams = extractDynamicQueryParams(method, args);
        if (dynamicParams != null) {
            DynamicQueryParamHolder.set(dynamicParams);
        }
        try {
            return delegate.invoke(proxy, method, args);
        } finally {
            // Cleared in finally so that a failed call cannot leave parameters behind for the next
            // request on this thread.
            DynamicQueryParamHolder.clear();
        }
    }

    private static Map<String, String> extractDynamicQueryParams(final Method method, final Object[] args) {
        // Java dynamic proxies pass null args for methods that take no parameters.
        if (args == null) {
            return null;
        }
        final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        final Map<String, String> merged = new LinkedHashMap<>();
        // Dedupe arguments that refer to the same object so their @DynamicQueryParam fields are not
        // visited (and their values merged) more than once.
        final Set<Object> processedArgs = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean found = false;
        for (int i = 0; i < args.length; i++) {
            // Identity, not equals(), decides repeats. Two distinct but equal beans are both read,
            // and their shared keys then collide in mergeInto.
            if (args[i] == null || !processedArgs.add(args[i])) {
                continue;
            }
            for (final Map<String, String> params : findDynamicQueryParamValues(args[i], isBeanParam(parameterAnnotations[i]))) {
                found = true;
                mergeInto(merged, params);
            }
        }
        // A found field holding an empty map still yields an empty result. The filter then appends
        // nothing.
        return found ? merged : null;
    }

    private static void mergeInto(final Map<String, String> target, final Map<String, String> source) {
        for (final Map.Entry<String, String> entry : source.entrySet()) {
            // A key defined by two fields or two arguments fails the call instead of letting one
            // value win.
            if (target.containsKey(entry.getKey())) {
                throw new IllegalStateException("Multiple @DynamicQueryParam fields define the same key: " + entry.getKey());
            }
            target.put(entry.getKey(), entry.getValue());
        }
    }

    private static boolean isBeanParam(final Annotation[] annotations) {
        for (final Annotation annotation : annotations) {
            if (annotation instanceof BeanParam) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, String>> findDynamicQueryParamValues(final Object bean, final boolean isBeanParamArg) {
        final List<Map<String, String>> values = new ArrayList<>();
        // Walks superclasses so inherited annotated fields are included, stopping before Object.
        for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(DynamicQueryParam.class)) {
                    continue;
                }
                // The type check runs first, so a non-Map field fails even on a @BeanParam
                // argument.
                if (!Map.class.isAssignableFrom(field.getType())) {
                    throw new IllegalStateException("@DynamicQueryParam field " + field + " must be of type Map, but is " + field.getType());
                }
                // The field is on a holder object, but the proxied method may not declare that holder with
                // @BeanParam. In that case the value would never be sent, so fail fast instead.
                if (!isBeanParamArg) {
                    throw new IllegalStateException("@DynamicQueryParam field " + field
                            + " is declared on an argument that is not annotated with @BeanParam, so it will never be sent");
                }
                field.setAccessible(true);
                try {
                    final Object value = field.get(bean);
                    // A null field value fails instanceof and is skipped without error.
                    if (value instanceof Map) {
                        values.add((Map<String, String>) value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Failed to read @DynamicQueryParam field " + field, e);
                }
            }
        }
        return values;
    }

}
