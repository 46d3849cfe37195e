/* Stand-in for the game's server (JalsaVan): friends, search by level, Facebook friends and invitations (SS4, SS5,
 * SS6, SS4ListItemFriendsAdapter). Searching by level is for pro players only (the server's record decides); it
 * lists the online players of the request's group in the level range, the latest seen first. getFBUsers lists the
 * registered players among a Facebook player's Facebook friends: those Facebook tells the server (here the stand-in
 * Facebook's one local identity, system properties facebook.id and facebook.friends). */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PlayerCalls {

	private PlayerCalls() {
	}

	static void register(Api api) {
		api.call("getFriends", PlayerCalls::getFriends);
		api.call("addFriendASync", PlayerCalls::addFriend);
		api.call("deleteFriendASync", PlayerCalls::deleteFriend);
		api.call("deleteFriend", PlayerCalls::deleteFriend);
		api.call("getPlayersOnline", PlayerCalls::getPlayersOnline);
		api.call("getFBUsers", PlayerCalls::getFBUsers);
		api.call("getInviteText", PlayerCalls::getInviteText);
	}

	/** a player in a list (SS4 reads avatarId, avatarBadgeIdOpponent, username, opponentProfilePic) */
	static JSONObject playerJson(Request r, Player p) {
		return Json.obj("username", p.username, "avatarId", p.avatarId(), "avatarBadgeIdOpponent",
				p.badge(r.now, r.settings()), "opponentProfilePic", p.profilePic, "level", p.level());
	}

	private static JSONObject getFriends(Request r) {
		List<Player> friends = new ArrayList<Player>();
		for (int id : r.player.friends) if (r.state.players.containsKey(id)) friends.add(r.state.players.get(id));
		friends.sort((x, y) -> x.username.compareToIgnoreCase(y.username));
		JSONArray list = new JSONArray();
		for (Player p : friends) list.put(playerJson(r, p));
		return Json.ok("friends", list);
	}

	private static JSONObject addFriend(Request r) {
		Player other = r.state.playerByUsername(r.get("opponent"));
		if (other == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		if (other == r.player) return Json.message("You can't add yourself as a friend.");
		r.player.friends.add(other.id);
		return Json.ok("isOpponentFriend", 1);
	}

	/** both deleteFriend (SS4, reads showMsgBox/msg) and deleteFriendASync (SS6) */
	private static JSONObject deleteFriend(Request r) {
		Player other = r.state.playerByUsername(r.get("opponent"));
		if (other == null || !r.player.friends.remove(other.id))
			return Json.message(r.get("opponent") + " is not among your friends.", "isOpponentFriend", 0);
		return Json.message(other.username + " is no longer among your friends.", "isOpponentFriend", 0);
	}

	private static JSONObject getPlayersOnline(Request r) {
		Player me = r.player;
		if (!me.pro) return Json.message("Searching players by level is a pro feature.");
		int from = r.getInt("from", 1), to = r.getInt("to", 100);
		int min = Math.min(from, to), max = Math.max(from, to);
		int groupId = r.state.groupFor(me, r.get("group"));
		List<Player> found = new ArrayList<Player>();
		for (Player p : r.state.players.values()) {
			if (p == me || r.state.blockedEitherWay(me, p) || !p.groups.contains(groupId)) continue;
			if (p.level() >= min && p.level() <= max && p.online(r.now, r.settings())) found.add(p);
		}
		found.sort((x, y) -> Long.compare(y.lastSeen, x.lastSeen));
		JSONArray list = new JSONArray();
		for (int i = 0; i < found.size() && i < r.settings().playersListed; i++) list.put(playerJson(r, found.get(i)));
		return Json.ok("onlinePlayers", list);
	}

	private static JSONObject getFBUsers(Request r) {
		Player me = r.player;
		Set<String> friends = new LinkedHashSet<String>();
		if (me.isFacebook() && me.fbId.equals(System.getProperty("facebook.id", "").trim()))
			for (String id : System.getProperty("facebook.friends", "").split(",")) if (!id.trim().isEmpty()) friends.add(id.trim());
		JSONArray list = new JSONArray();
		for (Player p : r.state.players.values())
			if (p != me && p.isFacebook() && friends.contains(p.fbId)) list.put(Json.obj("fbid", p.fbId, "username", p.username));
		return Json.ok("player", list);
	}

	private static JSONObject getInviteText(Request r) {
		String text = r.settings().inviteText.replace("%username", r.player.username)
				.replace("%link", r.settings().inviteLink);
		return Json.ok("invitationText", text, "inviteType", r.get("inviteType"));
	}
}
