/*
 * A lazily created singleton that uninstalls a promo. AssetUnpacker deletes the promo's unpacked
 * version, the preference entry keyed by its id is set to 0, and then every StringCallback
 * listener is called with the id on the caller's thread. The listeners are kept in a copy-on-write
 * list, so they can unregister while being told.
 */
package se.prirevo.app.util;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.StringCallback;
import se.prirevo.engine.prirevo.AssetUnpacker;
import se.prirevo.engine.utils.PreferenceUtils;

/**
 * Runs the uninstall of a wallpaper: its files and its installed version go, and the listeners are
 * told its id so that their rows and buttons change back.
 */
public class PromoAdManager {

    private static PromoAdManager instance;
    private final List<StringCallback> listeners = new CopyOnWriteArrayList<>();

    public static synchronized PromoAdManager getInstance() {
        if (instance == null) {
            instance = new PromoAdManager();
        }
        return instance;
    }

    public void addListener(StringCallback listener) {
        // A listener that is already present is not added again, so it is told once per uninstall.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(StringCallback listener) {
        listeners.remove(listener);
    }

    public void uninstall(Context context, PrireVoPromo promo) {
        AssetUnpacker.deleteVersion(context, promo.getId());
        PreferenceUtils.putInt(context, promo.getId(), 0);
        // The listeners are told only after the files and the stored entry have both changed.
        for (StringCallback listener : listeners) {
            listener.onSuccess(promo.getId());
        }
    }
}
