/*
 * Process-wide credits state shared by the screens. attach must come before any server call, since
 * the application context taken there goes to every ServerHelper request. Answers arrive on three
 * private listeners: balanceListener for the balance, serverListener for rewards and claims, and
 * purchaseRequestListener for the purchase chain of receipt check, then crediting. They are fanned
 * out to the registered ServerListeners. Claims, vouchers and purchases end in onCreditsAdded or a
 * silent balance update, and the day's video and revisiting counts stay in preferences until
 * runDailyTasks reports and zeroes them.
 */
package se.prirevo.app.credits;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.appinvite.AppInviteInvitation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import billing.BillingService;
import se.prirevo.app.R;
import se.prirevo.app.ad.AdManager;
import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.dialog.EarnedCreditsDialog;
import se.prirevo.app.iab.Product;
import se.prirevo.app.iab.Purchase;
import se.prirevo.app.list.detail.CreditsDialogListener;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.CompletionCallback;
import se.prirevo.app.network.PurchaseCallback;
import se.prirevo.app.network.RequestListener;
import se.prirevo.app.network.ResponseInfo;
import se.prirevo.app.network.ResultCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerHelper.RequestErrorResult;
import se.prirevo.app.network.ServerListener;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.DownloadResultListener;
import se.prirevo.app.util.InviteHelper;
import se.prirevo.app.util.SocialLinks;
import se.prirevo.app.util.StoreLinks;
import se.prirevo.engine.utils.PreferenceUtils;

/**
 * The account's credits: the balance from the server, the rewards and their claims (video, share,
 * Instagram, invitations, revisiting), vouchers, invitations received and the credit packs bought
 * in the store. Results go to the ServerListeners; earned credits are shown with the coin
 * animation of EarnedCreditsDialog on the attached activity.
 */
public class CreditsManager {

    /**
     * Request code that onActivityResult matches to the invite flow's result.
     */
    private static final int RC_INVITE = 7001;
    private static final String KEY_PENDING_INVITE = "pendingInviteValidation";
    private static final String KEY_VIDEOS_TODAY = "videosWatchedToday";
    private static final String KEY_REVISITING_TODAY = "revisitingCreditsToday";
    private static CreditsManager instance;

    /**
     * Copy-on-write, so a listener may remove itself while answers are fanned out; adding the same
     * listener twice keeps one entry.
     */
    private final Set<ServerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Null between detach and the next attach; the earned-credits dialog and the invite flow are
     * skipped then.
     */
    private AppCompatActivity activity;
    /**
     * Kept after detach, so answers that arrive later still have a context.
     */
    private Context context;
    /**
     * The last rewards loaded, keyed by reward name; null before the first load and after reset.
     */
    private Map<String, Reward> rewards;
    /**
     * Non-null while a rewards fetch is in flight, so calls made meanwhile share that one request.
     */
    private AsyncTask rewardsTask;
    private Purchase inventory;
    /**
     * The caller to tell when the current video flow ends; also used to tell the current flow from
     * a stopped or replaced one.
     */
    private CompletionCallback rewardedAdCallback;
    /**
     * When true, a video reward updates the balance without the earned-credits dialog.
     */
    private boolean quickReward;
    private CreditsDialogListener purchaseListener;
    /**
     * The store's purchase JSON, read again after the server has credited the pack, to consume it
     * and log its product id.
     */
    private String purchaseData;

    /**
     * The instance has no context until attach is called.
     */
    public static synchronized CreditsManager getInstance() {
        if (instance == null) {
            instance = new CreditsManager();
        }
        return instance;
    }

    public void attach(AppCompatActivity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    public void detach() {
        // Any running video flow is abandoned, so its callback is never told after detach.
        stopRewardedAd();
        activity = null;
    }

    public void addListener(ServerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerListener listener) {
        listeners.remove(listener);
    }

    /** Fetches the balance and the rewards, and sends a pending invitation again. */
    public void refresh() {
        // The answer goes to balanceListener, which also marks CoinBalance online or offline.
        ServerHelper.fetchCredits(context, balanceListener, true);
        fetchRewards();
        String invitation = PreferenceUtils.getString(context, KEY_PENDING_INVITE, null);
        if (invitation != null) {
            // Sent again on every refresh while the id stays in preferences.
            ServerHelper.validateInvite(context, invitation);
        }
    }

    /** Registers the listener; it gets the rewards with every other listener. */
    public void fetchCredits(ServerListener listener) {
        // The listener stays registered after the answer and receives every later rewards result
        // and error too.
        addListener(listener);
        fetchRewards();
    }

    private void fetchRewards() {
        // While a fetch is in flight further calls add nothing; serverListener clears the task
        // when the answer or an error comes.
        if (rewardsTask == null) {
            rewardsTask = ServerHelper.fetchRewards(context, serverListener);
        }
    }

    public void cancelPendingRequests() {
        if (rewardsTask != null) {
            // cancel(true) may interrupt the running task; clearing the field lets the next
            // fetchRewards start anew.
            rewardsTask.cancel(true);
            rewardsTask = null;
        }
    }

    public boolean isRevisitingAvailable() {
        Reward revisiting = rewards == null ? null : rewards.get("revisiting");
        // True only for a loaded revisiting reward with a positive amount and no seconds left:
        // amount 5 with 30 seconds left gives false, and with 0 left gives true.
        return revisiting != null && revisiting.getRewardAmount() > 0 && revisiting.getSecondsLeftUntilValid() <= 0;
    }

    private void claim(String key) {
        // Every claim sends the locally known balance with the reward key; the answer returns
        // through serverListener's onItemResult or onErrorDetail.
        ServerHelper.incrementCredits(context, key, CoinBalance.getBalance(), serverListener, true);
    }

    /** Plays a rewarded video; watched to the end, it claims the video reward. */
    public void startRewardedAd(final CompletionCallback callback, boolean quick) {
        // Replacing the callback makes the identity check below ignore the end of any earlier
        // video.
        rewardedAdCallback = callback;
        quickReward = quick;
        AdManager.getInstance(context).showRewardedVideo(new AdManager.RewardedVideoListener() {
            @Override
            public void onVideoEnded(boolean completed) {
                // Ignored when stopRewardedAd cleared the callback or a newer start replaced it.
                if (rewardedAdCallback != callback) {
                    return;
                }
                if (completed) {
                    // The callback is told later, by endRewardedAd, once the claim's answer or
                    // error arrives.
                    claim("watchVideo");
                } else {
                    // An unwatched video ends here, without a claim.
                    rewardedAdCallback = null;
                    callback.onComplete();
                }
            }
        });
    }

    public void stopRewardedAd() {
        rewardedAdCallback = null;
        // context is null only before the first attach, when no AdManager should be created.
        if (context != null) {
            AdManager.getInstance(context).stopRewardedVideo();
        }
    }

    public void startShareUs(Fragment fragment) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, StoreLinks.getStoreUrl(fragment.requireContext()));
        // A null chooser title; the claim is sent right after launching, whether or not anything
        // gets shared.
        fragment.startActivity(Intent.createChooser(share, null));
        claim("shareUs");
    }

    public void startFollowOnInstagram(Fragment fragment) {
        try {
            // Falls back to SocialLinks.getInstagramIntent when no activity handles the app
            // intent; the claim follows either way.
            fragment.startActivity(SocialLinks.getInstagramAppIntent());
        } catch (ActivityNotFoundException e) {
            fragment.startActivity(SocialLinks.getInstagramIntent());
        }
        claim("followOnInstagram");
    }

    public void startInviteFlow() {
        if (activity != null) {
            // Without an attached activity the flow does not start.
            activity.startActivityForResult(InviteHelper.createInviteIntent(activity), RC_INVITE);
        }
    }

    public void requestRevisitingRewards(ServerListener listener) {
        // Registered before the claim, so it receives this claim's onItemResult or onErrorDetail.
        addListener(listener);
        claim("revisiting");
    }

    /** The sent invitations are told to the server, which then gives the invite reward. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the invite flow counts; other request codes and cancels are
        // ignored.
        if (requestCode != RC_INVITE || resultCode != Activity.RESULT_OK) {
            return;
        }
        String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
        ServerHelper.submitPrireVoIds(context, ids, new ResultCallback<Object>() {
            @Override
            public void onResult(Object result, RequestErrorResult error) {
                if (error == null) {
                    // A failed submit claims nothing and tells no listener.
                    claim("invite");
                }
            }
        });
    }

    public void redeemVoucher(String code) {
        ServerHelper.redeemVoucher(context, code, new ResultCallback<ResponseInfo>() {
            @Override
            public void onResult(ResponseInfo info, RequestErrorResult error) {
                if (error != null) {
                    for (ServerListener listener : listeners) {
                        listener.onError(error);
                    }
                    return;
                }
                // A voucher may name a prirevo, which CoinBalance records before the credits are
                // applied.
                if (info.prireVoId != null) {
                    CoinBalance.recordPurchase(info.prireVoId);
                }
                onCreditsAdded(info.credits, info.addedCredits);
            }
        });
    }

    /** Kept until the server has accepted it, so refresh sends it again. */
    public void validateInvitation(String invitationId) {
        PreferenceUtils.putString(context, KEY_PENDING_INVITE, invitationId);
        ServerHelper.validateInvite(context, invitationId);
    }

    /** Sets the balance and shows the earned credits flying into it. */
    public void onCreditsAdded(int balance, int added) {
        // The balance is set either way; the dialog needs an attached activity and a positive
        // added amount. With balance 120 and 20 added, the dialog gets 20 and a starting balance
        // of 100.
        CoinBalance.setCredits(balance, false);
        if (activity != null && added > 0) {
            DialogQueue.getInstance().enqueue(EarnedCreditsDialog.newInstance(R.drawable.ic_credits,
                    activity.getString(R.string.earned_credits_dialog_title),
                    activity.getString(R.string.earned_credits_dialog_body), added, balance - added), activity);
        }
    }

    /** The SKU table of the server with the store's prices, kept until released. */
    public void fetchInventory(final PurchaseCallback callback) {
        // Cached packs answer at once, without a request, until releaseInventory or reset.
        if (inventory != null) {
            callback.onPurchase(inventory);
            return;
        }
        ServerHelper.fetchSkuPrices(context, new DownloadResultListener() {
            @Override
            public void onSkuCreditsLoaded(Map<String, Integer> skuCredits) {
                List<Product> products = new ArrayList<>();
                for (Map.Entry<String, Integer> sku : skuCredits.entrySet()) {
                    // SKUs for which BillingService has no price are left out.
                    String price = BillingService.getPrice(sku.getKey());
                    if (price != null) {
                        products.add(new Product(sku.getKey(), sku.getValue(), price));
                    }
                }
                // Cached only on success; on a request error the callback gets onComplete with no
                // inventory, and the next call asks again.
                inventory = new Purchase(products);
                callback.onPurchase(inventory);
            }

            @Override
            public void onRequestError(RequestErrorResult result) {
                callback.onComplete();
            }
        });
    }

    public void releaseInventory() {
        inventory = null;
    }

    /** An in-app dialog's button buys the credit pack it offers. */
    public void handleAction(String sku, CreditsDialogListener listener) {
        purchaseItem(sku, listener);
    }

    /** Buys a credit pack in the store; a paid one is verified and credited by the server. */
    public void purchaseItem(final String sku, CreditsDialogListener listener) {
        // Replaces any earlier purchase's listener, which is then never told.
        purchaseListener = listener;
        PrireVoEvents.logAddToCart(context, sku);
        BillingService.purchase(sku, new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, String data) {
                // Null data means the store reported no payment; the listener's onCancel is
                // called.
                if (data == null) {
                    PrireVoEvents.logPurchaseFailed(context, sku, "not_paid");
                    endPurchase(false);
                } else {
                    // The chain runs verifyReceipt, then purchaseCredits from onReceiptVerified,
                    // then onCreditsPurchased.
                    purchaseData = data;
                    ServerHelper.verifyReceipt(context, sku, data, purchaseRequestListener, true);
                }
            }
        });
    }

    private void endPurchase(boolean paid) {
        // Taken and cleared first, so the listener is told at most once per purchase.
        CreditsDialogListener listener = purchaseListener;
        purchaseListener = null;
        if (listener != null) {
            if (paid) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
    }

    private final RequestListener purchaseRequestListener = new RequestListener() {
        @Override
        public void onReceiptVerified(String token, String sku, boolean hide) {
            // Second step: the verified token and SKU are sent to be credited, and this same
            // listener gets the answer.
            ServerHelper.purchaseCredits(context, sku, token, this, hide);
        }

        @Override
        public void onCreditsPurchased(int credits, int addedCredits, boolean hide) {
            try {
                // The pack is consumed only after the server has credited it; a parse failure
                // skips the consume and logs the raw data instead, yet the credits are still
                // applied and the purchase confirmed.
                BillingService.consume(new JSONObject(purchaseData).getString("purchaseToken"));
                PrireVoEvents.logPurchaseSuccessful(context, new JSONObject(purchaseData).getString("productId"));
            } catch (JSONException e) {
                PrireVoEvents.logPurchaseFailed(context, purchaseData, "bad_purchase_data");
            }
            onCreditsAdded(credits, addedCredits);
            endPurchase(true);
        }

        @Override
        public void onFailure(RequestErrorResult error, boolean hide) {
            // The error's name is logged as the reason, and the purchase listener gets onCancel
            // before the other listeners see the error.
            PrireVoEvents.logPurchaseFailed(context, purchaseData, error.name());
            endPurchase(false);
            for (ServerListener listener : listeners) {
                listener.onError(error);
            }
        }

        @Override
        public void onCreditsFetched(int credits, boolean hide) {
        }
    };

    private final RequestListener balanceListener = new RequestListener() {
        @Override
        public void onCreditsFetched(int credits, boolean hide) {
            // A fetched balance also marks the account online; any failure marks it offline.
            CoinBalance.setCredits(credits, true);
            CoinBalance.setOnline(true);
        }

        @Override
        public void onFailure(RequestErrorResult error, boolean hide) {
            CoinBalance.setOnline(false);
        }

        @Override
        public void onCreditsPurchased(int credits, int addedCredits, boolean hide) {
        }

        @Override
        public void onReceiptVerified(String token, String sku, boolean hide) {
        }
    };

    /** Answers of the reward fetch and of the reward claims. */
    private final ServerListener serverListener = new ServerListener() {
        @Override
        public void onRewardsLoaded(Map<String, Reward> loaded) {
            // Clearing the task lets the next fetchRewards send a new request.
            rewardsTask = null;
            rewards = loaded;
            for (ServerListener listener : listeners) {
                listener.onRewardsLoaded(loaded);
            }
        }

        @Override
        public void onError(RequestErrorResult result) {
            rewardsTask = null;
            for (ServerListener listener : listeners) {
                listener.onError(result);
            }
        }

        @Override
        public void onItemResult(int credits, int added, String key, boolean hide) {
            // Every successful claim is logged as currency earned with its added amount.
            PrireVoEvents.logCurrencyEarned(context, key, (long) added, "reward");
            if ("revisiting".equals(key)) {
                // Revisiting adds its credits to the day's total; a video adds 1 to the day's
                // count.
                PreferenceUtils.putInt(context, KEY_REVISITING_TODAY, PreferenceUtils.getInt(context, KEY_REVISITING_TODAY, 0) + added);
            }
            if ("watchVideo".equals(key)) {
                PreferenceUtils.putInt(context, KEY_VIDEOS_TODAY, PreferenceUtils.getInt(context, KEY_VIDEOS_TODAY, 0) + 1);
            }
            // A quick video reward updates the balance silently; everything else goes through
            // onCreditsAdded and its dialog.
            if ("watchVideo".equals(key) && quickReward) {
                CoinBalance.setCredits(credits, true);
            } else {
                onCreditsAdded(credits, added);
            }
            for (ServerListener listener : listeners) {
                listener.onItemResult(credits, added, key, hide);
            }
            // The video flow's callback is told only after the listeners have seen the result.
            if ("watchVideo".equals(key)) {
                endRewardedAd();
            }
        }

        @Override
        public void onErrorDetail(RequestErrorResult result, String key, boolean hide) {
            for (ServerListener listener : listeners) {
                listener.onErrorDetail(result, key, hide);
            }
            // An error on the video claim also ends the flow, so the caller is never left waiting.
            if ("watchVideo".equals(key)) {
                endRewardedAd();
            }
        }
    };

    private void endRewardedAd() {
        CompletionCallback callback = rewardedAdCallback;
        rewardedAdCallback = null;
        if (callback != null) {
            callback.onComplete();
        }
    }

    /** Refreshes the rewards, so a revisiting reward that became due shows. */
    public void onResume() {
        // Skipped before attach and without a session.
        if (context != null && CoinBalance.hasSession()) {
            fetchRewards();
        }
    }

    /** Requests in flight go on; their answers reach the listeners still registered. */
    public void onPause() {
    }

    /** Reports the videos watched and the revisiting credits of the day before, and counts again. */
    public void runDailyTasks(Context context) {
        // Both counters are read before either is zeroed.
        PrireVoEvents.logVideosWatchedYesterday(context, PreferenceUtils.getInt(context, KEY_VIDEOS_TODAY, 0));
        PrireVoEvents.logRevisitingRewardClaimed(context, PreferenceUtils.getInt(context, KEY_REVISITING_TODAY, 0));
        PreferenceUtils.putInt(context, KEY_VIDEOS_TODAY, 0);
        PreferenceUtils.putInt(context, KEY_REVISITING_TODAY, 0);
    }

    /** Forgets the account's credits state (logout). */
    public void reset() {
        // Instance state only: listeners, the attached activity and CoinBalance stay as they are.
        cancelPendingRequests();
        stopRewardedAd();
        rewards = null;
        inventory = null;
        purchaseListener = null;
    }
}
