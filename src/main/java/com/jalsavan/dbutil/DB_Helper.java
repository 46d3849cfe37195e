/*
 * Defines the schema of the app's local SQLite store, jalsavan.db, as five tables built from
 * public column-name constants that other classes use when they query. The Android framework calls
 * onCreate the first time the database is opened. It calls onUpgrade when App.VERSION_ID is higher
 * than the stored schema version. An upgrade drops every table and rebuilds them empty, so no
 * stored data survives a version change. DB_PlayerAnswerDataSource reads and writes the
 * games_answers table through these constants.
 */
package com.jalsavan.dbutil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalsavan.App;
import com.jalsavan.L;

public class DB_Helper extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper; every instance of this helper opens the same database
	 * under this name.
	 */
	private static final String DATABASE_NAME = "jalsavan.db";

	/**
	 * The SQL names differ from the constant names (the group column is stored as groupx, for
	 * example), so queries should go through these constants rather than literal strings.
	 */
	public static final String TABLE1_COMMENTS = "notifications";
	public static final String TABLE1_COLUMN_ID = "_id";
	public static final String TABLE1_COLUMN_G = "g";
	public static final String TABLE1_COLUMN_GROUP = "groupx";
	public static final String TABLE1_COLUMN_O = "o";
	public static final String TABLE1_COLUMN_HASH = "push_hash";
	public static final String TABLE1_COLUMN_T = "t";
	public static final String TABLE1_COLUMN_ALERT = "alert";
	public static final String TABLE1_COLUMN_LINK = "link";
	public static final String TABLE1_COLUMN_BADGE = "badge";

	/**
	 * _id is an integer primary key, so SQLite assigns it when an insert leaves it out. An insert
	 * missing any of g, o, push_hash, t, alert or link fails on the not null rule, while groupx
	 * and badge may be null.
	 */
	private static final String DATABASE_CREATE1 = "create table " + TABLE1_COMMENTS + "(" + TABLE1_COLUMN_ID
			+ " integer primary key , " + TABLE1_COLUMN_G + " text not null," + TABLE1_COLUMN_GROUP + " integer,"
			+ TABLE1_COLUMN_O + " text not null," + TABLE1_COLUMN_HASH + " text not null," + TABLE1_COLUMN_T + " text not null,"
			+ TABLE1_COLUMN_ALERT + " text not null," + TABLE1_COLUMN_LINK + " text not null," + TABLE1_COLUMN_BADGE
			+ " integer);";

	/**
	 * The sending and receiving users are stored in the username1 and username2 columns.
	 */
	public static final String TABLE2_COMMENTS = "chats";
	public static final String TABLE2_COLUMN_ID = "_id";
	public static final String TABLE2_COLUMN_CHAT_FROM = "username1";
	public static final String TABLE2_COLUMN_CHAT_TO = "username2";
	public static final String TABLE2_COLUMN_DATE = "date";
	public static final String TABLE2_COLUMN_MSG = "msg";

	/**
	 * Here _id is text and declared UNIQUE with ON CONFLICT REPLACE. Inserting a message whose _id
	 * already exists replaces the old row instead of failing; inserting id "m1" twice leaves one
	 * row holding the second message.
	 */
	private static final String DATABASE_CREATE2 = "create table " + TABLE2_COMMENTS + "(" + TABLE2_COLUMN_ID
			+ " text primary key, " + TABLE2_COLUMN_CHAT_FROM + " text not null, " + TABLE2_COLUMN_CHAT_TO + " text not null, "
			+ TABLE2_COLUMN_DATE + " text not null, " + TABLE2_COLUMN_MSG + " text not null, " + "UNIQUE(" + TABLE2_COLUMN_ID
			+ ") ON CONFLICT REPLACE );";

	/**
	 * In games_answers, a1 to a4 hold the player's answers to four questions, r1 to r4 the
	 * matching correct answers, and date a time in milliseconds.
	 */
	public static final String TABLE3_COMMENTS = "games_answers";
	public static final String TABLE3_COLUMN_ID = "_id";
	public static final String TABLE3_COLUMN_GAME_ID = "gameid";
	public static final String TABLE3_COLUMN_Q_ROUND = "q";
	public static final String TABLE3_COLUMN_A1 = "a1";
	public static final String TABLE3_COLUMN_A2 = "a2";
	public static final String TABLE3_COLUMN_A3 = "a3";
	public static final String TABLE3_COLUMN_A4 = "a4";
	public static final String TABLE3_COLUMN_R1 = "r1";
	public static final String TABLE3_COLUMN_R2 = "r2";
	public static final String TABLE3_COLUMN_R3 = "r3";
	public static final String TABLE3_COLUMN_R4 = "r4";
	public static final String TABLE3_COLUMN_DATE = "date";
	/**
	 * Besides 0 and 1, DB_PlayerAnswerDataSource also writes -1 here when it first creates a row.
	 */
	public static final String TABLE3_COLUMN_SUBMITTED = "submitted";
	// 0 not submitted
	// 1 submitted succesfully

	private static final String DATABASE_CREATE3 = "create table " + TABLE3_COMMENTS + "(" + TABLE3_COLUMN_ID
			+ " integer primary key , " + TABLE3_COLUMN_GAME_ID + " text not null, " + TABLE3_COLUMN_Q_ROUND + " integer, "
			+ TABLE3_COLUMN_A1 + " integer, " + TABLE3_COLUMN_A2 + " integer, " + TABLE3_COLUMN_A3 + " integer, " + TABLE3_COLUMN_A4
			+ " integer, " + TABLE3_COLUMN_R1 + " integer, " + TABLE3_COLUMN_R2 + " integer, " + TABLE3_COLUMN_R3 + " integer, "
			+ TABLE3_COLUMN_R4 + " integer, " + TABLE3_COLUMN_DATE + " integer, " + TABLE3_COLUMN_SUBMITTED + " integer);";

	public static final String TABLE4_COMMENTS = "questions";
	public static final String TABLE4_COLUMN_ID = "_id";
	public static final String TABLE4_COLUMN_GAME_ID = "gameid";
	public static final String TABLE4_COLUMN_Q_ID = "questionid";
	public static final String TABLE4_COLUMN_CATEGORY = "category";
	public static final String TABLE4_COLUMN_Q_ROUND = "q";
	public static final String TABLE4_COLUMN_Q_NUMBER = "qn";
	public static final String TABLE4_COLUMN_Q = "question";
	public static final String TABLE4_COLUMN_A1 = "a1";
	public static final String TABLE4_COLUMN_A2 = "a2";
	public static final String TABLE4_COLUMN_A3 = "a3";
	public static final String TABLE4_COLUMN_A4 = "a4";
	public static final String TABLE4_COLUMN_CORRECT_A = "correct_answer";
	public static final String TABLE4_COLUMN_USER1 = "user1";
	public static final String TABLE4_COLUMN_USER2 = "user2";
	public static final String TABLE4_COLUMN_DATE = "date";

	/**
	 * Only gameid is required; every other column may be null. No constraint beyond the
	 * auto-assigned _id exists, so storing the same question twice yields two rows.
	 */
	private static final String DATABASE_CREATE4 = "create table " + TABLE4_COMMENTS + "(" + TABLE4_COLUMN_ID
			+ " integer primary key , " + TABLE4_COLUMN_GAME_ID + " text not null, " + TABLE4_COLUMN_Q_ID + " integer, "
			+ TABLE4_COLUMN_CATEGORY + " integer, " + TABLE4_COLUMN_Q_ROUND + " integer, " + TABLE4_COLUMN_Q_NUMBER + " integer, "
			+ TABLE4_COLUMN_Q + " text, " + TABLE4_COLUMN_A1 + " text, " + TABLE4_COLUMN_A2 + " text, " + TABLE4_COLUMN_A3 + " text, "
			+ TABLE4_COLUMN_A4 + " text, " + TABLE4_COLUMN_CORRECT_A + " text, " + TABLE4_COLUMN_USER1 + " integer, "
			+ TABLE4_COLUMN_USER2 + " integer, " + TABLE4_COLUMN_DATE + " integer );";

	public static final String TABLE5_COMMENTS = "pending_chats";
	public static final String TABLE5_COLUMN_ID = "_id";
	public static final String TABLE5_COLUMN_CHAT_FROM = "username1";
	public static final String TABLE5_COLUMN_CHAT_TO = "username2";
	public static final String TABLE5_COLUMN_DATE = "date";
	public static final String TABLE5_COLUMN_MSG = "msg";

	/**
	 * Same shape and replace-on-conflict rule as chats, kept in its own table.
	 */
	private static final String DATABASE_CREATE5 = "create table " + TABLE5_COMMENTS + "(" + TABLE5_COLUMN_ID
			+ " text primary key, " + TABLE5_COLUMN_CHAT_FROM + " text not null, " + TABLE5_COLUMN_CHAT_TO + " text not null, "
			+ TABLE5_COLUMN_DATE + " text not null, " + TABLE5_COLUMN_MSG + " text not null, " + "UNIQUE(" + TABLE5_COLUMN_ID
			+ ") ON CONFLICT REPLACE );";

	public DB_Helper(Context context) {
		// App.VERSION_ID serves as the schema version, so raising it triggers onUpgrade and wipes
		// all tables on the next open; the null factory selects the default cursor type.
		super(context, DATABASE_NAME, null, App.VERSION_ID);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// No table references another, so the order of these statements does not matter.
		database.execSQL(DATABASE_CREATE1);
		database.execSQL(DATABASE_CREATE2);
		database.execSQL(DATABASE_CREATE3);
		database.execSQL(DATABASE_CREATE4);
		database.execSQL(DATABASE_CREATE5);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.debug(DB_Helper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// IF EXISTS lets the upgrade succeed even if a table is missing. All five must be gone
		// before onCreate runs, because its create table statements have no IF NOT EXISTS and
		// would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE1_COMMENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE2_COMMENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE3_COMMENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE4_COMMENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE5_COMMENTS);

		// Rebuilding through onCreate keeps an upgraded schema identical to a fresh install.
		onCreate(db);
	}

}
