/*
 * Stand-in for com.jalsavan.iabutil.SkuDetails (In-app Billing v3 helper: a product's details as
 * the Play store lists them; no Play store here). Made only by the stand-in IabHelper, with the
 * price from its own price list. The app calls getPrice() (shown) and getPriceMicros(), which it
 * reads as a String (SS12InAppActivity compares it with the server's priceAtWhich2Disable).
 */
package com.jalsavan.iabutil;

public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;
    private final long priceMicros;

    SkuDetails(String itemType, String sku, String price, long priceMicros) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
    }

    /** The formatted price, e.g. "€1.99". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit, as text, e.g. "1990000". */
    public String getPriceMicros() {
        return String.valueOf(priceMicros);
    }

    @Override
    public String toString() {
        return "SkuDetails(" + itemType + "):" + sku + " " + price + " (" + priceMicros + " micros)";
    }
}
