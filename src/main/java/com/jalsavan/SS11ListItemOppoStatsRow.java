/*
 * Holds one row of a player's stats against a specific opponent for a custom list adapter: a
 * username, games/wins and score kept as text, plus two int values for the avatar and its badge.
 * The constructor fills every field, and each field has a plain getter and setter.
 */
package com.jalsavan;

/**
 * Object class to hold items for Own custom list adapter class for the player's
 * stats vs specific opponent in list items
 * 
 */

public class SS11ListItemOppoStatsRow {

	private String username;
	/**
	 * Kept as preformatted text, so any counting or sorting must parse it first.
	 */
	private String gamesWins;
	private String score;
	/**
	 * Raw int values for the avatar and badge; this class does no lookup or range check on them.
	 */
	private int avatar;
	private int avatarBadge;

	public SS11ListItemOppoStatsRow(String username, String gamesWins,
			String score, int avatar, int avatarBadge) {
		this.username = username;
		this.gamesWins = gamesWins;
		this.score = score;
		this.avatar = avatar;
		this.avatarBadge = avatarBadge;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getAvatar() {
		return avatar;
	}

	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}

	public String getGamesWins() {
		return gamesWins;
	}

	public void setGamesWins(String gamesWins) {
		this.gamesWins = gamesWins;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public int getAvatarBadge() {
		return avatarBadge;
	}

	public void setAvatarBadge(int avatarBadge) {
		this.avatarBadge = avatarBadge;
	}
}
