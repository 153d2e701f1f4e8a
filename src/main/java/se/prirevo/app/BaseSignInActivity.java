package se.prirevo.app;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.app.util.Logger;

/**
 * Provides functionality for signing in with Google as an authentication ID.
 */
public abstract class BaseSignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code that matches the interactive sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient signInClient;

    /**
     * Initialize the sign in client required for signing in.
     */
    private void initSignInClient() {
        // Created lazily once and shared by signIn and signOut.
        if (signInClient == null) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            signInClient = GoogleSignIn.getClient(this, gso);
        }
    }

    /**
     * Checks if we are already signed in.
     * @return true if already signed in.
     */
    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Starts the signing process. Will return sign in state through onSignedIn.
     */
    protected void signIn() {
        initSignInClient();
        // Tries silent sign-in first so a returning user sees no UI.
        final Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        // isSuccessful is false both while the task is pending and when it has failed. The
        // listener handles both cases.
        if (task.isSuccessful()) {
            onSignedIn(task.getResult());
        } else {
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        // If silent sign-in fails, the interactive sign-in screen is launched and
                        // its result arrives in onActivityResult. Silent failures therefore never
                        // reach onSignInError.
                        onSignedIn(task.getResult(ApiException.class));
                    } catch (ApiException e) {
                        Logger.logError("Failed to sign in silently.", e);
                        Intent signInIntent = signInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
            });
        }
    }

    /**
     * Signs out of the account.
     */
    protected void signOut() {
        initSignInClient();
        // The returned task is not awaited, so sign-out may still be in progress when this
        // returns.
        signInClient.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            handleSignInTask(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    private void handleSignInTask(Task<GoogleSignInAccount> task) {
        try {
            onSignedIn(task.getResult(ApiException.class));
        } catch (ApiException e) {
            // A user cancel maps to CANCELED, which subclasses can use to skip error UI. Every
            // other status maps to PROVIDER_ERROR.
            onSignInError(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? RequestErrorResult.CANCELED : RequestErrorResult.PROVIDER_ERROR);
        }
    }

    /**
     * No-op hook, overridden by subclasses. It is called for both silent and interactive sign-in.
     */
    protected void onSignedIn(@NonNull GoogleSignInAccount account) {

    }

    /**
     * No-op hook. It is called only for interactive sign-in failures.
     */
    protected void onSignInError(@NonNull RequestErrorResult errorResult) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
