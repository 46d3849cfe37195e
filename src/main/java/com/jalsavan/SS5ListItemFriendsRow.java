package com.jalsavan;

/**
 * Object class to hold items for the Facebook friends list SS5
 * (the Facebook id is not needed to show or start a game: the picture URL holds it)
 */
public class SS5ListItemFriendsRow {

	private String username = "";
	private String name = "";
	private String picUrl = "";

	public SS5ListItemFriendsRow(String username, String name, String picUrl, String fbid) {
		this.username = username;
		this.name = name;
		this.picUrl = picUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getPicUrl() {
		return picUrl;
	}
}
