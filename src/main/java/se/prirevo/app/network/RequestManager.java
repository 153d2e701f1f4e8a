/*
 * Caches promo details by id and runs each list request on the AsyncTask thread pool. An IdSource
 * produces the ids, fetchDetails fills the cache for the stale ones, and deliver posts the result
 * to the main thread. The public fetch methods differ only in their IdSource. The returned request
 * id keys the callback in pending. Removing it through cancelRequest is the only way to stop
 * delivery, and the background work still runs and still fills the cache.
 */
package se.prirevo.app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import se.prirevo.app.list.BasePrireVoAdapter;
import se.prirevo.app.model.PrireVoPromo;

/**
 * The promo cache. Each fetch gets its ids from the server, fetches the details of the ids not yet
 * cached (of all of them when refresh is set), and hands the ids whose details are known to the
 * callback on the main thread. refresh() (daily) makes every detail stale: the next fetch of an id
 * gets it again, and until then the cached one still serves.
 */
public class RequestManager {

    private static RequestManager instance;

    /**
     * Every detail fetched so far, keyed by id. Entries are only put here, never removed, so a
     * stale promo goes on serving.
     */
    private final Map<String, PrireVoPromo> promos = new ConcurrentHashMap<>();
    /**
     * Ids whose detail was fetched since the last refresh(). An id that is in promos but not here
     * is fetched again on its next request.
     */
    private final Set<String> fresh = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks waiting for results, keyed by request id. Each entry is removed at most once, by
     * deliver or by cancelRequest.
     */
    private final Map<Long, StringListCallback> pending = new ConcurrentHashMap<>();
    /**
     * incrementAndGet returns 1 first, so request ids are positive and unique within the process.
     */
    private final AtomicLong nextRequestId = new AtomicLong();
    /**
     * Posts results to the main thread, where pending is read and the callbacks run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Returns null for an id that was never fetched. After refresh it still returns the older
     * detail.
     */
    public PrireVoPromo getPromo(String id) {
        return promos.get(id);
    }

    /**
     * Clears only the freshness marks. The cached details stay, so lists keep showing them until
     * they are fetched again.
     */
    public void refresh() {
        fresh.clear();
    }

    /**
     * Only stops the delivery. Work already in flight still runs and still updates the cache.
     */
    public void cancelRequest(long requestId) {
        pending.remove(requestId);
    }

    public long fetchCollectionPage(final Context context, final BasePrireVoAdapter.PrireVoCollection collection,
            final int page, StringListCallback callback, boolean refresh) {
        return fetch(context, callback, refresh, new IdSource() {
            @Override
            public ListResponse<String> fetchIds() {
                return ServerHelper.fetchCollectionIds(context, collection, page);
            }
        });
    }

    public long fetchCollection(final Context context, final String query, StringListCallback callback, boolean refresh) {
        return fetch(context, callback, refresh, new IdSource() {
            @Override
            public ListResponse<String> fetchIds() {
                return ServerHelper.fetchPromoIds(context, query);
            }
        });
    }

    public long fetchAllPromos(final Context context, StringListCallback callback, boolean refresh) {
        return fetch(context, callback, refresh, new IdSource() {
            @Override
            public ListResponse<String> fetchIds() {
                return ServerHelper.fetchPrireVoIds(context);
            }
        });
    }

    /**
     * Makes no server call for the ids. The single id is used as it is, with no error, so at most
     * its detail is fetched.
     */
    public long fetchPromo(Context context, final String id, StringListCallback callback, boolean refresh) {
        return fetch(context, callback, refresh, new IdSource() {
            @Override
            public ListResponse<String> fetchIds() {
                List<String> ids = new ArrayList<>(1);
                ids.add(id);
                return new ListResponse<>(ids, null);
            }
        });
    }

    /** Promos related to the given one by its tags. */
    public long fetchRelatedPromos(final Context context, final PrireVoPromo promo, StringListCallback callback, boolean refresh) {
        return fetch(context, callback, refresh, new IdSource() {
            @Override
            public ListResponse<String> fetchIds() {
                return ServerHelper.fetchRelatedSmartFaces(context, promo);
            }
        });
    }

    private interface IdSource {
        ListResponse<String> fetchIds();
    }

    /**
     * The callback is put in pending before the task is queued, so a result can never arrive
     * before its callback is registered.
     */
    private long fetch(final Context context, StringListCallback callback, final boolean refresh, final IdSource source) {
        final long requestId = nextRequestId.incrementAndGet();
        pending.put(requestId, callback);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The id source runs synchronously on the pool thread.
                ListResponse<String> ids = source.fetchIds();
                ServerHelper.RequestErrorResult error = ids.error;
                List<String> known = new ArrayList<>();
                // On an id error no details are fetched, and an empty list goes along with the
                // error.
                if (error == null) {
                    // After an error in the details, the known ids are still collected, but
                    // deliver then reports only the error.
                    error = fetchDetails(context, ids.items, refresh);
                    // Keeps the server's order and drops ids whose detail is not cached. With ids
                    // a, b and c and only a and c cached, the callback gets a and c.
                    for (String id : ids.items) {
                        if (promos.containsKey(id)) known.add(id);
                    }
                }
                deliver(requestId, known, error);
            }
        });
        return requestId;
    }

    /**
     * Returns null when nothing needed fetching or the fetch succeeded, and otherwise the fetch's
     * error. Promos that did arrive are cached either way.
     */
    private ServerHelper.RequestErrorResult fetchDetails(Context context, List<String> ids, boolean refresh) {
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            // With refresh, every id is fetched again even if it is fresh. Without it, only ids
            // not fetched since the last refresh() are fetched.
            if (refresh || !fresh.contains(id)) missing.add(id);
        }
        if (missing.isEmpty()) {
            return null;
        }
        ListResponse<PrireVoPromo> details = ServerHelper.fetchPromos(context, missing);
        // Ids that were asked for but are absent from the answer stay unfresh and are asked for
        // again next time.
        for (PrireVoPromo promo : details.items) {
            promos.put(promo.getId(), promo);
            // An id is marked fresh only after it is stored, so a fresh id always has a cached
            // promo.
            fresh.add(promo.getId());
        }
        return details.error;
    }

    private void deliver(final long requestId, final List<String> ids, final ServerHelper.RequestErrorResult error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the callback here makes delivery happen at most once. If cancelRequest
                // has already removed it, nothing is called.
                StringListCallback callback = pending.remove(requestId);
                if (callback == null) {
                    return;
                }
                // On error the ids are dropped, even when some of them were known.
                if (error == null) {
                    callback.onSuccess(ids);
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
