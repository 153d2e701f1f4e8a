/*
 * Lays out every third promo, and a lone trailing one, across both grid columns with a wide image,
 * and all others as square half-width cells.
 */
package se.prirevo.app.list;

import androidx.fragment.app.Fragment;

import se.prirevo.app.R;
import se.prirevo.app.util.ImageLoader;
import se.prirevo.app.model.PrireVoPromo;
import se.prirevo.app.view.AspectRatioImageView;

public class GridPrireVoAdapter extends BasePrireVoAdapter {
    public GridPrireVoAdapter(Fragment fragment, PromoClickListener promoClickListener, PrireVoCollection type) {
        super(fragment, promoClickListener, type);
        this.layoutResId = R.layout.grid_smart_face_list_item;
    }

    public int getSpanSize(int position) {
        // Two spans fill a whole row in the two-column grid.
        return isFeaturedPosition(position) ? 2 : 1;
    }

    @Override
    protected boolean showsDownloadProgress() {
        return false;
    }

    @Override
    protected void bindPromo(PrireVoViewHolder prireVoViewHolder, int i,
                             PrireVoPromo prireVoPromo) {
        if(isFeaturedPosition(i)) {
            ((AspectRatioImageView) prireVoViewHolder.image).setAspectRatio(0.624F, true);
            ImageLoader.loadImage(fragment, prireVoPromo.getPromoWideUrl(), prireVoViewHolder.image, prireVoViewHolder.imageProgress);
        } else {
            ((AspectRatioImageView) prireVoViewHolder.image).setAspectRatio(1.0F, true);
            ImageLoader.loadImage(fragment, prireVoPromo.getPromoSquareUrl(), prireVoViewHolder.image, prireVoViewHolder.imageProgress);
        }
    }

    private boolean isFeaturedPosition(int position) {
        // Example with five items: 0 and 3 are featured by the modulo, 1 and 2 share a row, and 4
        // is last with (4-1)%3 == 0, so it widens instead of sitting alone in half a row.
        return position % 3 == 0 || (position == getItemCount() - 1 && (position - 1) % 3 == 0);
    }
}
