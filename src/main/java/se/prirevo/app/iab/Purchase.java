/*
 * Holds the purchasable packs and picks the one that covers a needed number of credits.
 */
package se.prirevo.app.iab;

import java.util.List;

/**
 * The credit packs that can be bought, in the server's order.
 */
public class Purchase {
    private final List<Product> products;

    public Purchase(List<Product> products) {
        this.products = products;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * The smallest pack that gives at least the given credits, or null when none does.
     */
    public Product getProductForCredits(int credits) {
        Product best = null;
        for (Product product : products) {
            // Ties keep the earlier pack: with packs of 50, 100 and 500 credits, asking for 80
            // gives the 100 pack, and asking for 600 gives null.
            if (product.getCredits() >= credits && (best == null || product.getCredits() < best.getCredits())) {
                best = product;
            }
        }
        return best;
    }
}
