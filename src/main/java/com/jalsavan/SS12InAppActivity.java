/*
 * Runs the in-app purchase screen: it fetches the product list and screen texts from the server,
 * then sets up Play billing and shows up to three products with their prices and button images.
 * onCreate starts the product request, and onTaskCompleted hands the product array to IAB. IAB
 * sets up the helper and queries the inventory. The inventory listener fills the slots, registers
 * owned consumables with the server and wires each button to either the purchase flow or a denial
 * report. A registered purchase is stored in mPurchase, consumed once the server answers, and the
 * user is marked pro. The flags ASyncInProgress and aSyncKilled are shared across these callbacks
 * and keep registrations one at a time and drop results that arrive after the screen stops.
 */
package com.jalsavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.iabutil.IabException;
import com.jalsavan.iabutil.IabHelper;
import com.jalsavan.iabutil.IabResult;
import com.jalsavan.iabutil.Inventory;
import com.jalsavan.iabutil.Purchase;
import com.jalsavan.util.Storage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS12InAppActivity extends ActivityJalsaVan implements AsyncApiCallOnTaskCompleted {
    /**
     * Request identifiers given to AsyncApiCall; onTaskCompleted compares the returned identifier
     * against these to pick its branch.
     */
    private final int ASyncGetInAppProducts = 0;
    private final int ASyncRegisterInAppPurchase = 1;
    private final int ASyncDeniedInAppPurchase = 2;
    private final int ASyncNoSubscriptionToRestore = 3;
    private final int ASyncHandlePromoCode = 4;

    /**
     * Maps a Play SKU (the product's idGoogle) to the server's JSON for that product. The setup
     * listener fills it and the inventory listener reads it to find each SKU's slot and image.
     */
    private Map<String, JSONObject> productsMap = new HashMap<>();
    /**
     * Guard so only one purchase registration is in flight. It is set when a registration starts
     * and reset at the end of every onTaskCompleted, whatever the task.
     */
    private boolean ASyncInProgress = false;
    private IabHelper mHelper;
    /**
     * The purchase currently being registered with the server. The register branch of
     * onTaskCompleted consumes it and then clears it.
     */
    private Purchase mPurchase;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds the Picasso targets strongly, because Picasso keeps only weak references to a Target
     * and an unreferenced one could be collected before its bitmap arrives.
     */
    private ArrayList<Target> targetList = new ArrayList<>(3);
    private String priceAtWhich2Disable = "";
    /**
     * Names the screen the back navigation returns to; it is empty unless the intent supplies it.
     */
    private String returnTo = "";
    private boolean isAd=false;
    /**
     * True while the activity is stopped or destroyed, so late async and billing callbacks leave
     * the views alone.
     */
    private boolean aSyncKilled = false;
    private Target target;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale held in LocalStorage, so this screen's resources
        // follow the user's chosen language rather than the device's.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aSyncKilled = false;
        this.setContentView(R.layout.ss12_iab);
        doAfterSetContentView();
        Bundle b = getIntent().getExtras();

        ASyncInProgress = false;
        productsMap = new HashMap<>();

        View topLayout = findViewById(R.id.topLayout);
        // An "ad" extra switches the header: defaultBackButton goes into the other argument
        // position of fixTopLayout, the tag gets an "Ad" suffix, and back navigation later closes
        // the ad.
        if (b != null && b.containsKey("ad")) {
            Tools.fixTopLayout(topLayout, null, defaultBackButton, this.getClass().getSimpleName() + "Ad");
            isAd = true;
        } else {
            Tools.fixTopLayout(topLayout, defaultBackButton, null, this.getClass().getSimpleName());
            isAd = false;
        }

        if (b != null && b.containsKey("returnTo")) {
            returnTo = b.getString("returnTo");
            // getString can return null when the key is present with a null value. Resetting to ""
            // keeps the equals calls in the back handlers from throwing.
            if(returnTo==null) {
                returnTo = "";
            }
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this,"",null);
        TextView restoreSubscriptions = (TextView) findViewById(R.id.restoreSubscriptions);

        // Restore queries owned items synchronously and sends one register request per SKU key.
        // These calls leave mPurchase unchanged, so the register branch of onTaskCompleted only
        // consumes something if a purchase was already pending.
        restoreSubscriptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (mHelper != null) {
                        Inventory stored = mHelper.queryInventory(true, null, null);
                        Iterator itr = stored.getSkuKeys().iterator();
                        while (itr.hasNext()) {
                            String sku = (String) itr.next();
                            Purchase mPurchase = stored.getPurchase(sku);
                            // A SKU key without a purchase object is still reported, with empty
                            // data and signature.
                            if (mPurchase != null) {
                                AsyncApiCall mServerHandler = new AsyncApiCall(ASyncRegisterInAppPurchase, SS12InAppActivity.this, true);
                                mServerHandler.execute(WebApi.registerInAppPurchase(mPurchase.getOriginalJson(), mPurchase.getSignature()));
                            } else {
                                AsyncApiCall mServerHandler = new AsyncApiCall(ASyncRegisterInAppPurchase, SS12InAppActivity.this, true);
                                mServerHandler.execute(WebApi.registerInAppPurchase("", ""));
                            }
                        }
                    }
                } catch (IabException e) {
                    e.printStackTrace();
                }
            }
        });

        Fonts.returnFont(getApplicationContext(), "fonts/roboto_medium.ttf");
        final EditText promoCodeTxt = (EditText) findViewById(R.id.promoCode);
        final ImageView sendPromo = (ImageView) findViewById(R.id.sendPromo);
        sendPromo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tools.hideKeyboard(SS12InAppActivity.this);
                Sounds.buttonClick();
                String promoCode = promoCodeTxt.getText().toString();
                AsyncApiCall mServerHandler = new AsyncApiCall(ASyncHandlePromoCode, SS12InAppActivity.this, false);
                mServerHandler.execute(WebApi.handlePromoCode(promoCode));
            }
        });
        // Go starts disabled; the watcher below turns it on only while the promo field holds at
        // least one character.
        sendPromo.setClickable(false);

        promoCodeTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Swaps the image as well as clickability. For example, typing "A" shows the
                // normal state and allows clicks, and deleting it shows the pushed image and
                // blocks them.
                if (promoCodeTxt.getText().toString().length() > 0) {
                    sendPromo.setImageResource(R.drawable.ss99_button_go_middle_state);
                    sendPromo.setClickable(true);
                } else {
                    sendPromo.setImageResource(R.drawable.ss99_button_go_middle_pushed);
                    sendPromo.setClickable(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // First step of the screen's flow. Its answer arrives in onTaskCompleted under
        // ASyncGetInAppProducts, which then starts billing setup via IAB.
        AsyncApiCall mServerHandler = new AsyncApiCall(ASyncGetInAppProducts, SS12InAppActivity.this, true);
        mServerHandler.execute(WebApi.getInAppProducts());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow is launched with request code 10001. The helper claims its own result
        // and anything else falls through to the superclass.
        L.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            L.debug("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so any callback still pending after disposal sees the screen as gone.
        aSyncKilled = true;

        if (mHelper != null) mHelper.dispose();
        if(targetList != null) {
            targetList.clear();
            targetList = null;
        }
        // Unbinds the layout's drawables and then drops the Picasso targets, so the product images
        // and the activity can be reclaimed.
        Tools.unbindDrawables(findViewById(R.id.ss12_root));

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // onStart and onStop toggle aSyncKilled, so results that arrive while the screen is
        // stopped are ignored instead of updating hidden views.
        aSyncKilled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        aSyncKilled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below ECLAIR the framework does not call onBackPressed for the back key, so the first
        // unrepeated press routes there by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Ad mode always closes the ad. Otherwise returnTo picks the target: "ss4", "ss11" or
        // "ss3" go to their screens, and any other value, including empty, goes to settings.
        if(isAd) {
            Tools.goBackCloseAd(this);
        } else {
            if (returnTo.equals("ss4")) {
                Tools.goBackNewGameActivity(this);
            } else if (returnTo.equals("ss11")) {
                Tools.goBackStatisticsActivity(this);
            } else if (returnTo.equals("ss3")) {
                Tools.goBackGamesActivity(this);
            } else {
                Tools.goBackSettings(this);
            }
        }
    }

    /**
     * Called with the server's productList. Setup is asynchronous, so the SKU list and productsMap
     * are built only after the helper reports success.
     */
    private void IAB(final JSONArray products) {
        final String base64EncodedPublicKey = Tools.stringTransform("", 136);

        // Create the helper, passing it our context and the public key to verify signatures with
        L.debug("Creating IAB helper.");
        // The helper checks purchase signatures against this public key.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                L.debug("Setup finished.");

                // A failed setup leaves the product slots empty, because no inventory query is
                // started.
                if (!result.isSuccess()) {
                    L.debug("Setup NOT successful. Emulator?!?!");
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;


                // We are now ready to start querying the product inventory.
                L.debug("Setup successful. Querying inventory.");
                // Each product contributes its idGoogle as a SKU to query. A product whose JSON
                // lacks that field is logged and skipped, so it never appears in the inventory
                // result.
                ArrayList<String> moreSkus = new ArrayList<String>();
                for (int i = 0; i < products.length(); i++) {
                    try {
                        JSONObject iProduct = products.getJSONObject(i);
                        String idGoogle = iProduct.getString("idGoogle");
                        moreSkus.add(idGoogle);
                        productsMap.put(idGoogle, iProduct);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The query includes SKU details, and the result goes to mGotInventoryListener.
                mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Gets the owned purchases and price details for the queried SKUs and builds the visible
        // slots from them. It returns early if the helper is gone, the screen is stopped, or the
        // query failed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            L.debug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null || aSyncKilled) return;

            // Is it a failure?
            if (result.isFailure()) {
                L.debug("Failed to query inventory: " + result);
                return;
            }


            Set s = inventory.getSkuKeys();
            if (s != null && s.size() != 0) {

                RelativeLayout a = (RelativeLayout) findViewById(R.id.iab1);
                RelativeLayout b = (RelativeLayout) findViewById(R.id.iab2);
                RelativeLayout c = (RelativeLayout) findViewById(R.id.iab3);

                RelativeLayout o = null;
                List<String> imagesInUse = new ArrayList<>();
                // Clears the helper's in-progress marker before the loop, because the click
                // handlers and registrations below start further helper operations.
                mHelper.flagEndAsync();
                Iterator<String> itr = s.iterator();
                while (itr.hasNext()) {
                    final String sku = itr.next();
                    JSONObject iProduct = productsMap.get(sku);
                    try {
                        final int slot = iProduct.getInt("");
                        // Strips backslashes left from JSON escaping, so "img\/a.png" becomes
                        // "img/a.png" before it is used as a path or download address.
                        final String linkButtonImg = iProduct.getString("linkButtonImg").replace("\\", "");
                        // Slot values 1, 2 and 3 choose the layouts iab1, iab2 and iab3. The
                        // picture and price views are then looked up inside the chosen layout.
                        if (slot == 1) o = a;
                        if (slot == 2) o = b;
                        if (slot == 3) o = c;
                        final ImageView iabPic = (ImageView) o.findViewById(R.id.iabPic);
                        final TextView iabText2 = (TextView) o.findViewById(R.id.iabText2);

                        final String filename = Storage.getFileNameFromPath(linkButtonImg);
                        // Every filename shown in this pass is collected, and the list is handed
                        // to Storage.deleteFilesExcept after the loop.
                        imagesInUse.add(filename);
                        L.debug("filename:" + filename);
                        if (filename.length() > 0) {
                            File file = Storage.retrieveFileFromInternalStorage(getApplicationContext(), filename);
                            // A stored copy is loaded straight from the file. Otherwise the image
                            // is downloaded, shown on the UI thread, and saved under the same
                            // name, so the next visit takes the file branch.
                            if (file != null) {
                                L.debug("load from storage:" + filename);
                                Picasso.get().load(file).into(iabPic);
                            } else {
                                L.debug("save to storage via picasso target:" + filename);
                                target= new Target() {
                                    @Override
                                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        L.debug("onBitmapLoaded:" + slot);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iabPic.setImageBitmap(bitmap);
                                                iabPic.invalidate();
                                            }
                                        });
                                        Storage.saveImageToInternalStorage(getApplicationContext(), bitmap, filename);
                                    }

                                    @Override
                                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                };
                                SS12InAppActivity.this.targetList.add(target);
                                Picasso.get().load(linkButtonImg).into(target);
                            }
                        }

                        // The price text comes from Play's SKU details, not from the server JSON,
                        // so it shows the store's localized price.
                        iabText2.setText(inventory.getSkuDetails(sku).getPrice());
                        final String priceMicros = inventory.getSkuDetails(sku).getPriceMicros();
                        iabPic.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {


                                // If the SKU's price in micros contains the server's
                                // priceAtWhich2Disable text, the purchase is refused. For example,
                                // micros "990000" with "990000" gives indexOf 0 and takes the
                                // denial branch, while "1990000" with "2990000" gives -1 and
                                // starts the purchase.
                                if (priceMicros.indexOf(priceAtWhich2Disable) == -1 && mHelper != null) {
                                    mHelper.flagEndAsync();
                                    // Clears any stale async marker first, so the helper does not
                                    // refuse to start the flow. Request code 10001 is the one
                                    // onActivityResult passes back to the helper.
                                    mHelper.launchPurchaseFlow(SS12InAppActivity.this, sku, 10001, mPurchaseFinishedListener, IabHelper.generatePayload(sku));
                                } else {

                                    TelephonyManager mTelephonyMgr = (TelephonyManager) SS12InAppActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                                    String deviceInfo = "";
                                    if (mTelephonyMgr != null) {
                                        // Reports the network and SIM country codes, for example
                                        // "de/at". The separator is always added, so "unknown" is
                                        // set only when no TelephonyManager is available.
                                        deviceInfo = mTelephonyMgr.getNetworkCountryIso() + "/" + mTelephonyMgr.getSimCountryIso();
                                    }
                                    if (deviceInfo.length() <= 0) deviceInfo = "unknown";

                                    AsyncApiCall mServerHandler = new AsyncApiCall(ASyncDeniedInAppPurchase, SS12InAppActivity.this, true);
                                    mServerHandler.execute(WebApi.deniedInAppPurchase(sku, deviceInfo));

                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Purchase mPurchase = inventory.getPurchase(sku);

                    if (inventory.hasPurchase(sku)) {
                        L.toast(getApplicationContext(), "" + sku);
                    }

                    // An owned item that is not a subscription and whose payload verifies gets
                    // registered, and later consumed by onTaskCompleted. Once one registration
                    // starts, ASyncInProgress is true, so any other owned items in the same pass
                    // are only logged.
                    if (mPurchase != null && !mPurchase.getItemType().equals("subs") && IabHelper.verifyDeveloperPayload(mPurchase) && !ASyncInProgress) {
                        SS12InAppActivity.this.mPurchase = mPurchase;
                        SS12InAppActivity.this.ASyncInProgress = true;
                        AsyncApiCall mServerHandler = new AsyncApiCall(ASyncRegisterInAppPurchase, SS12InAppActivity.this, true);
                        mServerHandler.execute(WebApi.registerInAppPurchase(SS12InAppActivity.this.mPurchase.getOriginalJson(), SS12InAppActivity.this.mPurchase.getSignature()));
                    } else if (mPurchase != null) {
                        L.debug("cant consume " + sku);
                    }
                }
               // Runs after every SKU is handled, so imagesInUse holds the complete set of
               // filenames for this inventory.
               Storage.deleteFilesExcept(getApplicationContext(), imagesInUse);

                L.debug("Query inventory was successful.");

            }
        }
    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the result of launchPurchaseFlow. A verified purchase becomes mPurchase and is
        // sent for registration unless another registration is running, in which case it is only
        // logged.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            L.debug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (purchase != null && IabHelper.verifyDeveloperPayload(purchase) && !ASyncInProgress) {
                L.debug("Register with the server " + purchase.getSku());

                SS12InAppActivity.this.mPurchase = purchase;
                SS12InAppActivity.this.ASyncInProgress = true;
                AsyncApiCall mServerHandler = new AsyncApiCall(ASyncRegisterInAppPurchase, SS12InAppActivity.this, true);
                mServerHandler.execute(WebApi.registerInAppPurchase(SS12InAppActivity.this.mPurchase.getOriginalJson(), SS12InAppActivity.this.mPurchase.getSignature()));
            } else if (purchase != null) {
                L.debug("cant register " + purchase.getSku());
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reached after consumeAsync in the register branch. It only logs the outcome, because the
        // pro status and UI were already updated when the server confirmed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            L.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                L.debug("Consumption successful. Provisioning.");
                L.debug("data:" + purchase.getOriginalJson());
                L.debug("signature:" + purchase.getSignature());
            } else {
                L.debug("Error while consuming: " + result);
            }
            L.debug("End consumption flow.");
        }
    };

    /**
     * Handles every AsyncApiCall result. When validateJSON yields null or the screen is stopped,
     * no branch runs, but ASyncInProgress is still reset at the end so a later purchase can
     * register.
     */
    @Override
    public void onTaskCompleted(int tasCompletedIdentifier, String result) {
        JSONObject jsonResult = WebInterface.validateJSON(this, result);
        L.debug("jsonResult:" + jsonResult);
        if (jsonResult != null && !aSyncKilled) {
            if (tasCompletedIdentifier == ASyncGetInAppProducts) {
                String longDescription = jsonResult.optString("longDescription", "");
                String noProGamesLeft = jsonResult.optString("noProGamesLeft", "");
                String additionalInfo = jsonResult.optString("additionalInfo", "");
                priceAtWhich2Disable = jsonResult.optString("priceAtWhich2Disable");
                jsonResult.optBoolean("hideThePros", false);
                TextView longDescriptionTxt = (TextView) findViewById(R.id.longDescription);
                TextView noProGamesLeftTxt = (TextView) findViewById(R.id.noProGamesLeft);
                TextView additionalInfoTxt = (TextView) findViewById(R.id.additionalInfo);

                // The server text carries escape sequences as literal characters. Literal
                // "\bullet" markers are removed, and each literal backslash-n becomes a real line
                // break, so "a\nb" shows on two lines.
                longDescription = longDescription.replace("\\bullet", "");
                longDescription = longDescription.replace("\\n", "\n");
                longDescriptionTxt.setText(longDescription);
                noProGamesLeftTxt.setText(noProGamesLeft);
                additionalInfoTxt.setText(additionalInfo);

                JSONArray products = jsonResult.optJSONArray("productList");
                // Billing setup starts only when the server sends a product list. Without one the
                // slots stay empty and mHelper stays null.
                if (products != null) {
                    IAB(products);
                }

            } else if (tasCompletedIdentifier == ASyncRegisterInAppPurchase) {
                // Only a purchase set by the inventory or purchase listener is consumed here.
                // Restore-button registrations leave mPurchase alone, so they change nothing on
                // screen.
                if (mPurchase != null) {
                    L.debug("Consuming it. " + mPurchase.getSku());
                    mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);

                    AppEventsLogger logger = AppEventsLogger.newLogger(SS12InAppActivity.this);
                    // Dots in the SKU become underscores in the event name, so "pro.pack" is
                    // logged as "prod_pro_pack".
                    logger.logEvent("prod_" + mPurchase.getSku().replace(".", "_"));
                    JSONObject params = new JSONObject();

                    try {
                        params.put("product_id", mPurchase.getSku());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // Marks the user as pro and shows the server's remaining-games count, "0" if
                    // it is missing. Clearing mPurchase afterwards stops a second response from
                    // consuming the same purchase again.
                    LocalStorage.setIsProUser(1);
                    String noProGamesLeft = jsonResult.optString("noProGamesLeft", "0");
                    TextView noProGamesLeftTxt = (TextView) findViewById(R.id.noProGamesLeft);
                    noProGamesLeftTxt.setText(noProGamesLeft);
                    View topLayout = findViewById(R.id.topLayout);
                    ImageView logo = (ImageView) topLayout.findViewById(R.id.logo);
                    logo.setImageResource(R.drawable.ss99_logo_small_pro);
                    mPurchase = null;
                }

            } else if (tasCompletedIdentifier == ASyncDeniedInAppPurchase) {
            } else if (tasCompletedIdentifier == ASyncHandlePromoCode) {
                // Clears the promo field after the server answers, which through the watcher also
                // disables the Go button again.
                EditText promoCode = (EditText) findViewById(R.id.promoCode);
                promoCode.setText("");
            }
        }
        ASyncInProgress = false;
    }

    @Override
    public void onTaskCompleted(int tasCompletedIdentifier, Bundle bundle, String result) {
    }


    /**
     * Header back button that plays a click and then follows the same routing as onBackPressed.
     */
    final View.OnClickListener defaultBackButton = new View.OnClickListener() {
        public void onClick(View v) {
            Sounds.buttonClick();
            if (isAd) {
                Tools.goBackCloseAd(SS12InAppActivity.this);
            } else {
                if (returnTo.equals("ss4")) {
                    Tools.goBackNewGameActivity(SS12InAppActivity.this);
                } else if (returnTo.equals("ss11")) {
                    Tools.goBackStatisticsActivity(SS12InAppActivity.this);
                } else if (returnTo.equals("ss3")) {
                    Tools.goBackGamesActivity(SS12InAppActivity.this);
                } else {
                    Tools.goBackSettings(SS12InAppActivity.this);
                }
            }
        }
    };
}
