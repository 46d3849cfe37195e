/*
 * Holds one question of a game round: its ids and position, the question text, four answer texts,
 * the correct answer as text, and two ints user1 and user2, all through plain getters and setters.
 * Nothing here ties correctAnswer to one of answer1 to answer4, so any match is made by the
 * caller. Strings start as "" and numbers at 0.
 */
package com.jalsavan.dbutil;

/**
 * A question of a game round as stored in the questions table (see DB_Helper TABLE4).
 */
public class DB_Questions {

	/**
	 * gameId is a String while questionId, round and questionNumber are ints, so the game id is
	 * never read as a number here.
	 */
	private String gameId = "";
	private int questionId = 0;
	private int round = 0;
	private int questionNumber = 0;
	private String question = "";
	private int category = 0;
	private String answer1 = "";
	private String answer2 = "";
	private String answer3 = "";
	private String answer4 = "";
	/**
	 * The correct answer is kept as text, unlike the int answers in DB_PlayerAnswers, so comparing
	 * the two needs a mapping made outside this class.
	 */
	private String correctAnswer = "";
	/**
	 * user1 and user2 start at 0 and take any int without a check.
	 */
	private int user1 = 0;
	private int user2 = 0;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getAnswer1() {
		return answer1;
	}

	public void setAnswer1(String answer1) {
		this.answer1 = answer1;
	}

	public String getAnswer2() {
		return answer2;
	}

	public void setAnswer2(String answer2) {
		this.answer2 = answer2;
	}

	public String getAnswer3() {
		return answer3;
	}

	public void setAnswer3(String answer3) {
		this.answer3 = answer3;
	}

	public String getAnswer4() {
		return answer4;
	}

	public void setAnswer4(String answer4) {
		this.answer4 = answer4;
	}

	public String getCorrectAnswer() {
		return correctAnswer;
	}

	public void setCorrectAnswer(String correctAnswer) {
		this.correctAnswer = correctAnswer;
	}

	public int getUser1() {
		return user1;
	}

	public void setUser1(int user1) {
		this.user1 = user1;
	}

	public int getUser2() {
		return user2;
	}

	public void setUser2(int user2) {
		this.user2 = user2;
	}

}
