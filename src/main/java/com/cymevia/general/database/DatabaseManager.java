package com.cymevia.general.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cymevia.general.utils.KPLogger;

/**
 * class Databasemanager - Inherits from {@code SQLiteOpenHelper}.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /** The log tag. */
    private static final String TAG = "DatabaseManager";

    /** Database name KP_SDK_DATATBASE_1. */
    public static final String DATABASE_NAME = "KP_SDK_DATATBASE_1";

    /** KPSDK database version. */
    private static final int DATABASE_VERSION = 1;

    /**
     * Synchronization object used for syncing multithreaded usage of single instance of the database
     */
    protected final Object mSyncObject = new Object();

    /** SQLiteDatabase object. */
    private SQLiteDatabase mDatabase;

    /** IsEventTable object. */
    private IsEventTable mIsEventTable;

    /** The single instance of {@code DatabaseManager}. */
    private static DatabaseManager mDatabaseManager;

    /** configuration table object. */
    private ConfigurationTable mConfigurationTable;

    /** Database open counter variable. */
    private int mOpenCounter;

    /**
     * Instantiates a new database manager.
     *
     * @param context the context
     */
    public DatabaseManager(final Context context) {
        // DATABASE_VERSION is passed to SQLiteOpenHelper; raising it makes onUpgrade run for each
        // table on the next open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Table objects are built here so they share this manager and its mSyncObject.
        initDatabase();
    }

    /**
     * Gets the single instance of DatabaseManager.
     *
     * @param context the context
     * @return single instance of DatabaseManager
     */
    public static synchronized DatabaseManager getInstance(final Context context) {
        // Synchronized, so two threads calling first at the same moment share one manager.
        if (mDatabaseManager == null) {
            // The context passed on the first call is the one kept for the life of the instance.
            mDatabaseManager = new DatabaseManager(context);
        }
        return mDatabaseManager;
    }

    /**
     * This method initialize the database tables objects
     */
    private void initDatabase() {
        mIsEventTable = new IsEventTable(this, mSyncObject);
        mConfigurationTable = new ConfigurationTable(this, mSyncObject);
    }

    /**
     * This method returns {@code ConfigurationTable} object
     * @return {@code ConfigurationTable} table object.
     */
    public ConfigurationTable getConfigTable() {
        return mConfigurationTable;
    }

    /**
     * This method return IsEventTable table object
     * @return IsEventTable the table object
     */
    public IsEventTable getIsEventTable() {
        return mIsEventTable;
    }

    /**
     * This method create\open or close single instance of database according to the input parameter.
     *
     * @param isOpen
     *            is need to open the database,else close the it
     * @return the database current instance
     */
    public synchronized SQLiteDatabase handleDatabase(boolean isOpen) {
        // Calls are reference-counted: only the first open gets the writable database and only the
        // last close closes it, e.g. open, open, close leaves it open.
        if (isOpen) {
            mOpenCounter++;
            if (mOpenCounter == 1) {
                try {
                    // If opening throws, the error is only logged and a null or stale database is
                    // returned to the caller.
                    mDatabase = getWritableDatabase();
                } catch (Exception e) {
                    KPLogger.e(TAG, "Error when trying to open database: " + e.getMessage());
                }
            }
        } else {

            // Extra closes are clamped at zero, so an unmatched close cannot drive the counter
            // negative.
            if (mOpenCounter > 0) {
                mOpenCounter--;
            }
            if (mOpenCounter == 0) {
                try {
                    if (mDatabase != null) {
                        // mDatabase is kept after closing, so the returned reference is a closed
                        // database until the next first open.
                        mDatabase.close();
                    }
                } catch (Exception e) {
                    KPLogger.e(TAG, "Error when trying to close database: " + e.getMessage());
                }
            }
        }
        return mDatabase;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Each table creates its own schema; a new table has to be added here and in onUpgrade.
        IsEventTable.onCreate(db);
        ConfigurationTable.onCreate(db);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        IsEventTable.onUpgrade(db, oldVersion, newVersion);
        ConfigurationTable.onUpgrade(db, oldVersion, newVersion);
    }
}
