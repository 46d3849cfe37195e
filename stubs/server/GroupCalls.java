/* Stand-in for the game's server (JalsaVan): the player's question groups (getMyGroups, read by the start screens,
 * SS3, SS6, SS7, SS10 and SS19; joinGroup from a deep link, Tools; leaveGroup from SS19). A group lists the
 * topics that have questions, each at its id's position (SS14 takes the 1-based position for the id), the ids
 * between them named "-". Joining makes the group the active one; leaving the active group makes the standard
 * group active. */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

final class GroupCalls {

	private GroupCalls() {
	}

	static void register(Api api) {
		api.call("getMyGroups", GroupCalls::getMyGroups);
		api.call("joinGroup", GroupCalls::joinGroup);
		api.call("leaveGroup", GroupCalls::leaveGroup);
	}

	static JSONObject groupJson(State state, Group g) {
		JSONArray categories = new JSONArray();
		List<Integer> playable = state.playableCategories(g);
		int last = playable.isEmpty() ? 0 : Collections.max(playable);
		for (int id = 1; id <= last; id++)
			categories.put(Json.obj("id", id, "name", playable.contains(id) ? state.bank.category(id).name : "-"));
		return Json.obj("id", g.id, "name", g.name, "leavable", g.leavable ? 1 : 0, "questionCategories", categories);
	}

	static JSONObject getMyGroups(Request r) {
		Player me = r.player;
		me.groupsChanged = false;
		JSONArray groups = new JSONArray();
		for (Group g : r.state.groupsOf(me)) groups.put(groupJson(r.state, g));
		return Json.ok("groups", groups, "groupIdActive", r.state.groupFor(me, ""));
	}

	private static JSONObject joinGroup(Request r) {
		Group g = r.state.group(r.getInt("groupId", 0));
		if (g == null) return Json.message("This group does not exist.");
		r.player.groups.add(g.id);
		r.player.activeGroup = g.id;
		return Json.ok("groupIdActive", g.id);
	}

	private static JSONObject leaveGroup(Request r) {
		Player me = r.player;
		Group g = r.state.group(r.getInt("groupId", 0));
		if (g == null || !me.groups.contains(g.id)) return Json.ok("groupIdActive", r.state.groupFor(me, ""));
		if (!g.leavable) return Json.message("You can't leave the group " + g.name + ".");
		me.groups.remove(g.id);
		if (me.activeGroup == g.id) me.activeGroup = State.STANDARD_GROUP;
		return Json.ok("groupIdActive", me.activeGroup);
	}
}
