// Stand-in for Google Sign-In's client (see GoogleSignIn): silent sign-in answers the account last
// signed in, the sign-in intent is the device's account picker.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static Context appContext;

    GoogleSignInClient(Context context) {
        appContext = context.getApplicationContext();
    }

    static void signedIn(String email) {
        if (appContext != null) {
            GoogleSignIn.store(appContext).edit().putString("email", email).apply();
        }
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(appContext);
        return account != null ? Tasks.forResult(account)
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Intent getSignInIntent() {
        // Unlike Google Sign-In, whose intent opens its own sign-in screen, this opens Android's
        // account chooser limited to Google accounts.
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(appContext).edit().remove("email").apply();
        return Tasks.forResult(null);
    }
}
