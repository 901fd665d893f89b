/*
 * Moves reminder rows between the SQLite table named Reminder and Reminder objects. readRecords
 * loads every row into the shared ApplicationData reminder list. The insert, update and delete
 * methods each change one row keyed by the reminder's id, or, for delete, the whole table. Each
 * method works on a database the caller has already opened.
 */
package com.nortevia.contactexporter.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Reminder;

public class ReminderSQLiteReader {

	private String tableName = "Reminder";

	/**
	 * Columns are read by position, so the table must keep the order id, date, time, message,
	 * notification id, object id. Rows are appended to the shared list, which is not emptied here,
	 * so a second call adds every row again. A null database leaves the list unchanged.
	 */
	public void readRecords(SQLiteDatabase myDB) {

		if (myDB == null) {
			return;
		}
		Cursor cursor = myDB.query(tableName, null, null, null, null, null,
				null);
		AppDebugLog.println("Count In readRecords of ReminderSQLiteReader : "
				+ cursor.getCount());
		Reminder reminder;
		ApplicationData appData = ApplicationData.getSharedInstance();
		if ((cursor != null) && (cursor.moveToFirst())) {
			do {
				reminder = new Reminder();
				reminder.setId(cursor.getInt(0));
				reminder.setReminderDate(cursor.getString(1));
				reminder.setReminderTime(cursor.getString(2));
				reminder.setReminderMsg(cursor.getString(3));
				reminder.setNotificationId(cursor.getInt(4));
				reminder.setObjectId(cursor.getInt(5));
				appData.getAllReminders().add(reminder);
			} while (cursor.moveToNext());
		}
		AppDebugLog
				.println("Total Reminder records In readRecords of ReminderSQLiteReader : "
						+ appData.getAllReminders().size());
		cursor.close();
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value, cast to int,
	 * is written back into the reminder as its id and returned.
	 */
	public int insertRecord(SQLiteDatabase myDB, Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("reminderDate", reminder.getReminderDate());
		values.put("reminderTime", reminder.getReminderTime());
		values.put("reminderMsg", reminder.getReminderMsg());
		values.put("notificationID", reminder.getNotificationId());
		values.put("objectID", reminder.getObjectId());
		int rowId = (int) myDB.insert(tableName, null, values);
		reminder.setId(rowId);
		AppDebugLog.println("Inserted Reminder record in ReminderSQLiteReader : "
				+ rowId);
		return rowId;
	}

	/**
	 * Rewrites all five data columns of the row whose id matches the reminder and returns the
	 * number of rows changed, which is 0 when no row has that id.
	 */
	public int updateRecord(SQLiteDatabase myDB, Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("reminderDate", reminder.getReminderDate());
		values.put("reminderTime", reminder.getReminderTime());
		values.put("reminderMsg", reminder.getReminderMsg());
		values.put("notificationID", reminder.getNotificationId());
		values.put("objectID", reminder.getObjectId());
		int rowAffected = myDB.update(tableName, values,
				"id=" + reminder.getId(), null);
		AppDebugLog
				.println("rowAffected in updateRecord of ReminderSQLiteReader : "
						+ rowAffected);
		return rowAffected;
	}

	/**
	 * A null reminder deletes every row of the table instead of one, and either way the count of
	 * deleted rows is returned.
	 */
	public int deleteRecord(SQLiteDatabase myDB, Reminder reminder) {
		int rowAffected;
		if (reminder != null) {
			AppDebugLog.println("record id in ReminderSQLiteReader :"
					+ reminder.getId());
			rowAffected = myDB.delete(tableName, "id=" + reminder.getId(),
					null);
		} else {
			AppDebugLog.println("Clearing Reminder Table : ");
			rowAffected = myDB.delete(tableName, null, null);
		}
		AppDebugLog
				.println("rowAffected in  deleteRecord of ReminderSQLiteReader : "
						+ rowAffected);
		return rowAffected;

	}

}
