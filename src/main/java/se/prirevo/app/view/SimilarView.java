/*
 * Shows up to three promos related to a given one. showSimilar asks RequestManager for the ids of
 * related promos and resolves each id to a promo through RequestManager. bindItems then fills the
 * fixed slots in order with an image, a name and a click that opens the detail screen. A request
 * error hides the whole view.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.util.ImageLoader;
import se.prirevo.app.list.detail.PrireVoDetailFragment;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.network.RequestManager;
import se.prirevo.app.network.ServerHelper;
import se.prirevo.app.network.StringListCallback;

public class SimilarView extends LinearLayout {

    public SimilarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(getContext(), R.layout.similar_layout_view, this);
    }

    public void showSimilar(final Fragment fragment, final PrireVoPromo promo) {
        RequestManager.getInstance().fetchRelatedPromos(getContext(), promo, new StringListCallback() {
            @Override
            public void onSuccess(final List<String> data) {
                List<PrireVoPromo> promos = new ArrayList<>();
                for (String promoId : data) {
                    // Results keep the order of the returned ids, and that order decides which
                    // slot each promo fills.
                    promos.add(RequestManager.getInstance().getPromo(promoId));
                }

                bindItems(fragment, promos);
            }

            @Override
            public void onError(ServerHelper.RequestErrorResult errorResult) {
                // With no results to show, the entire section is removed from layout rather than
                // left empty.
                setVisibility(View.GONE);
            }
        }, true);
    }

    private void bindItems(final Fragment fragment, final List<PrireVoPromo> promos) {
        // The three slots come from similar_layout_view, which the constructor inflated into this
        // view.
        List<View> prireVoViews = new ArrayList<>(3);
        prireVoViews.add(findViewById(R.id.similar_option_1));
        prireVoViews.add(findViewById(R.id.similar_option_2));
        prireVoViews.add(findViewById(R.id.similar_option_3));

        int menuItemsCount = promos.size();
        // Only min(3, results) slots are bound; with 2 promos, slots 1 and 2 are filled and slot 3
        // keeps whatever visibility the layout gave it.
        for(int i = 0; i < prireVoViews.size() && i < menuItemsCount; i++) {
            bindItem(fragment, prireVoViews.get(i), promos.get(i));
        }
    }

    private void bindItem(final Fragment fragment, final View root, final PrireVoPromo promo) {
        ImageView imageView = root.findViewById(R.id.similar_smart_face_list_item_image);
        TextView textView = root.findViewById(R.id.similar_smart_face_list_item_name);

        View container = root.findViewById(R.id.similar_smart_face_list_item_container);
        ProgressBar progressBar = root.findViewById(R.id.similar_smart_face_list_item_progress_bar);
        // The click casts the context to MainActivity, so this view must live in that activity. It
        // opens the detail fragment for this promo's id.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getContext()).showFragment("detailFragment", promo.getId(), PrireVoDetailFragment.createArguments(promo.getId()), true);
            }
        });

        // The image load is tied to the fragment, and the progress bar is passed along with the
        // image view.
        ImageLoader.loadImage(fragment, promo.getPromoSquareUrl(), imageView, progressBar);

        textView.setText(promo.getName());
        // A slot is made visible only once it has data, so unfilled slots are never shown as
        // visible here.
        root.setVisibility(View.VISIBLE);
    }
}
