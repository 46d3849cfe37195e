/* Stand-in for the game's server (JalsaVan): everything the server keeps, in memory. The calls (AccountCalls,
 * GroupCalls, GameCalls, PlayerCalls and the other areas) read and change it under the State's lock (Api
 * dispatches one request at a time); tests set it up through GameServer. */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class State {

	public static final int STANDARD_GROUP = 1;

	/** a mail the server sent (the new password of sendNewPassword) */
	public static class Mail {
		public final String to, subject, text;

		Mail(String to, String subject, String text) {
			this.to = to;
			this.subject = subject;
			this.text = text;
		}
	}

	/** a question a player reported as wrong (reportQuestion) */
	public static class Report {
		public final Player player;
		public final int questionId;
		public final String text;
		public final long time;

		Report(Player player, int questionId, String text, long time) {
			this.player = player;
			this.questionId = questionId;
			this.text = text;
			this.time = time;
		}
	}

	/** a message a player sent from the settings (sendFeedbackMessage) */
	public static class Feedback {
		public final Player player;
		public final String text;

		Feedback(Player player, String text) {
			this.player = player;
			this.text = text;
		}
	}

	/** a question a player suggested (submitQuestion), waiting for a review: answers hold the right one first */
	public static class Suggestion {
		public final Player player;
		public final int categoryId;
		public final String question;
		public final String[] answers;

		Suggestion(Player player, int categoryId, String question, String... answers) {
			this.player = player;
			this.categoryId = categoryId;
			this.question = question;
			this.answers = answers;
		}
	}

	public final Settings settings = new Settings();
	public final QuestionBank bank = new QuestionBank();
	public final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	public final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	public final Map<Integer, Tournament> tournaments = new LinkedHashMap<Integer, Tournament>();
	public final List<Mail> mails = new ArrayList<Mail>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final List<Suggestion> suggestions = new ArrayList<Suggestion>();
	public final Random random;

	private int nextPlayerId = 1001;
	private int nextGameId = 1;

	public State() {
		this(new Random());
	}

	public State(Random random) {
		this.random = random;
		Group standard = addGroup(STANDARD_GROUP, "Standard", false);
		for (int id = 1; id <= 21; id++) if (bank.playable(id)) standard.categoryIds.add(id);
	}

	public long now() {
		return System.currentTimeMillis();
	}

	// ---- players

	/** a new player, member of the standard group; the caller fills in how he logs in */
	public Player newPlayer(String username, String gender) {
		Player p = new Player(nextPlayerId++);
		p.username = username;
		p.gender = gender == null ? "" : gender;
		p.created = now();
		p.groups.add(STANDARD_GROUP);
		p.activeGroup = STANDARD_GROUP;
		players.put(p.id, p);
		return p;
	}

	public Player playerById(String userId) {
		try {
			return players.get(Integer.parseInt(userId.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** usernames are unique regardless of case */
	public Player playerByUsername(String username) {
		if (username == null) return null;
		for (Player p : players.values()) if (p.username.equalsIgnoreCase(username.trim())) return p;
		return null;
	}

	public Player playerByEmail(String email) {
		if (email == null || email.trim().isEmpty()) return null;
		for (Player p : players.values()) if (p.email.equalsIgnoreCase(email.trim())) return p;
		return null;
	}

	public Player playerByFbId(String fbId) {
		if (fbId == null || fbId.trim().isEmpty()) return null;
		for (Player p : players.values()) if (fbId.trim().equals(p.fbId)) return p;
		return null;
	}

	/** @return why username can't be taken by a new player, null if it can */
	public String usernameProblem(String username) {
		String u = username == null ? "" : username.trim();
		if (u.length() < 3 || u.length() > 20) return "Your username must have 3 to 20 characters.";
		for (char c : u.toCharArray())
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.')
				return "Your username may only contain letters, digits, '_', '-' and '.'.";
		if (playerByUsername(u) != null) return "The username " + u + " is already taken.";
		return null;
	}

	/** @return a free username like wanted (wanted itself if free and valid) */
	public String suggestUsername(String wanted) {
		StringBuilder base = new StringBuilder();
		for (char c : (wanted == null ? "" : wanted.trim()).toCharArray())
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') base.append(c);
		if (base.length() < 3) base.append("player");
		if (base.length() > 16) base.setLength(16);
		if (usernameProblem(base.toString()) == null) return base.toString();
		for (int n = 1; ; n++) {
			String candidate = base + String.valueOf(n);
			if (usernameProblem(candidate) == null) return candidate;
		}
	}

	public boolean blockedEitherWay(Player x, Player y) {
		return x.blocked.contains(y.id) || y.blocked.contains(x.id);
	}

	// ---- groups

	public Group addGroup(int id, String name, boolean leavable) {
		Group g = new Group(id, name, leavable);
		groups.put(id, g);
		return g;
	}

	public Group group(int id) {
		return groups.get(id);
	}

	/** the groups the player is a member of, in id order */
	public List<Group> groupsOf(Player p) {
		List<Group> list = new ArrayList<Group>();
		for (int id : p.groups) if (groups.containsKey(id)) list.add(groups.get(id));
		return list;
	}

	/** @return the group a request is about: its "group" if the player is a member, else the player's active group */
	public int groupFor(Player p, String requested) {
		try {
			int id = Integer.parseInt(requested.trim());
			if (p.groups.contains(id) && groups.containsKey(id)) return id;
		} catch (RuntimeException e) {
			// no or a bad group: the active one
		}
		return p.groups.contains(p.activeGroup) ? p.activeGroup : STANDARD_GROUP;
	}

	/** the group's topics that can be played (have questions) */
	public List<Integer> playableCategories(Group g) {
		List<Integer> list = new ArrayList<Integer>();
		for (int id : g.categoryIds) if (bank.playable(id)) list.add(id);
		return list;
	}

	// ---- games

	public Game newGame(Player starter, Player opponent, int groupId, boolean random) {
		Game g = new Game(nextGameId++, groupId, starter, opponent, random, now());
		games.put(g.id, g);
		return g;
	}

	public Game game(String gameId) {
		try {
			return games.get(Integer.parseInt(gameId.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** the player's games, newest first */
	public List<Game> gamesOf(Player p) {
		List<Game> list = new ArrayList<Game>();
		for (Game g : games.values()) if (g.involves(p)) list.add(g);
		Collections.reverse(list);
		return list;
	}

	// ---- mail and reports

	public void sendMail(String to, String subject, String text) {
		mails.add(new Mail(to, subject, text));
	}

	public Mail lastMailTo(String email) {
		for (int i = mails.size() - 1; i >= 0; i--) if (mails.get(i).to.equalsIgnoreCase(email)) return mails.get(i);
		return null;
	}

	public void report(Player p, int questionId, String text) {
		reports.add(new Report(p, questionId, text, now()));
	}
}
