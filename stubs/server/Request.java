/* Stand-in for the game's server (JalsaVan): one decoded request: its fields (action, the call's own fields and
 * the session fields WebApi adds) and the player it was authenticated as (null for a public call without one). */
package server;

import java.util.Map;

public class Request {

	public final Api api;
	public final State state;
	public final Map<String, String> params;
	public final Player player;
	public final long now;

	Request(Api api, Map<String, String> params, Player player) {
		this.api = api;
		this.state = api.state;
		this.params = params;
		this.player = player;
		this.now = api.state.now();
	}

	/** @return the field, trimmed; "" when absent */
	public String get(String key) {
		String value = params.get(key);
		return value == null ? "" : value.trim();
	}

	public int getInt(String key, int fallback) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public Settings settings() {
		return state.settings;
	}
}
