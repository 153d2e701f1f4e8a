/*
 * Shows the featured collection as a two-column grid whose span sizes come from
 * GridPrireVoAdapter, so featured positions fill a whole row. newInstance hands the list-top
 * listener to the base class.
 */
package se.prirevo.app.list;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import se.prirevo.app.R;

public class FeaturedPrireVoFragment extends BasePrireVoListFragment {
    public static FeaturedPrireVoFragment newInstance(ListTopListener listTopListener) {
        FeaturedPrireVoFragment fragment = new FeaturedPrireVoFragment();
        fragment.setListTopListener(listTopListener);
        return fragment;
    }

    @Override
    protected RecyclerView createRecyclerView(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.smart_face_recycler_view);
        // The adapter field is assigned before the span lookup is installed, and the lookup casts
        // and reads it each time a position is measured.
        adapter = new GridPrireVoAdapter(this, this, BasePrireVoAdapter.PrireVoCollection.FEATURED);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((GridPrireVoAdapter) adapter).getSpanSize(position);
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        return recyclerView;
    }
}
