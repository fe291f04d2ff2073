package net.dalverix.api.internal.client.auth;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A token pair as the sign-in servers issue it. The lifetimes arrive as seconds from receipt, so
 * they are turned into points in time when the pair is created.
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Authentication {

    private final String accessToken;

    private final String refreshToken;

    private final String tokenType;

    @Getter(AccessLevel.NONE)
    private final long accessExpiresAtMillis;

    @Getter(AccessLevel.NONE)
    private final long refreshExpiresAtMillis;

    /**
     * @param expiresIn        seconds from now until the access token expires
     * @param refreshExpiresIn seconds from now until the refresh token expires
     */
    public static Authentication create(final String accessToken,
                                        final String refreshToken,
                                        final int expiresIn,
                                        final int refreshExpiresIn,
                                        final String tokenType) {
        final long now = System.currentTimeMillis();
        return new Authentication(accessToken, refreshToken, tokenType,
            now + expiresIn * 1000L, now + refreshExpiresIn * 1000L);
    }

    /**
     * @return true while the access token has not expired
     */
    public boolean isValid() {
        return System.currentTimeMillis() < accessExpiresAtMillis;
    }

    /**
     * @return true while the refresh token has not expired
     */
    public boolean isRefreshable() {
        return System.currentTimeMillis() < refreshExpiresAtMillis;
    }
}
