package com.ellatro.virtualcard;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;

/**
 * This class provides access to a local SQLite database on the device.
 * <p>
 * Only the following Java data types are supported: String, byte[], Integer,
 * Float.
 * </p>
 */
public final class LocalDatabase {
	/**
	 * Log tag shared by SqlOpenHelper and SqlStore as well, so all database messages appear under
	 * one tag.
	 */
	static final String TAG = LocalDatabase.class.getSimpleName();
	//
	public static final int DB_TYPE_INTEGER = 1;
	/**
	 * The values 1 to 4 equal Android's Cursor FIELD_TYPE_INTEGER, FLOAT, STRING and BLOB codes.
	 * SqlStore.queryEntries matches cursor types against these constants, so they must not be
	 * renumbered. DB_TYPE_NONE creates a blob column.
	 */
	public static final int DB_TYPE_REAL = 2;
	public static final int DB_TYPE_TEXT = 3;
	public static final int DB_TYPE_NONE = 4;

	//
	private SqlStore store;

	/**
	 * Returns a handle to a new local database instance.
	 * 
	 * @param context
	 * @param id
	 *            name of the database.
	 */
	public LocalDatabase(Context context, String id) {
		this.store = new SqlStore(this, context, id);
	}

	/**
	 * Checks whether the instantiation of VirtualCardDatabase succeeded
	 * <p>
	 * Once it returns false, the VirtualCardDatabase object must be destroyed
	 * and the methods of this class should not be invoked
	 * </p>
	 * 
	 * @return
	 */
	public boolean doesDatabaseExist() {
		// Only reports whether a store object was assigned; it does not open or check the SQLite
		// file itself.
		return this.store != null;
	}

	/**
	 * Creates a table with the following column names and types; a first column
	 * named "_id" is automatically created to store entry identifiers.
	 * 
	 * @param tableName
	 *            the desired name of the table e.g. "Payment"
	 * @param columns
	 *            dictionary of {key=column name, value=column type}: where the
	 *            latter is any of the DB_TYPE_XXX values of this class e.g. "id
	 *            = DB_TYPE_INTEGER, amount = DB_TYPE_REAL, currency =
	 *            DB_TYPE_TEXT, PIN = DB_TYPE_NONE";
	 * @return false in case of failure.
	 */
	public boolean createTable(String tableName,
			Hashtable<String, Integer> columns) {
		boolean bSuccess = true;
		//
		if (true == bSuccess) {
			if (this.store == null) {
				bSuccess = false;
				Log.e(TAG, "VirtualCardDatabase not accessible");
			} else {
				// Column order in the created table follows the Hashtable's iteration order, not
				// the order the entries were put in.
				bSuccess = this.store.createTable(tableName, columns);
			}
		}
		//
		return bSuccess;
	}

	/**
	 * Erases previously created table.
	 * 
	 * @param tableName
	 *            previously used name at creation time.
	 * 
	 * @return false in case of failure.
	 */
	public boolean dropTable(String tableName) {
		boolean bSuccess = true;
		//
		if (true == bSuccess) {
			if (this.store == null) {
				bSuccess = false;
				Log.e(TAG, "VirtualCardDatabase not accessible");
			} else {
				bSuccess = this.store.dropTable(tableName);
			}
		}
		//
		return bSuccess;
	}

	/**
	 * Inserts a new row in the specified table.
	 * 
	 * @param tableName
	 * @param row
	 *            dictionary of {key=column name, value=column value}
	 * @return identifier of the inserted row, else null.
	 */
	public Integer insertEntry(String tableName, ContentValues row) {
		Integer iResult = null;
		//
		if (this.store == null)
			Log.e(TAG, "VirtualCardDatabase not accessible");
		else {
			// The store returns a long SQLite row ID, or -1 on failure. It is narrowed to int
			// here, and -1 becomes a null result.
			int id = (int) this.store.insertRow(tableName, row);
			if (id >= 0)
				iResult = id;
		}
		//
		return iResult;
	}

	/**
	 * Retrieves a row from a table, based on the row identifier or any column
	 * value.
	 * 
	 * @param tableName
	 * @param columnNames
	 *            in the desired order.
	 * @param nameOfColumnForCondition
	 *            name of the column the entry to retrieve must be based on. If
	 *            null, the search is based on the identifier of the entry. If
	 *            several rows match the condition, the last one is returned.
	 * @param valueForCondition
	 *            value the condition column must be equal to.
	 * @return all the columns of a single row in the desired order, an empty
	 *         list if not found, else null in case of error.
	 */
	public List<Object> getEntryValues(String tableName, String[] columnNames,
			String nameOfColumnForCondition, Object valueForCondition) {
		// Defaults to the last matching row, which is the one with the highest _id because the
		// store orders by _id.
		return getEntryValues(tableName, columnNames,
				nameOfColumnForCondition, valueForCondition, false);
	}

	/**
	 * Retrieves a row from a table, based on the row identifier or any column
	 * value.
	 * 
	 * @param tableName
	 * @param columnNames
	 *            in the desired order.
	 * @param nameOfColumnForCondition
	 *            name of the column the entry to retrieve must be based on. If
	 *            null, the search is based on the identifier of the entry.
	 * @param valueForCondition
	 *            value the condition column must be equal to.
	 * @param fromFirst
	 *            if several rows match the condition, true returns the first
	 *            one, false the last one.
	 * @return all the columns of a single row in the desired order, an empty
	 *         list if not found, else null in case of error.
	 */
	public List<Object> getEntryValues(String tableName, String[] columnNames,
			String nameOfColumnForCondition, Object valueForCondition,
			boolean fromFirst) {
		List<Object> resultsArray = null;
		//
		if (this.store == null)
			Log.e(TAG, "VirtualCardDatabase not accessible");
		else
			resultsArray = this.store.queryEntries(tableName, columnNames,
					nameOfColumnForCondition, valueForCondition,
					fromFirst);
		//
		return resultsArray;
	}

	/**
	 * Returns the names of all the tables created in the database.
	 * 
	 * @return null in case of errors, else every table name.
	 */
	public List<String> getTableNames() {
		List<String> resultsArray = null;
		//
		if (this.store == null)
			Log.e(TAG, "VirtualCardDatabase not accessible");
		else
			resultsArray = this.store.getTableNames();
		//
		return resultsArray;
	}

	/**
	 * Returns a list of all the entry identifiers in the selected table.
	 * 
	 * @param tableName
	 *            name of the table e.g. "Payment".
	 * @return null in case of errors, else every entry identifier.
	 */
	public List<Integer> getAllEntryKeys(String tableName) {
		List<Integer> resultsArray = null;
		//
		if (this.store == null)
			Log.e(TAG, "VirtualCardDatabase not accessible");
		else
			resultsArray = this.store.getAllKeys(tableName);
		//
		return resultsArray;
	}

	/**
	 * Deletes entries from a table, based on any column value.
	 * 
	 * @param tableName
	 *            name of the table e.g. "Payment".
	 * @param nameOfColumnForCondition
	 *            name of a column on which the entry to delete must be based
	 *            on. The latter column name must exist in the specified table,
	 *            else if the name of the expected condition column is null, the
	 *            delete is based on the identifier of the entry.
	 * @param expectedValue
	 *            the value of a column on which the entry to delete must be
	 *            based on; if null, all entries are deleted.
	 * @return false in case of error or if no entry is ever found to be deleted,
	 *         else true.
	 */
	public boolean deleteEntry(String tableName,
			String nameOfColumnForCondition, Object expectedValue) {
		boolean bSuccess = true;
		//
		if (true == bSuccess) {
			if (this.store == null) {
				bSuccess = false;
				Log.e(TAG, "VirtualCardDatabase not accessible");
			} else {
				// A null expectedValue deletes every row, whatever column is named. Deleting from
				// a table that is already empty reports false, the same as an error.
				bSuccess = this.store.deleteRows(tableName,
						nameOfColumnForCondition, expectedValue);
			}
		}
		//
		return bSuccess;
	}
}
