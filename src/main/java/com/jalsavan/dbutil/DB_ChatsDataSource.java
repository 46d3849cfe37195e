/*
 * Stores and reads the chat lines exchanged between the locally stored user and one opponent, in
 * DB_Helper.TABLE2_COMMENTS. A DB_Helper supplies the writable database when open() is called, and
 * every other method uses that handle, so open() must come first and close() last. getWhereSQL
 * builds one two-way filter that limits reads, deletes and the latest-date lookup to a single
 * conversation.
 */
package com.jalsavan.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalsavan.LocalStorage;
import com.jalsavan.SS9ChatRow;

import java.util.ArrayList;

public class DB_ChatsDataSource {

	// Database fields
	private SQLiteDatabase database;
	private DB_Helper dbHelper;
	/**
	 * cursorToComment reads columns by index 0 to 4, so this order must match it.
	 */
	private String[] allColumns = { DB_Helper.TABLE2_COLUMN_ID, DB_Helper.TABLE2_COLUMN_CHAT_FROM, DB_Helper.TABLE2_COLUMN_CHAT_TO,
			DB_Helper.TABLE2_COLUMN_DATE, DB_Helper.TABLE2_COLUMN_MSG };

	public DB_ChatsDataSource(Context context) {
		dbHelper = new DB_Helper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Create row in DB
	 * 
	 * @param message
	 */
	public long createChatMessage(SS9ChatRow message, String opponent, String id, String date) {
		ContentValues values = new ContentValues();

		DB_Chats db_row = new DB_Chats();
		String myUsername = LocalStorage.getUsername();

		db_row.setUsername1(message.getUsername());
		db_row.setMessage(message.getMessage());

		// The sender comes from the message. The recipient is the opponent when the message is
		// mine, and the local user otherwise. Example: with local user me and opponent bob, a
		// message from bob is stored as from=bob, to=me.
		if (message.isMine()) {
			db_row.setUsername2(opponent);
		} else {
			db_row.setUsername2(myUsername);
		}

		db_row.setDate(date);

		values.put(DB_Helper.TABLE2_COLUMN_ID, id);
		values.put(DB_Helper.TABLE2_COLUMN_CHAT_FROM, db_row.getUsername1());
		values.put(DB_Helper.TABLE2_COLUMN_CHAT_TO, db_row.getUsername2());
		values.put(DB_Helper.TABLE2_COLUMN_DATE, db_row.getDate());
		values.put(DB_Helper.TABLE2_COLUMN_MSG, db_row.getMessage());

		// Returns the new row ID, or -1 if the insert fails.
		return database.insert(DB_Helper.TABLE2_COMMENTS, null, values);

	}

	public void deleteChatMessages(String opponent) {
		database.delete(DB_Helper.TABLE2_COMMENTS, getWhereSQL(opponent), null);
	}

	public void deleteAllChatMessages() {
		// Clears every conversation, not just one opponent's.
		database.delete(DB_Helper.TABLE2_COMMENTS, null, null);
	}

	/**
	 * Get the chat lines
	 * 
	 * @param opponent
	 */
	public ArrayList<SS9ChatRow> getAllChatMessages(String opponent) {

		ArrayList<SS9ChatRow> array = new ArrayList<SS9ChatRow>();

		Cursor cursor = database.query(DB_Helper.TABLE2_COMMENTS, allColumns, getWhereSQL(opponent), null, null, null,
				DB_Helper.TABLE2_COLUMN_DATE + " ASC");

		// On an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DB_Chats msg = cursorToComment(cursor);
			// Only the sender and the text reach the SS9ChatRow; the recipient, ID and date are
			// dropped.
			array.add(new SS9ChatRow(msg.getUsername1(), msg.getMessage()));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return array;
	}

	/**
	 * Get most recent date in DB.
	 */
	public String getLastDate(String opponent) {
		String lastDate = "";

		String[] columns = new String[] { "MAX(" + DB_Helper.TABLE2_COLUMN_DATE + ")" };

		// MAX yields one row even when nothing matches, holding NULL, which getString returns as
		// null.
		Cursor cursor = database.query(DB_Helper.TABLE2_COMMENTS, columns, getWhereSQL(opponent), null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			lastDate = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		// Return an empty string when no date is stored
		return lastDate != null ? lastDate : "";
	}

	private DB_Chats cursorToComment(Cursor cursor) {
		DB_Chats row = new DB_Chats();
		row.setId(cursor.getString(0));
		row.setUsername1(cursor.getString(1));
		row.setUsername2(cursor.getString(2));
		row.setDate(cursor.getString(3));
		row.setMessage(cursor.getString(4));
		return row;
	}

	private String getWhereSQL(String opponent) {

		// sqlEscapeString quotes the value and doubles any inner quotes, so a'b becomes 'a''b'.
		// String.valueOf turns null into the text null, which is then matched literally.
		String myUsername = DatabaseUtils.sqlEscapeString(String.valueOf(LocalStorage.getUsername()));
		String escapedOpponent = DatabaseUtils.sqlEscapeString(String.valueOf(opponent));

		// Matches rows sent in either direction between the local user and the opponent.
		String where = "(" + DB_Helper.TABLE2_COLUMN_CHAT_FROM + " = " + myUsername + " AND " + DB_Helper.TABLE2_COLUMN_CHAT_TO + " = "
				+ escapedOpponent + ") ";

		where += " OR (" + DB_Helper.TABLE2_COLUMN_CHAT_FROM + " = " + escapedOpponent + " AND " + DB_Helper.TABLE2_COLUMN_CHAT_TO
				+ " = " + myUsername + ")";

		return where;
	}

}
