/*
 * Keeps records of exported VCF files in the SQLite table named VCFFile and rebuilds VCFFile
 * objects from them. readRecords fills the shared ApplicationData file list, adding only rows
 * whose file still exists on disk. It takes each file's name, size and date from the file itself
 * rather than from the table. insertRecord adds one row, and deleteRecord removes one row by id or
 * clears the table.
 */
package com.nortevia.contactexporter.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.VCFFile;

import java.io.File;

public class VCFFileSQLiteReader {

	private String tableName = "VCFFile";

	/**
	 * Columns are read by position in the order id, file path, contact count, backup type, account
	 * count. A row whose file is gone is skipped but stays in the table. Results are appended to
	 * the shared list without clearing it first. Any exception is logged and ends the read, and
	 * the rows added so far stay in the list.
	 */
	public void readRecords(SQLiteDatabase myDB) {
		if (myDB == null) {
			return;
		}
		try {
			Cursor cursor = myDB.query(tableName, null, null, null, null, null,
					null);
			AppDebugLog
					.println("Count In readRecords of VCFFileSQLiteReader : "
							+ cursor.getCount());
			ApplicationData appData = ApplicationData.getSharedInstance();
			VCFFile vcfFile = null;
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					vcfFile = new VCFFile();
					int id = cursor.getInt(0);
					String filePath = cursor.getString(1);
					int contactCount = cursor.getInt(2);
					int backUpType = cursor.getInt(3);
					int accountCount = cursor.getInt(4);
					File file = new File(filePath);
					if (file.exists()) {
						AppDebugLog.println("id in readRecords :" + id);
						vcfFile.setId(id);
						vcfFile.setContactCount(contactCount);
						vcfFile.setFilePath(file.getAbsolutePath());
						vcfFile.setBackUpType(backUpType);
						vcfFile.setAccountCount(accountCount);
						vcfFile.setFileName(appData
								.getVCFFileName(file.getAbsolutePath()));
						vcfFile.setFileSize(appData.getFileSize(file.length()));
						vcfFile.setDate(appData.getVCFFileDate(file
								.getAbsolutePath()));
						appData.getVcfFiles().add(vcfFile);
					}

				} while (cursor.moveToNext());
			}
			AppDebugLog
					.println("Total VCFFile records In readRecords of VCFFileSQLiteReader : "
							+ appData.getVcfFiles().size());
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception in readRecords : "
					+ e.getLocalizedMessage());
		}

	}

	/**
	 * The row id from insert, or -1 on failure, is cast to int and stored as the file's id. Only
	 * the path, the two counts and the backup type are saved, and the name, size and date are read
	 * from the file when loaded.
	 */
	public int insertRecord(SQLiteDatabase myDB, VCFFile vcfFile) {
		ContentValues values = new ContentValues();
		values.put("filePath", vcfFile.getFilePath());
		values.put("contactCount", vcfFile.getContactCount());
		values.put("backupType", vcfFile.getBackUpType());
		values.put("accountCount", vcfFile.getAccountCount());
		int rowId = (int) myDB.insert(tableName, null, values);
		vcfFile.setId(rowId);
		AppDebugLog
				.println("Inserted VCFFile record in VCFFileSQLiteReader : "
						+ rowId + " : " + vcfFile.getFilePath());
		return rowId;
	}

	/**
	 * Passing null clears the whole table, and the return is the number of rows deleted.
	 */
	public int deleteRecord(SQLiteDatabase myDB, VCFFile vcfFile) {
		int rowAffected;
		if (vcfFile != null) {
			AppDebugLog.println("record id in VCFFileSQLiteReader :"
					+ vcfFile.getId());
			rowAffected = myDB.delete(tableName, "id=" + vcfFile.getId(), null);
		} else {
			AppDebugLog.println("Clearing VCFFile Table : ");
			rowAffected = myDB.delete(tableName, null, null);
		}
		AppDebugLog
				.println("rowAffected in  deleteRecord of VCFFileSQLiteReader : "
						+ rowAffected);
		return rowAffected;

	}

}
