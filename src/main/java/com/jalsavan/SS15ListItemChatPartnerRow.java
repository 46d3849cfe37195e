/*
 * Holds the five values of one chat partner row, which the constructor sets together and which
 * callers then read or replace one at a time through getters and setters that check nothing.
 */
package com.jalsavan;

public class SS15ListItemChatPartnerRow {
	private String username;
	private int avatar;
	private int avatarBadge;
	private int notification;
	private String opponentProfilePic;

	/**
	 * Stores each argument as given, so a null string or any int, including zero or a negative
	 * one, is kept unchanged.
	 */
	public SS15ListItemChatPartnerRow(String username, int avatar, int avatarBadge, int notification, String opponentProfilePic) {
		this.username = username;
		this.avatar = avatar;
		this.avatarBadge = avatarBadge;
		this.notification = notification;
		this.opponentProfilePic = opponentProfilePic;
	}
	public String getUsername() {
		return username;
	}
	/**
	 * The name is spelled with a lowercase u, so callers must use it exactly so.
	 */
	public void setusername(String username) {
		this.username = username;
	}

	public int getAvatar() {
		return avatar;
	}
	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}

	public int getAvatarBadge() {
		return avatarBadge;
	}
	public void setAvatarBadge(int avatarBadge) {
		this.avatarBadge = avatarBadge;
	}

	public int getNotification() {
		return notification;
	}

	/**
	 * Replaces the stored value outright, since nothing in this class adds to it or resets it.
	 */
	public void setNotification(int notification) {
		this.notification = notification;
	}

	public String getOpponentProfilePic() {
		return opponentProfilePic;
	}

	public void setOpponentProfilePic(String opponentProfilePic) {
		this.opponentProfilePic = opponentProfilePic;
	}
}
