/*
 * Shows the splash for 500 ms, then routes the user. The route is MainActivity when a coin balance
 * loads; otherwise an existing Google sign-in is restored with the server; otherwise it is
 * WelcomeActivity. Sign-in results arrive through BaseSignInActivity's onSignedIn and
 * onSignInError callbacks. Every route ends in navigateTo, which forwards the launch intent's data
 * and extras and finishes the splash.
 */
package se.prirevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import se.prirevo.app.analytics.BaseAnalytics;
import se.prirevo.app.analytics.LoginEvent;
import se.prirevo.app.analytics.LoginProvider;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.network.AccountAction;
import se.prirevo.app.network.ExtraParams;
import se.prirevo.app.network.ResultCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.util.CoinBalance;

public class SplashScreenActivity extends BaseSignInActivity {

    @Override
    protected void onSignInError(ServerHelper.RequestErrorResult error) {
        PrireVoEvents.logLogin(SplashScreenActivity.this, new LoginEvent(AccountAction.RESTORE, LoginProvider.GOOGLE, error));

	ServerHelper.clearSession();
	navigateTo(WelcomeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseAnalytics.trackScreen(this, "SplashScreen");

        // The Handler binds to the main looper because it is created in onCreate, so the routing
        // below runs on the UI thread after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CoinBalance.load(SplashScreenActivity.this);

                Class activityClass;
		
                // A loaded balance wins over sign-in, so no server call is made when it is
                // available.
                if (CoinBalance.isLoaded()) {
                    activityClass = MainActivity.class;
                } else {
                    if (isSignedIn()) {
                        // Returns without navigating; navigation happens later from onSignedIn or
                        // onSignInError.
                        signIn();
                        return;
                    }
                    activityClass = WelcomeActivity.class;
                }
                navigateTo(activityClass);
            }
        }, 500  /* ms */);
    }

    @Override
    protected void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        super.onSignedIn(googleSignInAccount);

	// Sends the Google ID token to the server as a RESTORE action.
	ServerHelper.performAccountAction(SplashScreenActivity.this,
		AccountAction.RESTORE,
		googleSignInAccount.getIdToken(),
		new ResultCallback<ExtraParams>()
		{
		    @Override
		    public void onResult(ExtraParams extraParams, ServerHelper.RequestErrorResult errorResult)
		    {
			// A missing extraParams counts as failure even without an error, in which case
			// onSignInError receives null.
			if (errorResult != null || extraParams == null) {
			    onSignInError(errorResult);
			} else {
			    PrireVoEvents.logLogin(SplashScreenActivity.this, new LoginEvent(AccountAction.RESTORE, LoginProvider.GOOGLE, null));
			    navigateTo(MainActivity.class);
			}
		    }
		});
    }

    /**
     * Copies this activity's launch extras and data onto the next screen's intent. It then
     * finishes, so back does not return to the splash screen.
     */
    private void navigateTo(Class activityClass) {
        Intent intent = new Intent(SplashScreenActivity.this, activityClass);
        // A deep link (voucher, invitation, wallpaper) is read by MainActivity from the data.
        intent.setData(SplashScreenActivity.this.getIntent().getData());
        // Launch extras are forwarded too, so values passed to the splash reach the next screen.
        Bundle extras = SplashScreenActivity.this.getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
