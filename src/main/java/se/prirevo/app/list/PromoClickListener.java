package se.prirevo.app.list;

import se.prirevo.app.model.PrireVoPromo;

/**
 * The promo may be null. BasePrireVoListFragment ignores a null promo.
 */
public interface PromoClickListener {
    void onPromoClick(PrireVoPromo prireVoPromo);
}
