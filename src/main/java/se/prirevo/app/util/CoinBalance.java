/*
 * Holds the account state in static fields that are mirrored to the preferences. load fills memory
 * from storage, and the setters write to both. setCredits tells the CreditsListeners the clamped
 * balance. setOnline calls the Reloadables when the state changes from offline to online.
 * appContext is captured by load or saveUserToken, and it must be set before the owned ids or the
 * balance can be written to storage.
 */
package se.prirevo.app.util;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.prirevo.engine.utils.PreferenceUtils;

/**
 * The account on this device: the stored user token, the credit balance and the ids of the owned
 * wallpapers, kept in the preferences so that a returning user starts with them. The balance is
 * -1 until the server has told it once. Online means the server answered the last balance
 * request.
 */
public class CoinBalance {

    /**
     * Preference keys. Renaming one loses the value stored under the old name.
     */
    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_BALANCE = "creditBalance";
    private static final String KEY_OWNED = "ownedIds";
    private static final String KEY_APPLIED_TIME = "appliedTime";

    /**
     * A concurrent set, since it can be read from any thread. setOwnedIds replaces its contents
     * with clear and then addAll.
     */
    private static final Set<String> ownedIds = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write lists, so a listener can add or remove listeners while it is being told of a
     * change.
     */
    private static final List<CreditsListener> creditsListeners = new CopyOnWriteArrayList<>();
    private static final List<Reloadable> reloadables = new CopyOnWriteArrayList<>();
    /**
     * The application context, so no activity is held. While it is null, saveOwned and setCredits
     * keep their changes in memory only.
     */
    private static Context appContext;
    /**
     * The in-memory token, read by isLoaded and hasSession. getUserToken reads storage instead.
     */
    private static String userToken;
    /**
     * -1 means unknown, and getBalance clamps it to 0.
     */
    private static int balance = -1;
    /**
     * Not stored, so every process starts offline.
     */
    private static boolean online;

    /** Reads the stored account into memory. */
    public static void load(Context context) {
        // Captured first, so that later saves can write to the preferences.
        appContext = context.getApplicationContext();
        userToken = PreferenceUtils.getString(context, KEY_USER_TOKEN, null);
        balance = PreferenceUtils.getInt(context, KEY_BALANCE, -1);
        ownedIds.clear();
        // A missing key gives an empty set. The stored elements are copied into ownedIds.
        ownedIds.addAll(PreferenceUtils.getPreferences(context).getStringSet(KEY_OWNED, new HashSet<String>()));
    }

    public static void initialize(Context context) {
        load(context);
    }

    /** True when an account is stored on this device. */
    public static boolean isLoaded() {
        return userToken != null;
    }

    public static boolean hasSession() {
        return userToken != null;
    }

    /** Forgets the account (logout). */
    public static void reset(Context context) {
        // Clearing the token also ends the Authorization header on later requests, since
        // RequestHelper reads the stored token each time.
        saveUserToken(context, null);
        ownedIds.clear();
        saveOwned();
        // online is cleared without telling the reloadables. Only a later setOnline(true) reloads
        // them.
        online = false;
        // The balance goes back to unknown, and the listeners are told 0, the clamped value, with
        // the flag false.
        setCredits(-1, false);
    }

    public static void saveUserToken(Context context, String token) {
        appContext = context.getApplicationContext();
        // Changes both memory and storage. A null token makes isLoaded and hasSession false.
        userToken = token;
        PreferenceUtils.putString(context, KEY_USER_TOKEN, token);
    }

    public static String getUserToken(Context context) {
        return PreferenceUtils.getString(context, KEY_USER_TOKEN, null);
    }

    /**
     * Replaces the whole set, and duplicates in ids collapse into one.
     */
    public static void setOwnedIds(List<String> ids) {
        ownedIds.clear();
        ownedIds.addAll(ids);
        saveOwned();
    }

    public static boolean isOwned(String id) {
        return ownedIds.contains(id);
    }

    /**
     * Adding an id that is already owned changes nothing, but storage is still rewritten.
     */
    public static void recordPurchase(String id) {
        ownedIds.add(id);
        saveOwned();
    }

    private static void saveOwned() {
        if (appContext != null) {
            // A new HashSet snapshot is stored, so later changes to ownedIds do not reach the
            // saved value.
            PreferenceUtils.getPreferences(appContext).edit().putStringSet(KEY_OWNED, new HashSet<>(ownedIds)).apply();
        }
    }

    public static int getBalance() {
        // Clamps -1, or any negative value, to 0. Use isAvailable to tell an unknown balance from
        // a zero balance.
        return Math.max(balance, 0);
    }

    public static int getCredits() {
        return getBalance();
    }

    /** The stored balance, or -1 when it is not known. */
    public static int getBalance(Context context) {
        // Reads storage, not memory, so it can differ from getBalance(): -1 here while
        // getBalance() gives 0.
        return PreferenceUtils.getInt(context, KEY_BALANCE, -1);
    }

    /** Sets the balance and tells the credits listeners, passing the flag on. */
    public static void setCredits(int credits, boolean flag) {
        // Stored as given, even when it is -1 or negative, while the listeners get the clamped
        // value.
        balance = credits;
        if (appContext != null) {
            PreferenceUtils.putInt(appContext, KEY_BALANCE, credits);
        }
        for (CreditsListener listener : creditsListeners) {
            listener.onCreditsUpdated(getBalance(), flag);
        }
    }

    /**
     * Adds to the clamped balance. With a balance of -1 and a delta of 5, the new balance is 5,
     * not 4.
     */
    public static void adjustBalance(int delta, boolean flag) {
        setCredits(getBalance() + delta, flag);
    }

    /** True once the balance is known. */
    public static boolean isAvailable() {
        // Any negative balance counts as unknown, not only -1.
        return balance >= 0;
    }

    public static boolean isOnline() {
        return online;
    }

    /** Coming online reloads the lists that wait for the server. */
    public static void setOnline(boolean isOnline) {
        // Only the change from false to true reloads, so calling setOnline(true) twice reloads
        // once.
        boolean cameOnline = isOnline && !online;
        online = isOnline;
        if (cameOnline) {
            for (Reloadable reloadable : reloadables) {
                reloadable.reload();
            }
        }
    }


    public static void saveAppliedTime(Context context, long time) {
        PreferenceUtils.putLong(context, KEY_APPLIED_TIME, time);
    }

    public static void addListener(CreditsListener listener) {
        // Adding the same listener twice keeps one entry, so it is told once per change.
        if (!creditsListeners.contains(listener)) creditsListeners.add(listener);
    }

    public static void removeListener(CreditsListener listener) {
        creditsListeners.remove(listener);
    }

    public static void addCreditsListener(CreditsListener listener) {
        addListener(listener);
    }

    public static void removeCreditsListener(CreditsListener listener) {
        removeListener(listener);
    }

    /**
     * The overload for Reloadables, which are called only when setOnline turns online from false
     * to true.
     */
    public static void addListener(Reloadable listener) {
        if (!reloadables.contains(listener)) reloadables.add(listener);
    }

    public static void removeListener(Reloadable listener) {
        reloadables.remove(listener);
    }
}
