package net.dalverix.api.internal.client.auth;

/**
 * Thrown when a token for an account user cannot be had: the service user is refused, a request
 * fails or a response cannot be read.
 */
public class ImpersonationException extends RuntimeException {

    public ImpersonationException(final String message) {
        super(message);
    }

    public ImpersonationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
