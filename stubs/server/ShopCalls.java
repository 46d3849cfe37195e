/* Stand-in for the game's server (JalsaVan): the shop (SS12: getInAppProducts, registerInAppPurchase,
 * deniedInAppPurchase, handlePromoCode), the review box's answer (handleReviewBoxResponse, WebInterface.validateJSON;
 * it answers with the player's groups, as SS3 takes that reply, request 99, for its groups reload) and deep-link
 * clicks (handleDeepLinkClick, Tools.handleDeepLink; its joinGroup is GroupCalls'). The products (one per tile slot
 * 1-3) and promo codes are plain data the stand-in ships with; tests add theirs through GameServer. A purchase counts
 * only when its data is an order of a listed product carrying the billing stand-in's mark over the data (as the real
 * server checks the store's signature) and its token is not another player's: then the server records it and the
 * player is pro. A review box set for a player goes out once, with his next successful reply. */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ShopCalls {

	/** something a player did that the server records: a purchase (its sku), a denied purchase, an answer, a click */
	static final class Record {
		final Player player;
		final String what, info;

		Record(Player player, String what, String info) {
			this.player = player;
			this.what = what;
			this.info = info;
		}
	}

	static final String LONG_DESCRIPTION = "\\bullet Play without ads.\\n\\bullet Search players by level.";
	static final String ADDITIONAL_INFO = "Prices include VAT. Purchases are one-time payments.";

	/** idGoogle by tile slot */
	final Map<Integer, String> products = new TreeMap<Integer, String>();
	/** upper case */
	final Set<String> promoCodes = new LinkedHashSet<String>();
	final List<Record> purchases = new ArrayList<Record>(), denied = new ArrayList<Record>(),
			reviewAnswers = new ArrayList<Record>(), deepLinkClicks = new ArrayList<Record>();
	final Map<Player, JSONObject> reviewBoxes = new HashMap<Player, JSONObject>();
	private final Map<String, Player> tokens = new HashMap<String, Player>();

	private ShopCalls() {
		products.put(1, "com.jalsavan.pro.month");
		products.put(2, "com.jalsavan.pro.year");
		products.put(3, "com.jalsavan.pro.lifetime");
		promoCodes.add("JALSAVANPRO");
	}

	static ShopCalls register(Api api) {
		ShopCalls shop = new ShopCalls();
		api.call("getInAppProducts", shop::getInAppProducts);
		api.call("registerInAppPurchase", shop::registerInAppPurchase);
		api.call("deniedInAppPurchase", shop::deniedInAppPurchase);
		api.call("handlePromoCode", shop::handlePromoCode);
		api.call("handleReviewBoxResponse", r -> {
			shop.record(shop.reviewAnswers, r, r.get("reviewType"));
			return GroupCalls.getMyGroups(r);
		});
		api.call("handleDeepLinkClick", r -> shop.record(shop.deepLinkClicks, r, r.get("cid")));
		api.due = shop::due;
		return shop;
	}

	private static String status(Player p) {
		return p.pro ? "You are a pro player." : "You are not a pro player yet.";
	}

	/** SS12 reads the tile slot under the key "" */
	private JSONObject getInAppProducts(Request r) {
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, String> p : products.entrySet())
			list.put(Json.obj("idGoogle", p.getValue(), "", p.getKey(), "linkButtonImg", ""));
		return Json.ok("longDescription", LONG_DESCRIPTION, "noProGamesLeft", status(r.player),
				"additionalInfo", ADDITIONAL_INFO, "priceAtWhich2Disable", r.settings().priceAtWhich2Disable,
				"hideThePros", r.player.pro, "productList", list);
	}

	private JSONObject registerInAppPurchase(Request r) {
		Player me = r.player;
		String data = r.get("purchaseData");
		JSONObject order;
		try {
			order = new JSONObject(data);
		} catch (JSONException e) {
			order = new JSONObject();
		}
		String sku = order.optString("productId"), token = order.optString("purchaseToken");
		Player owner = tokens.get(token);
		if (!products.containsValue(sku) || token.isEmpty() || !mark(data).equals(r.get("signature"))
				|| (owner != null && owner != me))
			return Json.message("This purchase could not be verified.", "noProGamesLeft", status(me));
		if (owner == null) {
			tokens.put(token, me);
			purchases.add(new Record(me, sku, token));
		}
		me.pro = true;
		return Json.ok("noProGamesLeft", status(me));
	}

	/** the billing stand-in's mark over the order: Base64 of SHA-256("iabutil-standin|" + data) */
	private static String mark(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("iabutil-standin|" + data).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject deniedInAppPurchase(Request r) {
		denied.add(new Record(r.player, r.get("sku"), r.get("info")));
		return Json.ok();
	}

	private JSONObject handlePromoCode(Request r) {
		String code = r.get("promoCode");
		if (!promoCodes.contains(code.toUpperCase(Locale.ROOT)))
			return Json.message("The promo code " + code + " is not valid.");
		r.player.pro = true;
		return Json.message("Your promo code makes you a pro player.", "noProGamesLeft", status(r.player));
	}

	private JSONObject record(List<Record> list, Request r, String what) {
		list.add(new Record(r.player, what, ""));
		return Json.ok();
	}

	private void due(Player me, JSONObject reply) {
		JSONObject box = reviewBoxes.remove(me);
		if (box == null) return;
		for (Iterator<String> keys = box.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Json.put(reply, key, box.opt(key));
		}
	}

	static List<String> of(List<Record> list, Player p) {
		List<String> whats = new ArrayList<String>();
		for (Record rec : list) if (rec.player == p) whats.add(rec.what);
		return whats;
	}
}
