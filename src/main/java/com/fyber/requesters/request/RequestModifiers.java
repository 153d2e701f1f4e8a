package com.fyber.requesters.request;

import android.content.Context;
import android.util.SparseArray;

import com.fyber.TaskRunner;

/**
 * <p>This class is a container for all stages of modifying a request pipeline.</p>
 *
 <p> It applies the stages whose IDs the request lists, after the {@link GlobalCacheDisabler},
 * which always runs first.</p>
 */
public final class RequestModifiers {

    private final SparseArray<RequestModifier> modifiers;
    private final GlobalCacheDisabler cacheDisabler;

    public RequestModifiers(Context context, TaskRunner taskRunner) {
        cacheDisabler = new GlobalCacheDisabler(context);

        // Keys 0 to 9 are the IDs a request lists through setAdFormats. Changing a key changes
        // what existing ID lists select.
        modifiers = new SparseArray<>(10);
        modifiers.put(0, new RequestIdAssigner());
        modifiers.put(1, new OfferWallConfigurer());
        modifiers.put(2, new DeviceInfoModifier(context, taskRunner));
        modifiers.put(3, new BannerConfigurer());
        modifiers.put(4, new InterstitialConfigurer());
        modifiers.put(5, new VideoConfigurer());
        modifiers.put(6, new PlacementConfigurer());
        modifiers.put(7, new SessionFinishStep());
        modifiers.put(8, new SessionStartStep());
        modifiers.put(9, new ConsentModifier());

    }

    public final void applyAll(RequestBuilder request, RequestSession requestSession) {
        // Runs before every listed step, so the custom param is removed before RequestIdAssigner
        // copies custom params to the URL.
        cacheDisabler.apply(request, requestSession);

        final int[] adFormats = request.adFormats;
        if (adFormats != null) {
            // Steps run in the listed order and may repeat. An ID with no entry gets null from the
            // SparseArray and throws.
            for (int id : adFormats) {
                modifiers.get(id).apply(request, requestSession);
            }
        }
    }
}
