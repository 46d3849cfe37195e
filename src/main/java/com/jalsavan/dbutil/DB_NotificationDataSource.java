/*
 * Keeps pushed notifications, one row per JSON payload, in DB_Helper.TABLE1_COMMENTS. open() must
 * run before any other call, because each method uses the database handle it sets.
 * createNotification maps the JSON keys to columns, and it first removes any row with the same
 * ticker and type, so a repeated notification replaces the earlier one. getAllNotifications reads
 * every row back through cursorToComment, in allColumns order.
 */
package com.jalsavan.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DB_NotificationDataSource {


	// Database fields
	private SQLiteDatabase database;
	private DB_Helper dbHelper;
	/**
	 * cursorToComment reads by index 0 to 8, so this order must match it.
	 */
	private String[] allColumns = { DB_Helper.TABLE1_COLUMN_ID,
			DB_Helper.TABLE1_COLUMN_G,
			DB_Helper.TABLE1_COLUMN_GROUP,
			DB_Helper.TABLE1_COLUMN_O,
			DB_Helper.TABLE1_COLUMN_HASH,
			DB_Helper.TABLE1_COLUMN_T,
			DB_Helper.TABLE1_COLUMN_ALERT ,
			DB_Helper.TABLE1_COLUMN_LINK ,
			DB_Helper.TABLE1_COLUMN_BADGE
			 };


	public DB_NotificationDataSource(Context context) {
		dbHelper = new DB_Helper(context);
	}

	/**
	 * Synchronized on this instance; the other methods are not.
	 */
	public synchronized void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
		
	

	public void close() {
		dbHelper.close();
	}

	// NOTIFICATIONS
	
	public void createNotification(int ticker,  JSONObject o) {
		ContentValues values = new ContentValues();
		
		String g = "";
		int group = 1;
		String opp = "";
		String push = "";
		String t = "";
		String alert = "";
		String link = "";
		int badge = 0;
		
		// group, t, alert and badge are required. A missing or mistyped one throws JSONException,
		// which is logged, and the method returns before anything is deleted or inserted. g, o,
		// hash and link fall back to the defaults given here.
		try {
		g = o.optString("g","1");
		group = o.getInt("group");
		opp = o.optString("o","tyren");
		push = o.optString("hash","");
		t = o.getString("t");
		alert = o.getString("alert");
		link = o.optString("link","empty");
		badge = o.getInt("badge");

		// Runs only after every field has parsed, so a failed parse leaves any existing row
		// untouched.
		deleteNotificationType(ticker, t);

		} catch (JSONException e) { e.printStackTrace(); return; }
		values.put(DB_Helper.TABLE1_COLUMN_ID, ticker);
		values.put(DB_Helper.TABLE1_COLUMN_G, g);
		values.put(DB_Helper.TABLE1_COLUMN_GROUP, group);
		values.put(DB_Helper.TABLE1_COLUMN_O, opp);
		values.put(DB_Helper.TABLE1_COLUMN_HASH, push);
		values.put(DB_Helper.TABLE1_COLUMN_T, t);
		values.put(DB_Helper.TABLE1_COLUMN_ALERT, alert);
		values.put(DB_Helper.TABLE1_COLUMN_LINK, link);
		values.put(DB_Helper.TABLE1_COLUMN_BADGE, badge);
		
		// The insert result is ignored, so a failed insert is silent.
		database.insert(DB_Helper.TABLE1_COMMENTS, null, values);

	}
	
	public void deleteNotification(int row) {
		database.delete(DB_Helper.TABLE1_COMMENTS, DB_Helper.TABLE1_COLUMN_ID 
				+ " = " + row, null);
	}	
	
	public int deleteNotificationType(int row, String type) {
		// Returns the number of rows removed. type is quoted and escaped, while row, an int, is
		// placed in the SQL directly.
		return database.delete(DB_Helper.TABLE1_COMMENTS, DB_Helper.TABLE1_COLUMN_ID + " = " + row + " AND " + DB_Helper.TABLE1_COLUMN_T + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(type)), null);
	}	
	
	public void deleteAllNotification() {
		// Removes every notification.
		database.delete(DB_Helper.TABLE1_COMMENTS, null, null);
	}	
	

	public List<DB_Notifications> getAllNotifications() {
		List<DB_Notifications> modelResult = new ArrayList<DB_Notifications>();
		Cursor cursor = database.query(DB_Helper.TABLE1_COMMENTS, allColumns, null, null,
				null, null, null);
		// An empty table leaves the cursor after its end, which returns an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DB_Notifications comment = cursorToComment(cursor);
			modelResult.add(comment);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return modelResult;
	}

	private DB_Notifications cursorToComment(Cursor cursor) {
		DB_Notifications comment = new DB_Notifications();
		 comment.setId(cursor.getLong(0));
		 comment.setGame(cursor.getString(1));
		 comment.setGroup(cursor.getInt(2));
		 comment.setOpponent(cursor.getString(3));
		 comment.setHash(cursor.getString(4));
		 comment.setType(cursor.getString(5));
		 comment.setAlert(cursor.getString(6));
		 comment.setLink(cursor.getString(7));
		 comment.setBadge(cursor.getInt(8));
		return comment;
	}
	
}
