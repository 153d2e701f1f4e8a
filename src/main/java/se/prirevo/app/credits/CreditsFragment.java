/*
 * Shows the credits screen, with coin packs to buy, one discounted offer, and ways to earn credits
 * by watching a video, sharing, following, inviting a friend or claiming a revisiting reward.
 * After a connectivity check, initViews starts the inventory load, which in turn requests the
 * discounts, along with the rewards fetch through CreditsManager and a banner ad. The inventory,
 * rewards and discount-list callbacks each set one flag, and showContentIfReady replaces the
 * loading bar with the content once all three are set. Purchase containers carry a SKU as their
 * tag and earning containers carry a view id, and the two click listeners read these tags back.
 * onDestroyView unregisters the fragment and stops pending requests, ads and the inventory.
 */
package se.prirevo.app.credits;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.prirevo.app.BaseFragment;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.ad.AdManager;
import se.prirevo.app.analytics.EventLogger;
import se.prirevo.app.dialog.BaseDialog;
import se.prirevo.app.dialog.DefaultOptionDialog;
import se.prirevo.app.dialog.DialogQueue;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.ConnectivityListener;
import se.prirevo.app.util.CreditsListener;
import se.prirevo.app.util.ImageLoader;
import se.prirevo.app.util.Logger;
import se.prirevo.app.util.RevealAnimator;
import se.prirevo.app.iab.Product;
import se.prirevo.app.iab.Purchase;
import se.prirevo.app.model.InAppDialog;
import se.prirevo.app.model.Reward;
import se.prirevo.app.network.CompletionCallback;
import se.prirevo.app.network.NetworkChecker;
import se.prirevo.app.network.PurchaseCallback;
import se.prirevo.app.network.ResultCallback;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.ServerListener;
import se.prirevo.app.view.CreditsGridButton;
import se.prirevo.app.view.RevisitingCountDownView;

/**
 * Registered as the credits and balance listener, the server listener for rewards and the result
 * callback for the discount list, so one instance receives all three load results.
 */
public class CreditsFragment extends BaseFragment implements CreditsListener, ServerListener, ResultCallback<List<InAppDialog>> {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Maps SKU to product. It starts empty so onResult always has a map to look in, and
     * buildProductMap replaces it on each successful inventory load.
     */
    private Map<String, Product> products = Collections.emptyMap();
    /**
     * These three flags are set by the discount, rewards and inventory callbacks and are never
     * cleared. Because the instance is retained, they survive view recreation.
     */
    private boolean listLoaded;
    private boolean creditsLoaded;
    private boolean inventoryLoaded;
    /**
     * Guards showErrorDialog so that several failures queue only one error dialog. It is cleared
     * when that dialog is dismissed.
     */
    private boolean dialogShown;
    /**
     * Click handler for every purchase container. The tag is either a SKU set by loadInventory or
     * a discount's in-app id set by onResult, and no dialog listener is passed to the purchase.
     */
    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding the loader through setLoadingVisible also stops any rewarded ad in progress,
            // even when the loader is already hidden.
            setLoadingVisible(false);
            String sku = (String) v.getTag();
            CreditsManager.getInstance().purchaseItem(sku, null);
        }
    };

    /**
     * Click handler for the earning buttons. The tag is the view id stored by setupButtonClick or
     * by onRewardsLoaded.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Any running rewarded ad is stopped before a new action starts.
            CreditsManager.getInstance().stopRewardedAd();
            setLoadingVisible(false);
            NetworkChecker.getInstance().checkConnection(getMainActivity(), new ConnectivityListener() {
                @Override
                public void onConnectionResult(boolean isOnline) {
                    // The connectivity result can arrive after the fragment is detached, when
                    // getString and the fragment callbacks passed to the managers should no longer
                    // run.
                    if (!isAdded()) {
                        return;
                    }
                    int eventNameRes;
                    // Tags are stored as Integer ids, so converting through String and back yields
                    // the same int for the switch. For example, the tag R.id.credits_share_us
                    // selects the share branch.
                    switch (Integer.parseInt(String.valueOf(v.getTag()))) {
                        case R.id.credits_watch_video:
                            // Only the video action shows the loader, and its completion callback
                            // hides the loader once the ad finishes.
                            setLoadingVisible(true);
                            eventNameRes = R.string.earn_credits_watch_a_video_button_text;
                            CreditsManager.getInstance().startRewardedAd(new CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    setLoadingVisible(false);
                                }
                            }, false);
                            break;
                        case R.id.credits_share_us:
                            eventNameRes = R.string.earn_credits_share_us_text;
                            CreditsManager.getInstance().startShareUs(CreditsFragment.this);
                            break;
                        case R.id.credits_follow_on_instagram:
                            eventNameRes = R.string.earn_credits_follow_on_instagram_text;
                            CreditsManager.getInstance().startFollowOnInstagram(CreditsFragment.this);
                            break;
                        case R.id.credits_invite_a_friend:
                            eventNameRes = R.string.earn_credits_invite_a_friend_text;
                            CreditsManager.getInstance().startInviteFlow();
                            break;
                        case R.id.credits_revisiting:
                            eventNameRes = R.string.earn_credits_revisiting_log_name;
                            CreditsManager.getInstance().requestRevisitingRewards(CreditsFragment.this);
                            break;
                        // An unknown tag returns before logging, so no analytics event is sent.
                        default:
                            return;
                    }

                    // Each handled action logs one earn-credits event, named by the label chosen
                    // in its branch.
                    EventLogger.logEarnCredits(getContext(), getString(eventNameRes));
                }

                @Override
                public void onConnectionRetry() {

                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the load flags, product map and toolbar reference,
        // across configuration changes while the view itself is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.credits_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in initViews and loadInventory, so the managers stop
        // calling into this fragment after its view is gone.
        CreditsManager.getInstance().removeListener(this);
        CreditsManager.getInstance().cancelPendingRequests();
        CreditsManager.getInstance().stopRewardedAd();
        CreditsManager.getInstance().releaseInventory();
        CoinBalance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isAttachedToWindow keeps the hide animation off a bar that is not in a window.
        // progressBar stays null until initViews has run.
        if (progressBar != null && progressBar.isAttachedToWindow()) {
            RevealAnimator.hide(progressBar);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen is built once the connectivity check reports, whatever the result. Choosing
        // retry instead leaves the screen through the back action.
        NetworkChecker.getInstance().checkConnection(getMainActivity(), new ConnectivityListener() {
            @Override
            public void onConnectionResult(boolean isOnline) {
                // getView is read again because the check may report after the view was destroyed.
                if (getView() != null) {
                    initViews(getView());
                }
            }

            @Override
            public void onConnectionRetry() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Clears the default title, puts the screen name in the custom title view, shows the current
     * coin balance, then hands the toolbar to the activity.
     */
    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        final TextView screenNameView = toolbar.findViewById(R.id.toolbar_title);
        screenNameView.setText(getString(R.string.drawer_item_credits));

        toolbar.findViewById(R.id.toolbar_credits_text_view).setVisibility(View.VISIBLE);
        TextView textView = toolbar.findViewById(R.id.toolbar_credits_text_view);
        textView.setText(String.valueOf(CoinBalance.getBalance()));
        getMainActivity().setupToolbar(toolbar);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Re-reads the sign-in state on refresh, so the Google connect prompt hides after a
        // successful sign-in.
        setupGoogleConnect(getView());
    }

    /**
     * When the user is not signed in, the container keeps its layout visibility and gains a click
     * handler that starts the activity's sign-in client.
     */
    private void setupGoogleConnect(final View rootView) {
        final MainActivity activity = getMainActivity();
        if (activity == null || rootView == null) {
            return;
        }
        final View googleConnect = rootView.findViewById(R.id.credits_google_connect_container);
        if (activity.isSignedIn()) {
            googleConnect.setVisibility(View.GONE);
        } else {
            googleConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.initSignInClient();
                }
            });
        }
    }

    /**
     * Fetches the store inventory. A missing context or a null purchase is routed to onComplete,
     * which shows the error dialog.
     */
    private void loadInventory() {
        CreditsManager.getInstance().fetchInventory(new PurchaseCallback() {

            @Override
            public void onPurchase(Purchase purchase) {

                // If fragment is not attached, bail
                Context context = getContext();
                if (context == null || purchase == null) {
                    onComplete();
                    return;
                }

                // Set before the view check, so the flag counts even if the view is already gone.
                inventoryLoaded = true;

                List<Product> productList = purchase.getProducts();
                // The map must be built before fetchDiscounts, because onResult looks up the
                // discount's product in it.
                products = buildProductMap(productList);
                ServerHelper.fetchDiscounts(context, CreditsFragment.this);

                View view = getView();
                if (view == null) {
                    return;
                }

                // Up to four products fill fixed slots in list order. The first three use grid
                // buttons whose parent is the clickable container, the fourth has its own text
                // views, and any further products exist only in the map. For example, with two
                // products only slots one and two are shown.
                int len = productList.size();

                if (len > 0) {
                    CreditsGridButton button = view.findViewById(R.id.credits_buy_option_1);
                    Product product = productList.get(0);
                    button.setBodyText(String.valueOf(product.getCredits()));
                    button.setBottomText(product.getPrice());

                    ViewGroup container = (ViewGroup) button.getParent();
                    container.setOnClickListener(purchaseClickListener);
                    container.setTag(product.getSku());
                    container.setVisibility(View.VISIBLE);
                }

                if (len > 1) {
                    CreditsGridButton button = view.findViewById(R.id.credits_buy_option_2);
                    Product product = productList.get(1);
                    button.setBodyText(String.valueOf(product.getCredits()));
                    button.setBottomText(product.getPrice());

                    ViewGroup container = (ViewGroup) button.getParent();
                    container.setOnClickListener(purchaseClickListener);
                    container.setTag(product.getSku());
                    container.setVisibility(View.VISIBLE);
                }

                if (len > 2) {
                    CreditsGridButton button = view.findViewById(R.id.credits_buy_option_3);
                    Product product = productList.get(2);
                    button.setBodyText(String.valueOf(product.getCredits()));
                    button.setBottomText(product.getPrice());

                    ViewGroup container = (ViewGroup) button.getParent();
                    container.setOnClickListener(purchaseClickListener);
                    container.setTag(product.getSku());
                    container.setVisibility(View.VISIBLE);
                }

                if (len > 3) {
                    Product product = productList.get(3);
                    TextView textView = view.findViewById(R.id.credits_buy_option_4_coins);
                    textView.setText(String.valueOf(product.getCredits()));

                    textView = view.findViewById(R.id.credits_buy_option_4_price);
                    textView.setText(product.getPrice());

                    View container = view.findViewById(R.id.credits_buy_option_4);
                    container.setTag(product.getSku());
                    container.setOnClickListener(purchaseClickListener);
                    container.setVisibility(View.VISIBLE);
                }

                showContentIfReady(view);
            }

            @Override
            public void onComplete() {
                showErrorDialog();
            }
        });
    }

    /**
     * Showing runs the reveal only if the bar is hidden. Hiding always stops the rewarded ad, and
     * runs the hide animation only if the bar is visible.
     */
    private void setLoadingVisible(boolean visible) {
        boolean isVisible = progressBar.getVisibility() == View.VISIBLE;

        if (visible) {
            if (!isVisible) {
                RevealAnimator.show(progressBar);
            }
        } else {
            if (isVisible) {
                CreditsManager.getInstance().stopRewardedAd();
                RevealAnimator.hide(progressBar);
            } else {
                CreditsManager.getInstance().stopRewardedAd();
            }
        }
    }

    /**
     * The content stays behind the loading bar until the rewards, inventory and discount list have
     * all reported. Each of those callbacks calls this method, so whichever arrives last reveals
     * the content.
     */
    private void showContentIfReady(View view) {
        if (creditsLoaded && inventoryLoaded && listLoaded) {
            view.findViewById(R.id.credits_fragment_content).setVisibility(View.VISIBLE);
            view.findViewById(R.id.credits_fragment_loading_content_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here. The toolbar must exist before the balance listener can write to it, and
     * the inventory load must run so that its discount request can set the last ready flag.
     */
    private void initViews(View rootView) {
        Logger.log("onViewCreated:CreditsFragment");

        setupToolbar(rootView);
        setupGoogleConnect(rootView);
        loadInventory();

        setupButtonClick(rootView, R.id.credits_watch_video);
        setupButtonClick(rootView, R.id.credits_share_us);
        setupButtonClick(rootView, R.id.credits_follow_on_instagram);
        setupButtonClick(rootView, R.id.credits_invite_a_friend);

        CreditsManager.getInstance().fetchCredits(this);

        // progressBar is assigned only here, so setLoadingVisible depends on initViews having run.
        progressBar = rootView.findViewById(R.id.credits_watch_video_progress_bar);

        // Paired with CoinBalance.removeListener in onDestroyView.
        CoinBalance.addListener(this);

        //To show ad on credits screen
        CardView bannerContainer = rootView.findViewById(R.id.credits_banner_container);
        AdManager adManager = AdManager.getInstance(getActivity());
        adManager.loadBanner(bannerContainer);

        // Scroll to the revisiting reward and animate it to draw attention
        View revisiting = rootView.findViewById(R.id.credits_revisiting);
        // Runs only when CreditsManager reports a revisiting reward as available.
        if (revisiting != null && CreditsManager.getInstance().isRevisitingAvailable()) {
            animateRevisiting(revisiting);
        }
    }

    /**
     * Scrolls the container toward the revisiting view, then wobbles and pulses it. Does nothing
     * if the fragment is detached or has no view.
     */
    private void animateRevisiting(final View revisiting) {
        final Activity ctx = getActivity();
        final View rootView = getView();
        if (rootView != null && isAdded() && ctx != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final ScrollView container = rootView.findViewById(R.id.credits_scroll_container);
            int[] pos = new int[2];
            revisiting.getLocationInWindow(pos);
            // The scroll target is the view's top in the window, minus half the screen height,
            // minus the view's own height. For example, a top of 2400 px, a screen of 1920 px and
            // a height of 200 px give 2400 - 1920 - 200 + 960 = 1240.
            ObjectAnimator animator = ObjectAnimator.ofInt(container, "scrollY", new int[]{0,
                    pos[1] - metrics.heightPixels - revisiting.getMeasuredHeight() + metrics.heightPixels / 2});
            animator.setDuration(1000);
            animator.setInterpolator(new DecelerateInterpolator());
            // Sixteen keyframes spread over one second give four wobbles of 3 degrees each way.
            final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(revisiting, "rotation", new float[]{
                    0, -3, 3, 0,
                    0, -3, 3, 0,
                    0, -3, 3, 0,
                    0, -3, 3, 0});
            rotationAnimator.setDuration(1000);
            rotationAnimator.setInterpolator(new DecelerateInterpolator());
            // The 500 ms delay starts the wobble and the 10% pulse halfway through the one-second
            // scroll.
            rotationAnimator.setStartDelay(500);
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(revisiting, "scaleX", new float[]{
                    1, 1.1f, 1});
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(revisiting, "scaleY", new float[]{
                    1, 1.1f, 1});
            scaleXAnimator.setDuration(1000);
            scaleYAnimator.setDuration(1000);
            scaleXAnimator.setInterpolator(new DecelerateInterpolator());
            scaleYAnimator.setInterpolator(new DecelerateInterpolator());
            scaleXAnimator.setStartDelay(500);
            scaleYAnimator.setStartDelay(500);
            animator.start();
            rotationAnimator.start();
            scaleXAnimator.start();
            scaleYAnimator.start();
        }
    }

    /**
     * Only balance changes made locally update the toolbar count.
     */
    @Override
    public void onCreditsUpdated(int creditsBalance, boolean localOperation) {
        if (localOperation) {
            TextView textView = toolbar.findViewById(R.id.toolbar_credits_text_view);
            textView.setText(String.valueOf(creditsBalance));
        }
    }

    @Override
    public void onRewardsLoaded(Map<String, Reward> rewardMap) {
        // Set before the view check so the ready state counts even without a view.
        creditsLoaded = true;
        View view = getView();
        if (view == null) {
            return;
        }

        TextView watchVideoRewardTextView = view.findViewById(R.id.credits_watch_video_reward_text);
        watchVideoRewardTextView.setText(getString(R.string.earn_credits_button_text, rewardMap.get("watchVideo").getRewardAmount()));

        // Share and follow pass true, so an amount of 0 marks them as already claimed. The invite
        // button never shows as claimed.
        setupCreditButton(view, R.id.credits_share_us, rewardMap.get("shareUs").getRewardAmount(), true);
        setupCreditButton(view, R.id.credits_follow_on_instagram, rewardMap.get("followOnInstagram").getRewardAmount(), true);
        setupCreditButton(view, R.id.credits_invite_a_friend, rewardMap.get("invite").getRewardAmount(), false);

        Reward reward = rewardMap.get("revisiting");
        // The revisiting reward is optional; without it the view gets no tag and no click handler.
        if (reward != null) {
            RevisitingCountDownView revisitingView = view.findViewById(R.id.credits_revisiting);
            // The tag lets actionClickListener route clicks to requestRevisitingRewards.
            revisitingView.setTag(R.id.credits_revisiting);
            revisitingView.setOnClickListener(actionClickListener);
            revisitingView.setRewardAmount(reward.getRewardAmount());
            long timeout = reward.getSecondsLeftUntilValid();
            // A positive number of seconds starts the countdown; zero or less means the reward can
            // be claimed now.
            if (timeout > 0) {
                revisitingView.startCountdown(timeout);
            }

            if (toolbar != null) {
                // The notification icon shows only when the revisiting reward can be claimed now.
                toolbar.findViewById(R.id.toolbar_credits_notification_icon).setVisibility(timeout > 0 ? View.GONE : View.VISIBLE);
            }
        }
        showContentIfReady(view);
    }

    @Override
    public void onItemResult(int credits, int addedCredits, String rewardKey, boolean hideProgressDialog) {
        // After an item result the rewards are fetched again, which calls onRewardsLoaded with the
        // updated amounts.
        CreditsManager.getInstance().fetchCredits(this);
    }

    @Override
    public void onError(ServerHelper.RequestErrorResult errorResult) {
        // CANCELED results show no dialog.
        if (errorResult != ServerHelper.RequestErrorResult.CANCELED) {
            showErrorDialog();
        }
    }

    @Override
    public void onErrorDetail(ServerHelper.RequestErrorResult errorResult, String rewardKey, boolean hideProgressDialog) {
        // Not used
    }

    private void showErrorDialog() {
        final MainActivity activity = getMainActivity();
        // Requires an attached fragment, a MainActivity and no error dialog already queued.
        if (activity != null && isAdded() && !dialogShown) {
            BaseDialog dialog = DefaultOptionDialog.newInstance(R.drawable.popup_error, getString(R.string.error_dialog_title_text), getString(R.string.error_dialog_body_text), getString(R.string.base_dialog_ok_button));
            // Dismissing resets the guard and leaves the screen through the back action, so an
            // error ends the visit.
            dialog.withDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShown = false;
                    if (getMainActivity() != null) {
                        getMainActivity().onBackPressed();
                    }
                }
            });
            DialogQueue.getInstance().enqueue(dialog, activity);
            dialogShown = true;
        }
    }

    /**
     * Keys products by SKU. A repeated SKU keeps the last product, and an empty list gives an
     * empty map.
     */
    private Map<String, Product> buildProductMap(List<Product> products) {
        Map<String, Product> map = new HashMap<>();
        for (Product p : products) {
            map.put(p.getSku(), p);
        }
        return map;
    }

    /**
     * Called by fetchDiscounts with the discount list. It sets the third ready flag even on an
     * error or an empty list, so the content can still appear without a discount.
     */
    @Override
    public void onResult(List<InAppDialog> list, ServerHelper.RequestErrorResult requestErrorResult) {
        listLoaded = true;

        View view = getView();
        if (list == null || requestErrorResult != null || !isAdded() || view == null) {
            if (view != null) {
                showContentIfReady(view);
            }
            return;
        }

        // Only the first discount is shown, in slot five. Its credits and price come from the
        // product whose SKU matches the discount's in-app id.
        if (list.size() > 0) {
            final InAppDialog discount = list.get(0);
            Product product = products.get(discount.getInApp());
            final View container = view.findViewById(R.id.credits_buy_option_5);
            ImageView imageView = container.findViewById(R.id.discount_image);
            ProgressBar progressBar = container.findViewById(R.id.discount_image_progress_bar);
            // The image loads with its own progress bar inside the slot.
            ImageLoader.loadImage(this, discount.getImage(), imageView, progressBar);

            TextView textView = container.findViewById(R.id.discount_credits_text);
            textView.setText(String.valueOf(product.getCredits()));

            textView = container.findViewById(R.id.discount_price_text);
            textView.setText(product.getPrice());

            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(purchaseClickListener);

            // The in-app id is used as the tag so that purchaseClickListener buys the discounted
            // product.
            container.setTag(discount.getInApp());
        }
        showContentIfReady(view);
    }


    /**
     * Writes the reward amount as the button's bottom text. When isClaimed is true, a zero amount
     * marks the credit as claimed and any other amount marks it as not claimed.
     */
    private void setupCreditButton(View view, int resId, int amount, boolean isClaimed) {
        if (view == null) {
            return;
        }
        CreditsGridButton button = view.findViewById(resId);
        button.setBottomText(getString(R.string.earn_credits_button_text, amount));
        if (isClaimed) {
            button.setCreditClaimed(amount == 0);
        }
    }

    /**
     * The tag and click handler go on the parent of the given view, while the tag itself is the
     * child's id, which actionClickListener switches on.
     */
    private void setupButtonClick(View view, int resId) {
        ViewGroup container = (ViewGroup) view.findViewById(resId).getParent();
        container.setTag(resId);
        container.setOnClickListener(actionClickListener);
    }
}
