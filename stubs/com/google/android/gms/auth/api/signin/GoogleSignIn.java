/*
 * Stand-in for GoogleSignIn of play-services-auth (sign-in needs Google's own app and servers):
 * the device's one local account is always signed in. GoogleSignInAccount itself is served by
 * play-services-base.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Gives the signed-in account, which is always the device's local default account.
 */
public final class GoogleSignIn {

    private static final GoogleSignInAccount LOCAL_ACCOUNT = GoogleSignInAccount.createDefault();

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LOCAL_ACCOUNT;
    }
}
