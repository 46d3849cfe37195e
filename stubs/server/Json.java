/* Stand-in for the game's server (JalsaVan): small JSON helpers over org.json, whose put() throws checked
 * exceptions. Every reply starts from ok() so that it carries what the app's screens read unconditionally:
 * success 1, showMsgBox 0, msg "", showMsgReviewBox 0 (WebInterface.validateJSON logs out on success != 1;
 * MainActivity, SS8 and SS4 read showMsgBox with getString/getInt; SS6 reads showMsgReviewBox with getString). */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public final class Json {

	private Json() {
	}

	/** @return a JSON object of the given key, value, key, value, ... */
	public static JSONObject obj(Object... keyValues) {
		return put(new JSONObject(), keyValues);
	}

	/** puts key, value, key, value, ... into o; returns o */
	public static JSONObject put(JSONObject o, Object... keyValues) {
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				Object value = keyValues[i + 1];
				if (value instanceof int[]) value = array((int[]) value);
				else if (value instanceof Collection) value = new JSONArray((Collection<?>) value);
				o.put((String) keyValues[i], value == null ? JSONObject.NULL : value);
			}
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static JSONArray array(int... values) {
		JSONArray a = new JSONArray();
		for (int v : values) a.put(v);
		return a;
	}

	/** the reply of a call that went through */
	public static JSONObject ok(Object... keyValues) {
		return put(obj("success", 1, "showMsgBox", 0, "msg", "", "showMsgReviewBox", 0), keyValues);
	}

	/** a successful reply that shows the user a message (validateJSON toasts it) */
	public static JSONObject message(String msg, Object... keyValues) {
		return put(ok("showMsgBox", 1, "msg", msg), keyValues);
	}

	/** the reply to a request that failed (unknown action, wrong credentials): the app logs out */
	public static JSONObject fail() {
		return obj("success", 0);
	}
}
