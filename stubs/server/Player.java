/* Stand-in for the game's server (JalsaVan): a registered player as the server keeps him. */
package server;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class Player {

	public final int id;
	public String username;
	/** "" when the player gave none */
	public String email = "";
	/** lowercase hex sha1 of the password (what the app sends); null for Facebook players */
	public String passwordSha1;
	/** Facebook players: their Facebook id and the token of their last Facebook login; null otherwise */
	public String fbId;
	public String fbToken;
	public String fbUsername = "";
	public String fullName = "";
	/** "male", "female" or "" */
	public String gender = "";
	/** "" = no uploaded profile picture; else the name avatar.php?u= serves it under */
	public String profilePic = "";
	/** the server's own record is the only thing that makes a player pro */
	public boolean pro;
	/** 0 normal, 2 black (LocalStorage.setTournamentMode) */
	public int tournamentMode;
	/** the PIN he registered for the competition (SS18), "" none */
	public String competitionPin = "";
	public boolean termsAccepted;
	public int termsShown;
	public String language = "en";
	/** rating points: they give the level (50 * L * (L-1) points for level L, as the app's ranks) */
	public int points;

	public final Set<Integer> friends = new LinkedHashSet<Integer>();
	public final Set<Integer> blocked = new LinkedHashSet<Integer>();
	/** Facebook ids of this player's Facebook friends (the server's view of the Facebook friend list) */
	/** group ids, the standard group 1 always among them */
	public final Set<Integer> groups = new TreeSet<Integer>();
	public int activeGroup = State.STANDARD_GROUP;
	/** set when the player's groups change behind the app's back: getGames then says needReload 1 */
	public boolean groupsChanged;

	public long created;
	/** time of the last authenticated request (online = recent) */
	public long lastSeen;

	Player(int id) {
		this.id = id;
	}

	public String userId() {
		return String.valueOf(id);
	}

	public boolean isFacebook() {
		return fbId != null && !fbId.isEmpty();
	}

	public int level() {
		int level = 1;
		while (level < 100 && points >= 50 * (level + 1) * level) level++;
		return level;
	}

	/** the avatar: first digit the gender (2 female, 1 otherwise), then the level (the app's avatar per level) */
	public int avatarId() {
		return ("female".equals(gender) ? 200 : 100) + level();
	}

	public boolean online(long now, Settings settings) {
		return lastSeen > 0 && now - lastSeen <= settings.onlineMillis;
	}

	/** 1 standard, 2 standard online, 3 pro, 4 pro online (Avatar.getBadgeById) */
	public int badge(long now, Settings settings) {
		return (pro ? 3 : 1) + (online(now, settings) ? 1 : 0);
	}

	@Override
	public String toString() {
		return username + "#" + id;
	}
}
