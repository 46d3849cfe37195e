/* Stand-in for the Facebook SDK's LoginResult: what a successful sign-in hands to FacebookCallback.onSuccess. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
