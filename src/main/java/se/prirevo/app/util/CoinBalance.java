package se.prirevo.app.util;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.prirevo.engine.utils.PreferenceUtils;

/**
 * The account on this device: the stored user token and the ids of the owned wallpapers.
 */
public class CoinBalance {

    private static final String KEY_USER_TOKEN = "userToken";

    private static final Set<String> ownedIds = ConcurrentHashMap.newKeySet();

    public static void saveUserToken(Context context, String token) {
        PreferenceUtils.putString(context, KEY_USER_TOKEN, token);
    }

    public static String getUserToken(Context context) {
        return PreferenceUtils.getString(context, KEY_USER_TOKEN, null);
    }

    public static void setOwnedIds(List<String> ids) {
        ownedIds.clear();
        ownedIds.addAll(ids);
    }

    public static boolean isOwned(String id) {
        return ownedIds.contains(id);
    }
}
