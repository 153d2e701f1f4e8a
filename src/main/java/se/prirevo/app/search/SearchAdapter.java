package se.prirevo.app.search;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.list.PromoClickListener;
import se.prirevo.app.list.VerticalPrireVoAdapter;
import se.prirevo.app.network.RequestManager;

public class SearchAdapter extends VerticalPrireVoAdapter {

    /**
     * Id of the last search request, or -1 before the first search.
     */
    private long requestId = -1;

    public SearchAdapter(Fragment fragment, PromoClickListener listener) {
        super(fragment, listener,null);
    }

    @Override
    public void onSuccess(List<String> ids) {
        // Clearing first makes each result set replace the previous one instead of appending to
        // it.
        promoIds.clear();
        super.onSuccess(ids);
    }

    public void search(String query) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        // Cancelling the previous request leaves only the latest query's request active.
        RequestManager.getInstance().cancelRequest(requestId);
        requestId = RequestManager.getInstance().fetchCollection(context, query, this, true);
        PrireVoEvents.logSearch(context, query);
    }

    public void clearResults() {
        // The search under way is dropped, so its late answer cannot refill the list. An empty
        // success reuses the replace path and leaves the list empty.
        RequestManager.getInstance().cancelRequest(requestId);
        onSuccess(new ArrayList<String>(0));
    }
}
