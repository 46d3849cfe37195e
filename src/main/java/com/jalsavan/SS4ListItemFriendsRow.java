/*
 * Holds the data for one row of a friends list: a username, an opponent profile picture string,
 * and three int values for avatar, avatar badge and delete. Either constructor fills all five
 * fields, and the getters and setters read or replace them. Nothing is checked, so null or any int
 * passes straight through.
 */
package com.jalsavan;

public class SS4ListItemFriendsRow {

	/**
	 * Both constructors assign every field, so these initial values never outlast construction.
	 */
	private String username = "";
	private int avatar = 0;
	private int avatarBadge = 0;
	private String opponentProfilePic = "";
	private int delete = 0;

	public SS4ListItemFriendsRow(String username, int avatar, int avatarBadge, String opponentProfilePic, int delete) {
		this.username = username;
		this.avatar = avatar;
		this.avatarBadge = avatarBadge;
		this.opponentProfilePic = opponentProfilePic;
		this.delete = delete;
	}
	
	/**
	 * Same as the five-argument constructor with delete passed as 0.
	 */
	public SS4ListItemFriendsRow(String username, int avatar, int avatarBadge, String opponentProfilePic) {
		this.username = username;
		this.avatar = avatar;
		this.avatarBadge = avatarBadge;
		this.opponentProfilePic = opponentProfilePic;
		this.delete = 0;
	}

	public String getUsername() {
		return username;
	}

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

	public String getOpponentProfilePic() {
		return opponentProfilePic;
	}

	public void setOpponentProfilePic(String opponentProfilePic) {
		this.opponentProfilePic = opponentProfilePic;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}
}
