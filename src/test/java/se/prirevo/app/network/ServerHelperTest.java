package se.prirevo.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import se.prirevo.app.network.ServerHelper.RequestErrorResult;

/** Purchase and account calls against the backend stand-in, and their error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerHelperTest {

    private static final String FREE_ID = "5f0c00000000000000000001";
    private static final String PRICED_ID = "5f0c00000000000000000005"; // 90 credits
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
    }

    private int credits() {
        AtomicReference<Integer> result = new AtomicReference<>();
        ServerHelper.fetchCredits(app, new RequestListener() {
            public void onCreditsFetched(int credits, boolean hide) { result.set(credits); }
            public void onCreditsPurchased(int credits, int addedCredits, boolean hide) { }
            public void onReceiptVerified(String token, String sku, boolean hide) { }
            // A failure is stored as -1 so that await receives a non-null value and returns
            // instead of timing out.
            public void onFailure(RequestErrorResult error, boolean hide) { result.set(-1); }
        }, false);
        return Backend.await(result);
    }

    @Test
    public void buyingTakesThePriceAndAShortBalanceIsRefused() {
        Backend.createAccount(app);
        // The new account starts with 100 credits. Buying the 90-credit item leaves 10, too few
        // for the 70-credit one, and the free item costs nothing, so the balance stays 10.
        assertEquals("ok", Backend.activate(app, PRICED_ID));
        assertEquals(10, credits());
        assertEquals(RequestErrorResult.NOT_ENOUGH_CREDITS, Backend.activate(app, "5f0c00000000000000000004"));
        assertEquals("ok", Backend.activate(app, FREE_ID));
        assertEquals(10, credits());
    }

    @Test
    public void serverErrorCodesMapToTheirResults() {
        // 84: the Google account is already linked to another account.
        Backend.createAccount(app);
        Object[] connect = Backend.accountAction(app, AccountAction.CONNECT, "google:ann@example.com");
        assertNull(connect[1]);
        // The first link of the token succeeds and grants 50 credits. After a second account is
        // created, linking the same token again is refused.
        assertEquals(50, ((ExtraParams) connect[0]).getInt("addedCredits"));
        Backend.createAccount(app);
        assertEquals(RequestErrorResult.ACCOUNT_ALREADY_EXISTS,
                Backend.accountAction(app, AccountAction.CONNECT, "google:ann@example.com")[1]);

        // 45: nothing found is an empty list, not an error.
        ListResponse<String> none = ServerHelper.fetchPromoIds(app, "no such wallpaper");
        assertNull(none.error);
        assertTrue(none.items.isEmpty());
    }
}
