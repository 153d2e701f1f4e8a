/*
 * Search screen. Typed text is held back for half a second, then passed to `SearchAdapter.search`,
 * whose results fill a vertical list. Clearing the text drops the waiting search and empties the
 * list. A `LoadStateListener` shows or hides a message view, and `updateEmptyState` picks its
 * text: either a prompt to type or a none-found notice. Tapping a result or the up arrow hides the
 * soft keyboard before leaving. The adapter's download listener is attached only while resumed.
 */
package se.prirevo.app.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import se.prirevo.app.BaseFragment;
import se.prirevo.app.R;
import se.prirevo.app.list.LoadStateListener;
import se.prirevo.app.list.PromoClickListener;
import se.prirevo.app.list.detail.PrireVoDetailFragment;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.util.Logger;

public class SearchFragment extends BaseFragment implements PromoClickListener {

    /**
     * Created in `onViewCreated`; the query listener and `searchRunnable` use it, so they rely on
     * the view having been built.
     */
    private SearchAdapter adapter;
    /**
     * Tied to the thread that creates the fragment; it runs the delayed search.
     */
    private Handler handler = new Handler();
    /**
     * Reads `pendingQuery` when it fires, so it searches the latest text rather than the text at
     * the time it was posted.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.search(pendingQuery);
        }
    };
    private String pendingQuery;

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Each change drops the search still waiting, so only text left unchanged for 500 ms
            // is sent. Example: typing "ab" quickly posts a search after "a", removes it on "b",
            // and searches only "ab".
            handler.removeCallbacks(searchRunnable);
            if (TextUtils.isEmpty(query)) {
                // Empty text cancels the running request and clears the list, and the message goes
                // back to the type-to-search text.
                adapter.clearResults();
                updateEmptyState(false);
            } else {
                pendingQuery = query;
                handler.postDelayed(searchRunnable, 500);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting only hides the keyboard; the search already runs from the text changes.
            hideKeyboard();
            return true;
        }
    };

    private SearchView searchView;

    private void hideKeyboard() {
        //Create a variable token, so we have a fallback if searchview is missing
        IBinder token = searchView != null ? searchView.getWindowToken() : getView().getWindowToken();
        searchView.clearFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(token, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.unregisterDownloadListener();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.registerDownloadListener();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = view.findViewById(R.id.search_activity_search_view);
        // Expands the search field at once so it is open when the screen appears.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(queryListener);

        final TextView emptyStateText = view.findViewById(R.id.search_smart_face_text_view);
        LoadStateListener loadStateListener = new LoadStateListener() {
            @Override
            public void onLoadStateChanged(boolean hasResult) {
                // A result hides the message and no result shows it. The text is set to none-found
                // in both cases, but it is only seen when the view is visible.
                emptyStateText.setVisibility(hasResult ? View.GONE : View.VISIBLE);
                updateEmptyState(true);
            }
        };

        RecyclerView list = view.findViewById(R.id.smart_face_recycler_view);
        // Use a linear layout manager
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        list.setHasFixedSize(true);

        // specify an adapter
        adapter = new SearchAdapter(this, this);
        list.setAdapter(adapter);
        // Set right after the adapter is made, before any search can start from the query
        // listener.
        adapter.setLoadStateListener(loadStateListener);

        view.findViewById(R.id.search_home_up_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an activity the tap does nothing.
                ComponentActivity activity = getActivity();
                if (activity != null) {
                    hideKeyboard();
                    activity.onBackPressed();
                }
            }
        });

    }

    private void updateEmptyState(boolean noneFound) {
        View view = getView();
        // Guards against calls that come after the view is gone or the fragment is detached, such
        // as a load state change arriving after leaving the screen.
        if (view == null || !isAdded()) {
            return;
        }

        TextView textView = view.findViewById(R.id.search_smart_face_text_view);
        if (textView != null) {
            // True means a search ran and found nothing; false means there is no query yet.
            textView.setText(noneFound ?
                    R.string.search_smartfaces_none_found_text :
                    R.string.search_smartfaces_type_to_search_text);
        }
    }

    @Override
    public void onPromoClick(PrireVoPromo promo) {
        Logger.log("onPrireVoItemClick:" + promo.getName());
        hideKeyboard();
        // Opens the detail screen for the tapped promo. Its id is passed both as the second
        // argument and inside the arguments built for it.
        getMainActivity().showFragment(
                "detailFragment",
                promo.getId(),
                PrireVoDetailFragment.createArguments(promo.getId()), false);
    }
}
