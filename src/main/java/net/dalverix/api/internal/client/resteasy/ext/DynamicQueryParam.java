package net.dalverix.api.internal.client.resteasy.ext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code Map<String, String>} field to be serialized as query parameters at request
 * time. Key/value pairs in the map become query parameters appended to the request URL, in the
 * map's iteration order.
 *
 * <p>The parameters are carried through {@link DynamicQueryParamHolder} and appended to the URL by
 * {@link DynamicQueryParamRequestFilter}, which rejects any key that collides with a query
 * parameter already present in the URL.
 *
 * <p>The parameters are detected only when the annotated holder object is passed as an argument
 * to the proxied method.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicQueryParam {
}
