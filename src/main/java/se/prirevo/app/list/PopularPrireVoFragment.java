/*
 * Shows the popular collection in the same two-column grid as the featured screen, with span sizes
 * from GridPrireVoAdapter so featured positions fill a row.
 */
package se.prirevo.app.list;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import se.prirevo.app.R;

public class PopularPrireVoFragment extends BasePrireVoListFragment {
    public static PopularPrireVoFragment newInstance(ListTopListener listTopListener) {
        PopularPrireVoFragment fragment = new PopularPrireVoFragment();
        fragment.setListTopListener(listTopListener);
        return fragment;
    }

    @Override
    protected RecyclerView createRecyclerView(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.smart_face_recycler_view);
        // Created before the span lookup, which casts and reads this field on each position.
        adapter = new GridPrireVoAdapter(this, this, BasePrireVoAdapter.PrireVoCollection.POPULAR);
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
