/*
 * Sets up a promo list screen. A subclass builds the RecyclerView and assigns adapter, then this
 * class wires the load-state listener, swipe refresh and scroll tracking and starts a load. Load
 * results come back through the adapter's LoadStateListener, which toggles the error view and ends
 * the refresh spinner. While its view exists the fragment is registered with CoinBalance and
 * PromoAdManager, and it answers reload and onSuccess by refreshing the adapter.
 */
package se.prirevo.app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import se.prirevo.app.BaseFragment;
import se.prirevo.app.R;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.ConnectivityListener;
import se.prirevo.app.util.PromoAdManager;
import se.prirevo.app.util.Reloadable;
import se.prirevo.app.list.detail.PrireVoDetailFragment;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.NetworkChecker;
import se.prirevo.app.network.StringCallback;

public abstract class BasePrireVoListFragment extends BaseFragment
        implements PromoClickListener, Reloadable, StringCallback {
    protected SwipeRefreshLayout refreshLayout;
    protected BasePrireVoAdapter adapter;

    private ListTopListener listTopListener;

    /**
     * True while a finger is on the list; the touch listener sets it and the scroll listener reads
     * it.
     */
    private boolean isTouching = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_face_list_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onViewCreated, so they stop reaching a fragment that
        // has no view.
        CoinBalance.removeListener(this);
        PromoAdManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // createRecyclerView must run first, because it assigns the adapter that setupAdapter and
        // reloadAdapter use.
        setupRecyclerView(createRecyclerView(v));
        setupAdapter(v, adapter);
        CoinBalance.addListener(this);
        PromoAdManager.getInstance().addListener(this);
        // The first load clears the cache but keeps any listed ids, and it is skipped when
        // offline.
        this.reloadAdapter();
    }

    protected abstract RecyclerView createRecyclerView(View v);

    @Override
    public void onPromoClick(PrireVoPromo prireVoPromo) {
        if(prireVoPromo != null) {
            // Opens the detail screen with arguments built from the promo id.
            getMainActivity().showFragment(
                    "detailFragment",
                    prireVoPromo.getId(),
                    PrireVoDetailFragment.createArguments(prireVoPromo.getId()),
                    false);
        }
    }

    @Override
    public void reload() {
        reloadAdapter();
    }

    @Override
    public void onSuccess(String promoId) {
        if(adapter != null) {
            // Rebinds only that promo's row; ids not in the list are ignored by refreshItem.
            adapter.refreshItem(promoId);
        }
    }

    public void reloadAdapter() {
        if(adapter != null) {
            adapter.refreshIfOnline(true, false);
        }
    }

    protected void setListTopListener(ListTopListener listTopListener) {
        this.listTopListener = listTopListener;
    }

    protected void setupAdapter(View v, BasePrireVoAdapter adapter) {
        final TextView errorView = v.findViewById(R.id.error_loading_prirevo_view);
        adapter.setLoadStateListener(new LoadStateListener() {
            @Override
            public void onLoadStateChanged(boolean itemsExist) {
                if(itemsExist) {
                    errorView.setVisibility(View.GONE);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
                stopRefreshing();
            }
        });
        refreshLayout = v.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorAccentGreen,
                R.color.colorAccentBlue, R.color.colorAccentPurple);
        // The spinner runs from setup until the first load state arrives.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NetworkChecker.getInstance().checkConnection(getMainActivity(), new ConnectivityListener() {
                    @Override
                    public void onConnectionResult(boolean isOnline) {
                        // Swipe refresh reuses the cache but clears the list first.
                        // refreshIfOnline makes its own online check, and the spinner stops at
                        // once instead of waiting for the result.
                        adapter.refreshIfOnline(false, true);
                        stopRefreshing();
                    }

                    @Override
                    public void onConnectionRetry() {
                        stopRefreshing();
                    }
                });
            }
        });
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast also holds for the grid screens, because GridLayoutManager extends
                // LinearLayoutManager.
                int visibleItemPosition =
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Tells the listener when the first item is visible and no finger is down.
                if(visibleItemPosition == 0 && !isTouching && listTopListener != null) {
                    listTopListener.onListTopReached();
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // ACTION_UP and ACTION_CANCEL clear the flag. Any other action leaves it set.
                isTouching = e.getAction() != MotionEvent.ACTION_UP && e.getAction() != MotionEvent.ACTION_CANCEL;
                // Returning false leaves every touch to the list; the listener only observes.
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
        });
    }

    public void stopRefreshing() {
        // The guard lets this be called when no refresh is running.
        if(refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
