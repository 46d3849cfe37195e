/*
 * Stand-in for com.jalsavan.iabutil.IabHelper, the app's copy of the In-app Billing v3 helper
 * that talks to the Google Play store (not present here: no Play services, no store account).
 * Written from the app's calls (WebInterface "internal://buyProd", SS12InAppActivity,
 * SS3GamesUpdatedActivity.onActivityResult).
 *
 * It answers UNPAID:
 *  - startSetup succeeds;
 *  - queryInventory / queryInventoryAsync return SkuDetails for the requested skus, priced from
 *    this stand-in's own PRICE_LIST (DEFAULT_PRICE_MICROS, i.e. "€1.99", for a sku it does not
 *    list), and no purchases owned;
 *  - launchPurchaseFlow answers at once with a failure (-1005, no billing here) and a null Purchase.
 * Only a test's own call can make one purchase go through: allowNextPurchaseForTest(sku) arms the
 * very next launchPurchaseFlow call; if that call is for the same sku it succeeds with a Purchase
 * ({"productId":sku,"purchaseToken":...,"developerPayload":payload} and a stand-in signature),
 * which is then owned (queryInventory lists it, for restore) until consumeAsync consumes it.
 * No key, system property, setting or start-up path does this; the public key is not used.
 *
 * Every listener is called on the calling thread before the call returns, so there is never an
 * operation left in progress (flagEndAsync has nothing to end) and no Activity is started
 * (handleActivityResult has nothing to handle and answers false).
 */
package com.jalsavan.iabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    // ----- listeners (as the app's anonymous classes implement them) -----

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // ----- response codes (Play store's positive ones, the helper's negative ones) -----

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    static final int IABHELPER_DISPOSED = -1011;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    // ----- the stand-in "store": its price list, and what has been bought (process-wide) -----

    /** The stand-in's own price list: sku -> price in micros. Skus it does not list cost DEFAULT_PRICE_MICROS. */
    private static final Map<String, Long> PRICE_LIST = Collections.unmodifiableMap(new HashMap<String, Long>());
    private static final long DEFAULT_PRICE_MICROS = 1990000L;
    private static final String CURRENCY_SYMBOL = "\u20AC";

    private static final Object STORE_LOCK = new Object();
    /** Purchases owned (bought and not yet consumed), by sku. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    /** The sku armed by allowNextPurchaseForTest for the next launchPurchaseFlow, or null. */
    private static String armedSku;

    /** For the developer payload: the application context and this installation's id. */
    private static Context appContext;
    private static String installId;
    private static final String PREFS = "iabutil_standin";
    private static final String PREFS_INSTALL_ID = "install_id";

    private boolean debugLog = false;
    private boolean disposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
        // base64PublicKey: there is no store signature to verify against it here.
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            synchronized (IabHelper.class) {
                appContext = app != null ? app : ctx;
            }
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) {
            logDebug("startSetup after dispose: ignored.");
            return;
        }
        logDebug("Setup successful (billing stand-in).");
        if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * The skus' details (from the stand-in's price list) and the purchases owned. With
     * moreItemSkus null (a restore) the details are those of the owned skus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        if (disposed) throw new IabException(IABHELPER_DISPOSED, "IabHelper was disposed of.");
        Inventory inv = new Inventory();
        List<String> ownedSkus;
        synchronized (STORE_LOCK) {
            for (Purchase p : OWNED.values()) inv.addPurchase(p);
            ownedSkus = new ArrayList<>(OWNED.keySet());
        }
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    if (sku != null) inv.addSkuDetails(sku, details(ITEM_TYPE_INAPP, sku));
                }
            } else {
                for (String sku : ownedSkus) inv.addSkuDetails(sku, details(ITEM_TYPE_INAPP, sku));
            }
            if (moreSubsSkus != null) {
                for (String sku : moreSubsSkus) {
                    if (sku != null) inv.addSkuDetails(sku, details(ITEM_TYPE_SUBS, sku));
                }
            }
        }
        logDebug("Inventory: " + inv.getSkuKeys() + ", owned " + ownedSkus);
        return inv;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        if (disposed) {
            logDebug("queryInventoryAsync after dispose: ignored.");
            return;
        }
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inv = null;
        try {
            inv = queryInventory(querySkuDetails, moreSkus, null);
        } catch (IabException e) {
            result = e.getResult();
        }
        if (listener != null) listener.onQueryInventoryFinished(result, inv);
    }

    /** Nothing is ever left in progress: every operation answers before it returns. */
    public void flagEndAsync() {
    }

    /**
     * No store here: answers at once with a failure and no Purchase, unless the test armed this
     * very call for this sku (allowNextPurchaseForTest).
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        if (disposed) {
            logDebug("launchPurchaseFlow after dispose: ignored.");
            return;
        }
        IabResult result;
        Purchase purchase = null;
        synchronized (STORE_LOCK) {
            String armed = armedSku;
            armedSku = null; // the arming covers exactly one call
            if (armed == null || sku == null || !armed.equals(sku)) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made: no billing service here.");
            } else if (OWNED.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item");
            } else {
                purchase = newPurchase(sku, extraData);
                OWNED.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        logDebug("Purchase flow for " + sku + ": " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
    }

    /** Consumes an owned purchase (it is no longer owned afterwards). */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (disposed) {
            logDebug("consumeAsync after dispose: ignored.");
            return;
        }
        IabResult result;
        if (purchase == null) {
            result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "No purchase to consume.");
        } else if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            result = new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        } else {
            synchronized (STORE_LOCK) {
                Purchase owned = OWNED.get(purchase.getSku());
                if (owned != null && owned.getToken().equals(purchase.getToken())) {
                    OWNED.remove(purchase.getSku());
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                            "Error consuming sku " + purchase.getSku());
                }
            }
        }
        logDebug("Consume: " + result);
        if (listener != null) listener.onConsumeFinished(purchase, result);
    }

    /** No purchase Activity is ever started, so there is no result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
    }

    // ----- developer payload -----

    /**
     * The payload for a purchase of {@code sku}: a SHA-256 of the sku, the app's package name and
     * this installation's id (kept in the stand-in's own preferences), the same each time.
     */
    public static String generatePayload(String sku) {
        String pkg;
        synchronized (IabHelper.class) {
            pkg = appContext != null ? appContext.getPackageName() : "";
        }
        return sha256Hex("payload|" + pkg + "|" + installId() + "|" + (sku == null ? "" : sku));
    }

    /** True only when the purchase carries the payload generatePayload gives for its sku. */
    public static boolean verifyDeveloperPayload(Purchase p) {
        if (p == null || p.getSku() == null || p.getDeveloperPayload() == null) return false;
        return p.getDeveloperPayload().equals(generatePayload(p.getSku()));
    }

    private static synchronized String installId() {
        if (installId != null) return installId;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_INSTALL_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_INSTALL_ID, id).commit();
            }
            installId = id;
        } else {
            // no helper made yet: an id for this process only
            installId = UUID.randomUUID().toString();
        }
        return installId;
    }

    // ----- test hooks (only a test's own call makes a purchase go through) -----

    /**
     * Arms exactly the next launchPurchaseFlow call: if it is for {@code sku} it succeeds (the
     * purchase is then owned until consumed); a call for another sku fails and the arming is spent.
     */
    public static void allowNextPurchaseForTest(String sku) {
        synchronized (STORE_LOCK) {
            armedSku = sku;
        }
    }

    /** Forgets the arming and every owned purchase (a fresh store for the next test). */
    public static void resetForTest() {
        synchronized (STORE_LOCK) {
            armedSku = null;
            OWNED.clear();
        }
    }

    // ----- helpers -----

    private static SkuDetails details(String itemType, String sku) {
        Long listed = PRICE_LIST.get(sku);
        long micros = listed != null ? listed : DEFAULT_PRICE_MICROS;
        String price = CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", micros / 1000000.0);
        return new SkuDetails(itemType, sku, price, micros);
    }

    private static Purchase newPurchase(String sku, String payload) {
        String token = "standin." + UUID.randomUUID();
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("purchaseToken", token);
            o.put("developerPayload", payload == null ? "" : payload);
            json = o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(ITEM_TYPE_INAPP, sku, token, payload == null ? "" : payload, json, sign(json));
    }

    /** The stand-in's mark over the purchase JSON (Base64 of its SHA-256); not an RSA signature. */
    private static String sign(String json) {
        return Base64.encodeToString(sha256("iabutil-standin|" + json), Base64.NO_WRAP);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(s)) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case 1: return "1:User Canceled";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 6: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            case IABHELPER_DISPOSED: return "-1011:Helper disposed";
            default: return code + ":Unknown";
        }
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
