/*
 * Holds one chat line as plain strings behind getters and setters, with no checks; every field
 * starts as "", so an unfilled row reads back empty, never null.
 */
package com.jalsavan.dbutil;

/**
 * A chat line as stored in the chats table (see DB_Helper TABLE2).
 */
public class DB_Chats {

	private String id = "";
	private String username1 = "";
	private String username2 = "";
	/**
	 * The date stays text as given, so any sorting or parsing is left to the caller.
	 */
	private String date = "";
	private String message = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername1() {
		return username1;
	}

	public void setUsername1(String username1) {
		this.username1 = username1;
	}

	public String getUsername2() {
		return username2;
	}

	public void setUsername2(String username2) {
		this.username2 = username2;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
