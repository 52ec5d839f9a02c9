/*
 * Checked exception that carries the token it was raised for; only this package constructs it.
 */
package com.galnevel.asfedash.api;

public class InvalidTokenException extends Exception {
    private final String token;

    InvalidTokenException(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
