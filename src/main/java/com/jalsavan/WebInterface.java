/*
 * Fetches text from the backend over HTTP and turns API responses into JSON objects, reacting to
 * flags inside them. getUrl does the request on a worker thread and joins it, so callers still
 * block until the body arrives. executeWeb builds on getUrl by decrypting the reply and parsing
 * it. validateJSON reads message, review-box and success flags, showing toasts or a dialog whose
 * yes button can start an API call, a deep link, an in-app purchase flow or a browser view. The
 * purchase flow's nested callbacks share the billing helper held in the static mHelper field.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.jalsavan.iabutil.IabHelper;
import com.jalsavan.iabutil.IabResult;
import com.jalsavan.iabutil.Inventory;
import com.jalsavan.iabutil.Purchase;
import com.jalsavan.util.ApiCrypter;
import com.jalsavan.util.CustomAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInterface {
	
	public static IabHelper mHelper;
	
	/**
	 * Checks the internet connection by loading a test page that should contain "1".
	 */
	public static boolean hasInternetConnection()
	{
		// getUrl returns an empty string on any failure, so a network error gives false rather
		// than an exception; only a body reading exactly "1", with lines joined without
		// separators, counts as connected.
		if(getUrl(WebApi.baseUrl() + "checkinternet.html").equals("1"))
		{
			L.debug("TriviaApp", "Internet Connection Working!");
			return true;
		}
		else
		{
			L.debug("TriviaApp", "No Internet Connection!");
			return false;
		}
	}
	
	/**
	 * Checks the internet connection on the calling thread, with connect and read timeouts.
	 */
	public static boolean hasInternetConnectionASync()
	{
		// Runs on the calling thread; the 3 s connect and 10 s read timeouts bound how long the
		// caller waits, and any exception, including a timeout or an error status raised by
		// getInputStream, returns false.
		HttpURLConnection urlConnection;
	    String result;
	    try{
	      URL url = new URL(WebApi.baseUrl() + "checkinternet.html");
	      urlConnection = (HttpURLConnection) url.openConnection();
	      urlConnection.setConnectTimeout(3000);
	      urlConnection.setReadTimeout(10000); 
	      InputStream in = urlConnection.getInputStream();
	      result = readStream(in);
	      urlConnection.disconnect();
		}catch(Exception e){
		      L.debug("TriviaApp", "No or bad Internet Connection!");
		      return false;
		 }
	    // readStream gives an empty string after a read error, so that case also ends in false
	    // here.
	    if(result.equals("1"))
	    {
			L.debug("TriviaApp", "Internet Connection Working!");
			return true;
		}
		else
		{
			L.debug("TriviaApp", "No Internet Connection!");
			return false;
		}
	}
	
	/**
	 * Joins lines without separators, so "a\nb" becomes "ab"; on an IOException the partial text
	 * is dropped and an empty string is returned.
	 */
	private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            String line = "";
            String content = "";
            r = new BufferedReader(new InputStreamReader(is));
            while ((line = r.readLine()) != null) {
                content = content + line;
            }
            // only a completely read stream is kept
            sb.append(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the wrapped input stream.
                if (r != null)
                    r.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

	/**
	 * Blocking despite the worker thread: join waits for it, so network I/O happens off the
	 * calling thread while the caller still gets the body as a return value; any failure yields an
	 * empty string, and lines are joined without separators.
	 */
	public static String getUrl(final String url) {
        L.debug("TriviaApp", url);
        final StringBuilder stringBuilder = new StringBuilder();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                BufferedReader r = null;

                try {
                    is = (InputStream) new URL(url).getContent();

                    String line = "";

                    r = new BufferedReader(new InputStreamReader(is));
                    // The first line is read before the loop so content stays null for an empty
                    // body; the null check then leaves the builder empty instead of appending
                    // "null".
                    String content = r.readLine();
                    while ((line = r.readLine()) != null) {
                        content = content + line;
                    }
                    if (content != null) stringBuilder.append(content);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (r != null) {
                        try {
                            r.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();

        try {
			// join makes the worker's append visible to this thread; if the wait is interrupted,
			// the method goes on at once and may return an empty string while the worker is still
			// running.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        String result = stringBuilder.toString();
        L.debug("TriviaApp", result);

        return result;
	}
	
	/**
	 * The request URL is wrapped by WebApi.encryptedUrl and the reply is decrypted with ApiCrypter
	 * and decoded as UTF-8; if decryption throws, resp keeps the raw reply and parsing is tried on
	 * that.
	 */
	public static JSONObject executeWeb(String baseUrl) {
		String resp = getUrl(WebApi.encryptedUrl(baseUrl));
		
		try
		{
			resp = new String(new ApiCrypter().decrypt(resp), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		JSONObject object = null;
		try {
			// An unparseable reply, including an empty one from a failed request, becomes an empty
			// object, so callers can use opt methods without a JSONException.
			object = new JSONObject(resp.trim());
		} catch (JSONException e) {
			try { object = new JSONObject("{}"); } catch (JSONException e1) { e1.printStackTrace(); }
		}
		
		return object;
	}
	
	/**
	 * json must not be null, since isEmpty is called on it; unparseable text returns null after an
	 * error toast, otherwise the result is a fresh object parsed by makeJSON after the message,
	 * review and success checks have run.
	 */
	public static JSONObject validateJSON(final Context applicationContext, final String json) {
		L.debug("validate json");
		JSONObject object = null;
		
		if (!json.isEmpty()) {
			boolean toastMsgShown = false;
			String trimJsonInitial = json;
			
			try {
				object = new JSONObject(json);
				// A shown message sets toastMsgShown, which later stops catchJSONException from
				// adding the generic backend error toast on top of it.
				if(object.optInt("showMsgBox", 0) == 1)
				{
			        String msg = object.optString("msg", "");
			        if(!msg.isEmpty())
			        {
			        	Tools.toast(applicationContext, msg);
			        	toastMsgShown = true;
			        	L.debug("validate json 2");
			        }
				}
			} catch (JSONException e) {
				catchJSONException(applicationContext, json, toastMsgShown);
				return null;
			}
			
			// The context is cast to Activity for isFinishing and the purchase flow, and to
			// AsyncApiCallOnTaskCompleted for the API-call action, so callers reaching this branch
			// must pass an activity of that kind.
			if(Integer.valueOf(object.optInt("showMsgReviewBox", 0)) == 1 && !(applicationContext instanceof SplashScreenActivity))
	        {
		        String msg = object.optString("msgReview", "");
		        if(!msg.isEmpty())
		        {
		        	L.debug("there is a showMsgReviewBox");
		        	// All values are read once and captured as finals by the click listeners;
		        	// missing keys become empty strings.
		        	final String url = object.optString("reviewLink", "");
		        	final String reviewProdIdGoogle = object.optString("reviewProdIdGoogle", "");
		        	final String yesText = object.optString("yesText", "");
		        	final String noText = object.optString("noText", "");
		        	final String type = object.optString("type", "");
		        	final String linkLang = object.optString("l", "");
		        	final String linkPage = object.optString("s", "");
		        	final String linkGroupId = object.optString("g", "");
		        	final String linkTournamentId = object.optString("t", "");
		        	final String campaignName = object.optString("campaignName", "");

		        	final CustomAlertDialog alert = new CustomAlertDialog(applicationContext);
		        	alert.setText(msg); alert.setCancelable(false);
		        	// Custom button texts apply only to the two internal actions and only when
		        	// both texts are given; otherwise the dialog keeps its own labels.
		        	if((url.equals("internal://makeApiCall") || url.equals("internal://deepLinking")) && (!yesText.equals("") && !noText.equals(""))) alert.setButtonsTexts(yesText, noText);
		        	alert.setYes(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			Sounds.buttonClick();
		        			alert.dismiss();
		        			// reviewLink selects the action: makeApiCall runs AsyncApiCall with
		        			// request code 99 on the request built from type, deepLinking passes
		        			// l, s, g, t and campaignName to Tools.handleDeepLink, buyProd starts
		        			// billing, and any other value is opened as a URI.
		        			if(url.equals("internal://makeApiCall"))
		        				new AsyncApiCall(99, (AsyncApiCallOnTaskCompleted) applicationContext, true).execute(WebApi.handleReviewBoxResponse(type));
		        			else if(url.equals("internal://deepLinking"))
		        				Tools.handleDeepLink(applicationContext, linkLang, linkPage, linkGroupId, linkTournamentId, campaignName);
		        			else if(url.equals("internal://buyProd"))
		        			{
		        				String base64EncodedPublicKey = Tools.stringTransform("", 136);
		        				L.debug("Creating IAB helper.");
		        			    // Setup is asynchronous; the flow continues in onIabSetupFinished,
		        			    // and a failed setup simply stops there with only a log line.
		        			    mHelper = new IabHelper(applicationContext, base64EncodedPublicKey);
		        			    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        			        public void onIabSetupFinished(IabResult result) {
		        			            L.debug("Setup finished.");
		        			            if (!result.isSuccess()) {
		        			                L.debug("Setup NOT successful. Emulator?!?!");
		        			                return;
		        			            }
		        	
		        			            // Guards against the helper being set to null between
		        			            // starting setup and this callback.
		        			            if (mHelper == null) return;

		        			            L.debug("Setup successful. Querying inventory.");
		        			            List<String> skuList = new ArrayList<String>();
		        			            skuList.add(reviewProdIdGoogle);
		        			            // Queries details for the single product id from the
		        			            // response; mGotInventoryListener is a field of this setup
		        			            // listener, so it is already assigned when setup finishes.
		        			            mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		        			        }		        			        
		        			        
		        			        // Listener that's called when we finish querying the inventory
		        			        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		        			            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        			                L.debug("Query inventory finished.");
		        	
		        			                // Have we been disposed of in the meantime? If so, quit.
		        			                if (mHelper == null) {
		        			                	L.debug("mHelper has been disposed.");
		        			                	return;
		        			                }
		        			                // Is it a failure?
		        			                if (result.isFailure()) {
		        			                    L.debug("Failed to query inventory: " + result);
		        			                    return;
		        			                }
		        			                
		        			                Set<String> skyKeys = inventory.getSkuKeys();
		        			                if(skyKeys == null || skyKeys.size() == 0)
		        			                {
		        			                	L.debug("skuKeys are empty.");
		        			                	return;
		        			                }
		        			                
		        			                // A purchase flow is launched for each key in the
		        			                // inventory, each with request code 10001 and a
		        			                // payload generated from its key.
		        			                for(final String skyKey : skyKeys)
		        			                {
		        			                	L.debug("iterating through skyKeys:" + skyKey);
			        			                // execute purchase
		        			                	mHelper.launchPurchaseFlow((Activity)applicationContext, skyKey, 10001, 
		        			                			   new IabHelper.OnIabPurchaseFinishedListener() {
		        			                			       public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		        			                			       {
		        			                			           L.debug("Purchase finished: " + result + ", purchase: " + purchase);
		        			                			           if (mHelper == null) return;
		
		        			                			           // Only a purchase whose payload verifies is consumed
		        			                			           // and registered; a non-null purchase that fails
		        			                			           // verification is only logged, and a null purchase
		        			                			           // does nothing.
		        			                			           if (purchase != null && IabHelper.verifyDeveloperPayload(purchase))
		        			                			           {
		        			                			        	   	L.debug("Register with the server " + purchase.getSku());
		        			                			        	   	// Consumption is asynchronous, so the event logging,
		        			                			        	   	// pro flag and server registration below run at
		        			                			        	   	// once, without waiting for its result.
		        			                			        	   	mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
		        			                			        	   		@Override
		        			                			        	   		public void onConsumeFinished(Purchase purchase, IabResult result) {
		        			                			        	   			L.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);
			        			                			        	   			// if we were disposed of in the meantime, quit.
		        			                			        	   			if (mHelper == null)
		        			                			        	   				return;
		
		        			                			        	   			if (result.isSuccess())
		        			                			        	   			{
		        			                			        	   				L.debug("Consumption successful. Provisioning.");
			        			                			        	   				L.debug("data:" + purchase.getOriginalJson());
			        			                			        	   				L.debug("signature:" + purchase.getSignature());
		        			                			        	   			}
		        			                			        	   			else
		        			                			        	   			{
		        			                			        	   				L.debug("Error while consuming: " + result);
		        			                			        	   			}
		        			                			        				L.debug("End consumption flow.");
		        			                			        		   }
		        			                			        	});
		        			                			        	   	
		        			                			        		AppEventsLogger logger = AppEventsLogger.newLogger(applicationContext);
		        			                			        		// Dots in the sku are replaced, so an sku such as
		        			                			        		// "a.b.pro" is logged as "prod2_a_b_pro".
		        			                			        		logger.logEvent("prod2_" + purchase.getSku().replace(".", "_"));
		        			                			        		JSONObject content = new JSONObject();
		        			                			        		try
		        			                			        		{
		        			                			        			content.put("product_id", purchase.getSku());
		        			                			        		}
		        			                			        		catch(JSONException e)
		        			                			        		{
		        			                			        		e.printStackTrace();	
		        			                			        		}
		        			                			        		LocalStorage.setIsProUser(1);
		        			                			        		// Sends the purchase's original JSON and signature
		        			                			        		// through an encrypted API call; executeWeb blocks
		        			                			        		// this callback until the server replies.
		        			                			        		WebInterface.executeWeb(WebApi.registerInAppPurchase(purchase.getOriginalJson(), purchase.getSignature()));
		        			                			           }
		        			                			           else if(purchase != null)
		        			                			           {
		        			                			        	   L.debug("cant register " + purchase.getSku());
		        			                			           }
		        			                			       }
		        			                			    }, IabHelper.generatePayload(skyKey));
		        			                }
		        			            }
		        			        };
		        			    });
		        			}
		        			else
		        			{
			        			// Any other reviewLink, such as an https page, is handed to
			        			// whatever app handles ACTION_VIEW for that URI.
			        			Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			        			applicationContext.startActivity(webIntent);
		        			}
		        		}
		        	});
		        	// The no button only plays the click sound and closes the dialog.
		        	alert.setNo(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			Sounds.buttonClick();
		        			alert.dismiss();
		        		}
		        	});
		        	// Showing a dialog on a finishing activity can fail with a window error, so it
		        	// is skipped in that case.
		        	if(!((Activity) applicationContext).isFinishing())
		        		alert.show();
		        }
	        }
			
			// A missing success key counts as 0, so such responses take the failure path.
			int success = object.optInt("success", 0);
            L.debug("validate json 3 " + success);

			if (success != 1) { // apiCall was not successful
				String trimJsonPart2 = json;

                L.debug("validate json 4 " + json);

                if ((trimJsonPart2.contains("")) || (trimJsonPart2.contains(""))) {
					Tools.logout(applicationContext);
					Intent loginActivity = new Intent(applicationContext, SS0AccountActivity.class);
					loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					applicationContext.startActivity(loginActivity);
					L.debug("validate json 5");
				}
				// On failure the generic backend error toast appears unless a message toast was
				// already shown.
				catchJSONException(applicationContext, json, toastMsgShown);
			}
			
			if(trimJsonInitial != null && !trimJsonInitial.isEmpty())
			{
				// The returned object is parsed again from the original text; since that text
				// parsed successfully above, this normally yields a new object with the same
				// content.
				object = makeJSON(applicationContext, trimJsonInitial, toastMsgShown);
			}
		}
		else
		{
			// Empty input shows the generic backend error toast and returns null.
			catchJSONException(applicationContext, json, false);
		}
		return object;
	}
    
	/**
	 * Returns null after the error toast when the text is not valid JSON.
	 */
	private static JSONObject makeJSON(final Context applicationContext, final String json, boolean toastMsgShown) {
		JSONObject object;
		
		try {
			object = new JSONObject(json);
		} catch (JSONException e) {
			catchJSONException(applicationContext, json, toastMsgShown);
			return null;
		}
		
		return object;
	}
	
	/**
	 * Its only effect is the R.string.error_backend toast, skipped when a server message was
	 * already shown; the json argument is not read.
	 */
	private static void catchJSONException(final Context applicationContext, final String json, boolean toastMsgShown) {
		if(!toastMsgShown) Tools.toast(applicationContext, applicationContext.getResources().getString(R.string.error_backend));
	}
}
