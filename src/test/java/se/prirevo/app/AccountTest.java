package se.prirevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.app.util.CoinBalance;

/**
 * The account on the device against the server stand-in. The screens that run these steps
 * (SplashScreenActivity, MainActivity) do not compile yet, so the steps are called as they call
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        CoinBalance.load(app);
        CreditsManager.getInstance().reset();
        CreditsManager.getInstance().attach(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    private int refreshedBalance() {
        AtomicReference<Integer> balance = new AtomicReference<>();
        CoinBalance.addListener((se.prirevo.app.util.CreditsListener) (value, flag) -> balance.set(value));
        CreditsManager.getInstance().refresh();
        return Backend.await(balance);
    }

    private Object[] account(AccountAction action, String googleToken) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        ServerHelper.performAccountAction(app, action, googleToken, (extras, error) -> result.set(new Object[]{extras, error}));
        return Backend.await(result);
    }

    @Test
    public void aNewAccountHasTheServersBalanceAndAReturningUserIsLoaded() {
        CoinBalance.load(app);
        assertFalse(CoinBalance.isLoaded());

        Backend.createAccount(app);
        assertEquals(100, refreshedBalance());
        assertTrue(CoinBalance.isOnline());

        // The next start (splash screen): the stored account skips the welcome screen.
        CoinBalance.load(app);
        assertTrue(CoinBalance.isLoaded());
        assertEquals(100, CoinBalance.getBalance());
    }

    @Test
    public void connectingAGoogleAccountThatExistsOffersReplaceWhichMergesIt() {
        // The server stand-in lives as long as the test JVM: a new Google account each run.
        String google = "google:" + System.nanoTime() + "@example.com";
        assertEquals(null, account(AccountAction.CREATE, google)[1]);
        Backend.createAccount(app);
        assertEquals(RequestErrorResult.ACCOUNT_ALREADY_EXISTS, account(AccountAction.CONNECT, google)[1]);

        assertEquals(null, account(AccountAction.REPLACE, google)[1]);
        assertEquals(200, refreshedBalance());
    }

    @Test
    public void logoutClearsTheAccount() {
        Backend.createAccount(app);
        refreshedBalance();
        CoinBalance.recordPurchase("5f0c00000000000000000001");

        // MainActivity.logout
        CoinBalance.reset(app);
        ServerHelper.reset();
        CreditsManager.getInstance().reset();

        CoinBalance.load(app);
        assertFalse(CoinBalance.hasSession());
        assertFalse(CoinBalance.isAvailable());
        assertFalse(CoinBalance.isOwned("5f0c00000000000000000001"));
    }
}
