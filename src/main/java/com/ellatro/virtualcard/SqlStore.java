package com.ellatro.virtualcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/* package */final class SqlStore {
	/**
	 * Name of the SQLite file. It stays null when the constructor gets a null name, and no helper
	 * is created then.
	 */
	String dbName;
	//
	private SQLiteDatabase database;

	final LocalDatabase owner;
	private SqlOpenHelper helper;

	/**
	 * Creates a SQLite store.
	 * 
	 * @param localDatabase
	 * @param context
	 * @param databaseName
	 *            name of the database; if null, no helper is created.
	 */
	/* package */SqlStore(LocalDatabase localDatabase, Context context,
			String databaseName) {
		//
		this.owner = localDatabase;
		if (databaseName == null)
			Log.e(LocalDatabase.TAG,
					"Instantiate VirtualCardDatabase error: invalid input parameter");
		else {
			this.dbName = databaseName;
			Log.d(LocalDatabase.TAG, "Instantiate VirtualCardDatabase: "
					+ databaseName);
			// Create a helper object to create,
			// open, and/or manage the database.
			this.helper = new SqlOpenHelper(this, context, databaseName, 1);
		}
	}

	/**
	 * Inserts a row in a table.
	 * 
	 * @param table
	 * @param values
	 *            column values of the new row.
	 * @return the new entry row ID, otherwise -1 if a failure occurs.
	 */
	/* package */long insertRow(String table, ContentValues values) {
		// -1 is also what SQLiteDatabase.insert returns on failure, so one sentinel covers both
		// bad input and insert errors.
		long resultRowID = -1;
		//
		if ((table == null) || (values == null))
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase insertEntry invalid input parameter(s)");
		else {
			Log.i(LocalDatabase.TAG, "VirtualCardDatabase insertEntry: "
					+ table);
			// Opens the database object in "write" mode.
			this.openDatabase();
			//
			{
				// The null column hack is null, so an empty ContentValues cannot be inserted and
				// yields -1.
				resultRowID = this.database.insert(table, null, values);
			}
			//
			// Close database
			this.closeDatabase();
			//
			if (resultRowID == -1)
				Log.e(LocalDatabase.TAG,
						"VirtualCardDatabase insertEntry error: failed to insert entry");
		}
		//
		return resultRowID;
	}

	/**
	 * Retrieves the columns of the row whose condition column equals the given
	 * value.
	 * 
	 * @param table
	 * @param columnNames
	 *            names of the columns to return.
	 * @param nameOfColumnForCondition
	 *            name of the condition column, "_id" if null.
	 * @param valueForCondition
	 *            value the condition column must be equal to.
	 * @param fromStart
	 *            returns the first matching row if true, else the last one.
	 * @return the column values, an empty list if no row matches, else null in
	 *         case of failure.
	 */
	/* package */final List<Object> queryEntries(String table,
			String[] columnNames, String nameOfColumnForCondition,
			Object valueForCondition, boolean fromStart) {
		// this structure keeps the column order
		List<Object> resultsArray = null;
		//
		if ((table == null) || (valueForCondition == null)
				|| ((valueForCondition instanceof byte[])))
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase getEntryValues invalid input parameter(s)");
		else {
			// With no condition column, the lookup is by row identifier.
			if (nameOfColumnForCondition == null) {
				nameOfColumnForCondition = "_id";
			}
			//
			Log.i(LocalDatabase.TAG,
					"VirtualCardDatabase getEntryValues: " + table);
			// Opens the database object in write mode.
			this.openDatabase();
			//
			Cursor cursor;
			try {
				// The value is bound as its String.valueOf text, which is why byte[] values are
				// rejected above: an array would bind as type-and-hash text. Ordering by _id makes
				// "first" the lowest identifier and "last" the highest. A null column list returns
				// every column, _id included.
				cursor = this.database.query(table, columnNames,
						nameOfColumnForCondition + "=?",
						new String[] { String.valueOf(valueForCondition) },
						null, null, "_id");
			} catch (Exception e) {
				Log.e(LocalDatabase.TAG,
						"VirtualCardDatabase getEntryValues exception", e);
				this.closeDatabase();
				return null;
			}
			// Determine whether the query was successful.
			boolean bSuccess;
			if (fromStart == true)
				bSuccess = cursor.moveToFirst();
			else
				bSuccess = cursor.moveToLast();
			//
			resultsArray = new ArrayList<Object>();
			if (bSuccess == true) {
				// Multiple matches only log a warning; the chosen row is still returned.
				if (cursor.getCount() > 1) {
					if (fromStart == true)
						Log.w(LocalDatabase.TAG,
								"VirtualCardDatabase getEntryValues warning: found multiple matching entries, return first entry");
					else
						Log.w(LocalDatabase.TAG,
								"VirtualCardDatabase getEntryValues warning: found multiple matching entries, return last entry");
				}
				//
				int columnType;
				for (int i = 0, n = cursor.getColumnCount(); i < n; ++i) {
					// A SQL NULL has cursor type 0, which no DB_TYPE constant matches. A single
					// null column therefore makes the whole lookup return null rather than a
					// partial row.
					columnType = cursor.getType(i);
					// the cursor field types share the values of the DB_TYPE_XXX
					// constants
					switch (columnType) {
					// Blobs are returned as byte arrays
					case LocalDatabase.DB_TYPE_NONE:
						byte[] byteArray = cursor.getBlob(i);
						resultsArray.add(byteArray);
						break;
					// All integers are returned as Integer
					case LocalDatabase.DB_TYPE_INTEGER:
						int iInteger = cursor.getInt(i);
						resultsArray.add(iInteger);
						break;
					// All floats are returned as Float.
					case LocalDatabase.DB_TYPE_REAL:
						float floatValue = cursor.getFloat(i);
						resultsArray.add(floatValue);
						break;
					// Texts are returned as String.
					case LocalDatabase.DB_TYPE_TEXT:
						String string = cursor.getString(i);
						resultsArray.add(string);
						break;
					default:
						Log.e(LocalDatabase.TAG,
								"VirtualCardDatabase getEntryValues error: unknown field type");
						resultsArray = null;
						// Any other type makes the whole query fail.
						break;
					}
					//
					if (resultsArray == null) {
						// Releases the cursor.
						cursor.close();
						// Close database, release database resources.
						this.closeDatabase();
						return null;
					}
				}
			} else
				Log.w(LocalDatabase.TAG,
						"VirtualCardDatabase getEntryValues warning: failed to find entry");
			// Releases the cursor.
			cursor.close();
			// Close database, release database resources.
			this.closeDatabase();
		}
		//
		return resultsArray;
	}

	/**
	 * Each operation opens the database here and closes it through closeDatabase before returning.
	 * The database field is only usable in between.
	 */
	private void openDatabase() {
		// Open the database object in "write" mode.
		this.database = this.helper.getWritableDatabase();
	}

	/**
	 * Creates a table with an "_id" column followed by the given columns.
	 * 
	 * @param table
	 *            to create.
	 * @param columns
	 *            (name, format_type) format of the table internal rows.
	 * @return true if the table was correctly created.
	 */
	/* package */boolean createTable(String table,
			Hashtable<String, Integer> columns) {
		String query;
		//
		if (table == null || columns == null)
			// create entries table failed
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase createTable error: invalid input parameter(s)");
		else {
			Log.i(LocalDatabase.TAG,
					"VirtualCardDatabase createTable: " + table);
			// Opens the database object.
			this.openDatabase();
			{
				// _id is an autoincrement primary key, so identifiers are not reused after deletes
				// until dropTable clears the counter. Table and column names are inserted verbatim
				// and must be valid SQLite identifiers.
				query = "create table " + table + "(_id integer primary key autoincrement";
				//
				for (Map.Entry<String, Integer> pair : columns.entrySet()) {
					// concatenate with name
					query = query.concat(", " + pair.getKey());
					// concatenate with type
					switch (pair.getValue()) {
					case LocalDatabase.DB_TYPE_INTEGER:
						query = query.concat(" integer");
						break;
					case LocalDatabase.DB_TYPE_REAL:
						query = query.concat(" real");
						break;
					case LocalDatabase.DB_TYPE_NONE:
						query = query.concat(" blob");
						break;
					case LocalDatabase.DB_TYPE_TEXT:
						query = query.concat(" text");
						break;
					// An unknown type stops before any SQL runs, so no partial table is created.
					default:
						Log.e(LocalDatabase.TAG,
								"VirtualCardDatabase createTable error: unknown column type");
						// Close database, release database resources.
						this.closeDatabase();
						return false;
					}
				}
				query = query.concat(");");
				// Fails if the table already exists.
				try {
					// execSQL throws if the table already exists. The finally block still closes
					// the database on that path.
					database.execSQL(query);
				} catch (Exception e) {
					Log.e(LocalDatabase.TAG,
							"VirtualCardDatabase createTable exception", e);
					return false;
				}
				// Close database, release database resources.
				finally {
					this.closeDatabase();
				}
			}
			//
			return true;
		}
		//
		return false;
	}

	/**
	 * Drops table from a database.
	 * 
	 * @param table
	 * @return false in case of failure.
	 */
	/* package */final boolean dropTable(String table) {
		//
		if (table == null)
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase dropTable invalid input parameter");
		else {
			Log.i(LocalDatabase.TAG,
					"VirtualCardDatabase dropTable: " + table);
			// Opens the database object.
			this.openDatabase();
			//
			try {
				database.execSQL("drop table " + table);
				// Removing the sqlite_sequence entry resets the autoincrement counter, so a table
				// recreated under the same name starts its identifiers at 1 again.
				database.execSQL("delete from sqlite_sequence where name = ?",
						new Object[] { table });
			} catch (Exception e) {
				Log.e(LocalDatabase.TAG,
						"VirtualCardDatabase dropTable exception", e);
				return false;
			}
			// Close database, release database resources.
			finally {
				this.closeDatabase();
			}
			//
			return true;
		}
		//
		return false;
	}

	/**
	 * Deletes the rows whose condition column equals the given value, or all
	 * rows of the table if the value is null.
	 * 
	 * @return true if at least one row was deleted.
	 */
	/* package */final boolean deleteRows(String table,
			String nameOfColumnForCondition, Object expectedValue) {
		// Stays 0 on invalid input, so those calls also return false.
		int result = 0;
		//
		if ((table == null)
				|| ((expectedValue != null) && (expectedValue instanceof byte[])))
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase deleteEntry invalid input parameter(s)");
		else {
			// The column only matters when a value is given; a null value deletes all rows.
			if (nameOfColumnForCondition == null)
				nameOfColumnForCondition = "_id";
			//
			Log.i(LocalDatabase.TAG,
					"VirtualCardDatabase deleteEntry: " + table);
			// Opens the database object.
			this.openDatabase();
			//
			try {
				//
				if (expectedValue == null) {
					// delete all entry from table
					result = this.database.delete(table, null, null);
				} else {
					// delete selected entry from table
					result = this.database.delete(table,
							nameOfColumnForCondition + "=?",
							new String[] { String.valueOf(expectedValue) });
				}
			} catch (Exception e) {
				Log.e(LocalDatabase.TAG,
						"VirtualCardDatabase deleteEntry exception", e);
				this.closeDatabase();
				return false;
			}
			// Close database, release database resources.
			this.closeDatabase();
			//
			if (result <= 0) {
				Log.w(LocalDatabase.TAG,
						"VirtualCardDatabase deleteEntry warning: no entry deleted");
			}
		}
		//
		return (result > 0);
	}

	/**
	 * Returns the "_id" values of all rows of a table.
	 * 
	 * @param tableToParse
	 * @return the row identifiers, else null in case of failure.
	 */
	/* package */final List<Integer> getAllKeys(String tableToParse) {
		List<Integer> resultsArray = null;
		//
		if (tableToParse == null)
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase getAllEntries invalid input parameter");
		else {
			Log.i(LocalDatabase.TAG,
					"VirtualCardDatabase getAllEntryKeys: " + tableToParse);
			// Opens the database object.
			this.openDatabase();
			//
			Cursor cursor;
			try {
				cursor = this.database.query(tableToParse, null, null, null,
						null, null, "_id");
			} catch (Exception e) {
				Log.e(LocalDatabase.TAG,
						"VirtualCardDatabase getAllEntryKeys exception", e);
				this.closeDatabase();
				return null;
			}
			//
			resultsArray = new ArrayList<Integer>();
			// Determines whether the query was successful.
			if (cursor.moveToFirst()) {
				// row marker (ID, same format like integer)
				do {
					// _id is read as int, matching the Integer identifiers handed out by
					// insertEntry.
					resultsArray.add(cursor.getInt(cursor
							.getColumnIndex("_id")));
				} while (cursor.moveToNext());
			} else {
				Log.w(LocalDatabase.TAG,
						"VirtualCardDatabase getAllEntryKeys warning: empty table");
			}
			// Release the cursor.
			cursor.close();
			// Close database, release database resources.
			this.closeDatabase();
		}
		//
		return resultsArray;
	}

	private void closeDatabase() {
		// Closing the helper closes the database it opened; the next openDatabase reopens it.
		this.helper.close();
	}

	/**
	 * Returns the names of the user tables, SQLite and Android internal tables
	 * excluded.
	 * 
	 * @return the table names, else null in case of failure.
	 */
	/* package */final List<String> getTableNames() {
		List<String> tableNamesList = new ArrayList<String>();
		//
		Log.i(LocalDatabase.TAG, "VirtualCardDatabase getTableNames");
		// Opens the database object in "write" mode.
		this.openDatabase();
		//
		SQLiteDatabase db = this.database;
		Cursor c;
		try {
			c = db.rawQuery("select name from sqlite_master where type='table'",
					null);
		} catch (Exception e) {
			Log.e(LocalDatabase.TAG,
					"VirtualCardDatabase getTableNames exception", e);
			this.closeDatabase();
			return null;
		}
		//
		if (c.moveToFirst()) {
			do {
				String tableName = c.getString(c.getColumnIndex("name"));
				// Android creates android_metadata in every database, and SQLite creates
				// sqlite_sequence for autoincrement tables. Both are hidden, case-insensitively,
				// so only tables made through createTable are listed.
				if (tableName != null
						&& !tableName.equalsIgnoreCase("android_metadata")
						&& !tableName.equalsIgnoreCase("sqlite_sequence"))
					tableNamesList.add(tableName);
			} while (c.moveToNext());
		}
		//
		// Release the cursor.
		c.close();
		// Close database, release database resources.
		this.closeDatabase();
		//
		return tableNamesList;
	}
}
