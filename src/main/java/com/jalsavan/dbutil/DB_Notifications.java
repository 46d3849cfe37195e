/*
 * Carries one stored notification between the code that sets and reads it, with no checks or
 * conversion; strings start as "" and numbers at 0, so unset fields never read as null.
 */
package com.jalsavan.dbutil;

/**
 * A stored push notification as in the notifications table (see DB_Helper TABLE1).
 */
public class DB_Notifications {

	/**
	 * The id is a long and starts at 0, so a value never set cannot be told apart from a stored 0.
	 */
	private long id = 0;
	private String game = "";
	/**
	 * group and badge are plain ints with no range check, so zero or negative values pass through
	 * exactly as given.
	 */
	private int group = 0;
	private String opponent = "";
	private String hash = "";
	private String type = "";
	private String alert = "";
	private String link = "";
	private int badge = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGame() {
		return game;
	}

	public void setGame(String game) {
		this.game = game;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getOpponent() {
		return opponent;
	}

	public void setOpponent(String opponent) {
		this.opponent = opponent;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

}
