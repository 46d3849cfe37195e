/*
 * Stand-in for com.jalsavan.iabutil.Purchase (In-app Billing v3 helper: an order as the Play
 * store reports it; no Play store here). Only the stand-in IabHelper makes one (the constructor is
 * package-private), and it does so only for a purchase a test armed with
 * IabHelper.allowNextPurchaseForTest(sku). The app calls getSku(), getOriginalJson(),
 * getSignature(), getItemType() ("inapp" or "subs") and, through IabHelper.verifyDeveloperPayload,
 * getDeveloperPayload().
 */
package com.jalsavan.iabutil;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    Purchase(String itemType, String sku, String token, String developerPayload, String originalJson,
            String signature) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** {"productId":sku,"purchaseToken":token,"developerPayload":payload} */
    public String getOriginalJson() {
        return originalJson;
    }

    /** Not an RSA signature: the stand-in's own mark over the JSON (see IabHelper.sign). */
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
