/*
 * Keeps the current JWT in one shared slot; volatile makes a token set on one thread visible to
 * others, and it is null until set.
 */
package com.jaltarex.common.models;

public class JwtHolder {

    private static final JwtHolder INSTANCE = new JwtHolder();

    private volatile String token;

    private JwtHolder() {}

    public static JwtHolder getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
