// Stand-in for a Google Sign-In account (see GoogleSignIn): its ID token is "google:" + email.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getIdToken() {
        return "google:" + email;
    }
}
