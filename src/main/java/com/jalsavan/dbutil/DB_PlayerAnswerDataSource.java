/*
 * Stores and reads a player's answers for a game in the games_answers table. After open() obtains
 * a writable database from DB_Helper, createGameAnswers adds a row whose answers and status start
 * at -1. setGameAnswers then fills one answer and right-answer pair, the setSubmitted methods
 * change the status, and getGameAnswers maps a stored row to a DB_PlayerAnswers. Every instance
 * method uses the database field set by open(), so open() must run first and close() ends the
 * session. The static helpers interpret a loaded row: which question comes next and the answers
 * keyed 1 to 4.
 */
package com.jalsavan.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.SparseArray;

import com.jalsavan.L;

public class DB_PlayerAnswerDataSource {

	/**
	 * Null until open() is called; every query method dereferences it.
	 */
	private SQLiteDatabase database;
	private DB_Helper dbHelper;
	/**
	 * cursorToComment reads these columns by position, so reordering this array changes which
	 * field each index yields.
	 */
	private String[] allColumns = {DB_Helper.TABLE3_COLUMN_ID,
			DB_Helper.TABLE3_COLUMN_GAME_ID,
			DB_Helper.TABLE3_COLUMN_Q_ROUND,
			DB_Helper.TABLE3_COLUMN_A1,
			DB_Helper.TABLE3_COLUMN_A2,
			DB_Helper.TABLE3_COLUMN_A3,
			DB_Helper.TABLE3_COLUMN_A4,
			DB_Helper.TABLE3_COLUMN_R1,
			DB_Helper.TABLE3_COLUMN_R2,
			DB_Helper.TABLE3_COLUMN_R3,
			DB_Helper.TABLE3_COLUMN_R4,
			DB_Helper.TABLE3_COLUMN_DATE,
			DB_Helper.TABLE3_COLUMN_SUBMITTED	
			};

	/**
	 * Codes stored in the answer and submitted columns; -1 marks a value not yet set.
	 */
	public static int statusCreated = -1;
	public static int statusReadyToSubmit = 0;
	public static int statusSubmitted = 1;
	
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int; it is widened to long
	 * when subtracted from the current time.
	 */
	private static int timePeriodToDelete = 7 * 24 * 60 * 60 * 1000; //7 days 
	
	
	public DB_PlayerAnswerDataSource(Context context) {
		dbHelper = new DB_Helper(context);
	}
	public void open() throws SQLException {
		// getWritableDatabase creates or upgrades the schema through DB_Helper on first use.
		database = dbHelper.getWritableDatabase();
	}
	public void close() {
		dbHelper.close();
	}

	/**
	 * create temporary game answer row by game id
	 * 
	 */
	public void createGameAnswers(String game_id, int round) {

		// gameid is not unique, so each call adds a new row; calling this twice for one game
		// leaves two rows.
		ContentValues values = new ContentValues();

		values.put(DB_Helper.TABLE3_COLUMN_GAME_ID, game_id);
		values.put(DB_Helper.TABLE3_COLUMN_Q_ROUND, round);
		values.put(DB_Helper.TABLE3_COLUMN_A1, statusCreated); // created state is -1
		values.put(DB_Helper.TABLE3_COLUMN_A2,	statusCreated); // created state is -1
		values.put(DB_Helper.TABLE3_COLUMN_A3,	statusCreated); // created state is -1
		values.put(DB_Helper.TABLE3_COLUMN_A4,	statusCreated); // created state is -1
		values.put(DB_Helper.TABLE3_COLUMN_R1,	0);
		values.put(DB_Helper.TABLE3_COLUMN_R2,	0);
		values.put(DB_Helper.TABLE3_COLUMN_R3,	0);
		values.put(DB_Helper.TABLE3_COLUMN_R4,	0);
		values.put(DB_Helper.TABLE3_COLUMN_DATE, System.currentTimeMillis());
		values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED,	statusCreated); // created state is -1

		try{
			// A disk I/O error is only logged, leaving the row unstored; the caller is not told.
			database.insert(DB_Helper.TABLE3_COMMENTS, null, values);
		}catch(SQLiteDiskIOException e){ 			L.debug(e.toString());		}
	}

	
	/**
	 * Set answer
	 * 
	 */
	public void setGameAnswers(String game_id, int roundID, int questionID, int  answer, int correctAns) {


		ContentValues values = new ContentValues();

		// questionID picks the column pair: 2, 3 and 4 map to a2/r2, a3/r3 and a4/r4, and any
		// other value, such as 1, 0 or 5, falls back to a1/r1.
		String aCol = questionID == 2 ? DB_Helper.TABLE3_COLUMN_A2 : 
					   questionID == 3 ? DB_Helper.TABLE3_COLUMN_A3 : 
					   questionID == 4 ? DB_Helper.TABLE3_COLUMN_A4 : 
														DB_Helper.TABLE3_COLUMN_A1;
		String rCol = questionID == 2 ? DB_Helper.TABLE3_COLUMN_R2 : 
					   questionID == 3 ? DB_Helper.TABLE3_COLUMN_R3 : 
					   questionID == 4 ? DB_Helper.TABLE3_COLUMN_R4 : 
														DB_Helper.TABLE3_COLUMN_R1;
		
		values.put(aCol, answer);
		values.put(rCol, correctAns);
		

		try{
			// The update matches on gameid alone, so it writes that column in every row stored for
			// the game, whatever its round.
			database.update(DB_Helper.TABLE3_COMMENTS, values, 
					DB_Helper.TABLE3_COLUMN_GAME_ID + " = ?", 
										new String[]{game_id});
		}catch(SQLiteDiskIOException e){ 			L.debug(e.toString());		}

	}
	

	/**
	 * delete game
	 * 
	 */
	public void deleteGameAnswers(String game_id) {


		// sqlEscapeString wraps the id in quotes and doubles embedded single quotes, so an id o'k
		// becomes 'o''k' in the where clause.
		database.delete(DB_Helper.TABLE3_COMMENTS, 
				DB_Helper.TABLE3_COLUMN_GAME_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(game_id)), null);


	}
		
	

	
	/**
	 * Set submit status for a round
	 * 
	 */
	public void setSubmitted(String game_id, int roundID, int status) {


		ContentValues values = new ContentValues();


		values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED, status);

		try{
			// Matching both game and round changes only that round's row; the round is bound as
			// its decimal string.
			database.update(DB_Helper.TABLE3_COMMENTS, values, 
					DB_Helper.TABLE3_COLUMN_GAME_ID + "= ? AND " + 
					DB_Helper.TABLE3_COLUMN_Q_ROUND + " = ?", new String[]{ game_id, String.valueOf(roundID) });
		}catch(SQLiteDiskIOException e){ 			L.debug(e.toString());		}

	}	
	
	
	/**
	 * Set submit status
	 * 
	 */
	public void setSubmittedWithoutRound(String game_id, int status) {


		ContentValues values = new ContentValues();


		values.put(DB_Helper.TABLE3_COLUMN_SUBMITTED, status);

		try{
			// With no round condition, every row of the game gets the new status.
			database.update(DB_Helper.TABLE3_COMMENTS, values, 
					DB_Helper.TABLE3_COLUMN_GAME_ID + "= ? ", new String[]{ game_id });
		}catch(SQLiteDiskIOException e){ 			L.debug(e.toString());		}

	}		
	
	
	/**
	 * Delete submitted rows and rows 7 days old or more.
	 * 
	 */
	public void deleteAllSubmittedAndOld( ) {

		long DATE = System.currentTimeMillis();

		try{
			// A row goes if submitted is 1 or its date lies more than seven days before now. With
			// now = 1,000,000,000,000 the cutoff is 999,395,200,000, so a row dated
			// 999,000,000,000 is removed even with status -1 or 0.
			database.delete(DB_Helper.TABLE3_COMMENTS, 
					DB_Helper.TABLE3_COLUMN_SUBMITTED + " = 1"
					+ " OR " +
					DB_Helper.TABLE3_COLUMN_DATE + " < " + 
					(DATE - timePeriodToDelete), null);

		}catch(SQLiteDiskIOException e){ 			L.debug(e.toString());		}
	}	


	/**
	 * Get game answers by game id
	 * 
	 */
	public DB_PlayerAnswers getGameAnswers( String gameID) {

		L.debug(DB_Helper.TABLE3_COLUMN_GAME_ID + " = '" + gameID + "'"+ " AND " +
				DB_Helper.TABLE3_COLUMN_Q_ROUND + " = ");
		
		
		// No order is given, so when a game has several rows, which one comes first is not
		// defined.
		Cursor cursor = database.query(DB_Helper.TABLE3_COMMENTS, allColumns,
				DB_Helper.TABLE3_COLUMN_GAME_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(gameID)),
				null, null, null, null);

		cursor.moveToFirst();
		DB_PlayerAnswers answers = null;
		// An empty result leaves answers null, so an unknown game id yields null.
		if(cursor.getCount() > 0){
		
			answers = cursorToComment(cursor);
		}
		// make sure to close the cursor
		cursor.close();
		return answers;
	}

	
	/**
	 * Convert cursor to Game Row
	 * @param cursor
	 */
	private DB_PlayerAnswers cursorToComment(Cursor cursor) {
		// Indexes follow allColumns; index 11 (date) is not copied into the result.
		DB_PlayerAnswers row = new DB_PlayerAnswers();
		
		row.setId(cursor.getLong(0));
		row.setGameId(cursor.getString(1));
		row.setRound(cursor.getInt(2));
		row.setAnswer1(cursor.getInt(3));
		row.setAnswer2(cursor.getInt(4));
		row.setAnswer3(cursor.getInt(5));
		row.setAnswer4(cursor.getInt(6));
		row.setRightAnswer1(cursor.getInt(7));
		row.setRightAnswer2(cursor.getInt(8));
		row.setRightAnswer3(cursor.getInt(9));
		row.setRightAnswer4(cursor.getInt(10));
		row.setSubmitted(cursor.getInt(12));
		
		return row;
	}


	/**
	 * Returns 0 when row is null, when answer 1 is still -1, or when all four answers are set.
	 * Otherwise it returns the count of leading set answers; answers 2, 1, -1, -1 give 2.
	 */
	public static int returnLastRoundToPlay(DB_PlayerAnswers row){
	
		int last = 0;
		
		if(row != null){

			int r1 = row.getAnswer1();
			int r2 = row.getAnswer2();
			int r3 = row.getAnswer3();
			int r4 = row.getAnswer4();
			
			// Only -1 counts as unanswered; any other value, including 0, counts as an answer.
			if(r1 != -1){
				if(r2 == -1){
					last = 1;
				}else if(r3 == -1){
					last = 2;
				}else if(r4 == -1){
					last = 3;
				}
			}
		}
		
		return last;
	
	}

	
	/**
	 * Clears the caller's array and refills it in place, mapping keys 1 to 4 to the stored answers
	 * as strings, so an unanswered -1 becomes "-1". For a null row the array is left empty, and
	 * the same instance is returned either way.
	 */
	public static SparseArray<String> fixAnswers( DB_PlayerAnswers row , SparseArray<String> answers ){
    	
		answers.clear();

		if(row != null){
			
			int a1 = row.getAnswer1();
			int a2 = row.getAnswer2();
			int a3 = row.getAnswer3();
			int a4 = row.getAnswer4();		
			
			// fix answers
			answers.put(1, String.valueOf(a1));
			answers.put(2, String.valueOf(a2));
			answers.put(3, String.valueOf(a3));
			answers.put(4, String.valueOf(a4));
		
		}

		
		return answers;
	}			

}
