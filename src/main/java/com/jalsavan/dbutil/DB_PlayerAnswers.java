/*
 * Holds one round of a player's answers: four given answers and four right answers as ints,
 * numbered alike, plus the round and a submitted value. Nothing here compares a given answer with
 * its right one, so any scoring is up to the caller. Every number starts at 0 and the game id as
 * "", so a record never filled reads as round 0 with all answers 0.
 */
package com.jalsavan.dbutil;

/**
 * The player's answers of a round as stored in the games_answers table (see DB_Helper TABLE3).
 */
public class DB_PlayerAnswers {

	/**
	 * id and gameId have setters only; of the stored values, just the round, the answers and the
	 * submitted value can be read back.
	 */
	private long id = 0;
	private String gameId = "";
	private int round = 0;
	/**
	 * An answer still at 0 cannot be told apart from a stored 0, so a caller that needs the
	 * difference must keep track of it elsewhere.
	 */
	private int answer1 = 0;
	private int answer2 = 0;
	private int answer3 = 0;
	private int answer4 = 0;
	private int rightAnswer1 = 0;
	private int rightAnswer2 = 0;
	private int rightAnswer3 = 0;
	private int rightAnswer4 = 0;
	/**
	 * submitted is an int rather than a boolean, so whatever number the caller stores, such as 0
	 * or 1, is kept as is.
	 */
	private int submitted = 0;

	public void setId(long id) {
		this.id = id;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getAnswer1() {
		return answer1;
	}

	public void setAnswer1(int answer1) {
		this.answer1 = answer1;
	}

	public int getAnswer2() {
		return answer2;
	}

	public void setAnswer2(int answer2) {
		this.answer2 = answer2;
	}

	public int getAnswer3() {
		return answer3;
	}

	public void setAnswer3(int answer3) {
		this.answer3 = answer3;
	}

	public int getAnswer4() {
		return answer4;
	}

	public void setAnswer4(int answer4) {
		this.answer4 = answer4;
	}

	public int getRightAnswer1() {
		return rightAnswer1;
	}

	public void setRightAnswer1(int rightAnswer1) {
		this.rightAnswer1 = rightAnswer1;
	}

	public int getRightAnswer2() {
		return rightAnswer2;
	}

	public void setRightAnswer2(int rightAnswer2) {
		this.rightAnswer2 = rightAnswer2;
	}

	public int getRightAnswer3() {
		return rightAnswer3;
	}

	public void setRightAnswer3(int rightAnswer3) {
		this.rightAnswer3 = rightAnswer3;
	}

	public int getRightAnswer4() {
		return rightAnswer4;
	}

	public void setRightAnswer4(int rightAnswer4) {
		this.rightAnswer4 = rightAnswer4;
	}

	public int getSubmitted() {
		return submitted;
	}

	public void setSubmitted(int submitted) {
		this.submitted = submitted;
	}

}
