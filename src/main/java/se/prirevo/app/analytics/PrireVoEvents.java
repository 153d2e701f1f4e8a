/*
 * Maps app actions to fixed analytics names. Many methods use Firebase's SELECT_CONTENT event,
 * with CONTENT_TYPE naming the action and ITEM_ID its subject. The hit groups actions under
 * categories such as "prirevo", "setting", "daily" and "fcm". All methods are static and keep no
 * state; the custom dimensions on each hit come from BaseAnalytics.
 */
package se.prirevo.app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import se.prirevo.app.model.PrireVoPromo;

/**
 * Every method reports one action twice: as a Firebase event and as a Universal Analytics hit
 * built in BaseAnalytics. Keep the two in step when changing either one. Methods that take a
 * PrireVoPromo read its name, so promo must be non-null.
 */
public final class PrireVoEvents extends BaseAnalytics {
    /**
     * The raw query is both the ITEM_ID and the hit's action. An empty query still reaches
     * Firebase, but its hit carries the category "search" alone.
     */
    public static void logSearch(Context context, String query) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "search");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, query);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventAction(context, "search", query);
    }

    /**
     * The purchase id fills ITEM_ID, ITEM_NAME and the label of the "purchase_requested" hit, and
     * the quantity is fixed at 1.
     */
    public static void logAddToCart(Context context, String coinPurchaseId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, coinPurchaseId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, coinPurchaseId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "credits");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        logEvent(context, FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        logEventLabel(context, "ecommerce", "purchase_requested", coinPurchaseId);
    }

    /**
     * Sends the hit only; no Firebase event is logged for this action.
     */
    public static void logPurchaseSuccessful(Context context, String coinPurchaseId) {
        logEventLabel(context, "ecommerce", "purchase_successful", coinPurchaseId);
    }

    /**
     * Fills the full ecommerce_purchase parameter set, with fixed 0 or "none" values for price,
     * value, location, dates, origin and destination. It adds a custom "reason" parameter, and the
     * same reason also labels the hit.
     */
    public static void logPurchaseFailed(Context context, String itemId, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "credits");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putLong(FirebaseAnalytics.Param.PRICE, 0);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, 0);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "cre");
        bundle.putString(FirebaseAnalytics.Param.ITEM_LOCATION_ID, "none");
        bundle.putString(FirebaseAnalytics.Param.START_DATE, "none");
        bundle.putString(FirebaseAnalytics.Param.END_DATE, "none");
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, "none");
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, "none");
        bundle.putString("reason", reason);
        logEvent(context, "ecommerce_purchase", bundle);

        logEventLabel(context, "ecommerce", "purchase_failed", reason);
    }

    /**
     * The promo name is the ITEM_ID and the label of the "prirevo"/"request_buy" hit.
     */
    public static void logBuyPrireVoRequest(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "request_buy", promo.getName());
    }

    /**
     * Takes the name as a String, so a null name is passed on; the hit then goes out without a
     * label.
     */
    public static void logBuyPrireVoFailed(Context context, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_prirevo_failed");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "request_buy_failed", name);
    }

    /**
     * The Firebase event is "login" or "login_failed" with METHOD set to the provider. The hit
     * uses the result as its action, such as "success", and "provider_action" as its label.
     */
    public static void logLogin(Context context, LoginEvent loginEvent) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginEvent.provider.name());
        logEvent(context, loginEvent.eventName, bundle);

        logEventLabel(context, "login", loginEvent.result, loginEvent.label);
    }

    /**
     * The provider name is both the METHOD and the hit's action, so GOOGLE gives the action
     * "GOOGLE" under the category "sign_up".
     */
    public static void logSignUp(Context context, LoginProvider provider) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, provider.name());
        logEvent(context, FirebaseAnalytics.Event.SIGN_UP, bundle);

        logEventAction(context, "sign_up", provider.name());
    }

    /**
     * Normalises the id first: it is lower-cased in the default locale, then each space becomes an
     * underscore, so "Summer Deal" turns into "summer_deal". A null campaignId throws here.
     */
    public static void logFreeleechClicked(Context context, String campaignId) {
        campaignId = campaignId.toLowerCase();
        campaignId = campaignId.replaceAll(" ", "_");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "freeleech_clicked");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, campaignId);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventAction(context, "freeleech_clicked", campaignId);
    }

    public static void logApplyPrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "apply_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "apply", promo.getName());
    }

    /**
     * The promo price is the Firebase VALUE and, cast to long, the hit value. The hit label is
     * always "buy_prirevo".
     */
    public static void logSpendCurrency(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, promo.getName());
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "credits");
        bundle.putLong(FirebaseAnalytics.Param.VALUE, promo.getPrice());
        logEvent(context, "spend_virtual_currency", bundle);
        sendEvent(context, "virtual_currency", "spent", "buy_prirevo", (long) promo.getPrice());
    }

    /**
     * Unlike most other promo methods, this one sends the promo name as the hit's action under the
     * category "view_prirevo", not as a label.
     */
    public static void logViewPrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventAction(context, "view_prirevo", promo.getName());
    }

    /**
     * Sets no CONTENT_TYPE, unlike the other SELECT_CONTENT calls here. The origin is a Firebase
     * parameter only and never reaches the hit, which carries the name and price.
     */
    public static void logPrireVoReceived(Context context,
                                            PrireVoPromo promo, String origin) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, promo.getName());
        bundle.putLong(FirebaseAnalytics.Param.VALUE, promo.getPrice());
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, origin);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        sendEvent(context, "prirevo", "received", promo.getName(), (long) promo.getPrice());
    }

    /**
     * The progress is stored as a double VALUE, so 42.5f stays 42.5. The hit carries the item id
     * as its label but no value.
     */
    public static void logCancelDownload(Context context, String itemId, float progressPercent) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cancel_download_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, progressPercent);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "cancel_download", itemId);
    }

    /**
     * Follows the common promo shape: CONTENT_TYPE names the action, and the promo name is both
     * the ITEM_ID and the hit label.
     */
    public static void logFirstDownloadPrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "first_download_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "first_download", promo.getName());
    }

    public static void logRemovePrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "remove_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "removed", promo.getName());
    }


    public static void logRedownloadPrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "redownload_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "redownload", promo.getName());
    }

    public static void logUpdatePrireVo(Context context, PrireVoPromo promo) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "update_prirevo");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, promo.getName());
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "prirevo", "update", promo.getName());
    }

    /**
     * putLong unboxes rewardAmount, so a null amount throws before anything is sent. The eventName
     * is both the ITEM_NAME and the hit label, and the amount becomes the hit value.
     */
    public static void logCurrencyEarned(Context context, String eventName, Long rewardAmount, String origin) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "credits");
        bundle.putLong(FirebaseAnalytics.Param.VALUE, rewardAmount);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, origin);
        logEvent(context, "earn_virtual_currency", bundle);

        sendEvent(context, "virtual_currency", "received", eventName, rewardAmount);
    }

    /**
     * The selected app id goes unchanged into ITEM_ID and the hit label; logClockAppSelected
     * follows the same shape.
     */
    public static void logCalendarAppSelected(Context context, String launchOnCalendarID) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting_change_launch_on_calendar");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, launchOnCalendarID);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "setting", "change_launch_on_calendar", launchOnCalendarID);
    }

    public static void logClockAppSelected(Context context, String launchOnClockID) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting_change_launch_on_clock");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, launchOnClockID);
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "setting", "change_launch_on_clock", launchOnClockID);
    }

    /**
     * The flag is written in two forms: "on" or "off" in Firebase, but "true" or "false" as the
     * hit label.
     */
    public static void logOnClickToggled(Context context, boolean launchOnClick) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting_change_launch_on_click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, launchOnClick ? "on" : "off");
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "setting", "change_launch_on_click", String.valueOf(launchOnClick));
    }

    /**
     * ITEM_ID is set to an empty string rather than left out. The hit has the action "logout" and
     * no label.
     */
    public static void logLogout(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting_logout");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "");
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventAction(context, "setting", "logout");
    }

    // Intentionally logs nothing.
    public static void logNothing(Context context, String eventName) {
    }

    /**
     * The count goes out as a string in both ITEM_ID and the hit label, so zero is reported as
     * "0"; the two methods below follow the same shape.
     */
    public static void logVideosWatchedYesterday(Context context, int videosWatchedYesterday) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "videos_watched_yesterday");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(videosWatchedYesterday));
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "daily", "videos_watched_yesterday", String.valueOf(videosWatchedYesterday));
    }

    public static void logBannersWatchedYesterday(Context context, int bannersYesterday) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "banners_watched_yesterday");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(bannersYesterday));
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "daily", "banners_watched_yesterday", String.valueOf(bannersYesterday));
    }

    public static void logRevisitingRewardClaimed(Context context, int revisitingCoinsYesterday) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "revisiting_reward_claimed_yesterday");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(revisitingCoinsYesterday));
        logEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        logEventLabel(context, "daily", "revisiting_reward_claimed_yesterday", String.valueOf(revisitingCoinsYesterday));
    }

    /**
     * Logs a Firebase event literally named "daily", with a custom "applied_prirevo" parameter.
     */
    public static void logAppliedPrireVo(Context context, String appliedPrireVo) {
        Bundle bundle = new Bundle();
        bundle.putString("applied_prirevo", appliedPrireVo);
        logEvent(context, "daily", bundle);

        // The hit uses category "daily" and action "applied_prirevo", matching the Firebase event
        // name and parameter key above.
        logEventLabel(context, "daily", "applied_prirevo", appliedPrireVo);
    }

    /**
     * Push events pass an empty Bundle, so Firebase gets only the event name, while the hit
     * carries a matching action under "fcm".
     */
    public static void logPushReceived(Context context) {
        logEvent(context, "fcm_push_received", new Bundle());

        logEventAction(context, "fcm", "push_received");
    }

    public static void logPushOpened(Context context) {
        logEvent(context, "fcm_push_opened", new Bundle());

        logEventAction(context, "fcm", "push_opened");
    }

    /**
     * The given label is sent as the hit's action, not its label, and Firebase gets no parameters.
     */
    public static void logReminderOpened(Context context, String label) {
        logEvent(context, "reminder_notification_opened", new Bundle());

        logEventAction(context, "reminder_notification_opened", label);
    }

    /**
     * The Firebase name says "processed" while the hit action says "push_already_received", so
     * each backend must be queried by its own name.
     */
    public static void logPushAlreadyProcessed(Context context) {
        logEvent(context, "fcm_push_already_processed", new Bundle());

        logEventAction(context, "fcm", "push_already_received");
    }

    /**
     * pushType reaches only the hit label; the Firebase event has no parameters.
     */
    public static void logFcmPushFailed(Context context, String pushType) {
        logEvent(context, "fcm_push_failed", new Bundle());

        logEventLabel(context, "fcm", "push_failed", pushType);
    }

    /**
     * The topic is the ITEM_ID and also the label of the "fcm"/"topic_subscribed" hit.
     */
    public static void logTopicSubscribed(Context context, String topic) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, topic);
        logEvent(context, "fcm_topic_subscribed", bundle);

        logEventLabel(context, "fcm", "topic_subscribed", topic);
    }
}
