/*
 * Binds single-column rows that always load the square promo image and may show download progress
 * in place of the price.
 */
package se.prirevo.app.list;

import androidx.fragment.app.Fragment;

import se.prirevo.app.R;
import se.prirevo.app.util.ImageLoader;
import se.prirevo.app.model.PrireVoPromo;

public class VerticalPrireVoAdapter extends BasePrireVoAdapter {
    public VerticalPrireVoAdapter(Fragment fragment, PromoClickListener promoClickListener, PrireVoCollection collection) {
        super(fragment, promoClickListener, collection);
        this.layoutResId = R.layout.vertical_smart_face_list_item;
    }

    @Override
    protected void bindPromo(PrireVoViewHolder prireVoViewHolder, int i,
                             PrireVoPromo prireVoPromo) {
        // The square image is used at every position, unlike the wide featured rows of the grid.
        ImageLoader.loadImage(
                fragment,
                prireVoPromo.getPromoSquareUrl(),
                prireVoViewHolder.image,
                prireVoViewHolder.imageProgress);
    }

    @Override
    protected boolean showsDownloadProgress() {
        return true;
    }
}
