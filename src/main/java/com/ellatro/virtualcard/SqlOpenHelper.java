/*
 * Opens the SQLite database for a SqlStore at the version the store passes. Creation only logs,
 * and a version change clears the table named after the store's dbName, then re-runs onCreate.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/* package */final class SqlOpenHelper extends SQLiteOpenHelper {
	//
	final SqlStore store;

	/* package */SqlOpenHelper(SqlStore sqlStore, Context context,
			String dbName, int dbVersion) {
		super(context, dbName, null, dbVersion);
		//
		this.store = sqlStore;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.i(LocalDatabase.TAG, "VirtualCardDatabase onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.i(LocalDatabase.TAG, "VirtualCardDatabase onUpgrade");
		// Deletes the rows but keeps the table, so tables made through SqlStore.createTable stay
		// in place.
		database.execSQL("delete from " + this.store.dbName);
		this.onCreate(database);
	}
}
