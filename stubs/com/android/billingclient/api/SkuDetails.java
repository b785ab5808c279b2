// Stand-in for Play Billing Library 3.x: SkuDetails, filled from catalogue.properties.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String price;
    private final String title;

    /**
     * The library parses SkuDetails from the product JSON string; this stub takes each field
     * directly instead.
     */
    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode, String price, String title) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, with currency sign. */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", price=" + price + ", priceAmountMicros=" + priceAmountMicros
                + ", priceCurrencyCode=" + priceCurrencyCode + ", title=" + title + "}";
    }
}
