/*
 * Lists the user's owned promos without paging. Each reload empties the shown ids, redraws, and
 * asks RequestManager for all promos in one request, with this adapter handed over as the listener
 * for the answer. `canShowOwned` answers false for every row in this list.
 */
package se.prirevo.app.owned;

import android.content.Context;

import androidx.fragment.app.Fragment;

import se.prirevo.app.list.BasePrireVoAdapter;
import se.prirevo.app.list.PromoClickListener;
import se.prirevo.app.list.VerticalPrireVoAdapter;
import se.prirevo.app.network.RequestManager;

public class OwnedAdapter extends VerticalPrireVoAdapter {

    public OwnedAdapter(Fragment fragment, PromoClickListener listener, BasePrireVoAdapter.PrireVoCollection collection) {
        super(fragment, listener, collection);
    }

    @Override
    protected void reloadPromos(boolean deletePromos, boolean resetCurrentPages) {

        // A fragment that is not attached has no context, so the reload is skipped and the current
        // rows stay.
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        // The list is emptied and redrawn before the fetch, so old rows do not stay on screen
        // while the full set loads.
        promoIds.clear();
        notifyDataSetChanged();
        RequestManager.getInstance().fetchAllPromos(context, this, deletePromos);
    }

    /**
     * Nothing is fetched per page, because `reloadPromos` gets every promo at once.
     */
    @Override
    protected void loadPage(int index) {
        // No-op
    }

    @Override
    protected boolean canShowOwned() {
        return false;
    }
}
