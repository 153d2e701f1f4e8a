/*
 * Each test starts from the same setUp: Backend is started, CoinBalance is loaded, and a reset
 * CreditsManager is attached to a plain activity so that balance refreshes have one to report
 * through. The screen checks build an activity and then wait through AppHost for the next intent
 * the app starts. The account-action checks call Backend directly and read the error slot of each
 * result.
 */
package se.prirevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.network.AccountAction;
import se.prirevo.app.network.Backend;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.app.util.CoinBalance;

/**
 * The account on the device against the server stand-in: the splash and welcome screens, and the
 * steps MainActivity runs to connect a Google account, called as it calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        CoinBalance.load(app);
        // The reset comes before attach, so that no request left pending by an earlier test
        // reports into this test's balance.
        CreditsManager.getInstance().reset();
        CreditsManager.getInstance().attach(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    private int refreshedBalance() {
        AtomicReference<Integer> balance = new AtomicReference<>();
        // The listener is added before refresh is called, so the refreshed value cannot arrive
        // unseen; it keeps the latest value in balance.
        CoinBalance.addListener((se.prirevo.app.util.CreditsListener) (value, flag) -> balance.set(value));
        CreditsManager.getInstance().refresh();
        // Backend.await hands back whatever the listener stored in the reference.
        return Backend.await(balance);
    }

    /** The screen the splash screen opens after its 500 ms. */
    private String splashOpens() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen posts its start, so the intent is awaited through AppHost rather than
        // read at once.
        return awaitNextScreen();
    }

    private String awaitNextScreen() {
        return AppHost.nextStarted().getComponent().getClassName();
    }

    @Test
    public void aNewAccountHasTheServersBalanceAndAReturningUserSkipsTheWelcomeScreen() {
        // At this point no account has been made, and the splash screen routes to the welcome
        // screen.
        assertEquals(WelcomeActivity.class.getName(), splashOpens());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_button_start).performClick();
        assertEquals(MainActivity.class.getName(), awaitNextScreen());
        // The account made by the start button reports 100 credits after a refresh.
        assertEquals(100, refreshedBalance());
        assertTrue(CoinBalance.isOnline());

        // A deep link (here a voucher) opens the splash screen, which hands it on.
        Uri voucher = Uri.parse("https://prirevo.example/link?voucherid=WELCOME100");
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, voucher)).setup();
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the voucher Uri unchanged as its data.
        assertEquals(voucher, next.getData());
        // Right after the hand-off the balance is still the 100 it was before.
        assertEquals(100, CoinBalance.getBalance());
    }

    @Test
    public void aGoogleSignUpIsRestoredByTheSplashScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_button_google).performClick();
        // Idling the main looper runs the work the click posted, including starting the account
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in stand-in's account picker: the user picks an account.
        Intent picker = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // Clears the application's queue of started activities, so that awaitNextScreen sees the
        // screen started after the pick and not the picker itself.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(welcome).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, System.nanoTime() + "@example.com"));
        assertEquals(MainActivity.class.getName(), awaitNextScreen());

        // The stored account is gone, the Google sign-in stays: the splash screen restores it.
        CoinBalance.reset(app);
        assertEquals(MainActivity.class.getName(), splashOpens());
        assertTrue(CoinBalance.hasSession());
    }

    @Test
    public void connectingAGoogleAccountThatExistsOffersReplaceWhichMergesIt() {
        // The server stand-in lives as long as the test JVM: a new Google account each run.
        String google = "google:" + System.nanoTime() + "@example.com";
        // Element 1 of the result holds the error, and null there means the action succeeded.
        assertEquals(null, Backend.accountAction(app, AccountAction.CREATE, google)[1]);
        // createAccount gives the device its own new account, which is not the Google one, so
        // connecting the Google one then collides with ACCOUNT_ALREADY_EXISTS.
        Backend.createAccount(app);
        assertEquals(RequestErrorResult.ACCOUNT_ALREADY_EXISTS, Backend.accountAction(app, AccountAction.CONNECT, google)[1]);

        assertEquals(null, Backend.accountAction(app, AccountAction.REPLACE, google)[1]);
        // The 200 here equals the 100 of each new account added together after REPLACE.
        assertEquals(200, refreshedBalance());
    }
}
