/*
 * Holds one Top 50 Players list row: the player's username, rank and points as text, plus int
 * avatar and badge values for a custom list adapter. Each field has a getter and a setter. The
 * getter names drop the "Player" suffix that the fields carry.
 */
package com.jalsavan;

/**
 * Object class to hold items for own custom list adapter class for list item
 * rows SS11 (Top 50 Players activity)
 * 
 * 
 */

public class SS11ListItemTop50Row {

	private String usernamePlayer;
	/**
	 * Points and rank are stored as strings, so numeric ordering needs parsing.
	 */
	private String pointsPlayer;
	private String rankPlayer;
	private int avatar;
	private int avatarBadge;

	/**
	 * The constructor takes rank before points, which differs from the order of the fields, so
	 * callers must pass the arguments in this order.
	 */
	public SS11ListItemTop50Row(String usernamePlayer, String rankPlayer,
			String pointsPlayer, int avatar, int avatarBadge) {
		this.usernamePlayer = usernamePlayer;
		this.rankPlayer = rankPlayer;
		this.pointsPlayer = pointsPlayer;
		this.avatar = avatar;
		this.avatarBadge = avatarBadge;
	}

	public String getUsername() {
		return usernamePlayer;
	}

	public void setUsername(String usernamePlayer) {
		this.usernamePlayer = usernamePlayer;
	}

	public int getAvatar() {
		return avatar;
	}

	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}

	public String getRank() {
		return rankPlayer;
	}

	public void setRank(String rankPlayer) {
		this.rankPlayer = rankPlayer;
	}

	public String getPoints() {
		return pointsPlayer;
	}

	public void setPoints(String pointsPlayer) {
		this.pointsPlayer = pointsPlayer;
	}

	public int getAvatarBadge() {
		return avatarBadge;
	}

	public void setAvatarBadge(int avatarBadge) {
		this.avatarBadge = avatarBadge;
	}
}
