package com.cymevia.general.database;

import android.database.sqlite.SQLiteDatabase;

import com.cymevia.general.utils.ConstantDef;
import com.cymevia.general.utils.KPLogger;

/** 
 * class Base Table.
 */
public class BaseTable { 

	/** The log tag. */
	private final String TAG = BaseTable.class.getSimpleName();

	/**
	 * The Enum DBactionType.
	 */
	public enum DBactionType {

		/** The INSERT type. */
		INSERT,
		/** The UPDATE type. */
		UPDATE,
		/** The DELETE type. */
		DELETE,
		/** The LOAD type. */
		LOAD
	}

	/** The database manager. */
	protected DatabaseManager mDBmanager;

	/** The synchronization object. */
	protected final Object mSyncObject;

 
	/**
	 * Instantiates a new base table.
	 * 
	 * @param databaseManager
	 *            the database manager object
	 * @param syncObject
	 *            the synchronization object
	 */
	public BaseTable(final DatabaseManager databaseManager, final Object syncObject) {
		mDBmanager = databaseManager;
		mSyncObject = syncObject;
	}

	/**
	 * This method print a log of the performed action.
	 * 
	 * @param actionType
	 *            the action type
	 * @param callingFunctionName
	 *            the calling function name
	 * @param tableName
	 *            the table name
	 * @param iterationCounter
	 *            the iteration counter
	 */
	public static void printDBLog(final DBactionType actionType, final String callingFunctionName, final String tableName, final int iterationCounter) {

		// Logging is done only when ConstantDef.DGM is set; otherwise the message is never built.
		if (ConstantDef.DGM) {
			String msg = "";
			switch (actionType) {
				case INSERT:
					// The table name is joined straight to "DB Table" with no space, e.g. "users"
					// gives "usersDB Table".
					msg = "KD (" + callingFunctionName + ") " + " : Inserted [" + iterationCounter + "] items into " + tableName + "DB Table";
					break;
				case DELETE:
					msg = "KD (" + callingFunctionName + ") :  Deleted [" + iterationCounter + "] items from " + tableName + "DB Table";
					break;
				case LOAD:
					msg = "KD (" + callingFunctionName + ") :  Loaded [" + iterationCounter + "] items from " + tableName + "DB Table";
					break;

				case UPDATE:
					msg = "KD (" + callingFunctionName + ") :  Updated [" + iterationCounter + "] items at " + tableName + "DB Table";
					break;

			}
			KPLogger.i("DataBase Print Log", msg);
		}
	}

	/**
	 * This method clear the table for this type of data.
	 * 
	 * @param tableName
	 *            the table name
	 */
	public void clearTable(String tableName) {
		if (mDBmanager != null) {
			// Holding the shared lock pairs this open with the close below so no other table on
			// the same lock can interleave between them.
			synchronized (mSyncObject) {
				SQLiteDatabase db = mDBmanager.handleDatabase(true);
				int counter = db.delete(tableName, null, null);
				// A count of -1 is logged as 0 so the log never shows a negative number of deleted
				// rows.
				if (counter == -1) {
					counter = 0;
				}
				printDBLog(DBactionType.DELETE, "clearTable", tableName, counter);
				// Every handleDatabase(true) must be matched by a handleDatabase(false), or the
				// open counter never returns to zero and the database stays open.
				mDBmanager.handleDatabase(false);
			}
		}

	}
}
