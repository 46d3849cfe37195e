package com.jalsavan;

/**
 * Object class to hold items for own custom list adapter class for rank
 * levels list view SS11
 * 
 */

public class SS11ListItemRanksLevelsRow {

	private int level;
	private String points;
	private int avatar;

	public SS11ListItemRanksLevelsRow(int level, String points, int avatar) {
		this.level = level;
		this.points = points;
		this.avatar = avatar;
	}

	public int getLevel() {
		return level;
	}

	public String getPoints() {
		return points;
	}

	public int getAvatar() {
		return avatar;
	}

}
