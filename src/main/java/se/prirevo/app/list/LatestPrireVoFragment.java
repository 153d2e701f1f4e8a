/*
 * Shows the latest collection as a vertical list backed by VerticalPrireVoAdapter. The adapter
 * receives download progress only while the fragment is resumed.
 */
package se.prirevo.app.list;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import se.prirevo.app.R;

public class LatestPrireVoFragment extends BasePrireVoListFragment {
    public static LatestPrireVoFragment newInstance(ListTopListener listTopListener) {
        LatestPrireVoFragment fragment = new LatestPrireVoFragment();
        fragment.setListTopListener(listTopListener);
        return fragment;
    }

    @Override
    protected RecyclerView createRecyclerView(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.smart_face_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new VerticalPrireVoAdapter(this, this, BasePrireVoAdapter.PrireVoCollection.LATEST);
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    @Override
    public void onPause() {
        if(adapter != null) {
            // Removed before super.onPause, so no progress callback reaches the adapter once
            // pausing starts.
            adapter.unregisterDownloadListener();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            // Registered again on each resume, pairing with the removal in onPause.
            adapter.registerDownloadListener();
        }
    }
}
