/*
 * Holds the ad unit id of one placement and derives an ad mode from it, which the banner and
 * native subclasses read to decide whether to load anything. setStorageParameter copies per-screen
 * ad ids from a server JSON object into LocalStorage. It writes "0" for any placement that is
 * switched off, which the constructor later maps to no ads.
 */
package com.jalsavan;

import android.content.Context;

import org.json.JSONObject;

/***
 * Common parent for internal ads and admob ads
 * to control all ads in a centralized way.
 *
 */
public class Ads {
	
	
	protected String INTERNAL_ADID = "ss12";
	protected String ADMOB_ADID = "ca-app";		// prefix that marks an admob ad unit id
	
	/**
	 * Mode codes compared by the subclasses' display methods; MODE_NOAD is 0, the field default,
	 * so an adid matching no branch, such as the empty string, also ends up with no ads.
	 */
	protected int MODE_NOAD = 0;
	protected int MODE_ADMOB = 1;
	protected int MODE_MOPUB = 2;
	protected int MODE_INTERNAL = 99;
	
	protected String adid   = "";
	protected int adMode;
	protected Context ctx = null; 
	
	public Ads(Context ctx, String adid){
		this.ctx = ctx;
		this.adid = adid;
		// Checks run in order: "0" or null means no ads, then the exact internal id, then the
		// admob prefix, so "ca-app-xyz" gives MODE_ADMOB and any other non-empty id gives
		// MODE_MOPUB.
		if(adid == null || adid.equals("0")){
			adMode = MODE_NOAD;
		}else if (adid.equals(INTERNAL_ADID)) {
			adMode = MODE_INTERNAL;
		} else if (adid.startsWith(ADMOB_ADID)){
			adMode = MODE_ADMOB;
		}
		else if (!adid.isEmpty()){
			adMode = MODE_MOPUB;
		}
		L.debug("chosen adMode:" + adMode + " adid:" + adid);
	}

	public static void setStorageParameter(JSONObject json){
		String showBannerSs3 =json.optString("showBannerSs3", "0");
		String showBannerSs6 =json.optString("showBannerSs6", "0");
		String showNativeSs3 =json.optString("showNativeSs3", "0");
		// A placement id is stored only when its show flag is exactly "1"; a missing flag defaults
		// to "0" and a missing id also falls back to "0", both meaning no ad.
		if(showBannerSs3.equals("1")){
			LocalStorage.setBannerSS3(json.optString("adidSs3", "0"));
		}else{
			LocalStorage.setBannerSS3("0");
		}
		if(showBannerSs6.equals("1")){
			LocalStorage.setBannerSS6(json.optString("adidSs6", "0"));
		}else{
			LocalStorage.setBannerSS6("0");
		}
		if(showNativeSs3.equals("1")){
			LocalStorage.setNativeSS3(json.optString("adidNativeSs3", "0"));
		}else{
			LocalStorage.setNativeSS3("0");
		}
		LocalStorage.setPollfish(json.optInt("showPollfish",0));
	}
}
