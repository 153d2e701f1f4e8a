/*
 * Shows the owned promos in a vertical list filled by `OwnedAdapter`, under a toolbar with a
 * credit counter that opens the credits screen when tapped. The counter is set from `CoinBalance`
 * once when the view is built. After that `onCreditsUpdated` keeps it current; it is registered in
 * `onViewCreated` and removed in `onDestroy`. The adapter's download listener is attached only
 * between `onResume` and `onPause`.
 */
package se.prirevo.app.owned;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import se.prirevo.app.R;
import se.prirevo.app.list.BasePrireVoAdapter;
import se.prirevo.app.list.BasePrireVoListFragment;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.CreditsListener;

public class OwnedFragment extends BasePrireVoListFragment implements CreditsListener {
    /**
     * Kept so `onCreditsUpdated` can find the credit label later; set in `setupToolbar`.
     */
    private Toolbar toolbar;

    /**
     * Sets up the toolbar with the title and the credits counter
     * @param view The view, which has the toolbar with the given R.id.toolbar id
     */
    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so only the custom title view inside it shows text.
        toolbar.setTitle("");
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.drawer_item_owned_title));
        TextView creditsTextView = toolbar.findViewById(R.id.toolbar_credits_text_view);
        creditsTextView.setVisibility(View.VISIBLE);
        //Set the initial value
        creditsTextView.setText(String.valueOf(CoinBalance.getCredits()));
        View creditsButton = toolbar.findViewById(R.id.toolbar_credits_container);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().showFragment("creditsFragment", null, null, true);
            }
        });
        // The finished toolbar is handed to the activity to install.
        getMainActivity().setupToolbar(toolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.owned_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Pairs with `addListener` in `onViewCreated`, so `CoinBalance` stops calling into this
        // fragment once it is destroyed.
        CoinBalance.removeListener((CreditsListener) this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            // Download updates stop while paused; `onResume` attaches them again.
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
        // The toolbar is set up before the credits listener is added, so `toolbar` is set when
        // `onCreditsUpdated` first runs.
        setupToolbar(view);
        super.onViewCreated(view, savedInstanceState);
        CoinBalance.addListener((CreditsListener) this);
    }

    @Override
    public void onCreditsUpdated(int credits, boolean isValid) {
        // An invalid balance is ignored, and the label keeps the last valid number.
        if (isValid) {
            TextView creditsTextView = toolbar.findViewById(R.id.toolbar_credits_text_view);
            creditsTextView.setText(String.valueOf(credits));
        }
    }

    @Override
    protected RecyclerView createRecyclerView(View view) {
        // Builds `OwnedAdapter` with this fragment as both host and click listener. It stores the
        // adapter in the inherited `adapter` field that `onPause` and `onResume` check.
        RecyclerView list = view.findViewById(R.id.smart_face_recycler_view);
        // Use a linear layout manager
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        list.setHasFixedSize(true);

        // specify an adapter
        adapter = new OwnedAdapter(this, this, BasePrireVoAdapter.PrireVoCollection.OWNED);
        list.setAdapter(adapter);
        return list;
    }
}
