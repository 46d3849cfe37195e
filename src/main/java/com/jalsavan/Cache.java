/*
 * Cache stores server API responses (game lists, single games, topics, statistics and groups) in
 * LocalStorage under keys built from a prefix plus a group or game id. games() stores a successful
 * game list, seeds a placeholder for each listed game that is not cached yet, and then deletes
 * stored game keys whose game is no longer listed. isTimeForGameUpdate reads the timestamp that
 * games() writes. Several getters build a filled default JSON object when nothing is stored. The
 * group helpers turn the stored "prefs_groups" array into lookup maps keyed by id, name, list
 * position or "groupId|categoryId".
 */
package com.jalsavan;

import android.util.SparseArray;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {
	
	/**
	 * Cache games from getGames API
	 * 
	 * @param groupId
	 * @param games
	 */
	public static void games(int groupId, JSONObject games) {
		// The map starts with every stored key. Each listed game then drops its own
		// "prefs_game_<id>" entry, so the game keys left at the end belong to games the server no
		// longer lists.
		Map<String, ?> keys = LocalStorage.getAllKeys();
		try {
			// The list is cached only when "success" reads as the string "1". A missing value
			// defaults to "0", and the method then returns without storing or deleting anything.
			if (games.optString("success", "0").equals("1")) {
				JSONArray running = games.optJSONArray("running");
				JSONArray finished = games.optJSONArray("finished");
				// These ad and message fields are zeroed and blanked before storing, so a later
				// getGames() read of the cached copy carries no ad or message box.
				games.put("showAd", 0);
				games.put("adid", 0);
				games.put("showMsgBox", 0);
				games.put("showMsgReviewBox", 0);
				games.put("msg", "");
				
				LocalStorage.cacheJSONObject(games, "prefs_games" + groupId);
				// This timestamp key uses the same groupId suffix that isTimeForGameUpdate reads.
				LocalStorage.cacheTime("prefs_games_TimeMillis" + groupId);
				
				if (running != null) {
					for (int i = 0; i < running.length(); i++) {
						JSONObject tmp = running.getJSONObject(i);
						// A game is written only if none is stored for its id, so an entry already
						// in the cache keeps its progress.
						cacheGamefromGames(tmp);
						String gameId = tmp.getString("gameId");
						String gameIdTag = "prefs_game_" + gameId;
						
						// remove key from the deletion map
						if (keys.containsKey(gameIdTag)) keys.remove(gameIdTag);
					}
				}
				if (finished != null) {
					for (int i = 0; i < finished.length(); i++) {
						JSONObject tmp = finished.getJSONObject(i);
						cacheGamefromGames(tmp);
						String gameId = tmp.getString("gameId");
						String gameIdTag = "prefs_game_" + gameId;
						
						if (keys.containsKey(gameIdTag)) keys.remove(gameIdTag);
					}
				}
			}
			else { L.debug("Cache.games not cached"); return; }
			
		} catch (JSONException e) {
			// A malformed entry stops the method before pruning, so no stale keys are removed. The
			// whole list and the entries before the bad one are already cached at this point.
			e.printStackTrace();
			return;
		}
		
		// remove all cached games which are no longer listed
		Iterator it = keys.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			// Only keys whose first 11 characters contain "prefs_game_" stay in the map and get
			// deleted. For example, "prefs_game_42" is deleted if game 42 was not listed, while
			// "prefs_games1" and the timestamp keys are dropped from the map and kept in storage.
			if (pair.getKey().toString().substring(0, 11).contains("prefs_game_")) continue;
			
			it.remove();
		}
		
		LocalStorage.removeKeys(keys);
	}
	
	/**
	 * Returns true when no timestamp is stored (0) or when at least 30 whole seconds have passed.
	 * For example, with a stamp of 100000 ms, a current time of 129999 gives 29 s and false, while
	 * 130000 gives 30 s and true.
	 */
	public static boolean isTimeForGameUpdate(int groupId)
	{
		long currentTimeMillis = System.currentTimeMillis();
		long retrieveTime = LocalStorage.retrieveTime("prefs_games_TimeMillis" + groupId);
		if(retrieveTime==0)
		{
			L.debug("retrieveTime return true");
			return true;
		}
		// Integer division truncates, so the elapsed time is counted in whole seconds only.
		long secondsSinceUpdate = (currentTimeMillis - retrieveTime) / 1000;
		if(secondsSinceUpdate>=30L)
		{
			L.debug("retrieveTime "+ groupId + " "  + secondsSinceUpdate + " true");
			return true;
		}
		else
		{
			L.debug("retrieveTime "+ groupId + " "  + secondsSinceUpdate + " false");
			return false;	
		}
	}
	/**
	 * Cache a game from the games API
	 * 
	 * @param game
	 */
	private static void cacheGamefromGames(JSONObject game) throws JSONException {
		int gameId = game.getInt("gameId");
		
		// check if game is already in cache to prevent reset
		if (LocalStorage.retrieveGame(gameId) == null) {
			String state = game.getString("state");
			String avatarIdOpponent = game.getString("avatarIdOpponent");
			String avatarIdUser = LocalStorage.getAvatarId();
			String opponentUsername = game.getString("opponentUsername");
			String boxText = game.getString("boxText");
			String chatMessages = game.getString("chatMessages");
			
			// The placeholder has four rounds, each holding [9,9,9,9] for both players with
			// category "0". Scores are "0" and round 1 is next to play. State, avatars, opponent
			// name and box text come from the list entry. The name and box text are escaped with
			// JSONObject.quote, but chatMessages is spliced in raw, so its string form must itself
			// be valid JSON.
			String G =
				"{\"game\":{\"whichRoundToPlay\":\"1\",\"round1\":{\"opponent\":[9,9,9,9]," +
				"\"user\":[9,9,9,9],\"categoryId\":\"0\"},\"round4\":{\"opponent\":[9,9,9,9]," +
				"\"user\":[9,9,9,9],\"categoryId\":\"0\"},\"showResult\":0,\"scoreUser\":\"0\"," +
				"\"round2\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"}," +
				"\"round3\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"}," +
				"\"gameId\":\"" + String.valueOf(gameId) + "\",\"state\":\"" + state +"\"," +
				"\"whoWon\":\"\",\"stateDetails\":\"\",\"boxTextUser\":" + JSONObject.quote(boxText) +"," +
				"\"avatarIdUser\":\"" + avatarIdUser + "\",\"scoreOpponent\":\"0\"," +
				"\"avatarIdOpponent\":\"" + avatarIdOpponent + "\"," +
				"\"opponentUsername\":" + JSONObject.quote(opponentUsername) + "," +
				"\"boxTextOpponent\":\"\",\"resultText\":\"\",\"isOpponentFriend\":0}," +
				"\"chatMessages\":" + chatMessages + ",\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";
			
			LocalStorage.cacheGame(gameId, new JSONObject(G));
		}
	}

    /**
	 * Create a new game and cache it
	 * 
	 * @param gameId
	 * @param opponentUsername
	 */
    public static void newGame(int gameId, String opponentUsername) {
        JSONObject G = null;
        try {
        	String avatarIdUser = LocalStorage.getAvatarId();
        	// Same template as cacheGamefromGames, but with state "opponent", avatarIdOpponent
        	// "100", dashes for the detail and box texts, and chatMessages 0.
        	String str = "{\"game\":{\"whichRoundToPlay\":\"1\",\"round1\":{\"opponent\":" + 
        			"[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},\"round4\":{\"opponent" +
        			"\":[9,9,9,9],\"user\":[9,9,9,9],\"categoryId\":\"0\"},\"showResult\":0," +
        			"\"scoreUser\":\"0\",\"round2\":{\"opponent\":[9,9,9,9],\"user\":[9,9,9,9]," +
        			"\"categoryId\":\"0\"},\"round3\":{\"opponent\":[9,9,9,9]," +
        			"\"user\":[9,9,9,9],\"categoryId\":\"0\"},\"gameId\":\"" + 
        			String.valueOf(gameId) + "\",\"state\":\"opponent\",\"whoWon\":\"\"," +
					"\"stateDetails\":\"-\",\"boxTextUser\":\"-\"," +
        			"\"avatarIdUser\":\"" + avatarIdUser + "\"," +
					"\"scoreOpponent\":\"0\",\"avatarIdOpponent\":\"100\"," +
        			"\"opponentUsername\":" + JSONObject.quote(opponentUsername) + "," + 
					"\"boxTextOpponent\":\"\",\"resultText\":\"\",\"isOpponentFriend\":0}," +
					"\"chatMessages\":0,\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";
	        G = new JSONObject(str);
	        LocalStorage.killTime("prefs_games_TimeMillis");
	        LocalStorage.cacheGame(gameId, G);
	    } catch (JSONException err) {
	        err.printStackTrace();
	    }
    }

	/**
	 * Cache topics/categories from getTopics API
	 * 
	 * @param groupId
	 * @param topics
	 */
    public static void topics(int groupId, JSONArray topics) {
    	// Topics are stored per group, so each groupId has its own key.
    	LocalStorage.cacheJSONArray(topics, "prefs_topics" + String.valueOf(groupId));
    }
    
	/**
	 * Gets topics/categories cached with getTopics API
	 * 
     * @return array with topics which are used when creating a game
     */
    public static JSONArray getTopics(int groupId) {
		// There is no fallback here: the result is whatever retrieveJSONArray gives for a missing
		// key.
		return LocalStorage.retrieveJSONArray("prefs_topics" + String.valueOf(groupId));
    }
    
	/**
	 * Cache a game
	 * 
	 * @param gameId
	 * @param game
	 */
    public static void game(int gameId, JSONObject game) {
    	// Overwrites any stored game, unlike cacheGamefromGames, which never replaces an existing
    	// entry.
    	LocalStorage.cacheGame(gameId, game);
    }
    
	/**
	 * Gets a game
	 * 
	 * @param gameId
	 * @return the cached game
	 */
    public static JSONObject getGame(int gameId) {
    	JSONObject gameTmp = LocalStorage.retrieveGame(gameId);
    	if (gameTmp == null) {
    		// When nothing is stored, a placeholder with an empty opponent name is created and
    		// read back. If newGame fails to parse, the second lookup can still return null.
    		newGame(gameId, "");
    		gameTmp = LocalStorage.retrieveGame(gameId);
    	}
		return gameTmp;
    }

	/**
	 * Gets all open games
	 * 
	 * @return all open games
	 */
	public static JSONObject getGames(int groupId)
	{
        JSONObject G = LocalStorage.retrieveJSONObject("prefs_games" + groupId);
        if (G != null) {
            // games can be obtained
        	return(G);
        } else {
        	// fallback if games aren't cached yet
	        try {
	            // The default is not written to storage. "cacheEmpty":1 lets callers tell it apart
	            // from a real cached list.
	            String str = "{\"running\":[],\"finished\":[],\"cacheEmpty\":1," +
	            	"\"success\":1,\"msg\":\"\"," +
	            	"\"showMsgBox\":0,\"msgReview\":\"\",\"showMsgReviewBox\":0," +
	            	"\"reviewLink\":\"\",\"adData\":\"\",\"showAd\":0,\"adid\":\"0\"}";
		        G = new JSONObject(str);
		        return G;
		    } catch (JSONException err) {
				err.printStackTrace();
				return null;
		    }
        }
	}

	/**
	 * Cache statistics from getStatistics API
	 * 
	 * @param statistics
	 */
    public static void statistics(JSONObject statistics) {
    	LocalStorage.cacheJSONObject(statistics, "prefs_statistics");
    }
    
	/**
	 * Gets statistics cached with getStatistics API
	 * 
     * @return cached statistics, or default statistics if none are cached
     */
    public static JSONObject getStatistics() {
		JSONObject stat = LocalStorage.retrieveJSONObject("prefs_statistics");
		if (stat != null) return stat;
		else {
			// fallback, if statistics are not cached yet
	        try {
	        	// The avatar id is inserted without quotes, so it must read as a JSON number or
	        	// literal. The username is placed inside quotes without escaping.
	        	String str = "{\"points\":{\"avg\":0,\"max\":0,\"level\":1,\"levelInteger\":1," +
	        			"\"totalPlayers\":0,\"rankNo\":0},\"games\":{\"total\":0,\"wins\":0," +
	        			"\"draws\":0,\"losses\":0},\"categories\":{\"best\":[[\"\",0],[\"\",0]," +
	        			"[\"\",0]],\"worst\":[[\"\",0],[\"\",0],[\"\",0]]},\"top100\":[{\"rankNo\":0," +
	        			"\"avatarId\":" + LocalStorage.getAvatarId() + "," + 
	        			"\"username\":\"" + LocalStorage.getUsername() + "\"," +
	        			"\"rating\":0},],\"success\":1,\"msg\":\"\",\"showMsgBox\":0}";
				return new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the default template fails to parse.
		return null;
    }
    
	/**
	 * cache groups from getGroups API
	 */
    public static void cacheGroups(JSONArray groups) {
    	LocalStorage.cacheJSONArray(groups, "prefs_groups");
    }
    
	/**
	 * retrieve groups (array with only the data, without success / msg)
	 */
    public static JSONArray retrieveRawGroups() {
    	// The raw array is also what Categories.getCategoryName and retrieveGroupsCategories walk
    	// through.
    	return LocalStorage.retrieveJSONArray("prefs_groups");
    }
    
    /**
     * Builds a set-like map from "groupId|categoryId" to 1, the format Categories.getCategoryExist
     * looks up. For example, group 3 with category 7 becomes "3|7". A malformed category ends that
     * group's loop, but its earlier categories stay in the map.
     */
    public static ArrayMap<String, Integer> retrieveGroupsCategories() {
    	ArrayMap<String, Integer> groupsCategories = new ArrayMap<String, Integer>();
    	JSONArray groups = retrieveRawGroups();
    	if (groups == null) return groupsCategories;
    	
		for (int i = 0; i < groups.length(); i++) {
			try {
				JSONObject tmp = groups.getJSONObject(i);
				int idTmp = tmp.getInt("id");
				JSONArray categories = tmp.getJSONArray("questionCategories");
				for (int j = 0; j < categories.length(); j++) {
					tmp = categories.getJSONObject(j);
					int idCategory = tmp.getInt("id");
					groupsCategories.put(idTmp + "|" + idCategory, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	return groupsCategories;
	}
    
	/**
	 * @return groups (LinkedHashMap<Integer, String>, id->"name")
	 */
	public static LinkedHashMap<Integer, String> retrieveGroups() {
		JSONArray groups = LocalStorage.retrieveJSONArray("prefs_groups");
		LinkedHashMap<Integer, String> groupsId = new LinkedHashMap<Integer, String>();
		// With no stored groups, a single group 1 named "Game" is returned.
		if (groups == null) groupsId.put(1, "Game");
		else
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.optJSONObject(i);
				if (g == null) continue;
				// optInt yields 0 for a missing id. A repeated id replaces the name but keeps the
				// position of the first insertion.
				int id = g.optInt("id");
				String name = g.optString("name");
				groupsId.put(id, name);
			}
		
		return groupsId;
	}
	
	/**
	 * mapping for the groups, but only if group is leavable
	 * @return groups (SparseArray<String>, id->"name")
	 */
	public static SparseArray<String> retrieveLeavableGroups() {
		JSONArray groups = LocalStorage.retrieveJSONArray("prefs_groups");
		SparseArray<String> groupsId = new SparseArray<String>();
		if (groups != null)
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.optJSONObject(i);
				// Only entries with "leavable" equal to 1 are included; a missing field counts as
				// 0.
				if (g == null || g.optInt("leavable", 0) != 1) continue;
				int id = g.optInt("id");
				String name = g.optString("name");
				groupsId.append(id, name);
			}
		return groupsId;
	}
	
	/**
	 * @return groups (Map<String, Integer>, "name"->"id")
	 */
	public static ArrayMap<String, Integer> retrieveGroupsByName() {
		JSONArray groups = LocalStorage.retrieveJSONArray("prefs_groups");
		ArrayMap<String, Integer> groupsId = new ArrayMap<String, Integer>();
		if (groups == null) groupsId.put("Game", 1);
		else
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.optJSONObject(i);
				if (g == null) continue;
				int id = g.optInt("id");
				String name = g.optString("name");
				// If two groups share a name, the later group's id wins.
				groupsId.put(name, id);
			}
		
		return groupsId;
	}
	
	/**
	 * @return groups (Map<Integer, Integer>, "position in list"->"id")
	 */
	public static ArrayMap<Integer, Integer> retrieveGroupsByPosition() {
		JSONArray groups = LocalStorage.retrieveJSONArray("prefs_groups");
		ArrayMap<Integer, Integer> groupsId = new ArrayMap<Integer, Integer>();
		// The fallback maps position 0 to group 1, matching the "Game" default of the other
		// helpers.
		if (groups == null) groupsId.put(0, 1);
		else
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.optJSONObject(i);
				if (g == null) continue;
				int id = g.optInt("id");
				// The key is the raw array index, so a skipped non-object entry leaves a gap in
				// the positions.
				groupsId.put(i, id);
			}
		
		return groupsId;
	}
}
