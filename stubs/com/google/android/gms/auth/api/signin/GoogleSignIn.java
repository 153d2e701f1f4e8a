// Stand-in for Google Sign-In (play-services-auth is not a dependency), over the real play-services
// tasks and base types. The sign-in intent lets the user pick one of the device's accounts
// (AccountManager); the account picked stays signed in until signOut. Its ID token is the plain
// readable "google:" + email, which the server stand-in accepts.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored in this stub, unlike Google Sign-In, where they choose the
        // scopes and the ID token that are requested.
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** The result of the account picker that the sign-in intent starts. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        GoogleSignInClient.signedIn(email);
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
