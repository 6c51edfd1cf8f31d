package com.elbeto.sdk.union.bridge;

/**
 * The signed-in user, as the verify server answered it.
 */
public class UserInfo {
    /**
     * From createUsdkUserInfo, a missing field arrives as "", not null.
     */
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
