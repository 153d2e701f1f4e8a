/*
 * Google sign-in from BaseSignInActivity ends in onSignedIn or onSignInError, and both buttons
 * lead to createAccount. Its server callback either opens MainActivity and finishes, or signs out
 * and reports the failure. Each account-create outcome is logged, on success in the callback and
 * otherwise through showLoginError. A failure dialog is queued unless the user cancelled. The
 * terms text is turned into a link that opens UserAgreementActivity.
 */
package se.prirevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import se.prirevo.app.analytics.BaseAnalytics;
import se.prirevo.app.analytics.LoginEvent;
import se.prirevo.app.analytics.LoginProvider;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.network.AccountAction;
import se.prirevo.app.network.ExtraParams;
import se.prirevo.app.network.ResultCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;

/**
 * Entry screen. The user either signs in with Google or starts a PrireVo account. Both paths
 * send an account-create request and open MainActivity on success.
 */
public class WelcomeActivity extends BaseSignInActivity {

    @Override
    protected void onSignInError(RequestErrorResult errorResult) {
        super.onSignInError(errorResult);

        // Reached when the interactive sign-in fails, with CANCELED if the user backed out and
        // PROVIDER_ERROR otherwise; the server session is cleared before the error is reported.
        ServerHelper.clearSession();
        showLoginError(LoginProvider.GOOGLE, errorResult);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        BaseAnalytics.trackScreen(this, "WelcomeScreen");

        // Setup Terms and Conditions
        String linkText = getString(R.string.welcome_user_agreement_link_text);
        String text = getString(R.string.welcome_user_agreement_text, linkText);

        int linkStart = text.indexOf(linkText);
        ClickableSpan cs = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(widget.getContext(), UserAgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link white and underlined instead of in the default link colour.
                ds.setColor(getResources().getColor(android.R.color.white));
                ds.setUnderlineText(true);
            }
        };
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(cs, linkStart, linkStart + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView userAgreementText = findViewById(R.id.welcome_user_agreement_text);
        userAgreementText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        userAgreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup buttons
        findViewById(R.id.welcome_button_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrireVoEvents.logSignUp(WelcomeActivity.this, LoginProvider.GOOGLE);
                // Logged on tap, before it is known whether sign-in succeeds.
                signIn();
            }
        });

        findViewById(R.id.welcome_button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrireVoEvents.logSignUp(WelcomeActivity.this, LoginProvider.PRIREVO);
                // A null token selects a PrireVo-only account.
                createAccount(null);
            }
        });
    }

    @Override
    protected void onSignedIn(@NonNull GoogleSignInAccount account) {
        // Called from BaseSignInActivity after a silent or interactive sign-in succeeds; the
        // account's ID token becomes the token of the create request.
        super.onSignedIn(account);

        // Signed in. Now create the account.
        createAccount(account.getIdToken());
    }

    /**
     * Creates an account. The startup will continue after the call.
     * @param token The Google ID token. Use null for PrireVo accounts.
     */
    private void createAccount(final String token) {
        ServerHelper.performAccountAction(this, AccountAction.CREATE, token, new ResultCallback<ExtraParams>() {
            @Override
            public void onResult(ExtraParams result, RequestErrorResult errorResult) {
                // A null or empty token means a PrireVo account. Anything else came from Google
                // sign-in.
                LoginProvider provider = TextUtils.isEmpty(token) ? LoginProvider.PRIREVO : LoginProvider.GOOGLE;
                // Success needs both a result and no error. A null result with no error counts as
                // a failure and still shows the dialog, because showLoginError skips only
                // CANCELED.
                if (errorResult == null && result != null) {
                    // Account created and signed in.
                    PrireVoEvents.logLogin(WelcomeActivity.this, new LoginEvent(AccountAction.CREATE, provider, null));

                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing the welcome screen keeps back from MainActivity from returning
                    // here.
                    supportFinishAfterTransition();
                } else {
                    // Failed to create account
                    signOut();
                    // signOut runs on every failure, PrireVo accounts included, and creates the
                    // sign-in client if needed.
                    showLoginError(provider, errorResult);
                }
            }
        });
    }

    private void showLoginError(LoginProvider provider, RequestErrorResult errorResult) {
        // Logs the failed create before deciding whether to show anything, so cancellations are
        // counted too.
        PrireVoEvents.logLogin(this, new LoginEvent(AccountAction.CREATE, provider, errorResult));

        if (errorResult != RequestErrorResult.CANCELED) {
            // Show dialog for login error
            String title = getString(R.string.sign_in_failed_dialog_title);
            String message = getString(R.string.sign_in_failed_dialog_message);
            DefaultOptionDialog dialog = DefaultOptionDialog.newInstance(R.drawable.popup_error, title, message, getString(R.string.base_dialog_ok_button));
            // The dialog can't be dismissed by back or by a tap outside it.
            dialog.setCancelable(false);
            DialogQueue.getInstance().enqueueFirst(dialog, WelcomeActivity.this);
        }
    }
}
