/* Stand-in for the game's server (JalsaVan): the chat between players (SS15 chat partners, SS9 chat, the unread
 * badges of SS3 and SS6 through Api.unreadChat). The messages are kept here, in the order they were posted; each
 * has an objectId and a createdAt ("yyyy-MM-dd HH:mm:ss.SSS" UTC, strictly increasing, so that the app's text
 * order and its "since" fetch, getChatFromTimeASync with the last createdAt it holds, both work). A message is
 * unread until its receiver fetches his chat with the sender. deleteChatHistory removes the history between the
 * two players for the player who asks; the other keeps his. Players blocked either way can't chat. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

final class ChatCalls {

	private static final class Message {
		final int id;
		final Player from, to;
		final String text, createdAt;
		boolean read, deletedByFrom, deletedByTo;

		Message(int id, Player from, Player to, String text, String createdAt) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.text = text;
			this.createdAt = createdAt;
		}

		boolean between(Player me, Player other) {
			return (from == me && to == other) || (from == other && to == me);
		}

		boolean visibleTo(Player me) {
			return (from == me && !deletedByFrom) || (to == me && !deletedByTo);
		}
	}

	private final List<Message> messages = new ArrayList<Message>();
	private int nextId = 1;
	private long lastTime;

	private ChatCalls() {
	}

	static void register(Api api) {
		ChatCalls chat = new ChatCalls();
		api.call("getChatPartners", chat::getChatPartners);
		api.call("getChatASync", r -> chat.getChat(r, ""));
		api.call("getChatFromTimeASync", r -> chat.getChat(r, r.get("date")));
		api.call("postChatASync", chat::postChat);
		api.call("deleteChatHistory", chat::deleteHistory);
		api.unreadChat = chat::unread;
	}

	/** unread messages to me from one player (from == null: from everybody) */
	private int unread(Player me, Player from) {
		int n = 0;
		for (Message m : messages) if (m.to == me && !m.read && !m.deletedByTo && (from == null || m.from == from)) n++;
		return n;
	}

	/** the players I have a visible message with, the latest conversation first */
	private JSONObject getChatPartners(Request r) {
		Player me = r.player;
		Set<Player> partners = new LinkedHashSet<Player>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			if (m.visibleTo(me)) partners.add(m.from == me ? m.to : m.from);
		}
		JSONArray list = new JSONArray();
		for (Player p : partners)
			list.put(Json.obj("username", p.username, "avatarId", p.avatarId(), "avatarBadgeId", p.badge(r.now, r.settings()),
					"chatMessages", Math.min(unread(me, p), 10), "opponentProfilePic", p.profilePic));
		return Json.ok("chatPartners", list);
	}

	/** my visible messages with the opponent posted after since ("" = all); marks his messages to me read */
	private JSONObject getChat(Request r, String since) {
		Player me = r.player, other = r.state.playerByUsername(r.get("opponent"));
		if (other == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		JSONArray results = new JSONArray();
		for (Message m : messages) {
			if (!m.between(me, other) || !m.visibleTo(me)) continue;
			if (m.to == me) m.read = true;
			if (m.createdAt.compareTo(since) > 0)
				results.put(Json.obj("sender", m.from.username, "message", m.text, "objectId", String.valueOf(m.id),
						"createdAt", m.createdAt));
		}
		return Json.ok("results", results, "avatarId", String.valueOf(other.avatarId()));
	}

	private JSONObject postChat(Request r) {
		Player me = r.player, other = r.state.playerByUsername(r.get("opponent"));
		if (other == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		if (other == me) return Json.message("You can't chat with yourself.");
		if (r.state.blockedEitherWay(me, other)) return Json.message("You can't chat with " + other.username + ".");
		if (r.get("text").isEmpty()) return Json.message("Please write a message.");
		lastTime = Math.max(r.now, lastTime + 1);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Message m = new Message(nextId++, me, other, r.get("text"), format.format(new Date(lastTime)));
		messages.add(m);
		return Json.ok("objectId", String.valueOf(m.id), "createdAt", m.createdAt);
	}

	private JSONObject deleteHistory(Request r) {
		Player me = r.player, other = r.state.playerByUsername(r.get("opponent"));
		if (other == null) return Json.message("There is no player called " + r.get("opponent") + ".");
		for (Message m : messages) {
			if (!m.between(me, other)) continue;
			if (m.from == me) m.deletedByFrom = true;
			else m.deletedByTo = true;
		}
		return Json.ok();
	}
}
