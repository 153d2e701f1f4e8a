/*
 * An immutable value that pairs a store SKU with its credit amount and price string;
 * CreditsManager builds one per priced SKU and Purchase chooses among them.
 */
package se.prirevo.app.iab;

/**
 * One credit pack of the store: its SKU, the credits the server adds for it and the store's
 * formatted price.
 */
public class Product {
    private final String sku;
    private final int credits;
    private final String price;

    public Product(String sku, int credits, String price) {
        this.sku = sku;
        this.credits = credits;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public int getCredits() {
        return credits;
    }

    public String getPrice() {
        return price;
    }
}
