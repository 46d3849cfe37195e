package com.jalsavan;

/**
 * One line of a chat (SS9): who wrote it and what.
 */
public class SS9ChatRow {

	private String username;
	private String message;

	public SS9ChatRow(String username, String message) {
		this.username = username;
		this.message = message;
	}

	public String getUsername() {
		return username;
	}

	public String getMessage() {
		return message;
	}

	// the line was written by the logged-in user
	public boolean isMine() {
		return username != null && username.equals(LocalStorage.getUsername());
	}
}
