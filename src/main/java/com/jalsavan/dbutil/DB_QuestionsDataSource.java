/*
 * Caches game questions in SQLite, one row per game id, round and number, each stamped with the
 * time it was written. createQuestion replaces the row for its key and retrieveQuestion reads it
 * back by the same key, both through the shared whereQuestion and whereArgs. deleteOld removes
 * rows by their stamp. Every method opens its own DB_Helper, closes it before returning, and is
 * synchronized on the class, so calls from different threads run one at a time.
 */
package com.jalsavan.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jalsavan.L;

/**
 * Local cache of the questions of the games (table questions, see DB_Helper TABLE4),
 * so that a played question can be shown again without asking the backend.
 */
public class DB_QuestionsDataSource {

	/**
	 * The order here fixes the cursor indices that cursorToQuestion reads (0 is the row id, 1 the
	 * game id, up to 13 for user2), so adding or moving a column means changing those indices too.
	 */
	private static String[] allColumns = { DB_Helper.TABLE4_COLUMN_ID,
			DB_Helper.TABLE4_COLUMN_GAME_ID,
			DB_Helper.TABLE4_COLUMN_Q_ID,
			DB_Helper.TABLE4_COLUMN_CATEGORY,
			DB_Helper.TABLE4_COLUMN_Q_ROUND,
			DB_Helper.TABLE4_COLUMN_Q_NUMBER,
			DB_Helper.TABLE4_COLUMN_Q,
			DB_Helper.TABLE4_COLUMN_A1,
			DB_Helper.TABLE4_COLUMN_A2,
			DB_Helper.TABLE4_COLUMN_A3,
			DB_Helper.TABLE4_COLUMN_A4,
			DB_Helper.TABLE4_COLUMN_CORRECT_A,
			DB_Helper.TABLE4_COLUMN_USER1,
			DB_Helper.TABLE4_COLUMN_USER2,
			DB_Helper.TABLE4_COLUMN_DATE
			};

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, computed as a long because of 7L.
	 */
	private static long timePeriodToDelete = 7L * 24 * 60 * 60 * 1000; //7 days

	/**
	 * The three placeholders are filled by whereArgs in the order game id, round, number, so the
	 * delete in createQuestion and the query in retrieveQuestion match the same rows.
	 */
	private static final String whereQuestion = DB_Helper.TABLE4_COLUMN_GAME_ID + " = ? AND "
			+ DB_Helper.TABLE4_COLUMN_Q_ROUND + " = ? AND "
			+ DB_Helper.TABLE4_COLUMN_Q_NUMBER + " = ?";

	/**
	 * Store a question; a stored question of the same game, round and number is replaced.
	 *
	 */
	public static synchronized void createQuestion(Context context, DB_Questions question) {

		// Null input stores nothing and raises no error.
		if (context == null || question == null) return;

		ContentValues values = new ContentValues();

		// The game id is written and matched as text, so the delete arguments below compare equal
		// to what the insert writes (game id 42 becomes "42").
		String gameId = String.valueOf(question.getGameId());

		values.put(DB_Helper.TABLE4_COLUMN_GAME_ID, gameId);
		values.put(DB_Helper.TABLE4_COLUMN_Q_ID, question.getQuestionId());
		values.put(DB_Helper.TABLE4_COLUMN_CATEGORY, question.getCategory());
		values.put(DB_Helper.TABLE4_COLUMN_Q_ROUND, question.getRound());
		values.put(DB_Helper.TABLE4_COLUMN_Q_NUMBER, question.getQuestionNumber());
		values.put(DB_Helper.TABLE4_COLUMN_Q, question.getQuestion());
		values.put(DB_Helper.TABLE4_COLUMN_A1, question.getAnswer1());
		values.put(DB_Helper.TABLE4_COLUMN_A2, question.getAnswer2());
		values.put(DB_Helper.TABLE4_COLUMN_A3, question.getAnswer3());
		values.put(DB_Helper.TABLE4_COLUMN_A4, question.getAnswer4());
		values.put(DB_Helper.TABLE4_COLUMN_CORRECT_A, question.getCorrectAnswer());
		values.put(DB_Helper.TABLE4_COLUMN_USER1, question.getUser1());
		values.put(DB_Helper.TABLE4_COLUMN_USER2, question.getUser2());
		// The write time in ms, which deleteOld compares with its cutoff.
		values.put(DB_Helper.TABLE4_COLUMN_DATE, System.currentTimeMillis());

		DB_Helper dbHelper = new DB_Helper(context);
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// The delete and the insert share one transaction, so a reader never sees the key with
			// no row between the two steps.
			database.beginTransaction();
			try {
				database.delete(DB_Helper.TABLE4_COMMENTS, whereQuestion,
						whereArgs(gameId, question.getRound(), question.getQuestionNumber()));
				database.insert(DB_Helper.TABLE4_COMMENTS, null, values);
				database.setTransactionSuccessful();
			} finally {
				// Commits only if setTransactionSuccessful was reached, so an exception from the
				// delete or insert rolls both back.
				database.endTransaction();
			}
		} catch (SQLiteException e) {
			// SQLite errors are only logged, and the caller gets no sign of the failure.
			L.debug(e.toString());
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Get a stored question of a game by round and number, null when none is stored.
	 *
	 */
	public static synchronized DB_Questions retrieveQuestion(Context context, String gameId, int round, int number) {

		if (context == null) return null;

		DB_Questions question = null;

		DB_Helper dbHelper = new DB_Helper(context);
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Newest row first, limit 1, so if several rows share a key the most recently inserted
			// one is returned. A null gameId becomes the text "null" through String.valueOf.
			Cursor cursor = database.query(DB_Helper.TABLE4_COMMENTS, allColumns, whereQuestion,
					whereArgs(String.valueOf(gameId), round, number), null, null,
					DB_Helper.TABLE4_COLUMN_ID + " DESC", "1");

			cursor.moveToFirst();
			// The count, not the result of moveToFirst, decides: with no match, question stays
			// null.
			if (cursor.getCount() > 0) {
				question = cursorToQuestion(cursor);
			}
			// make sure to close the cursor
			cursor.close();
		} catch (SQLiteException e) {
			L.debug(e.toString());
		} finally {
			dbHelper.close();
		}

		return question;
	}

	/**
	 * Delete the questions stored 7 days ago or more.
	 *
	 */
	public static synchronized void deleteOld(Context context) {

		if (context == null) return;

		long DATE = System.currentTimeMillis();

		DB_Helper dbHelper = new DB_Helper(context);
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Deletes rows whose date is strictly below now minus 604,800,000 ms, plus rows with
			// no date. For example, now = 1,000,000,000,000 gives a cutoff of 999,395,200,000.
			int deleted = database.delete(DB_Helper.TABLE4_COMMENTS,
					DB_Helper.TABLE4_COLUMN_DATE + " < " + (DATE - timePeriodToDelete)
					+ " OR " + DB_Helper.TABLE4_COLUMN_DATE + " IS NULL", null);
			L.debug("deleted old questions: " + deleted);
		} catch (SQLiteException e) {
			L.debug(e.toString());
		} finally {
			dbHelper.close();
		}
	}

	private static String[] whereArgs(String gameId, int round, int number) {
		// Round and number go in as text, since selection arguments are strings.
		return new String[] { gameId, String.valueOf(round), String.valueOf(number) };
	}

	/**
	 * Convert cursor to question
	 * @param cursor
	 */
	private static DB_Questions cursorToQuestion(Cursor cursor) {
		// Reads by the indices of allColumns. The row id (0) and the date (14) are not copied into
		// the result.
		DB_Questions row = new DB_Questions();

		row.setGameId(cursor.getString(1));
		row.setQuestionId(cursor.getInt(2));
		row.setCategory(cursor.getInt(3));
		row.setRound(cursor.getInt(4));
		row.setQuestionNumber(cursor.getInt(5));
		row.setQuestion(cursor.getString(6));
		row.setAnswer1(cursor.getString(7));
		row.setAnswer2(cursor.getString(8));
		row.setAnswer3(cursor.getString(9));
		row.setAnswer4(cursor.getString(10));
		row.setCorrectAnswer(cursor.getString(11));
		row.setUser1(cursor.getInt(12));
		row.setUser2(cursor.getInt(13));

		return row;
	}

}
