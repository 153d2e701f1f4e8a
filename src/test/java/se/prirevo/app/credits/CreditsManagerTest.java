/*
 * Drives CreditsManager's rewards, vouchers, store purchases, quick-credit offers and revisiting
 * rewards against Backend, for a new account of 100 credits. setUp follows the order the app's
 * main screen uses: Backend and CoinBalance first, then the account, then a reset CreditsManager
 * attached to an activity whose AdManager is started and resumed. It ends with a refresh that must
 * report 100 before any test runs. Results only come through callbacks, so each test stores them
 * in an AtomicReference and reads them back through Backend.await.
 */
package se.prirevo.app.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import billing.BillingService;
import se.prirevo.app.R;
import se.prirevo.app.ad.AdManager;
import se.prirevo.app.iab.Purchase;
import se.prirevo.app.list.detail.CreditsDialogListener;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.Backend;
import se.prirevo.app.network.PurchaseCallback;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.app.network.ServerListener;
import se.prirevo.app.util.CoinBalance;

/**
 * Rewards, vouchers and credit packs of a new account (100 credits on the server stand-in),
 * through CreditsManager as MainActivity attaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditsManagerTest {

    private Application app;
    private CreditsManager credits;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        CoinBalance.load(app);
        Backend.createAccount(app);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        credits = CreditsManager.getInstance();
        // reset drops anything pending from an earlier test before the manager is attached again.
        credits.reset();
        credits.attach(activity);
        // AdManager sees the activity as started and resumed, as it would be on a running screen.
        AdManager.getInstance(activity).onStart(activity);
        AdManager.getInstance(activity).onResume(activity);
        credits.refresh();
        awaitBalance(100);
    }

    private static void awaitBalance(int balance) {
        AtomicReference<Boolean> reached = new AtomicReference<>();
        // The listener only marks reached for the exact balance, so any other update is ignored.
        CoinBalance.addListener((se.prirevo.app.util.CreditsListener) (value, flag) -> {
            if (value == balance) reached.set(true);
        });
        // The current balance is checked after the listener is added. This covers a balance
        // reached before the listener existed, and leaves no gap in which a change could go
        // unseen.
        if (CoinBalance.isAvailable() && CoinBalance.getBalance() == balance) reached.set(true);
        Backend.await(reached);
    }

    /** The rewards as the server has them now: a fetch still under way from before is dropped. */
    private Map<String, Reward> rewards() {
        AtomicReference<Map<String, Reward>> result = new AtomicReference<>();
        // In-flight fetches are cancelled so that the listener receives the rewards fetched now,
        // not an older response.
        credits.cancelPendingRequests();
        credits.fetchCredits(new ServerListener() {
            public void onRewardsLoaded(Map<String, Reward> rewards) {
                // The listener removes itself so that later fetches do not call it again.
                credits.removeListener(this);
                result.set(rewards);
            }
            public void onError(RequestErrorResult error) { }
            public void onItemResult(int credits, int added, String key, boolean hide) { }
            public void onErrorDetail(RequestErrorResult error, String key, boolean hide) { }
        });
        return Backend.await(result);
    }

    @Test
    public void aWatchedVideoAddsItsRewardAndStartsTheWait() {
        AtomicReference<Boolean> done = new AtomicReference<>();
        credits.startRewardedAd(() -> done.set(true), false);
        Backend.await(done);
        // 105 is the starting 100 plus the video's reward of 5.
        awaitBalance(105);
        // Seconds left above zero on watchVideo show that its wait began after the reward.
        assertTrue(rewards().get("watchVideo").getSecondsLeftUntilValid() > 0);
    }

    @Test
    public void aVoucherAddsCreditsOnceAndTheSecondUseIsAnError() {
        credits.redeemVoucher("WELCOME100");
        // 200 is the starting 100 plus the voucher's 100.
        awaitBalance(200);

        AtomicReference<RequestErrorResult> error = new AtomicReference<>();
        credits.addListener(new ServerListener() {
            public void onRewardsLoaded(Map<String, Reward> rewards) { }
            public void onError(RequestErrorResult result) { error.set(result); }
            public void onItemResult(int credits, int added, String key, boolean hide) { }
            public void onErrorDetail(RequestErrorResult error, String key, boolean hide) { }
        });
        credits.redeemVoucher("WELCOME100");
        assertEquals(RequestErrorResult.VOUCHER_NOT_VALID, Backend.await(error));
        // The rejected second use leaves the balance unchanged at 200.
        assertEquals(200, CoinBalance.getBalance());
    }

    private String buy(String sku) {
        AtomicReference<String> result = new AtomicReference<>();
        credits.purchaseItem(sku, new CreditsDialogListener() {
            // buy turns the two callbacks into "paid" or "not paid", so the tests compare strings.
            public void onConfirm() { result.set("paid"); }
            public void onCancel() { result.set("not paid"); }
        });
        return Backend.await(result);
    }

    @Test
    public void aPurchaseStaysUnpaidUntilTheStoreIsPaid() {
        AtomicReference<Purchase> inventory = new AtomicReference<>();
        credits.fetchInventory(new PurchaseCallback() {
            public void onPurchase(Purchase purchase) { inventory.set(purchase); }
            public void onComplete() { }
        });
        // For a need of 120 credits, the inventory picks the credits_250 product.
        assertEquals("credits_250", Backend.await(inventory).getProductForCredits(120).getSku());
        assertNotNull(inventory.get().getProducts().get(0).getPrice());

        // Before setPaid the store reports no payment, so onCancel runs and the balance stays at
        // 100.
        assertEquals("not paid", buy("credits_250"));
        assertEquals(100, CoinBalance.getBalance());

        BillingService.setPaid("credits_250");
        assertEquals("paid", buy("credits_250"));
        // 350 is the starting 100 plus the 250 of credits_250.
        awaitBalance(350);
        // Consumed in the store: a second purchase is unpaid again.
        assertEquals("not paid", buy("credits_250"));
    }

    @Test
    public void quickCreditsOfferTheVideoForASmallShortfallAndAPackForALargeOne() {
        AtomicReference<QuickCredits> offer = new AtomicReference<>();
        // A shortfall of 5 credits is offered the video button.
        QuickCredits.getInstance().fetchCredits(quick -> offer.set((QuickCredits) quick), 5);
        assertEquals(R.string.earn_credits_watch_a_video_button_text, Backend.await(offer).getButtonTextRes());

        offer.set(null);
        QuickCredits.getInstance().fetchCredits(quick -> offer.set((QuickCredits) quick), 120);
        assertEquals(R.string.credits_buy_button_text, Backend.await(offer).getButtonTextRes());
        // A shortfall of 120 is offered a 250 pack, the same pack that getProductForCredits(120)
        // picked above.
        assertEquals(250, offer.get().getAmount());
    }

    @Test
    public void aClaimedRevisitingRewardWaitsUntilItIsDueAgain() {
        // Rewards are fetched first so that isRevisitingAvailable has server data to go on.
        rewards();
        assertTrue(credits.isRevisitingAvailable());
        credits.requestRevisitingRewards(new ServerListener() {
            public void onRewardsLoaded(Map<String, Reward> rewards) { }
            public void onError(RequestErrorResult error) { }
            public void onItemResult(int credits, int added, String key, boolean hide) { }
            public void onErrorDetail(RequestErrorResult error, String key, boolean hide) { }
        });
        // 120 is the starting 100 plus the 20 the revisiting reward added.
        awaitBalance(120);
        rewards();
        // After the claim, the freshly fetched rewards mark revisiting as unavailable.
        assertFalse(credits.isRevisitingAvailable());
    }
}
