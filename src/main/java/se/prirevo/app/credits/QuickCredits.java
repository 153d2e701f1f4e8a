/*
 * Works out how to offer a requested number of credits. It starts the rewards fetch and the store
 * inventory fetch together, waits for both to finish, then picks either a rewarded video or the
 * product matching the amount. The choice is kept in buttonTextRes, watchVideo, product and
 * creditsAmount, which the callback reads through the getters before calling start. When neither
 * source can be used, available turns false and stays false, since nothing sets it back to true.
 */
package se.prirevo.app.credits;

import android.content.Context;

import java.util.Map;

import se.prirevo.app.R;
import se.prirevo.app.analytics.EventLogger;
import se.prirevo.app.util.ValueCallback;
import se.prirevo.app.iab.Product;
import se.prirevo.app.iab.Purchase;
import se.prirevo.app.list.detail.CreditsDialogListener;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.CompletionCallback;
import se.prirevo.app.network.PurchaseCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerListener;

/**
 * Decides whether a quick credits offer is served as a rewarded video or as an in-app purchase.
 */
public class QuickCredits {

    /**
     * One shared instance is created on first use and reused by every caller. Fetch states,
     * product and purchase persist between fetchCredits calls, and it never sets the states back to
     * ONGOING.
     */
    private static QuickCredits instance;

    /**
     * Set by deliver to the label for the chosen offer.
     */
    private int buttonTextRes;
    private Product product;
    private Purchase purchase;
    /**
     * Rewards from the last successful rewards fetch; read only when rewardsState is FETCHED.
     */
    private Map<String, Reward> rewards;
    private FetchedState inventoryState = FetchedState.ONGOING;
    private FetchedState rewardsState = FetchedState.ONGOING;
    /**
     * Pending receiver. After cancelPendingRequests it is null, so checkReady returns without
     * delivering.
     */
    private ValueCallback callback;
    private boolean watchVideo = false;
    /**
     * Credits of the chosen product; set only on the purchase path.
     */
    private int creditsAmount;
    /**
     * Starts true and is only ever set to false, by checkReady or by deliver.
     */
    private boolean available = true;

    private QuickCredits() {
    }

    public static QuickCredits getInstance() {
        if (instance == null) {
            instance = new QuickCredits();
        }
        return instance;
    }

    public boolean isAvailable() {
        return available;
    }

    public void cancelPendingRequests() {
        // Results still arrive and update the fetch states, but nothing is delivered.
        callback = null;
    }

    /**
     * Does nothing until both fetches have finished. If at least one succeeded, the offer is
     * chosen; if both failed, available becomes false and the callback is told at once.
     */
    private void checkReady(int credits, ValueCallback callback) {
        if (callback == null) {
            return;
        }

        if (rewardsState != FetchedState.ONGOING && inventoryState != FetchedState.ONGOING) {
            if (rewardsState == FetchedState.FETCHED || inventoryState == FetchedState.FETCHED) {
                deliver(credits, callback);
            } else {
                available = false;
                callback.accept(this);
            }
        }
    }

    /**
     * Starts the rewards and inventory fetches side by side. Each handler passes the callback
     * field rather than this argument, so cancelPendingRequests after fetchCredits stops delivery.
     */
    public void fetchCredits(ValueCallback callback, int credits) {
        this.callback = callback;

        CreditsManager.getInstance().fetchCredits(new ServerListener() {
            @Override
            public void onRewardsLoaded(Map<String, Reward> rewards) {
                // The listener removes itself on every reply, so it serves one fetch only.
                CreditsManager.getInstance().removeListener(this);
                rewardsState = FetchedState.FETCHED;
                QuickCredits.this.rewards = rewards;
                checkReady(credits, QuickCredits.this.callback);
            }

            @Override
            public void onError(ServerHelper.RequestErrorResult errorResult) {
                CreditsManager.getInstance().removeListener(this);
                rewardsState = FetchedState.FETCH_FAILED;
                checkReady(credits, QuickCredits.this.callback);
            }

            @Override
            public void onItemResult(int credits, int addedCredits, String rewardKey, boolean hideProgressDialog) {
                // An item result changes neither the rewards state nor triggers delivery.
                CreditsManager.getInstance().removeListener(this);
            }

            @Override
            public void onErrorDetail(ServerHelper.RequestErrorResult errorResult, String rewardKey, boolean hideProgressDialog) {
                CreditsManager.getInstance().removeListener(this);
                rewardsState = FetchedState.FETCH_FAILED;
                checkReady(credits, QuickCredits.this.callback);
            }
        });

        CreditsManager.getInstance().fetchInventory(new PurchaseCallback() {
            @Override
            public void onComplete() {
                inventoryState = FetchedState.FETCH_FAILED;
                checkReady(credits, QuickCredits.this.callback);
            }

            @Override
            public void onPurchase(Purchase purchase) {
                // A null purchase counts as a failed inventory fetch.
                if (purchase == null) {
                    onComplete();
                    return;
                }

                inventoryState = FetchedState.FETCHED;
                QuickCredits.this.purchase = purchase;
                checkReady(credits, QuickCredits.this.callback);
            }
        });
    }

    public int getButtonTextRes() {
        return buttonTextRes;
    }

    /**
     * Picks the video or the purchase path from the fetch states, and always ends by handing this
     * instance to the callback, including when the offer becomes unavailable.
     */
    private void deliver(int credits, ValueCallback callback) {
        // Stays 0 unless the rewards were fetched.
        int rewardAmount = 0;
        if (rewardsState == FetchedState.FETCHED) {
            rewardAmount = rewards.get("watchVideo").getRewardAmount();
        }

        // With a watch-video reward of 10, a request for 8 gets the video. A request for 50 gets
        // the product from getProductForCredits, and if no product matches, the offer becomes
        // unavailable. A failed inventory always selects the video.
        if ((rewardsState == FetchedState.FETCHED && credits <= rewardAmount) ||
                inventoryState == FetchedState.FETCH_FAILED) {
            // Either this is a small request / InApps are unavailable - watch video!
            buttonTextRes = R.string.earn_credits_watch_a_video_button_text;
            watchVideo = true;
        } else if (purchase != null && (product = purchase.getProductForCredits(credits)) != null) {
            buttonTextRes = R.string.credits_buy_button_text;
            watchVideo = false;
            creditsAmount = product.getCredits();
        } else {
            available = false;
        }
        callback.accept(this);
    }

    /**
     * Follows the choice made by deliver: either a rewarded ad plus an analytics event, or a
     * purchase of the chosen product's SKU.
     */
    public void start(Context ctx, CompletionCallback completionCallback, CreditsDialogListener creditsDialogListener) {
        if (watchVideo) {
            CreditsManager.getInstance().startRewardedAd(completionCallback, true);
            EventLogger.logEarnCredits(ctx, ctx.getString(R.string.earn_credits_watch_a_video_button_text));
        } else {
            CreditsManager.getInstance().purchaseItem(product.getSku(), creditsDialogListener);
        }
    }

    public int getAmount() {
        return creditsAmount;
    }

    /**
     * Each fetch starts as ONGOING and ends as FETCHED or FETCH_FAILED.
     */
    private enum FetchedState {
        FETCHED,
        FETCH_FAILED,
        ONGOING
    }
}
