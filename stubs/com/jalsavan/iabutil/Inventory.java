/*
 * Stand-in for com.jalsavan.iabutil.Inventory (In-app Billing v3 helper: the products queried and
 * the purchases owned; no Play store here). Filled only by the stand-in IabHelper.queryInventory.
 * The app calls getSkuKeys() (the skus whose details were queried, in request order),
 * getSkuDetails(sku), getPurchase(sku) and hasPurchase(sku).
 */
package com.jalsavan.iabutil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
    private final Set<String> skuKeys = new LinkedHashSet<>();
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    Inventory() {
    }

    /** The skus the query was about (those with details), in the order asked. */
    public Set<String> getSkuKeys() {
        return Collections.unmodifiableSet(skuKeys);
    }

    /** The details of a queried sku, or null. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The owned purchase of that sku, or null. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        skuKeys.add(sku);
        skuMap.put(sku, details);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
