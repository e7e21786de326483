/*
 * Wraps one SQLite table per subclass: each subclass names its table and create statement, and the
 * shared methods insert, update, delete and query that table through the handle in db.
 * Construction opens the database at once, so SQLiteOpenHelper's onCreate or onUpgrade runs inside
 * the constructor. Tables in user_db.sqlite use the plain Context overload and are created and
 * migrated here. Tables in other files pass a DbContext, so the name acts as a file path and both
 * callbacks do nothing beyond the version stamp. Results come back as a SparseArray of string maps
 * or as a raw Cursor.
 */
package com.beldario.appid1028.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings("deprecation")
public abstract class DbManager extends SQLiteOpenHelper {

	String LOG_TAG = "DbManager";
    /**
     * Set by the constructors and initDatabase and cleared by closeDatabase; methods without a
     * null check need it open.
     */
    SQLiteDatabase db = null;
    /**
     * Either user_db.sqlite or, for DbContext-backed tables, a file path; onCreate and onUpgrade
     * compare it with user_db.sqlite.
     */
    String dbName = "";
	
	private Context context;

    /**
     * A file stored at version 0 gets onCreate and is then stamped 1.
     */
    static final int MY_DB_VER = 1;

    /**
     * Opening here runs onCreate or onUpgrade before any subclass instance field, such as
     * ALL_COLUMNS, is initialized.
     */
    public DbManager(Context context, String dbName, int version){
        super(context, dbName, null, version);
        this.dbName = dbName;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        db = getWritableDatabase();
    }

    /**
     * Chosen when a DbContext is passed, so the existing file at that path is opened without
     * localized collators.
     */
    public DbManager(DbContext context, String dbName, int version){
        super(context, dbName, null, version);
        this.dbName = dbName;
        Log.d(LOG_TAG, "constructor called");
        this.context = context;
        db = getWritableDatabase();
    }

    public DbManager(DbContext context, String dbName){
        this(context, dbName, MY_DB_VER);
    }
    public abstract String getTableName();

    public abstract String getCreateTable();

    /**
     * A fresh user_db.sqlite gets only the create statement of the helper that opens it first; the
     * other tables need createTableIfNotExists or isTableExists.
     */
    public void onCreate(SQLiteDatabase database){
        if(dbName.equals("user_db.sqlite")){
            database.execSQL(getCreateTable());
        }
    }

    /**
     * All user_db.sqlite helpers share the file's version, so only the helper that first opens it
     * at an older version runs its migration; here only an upgrade from version 4 adds app_id.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        if(dbName.equals("user_db.sqlite")){
            if(oldVersion == 4){
                Log.d(LOG_TAG, "Alter table call");
                database.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
            }
        }
    }

    public void initDatabase(){
        if(db == null)
            db = getWritableDatabase();
    }

    public void closeDatabase(){
        if(db != null){
            Log.d(LOG_TAG, "Закрыли DB");
            db.close();
            db = null;
        }
    }

    /**
     * For the route table this gives DROP TABLE IF EXISTS route.
     */
    public String getDropTable(){
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    /**
     * Each instance holds its own lock pair; insert takes the read lock.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Returns the new row id, or -1 when SQLite rejects the row or an exception is caught; errors
     * are logged, not rethrown. nullColumnHack names a column to set NULL when values is empty.
     */
    public long insert(ContentValues values, String nullColumnHack){
        long insertResult = -1;
        readLock.lock();
        try {
            insertResult = db.insert(getTableName(), nullColumnHack, values);
        } catch (SQLiteException e){
            Log.d(LOG_TAG, "SQLiteException= " + e);
        } catch (Exception e){
            Log.d(LOG_TAG, "1 Exception= " + e);
        } finally {
            readLock.unlock();
        }
        return insertResult;
    }

    public long insert(ContentValues values){
        return insert(values, null);
    }

    /**
     * Returns false only when no database is open; a statement without IF NOT EXISTS throws
     * SQLException if the table already exists.
     */
    public boolean createTable(){
        if(db == null){
            Log.d(LOG_TAG, "DB IS NULL!!!!");
            return false;
        }
        db.execSQL(getCreateTable());
        return true;
    }

    /**
     * When the table is absent this calls onCreate and still returns false, so on user_db.sqlite a
     * first call may create the table and report false, and a second call reports true.
     */
    public boolean isTableExists() {
		if(db == null) return false;
		
        Cursor mCursor;
        mCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if(mCursor != null){
          if(mCursor.getCount() > 0) {
        	  mCursor.close();
        	  return true;
          }
          mCursor.close();
        }
        
        this.onCreate(db);
        return false;
    }
	
	/**
	 * Same sqlite_master lookup against the given handle, without calling onCreate.
	 */
	private boolean isTableExistsWithoutCreating(SQLiteDatabase db) {
		if(db == null) return false;
		
        Cursor mCursor;
        mCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if(mCursor != null){
          if(mCursor.getCount() > 0) {
        	  mCursor.close();
        	  return true;
          }
          mCursor.close();
        }
        
        return false;
    }
	
	public boolean isTableExistsWithoutCreating() {
		return isTableExistsWithoutCreating(this.db);
	}

    /**
     * Like isTableExists, but db must be open.
     */
    public void createTableIfNotExists(){
        Cursor mCursor;
        mCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if(mCursor != null){
            if(mCursor.getCount() > 0) {
                mCursor.close();
                return;
            }
            mCursor.close();
        }
        
        this.onCreate(db);
    }

    /**
     * A null where clause deletes every row; the result is the number removed.
     */
    public int delete(){
        return delete(null, null);
    }

    public int delete(String whereClause, String[] whereArgs){
        return db.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * The affected row count is dropped and exceptions are only logged, so callers cannot tell
     * whether any row matched.
     */
    @SuppressWarnings("deprecation")
	public void update(ContentValues values, String whereClause, String[] whereArgs){
        try {
            db.update(getTableName(), values, whereClause, whereArgs);
        } catch (Exception e){
            Log.d(LOG_TAG, "2 Exception= " + e);
        }
    }

    /**
     * Rows are keyed 0..n-1 in cursor order, each mapping every requested column to its string
     * value, or null for SQL NULL; two matches give keys 0 and 1, and no match gives an empty
     * array. On an SQLite or argument error the rows read so far are returned and the error goes
     * to FlurryUtil.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        SparseArray<HashMap<String, String>> rows = new SparseArray<HashMap<String, String>>();
        Cursor mCursor = null;
        try {
            mCursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int i = 0;
                    do {

                        HashMap <String, String> params = new HashMap<String, String>();

                        for (String column : columns) {
                            params.put(column, mCursor.getString(mCursor.getColumnIndex(column)));
                        }

                        rows.put(i, params);

                        i = i + 1;
                    } while (mCursor.moveToNext());
                }
                mCursor.close();
            }
        } catch (SQLiteException e){
            Log.e(LOG_TAG, e.getMessage());
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        } catch (IllegalArgumentException e){
            Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        } finally {
            // Closes the cursor on the error paths too.
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return rows;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor selectCursor(String[] columns){
        return selectCursor(columns, null);
    }

    public Cursor selectCursor(String[] columns, String sortOrder){
        return db.query(getTableName(), columns, null, null, null, null, sortOrder, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs){
        return select(columns, selection, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String sortOrder){
        return select(columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns){
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String sortOrder){
        return select(columns, null, null, null, null, sortOrder, null);
    }

    /**
     * This is the stored version SQLiteOpenHelper compares on open, so changing it decides whether
     * onCreate or onUpgrade runs next time.
     */
    public int getVersion(){
        return db.getVersion();
    }

    public void setVersion(int version){
        db.setVersion(version);
    }

    /**
     * Copies the asset main.sqlite into the directory the context gives for user_db.sqlite, under
     * the name Settings returns, overwriting any file of that name.
     */
    public void copyDatabaseFromAsset() {
        try {
            String dbPath = context.getDatabasePath("user_db.sqlite").getParent();
            Settings s = new Settings();
            String DB_NAME = s.getDbFileNameIfDbNotExisting(context);
            InputStream myInput = context.getAssets().open("main.sqlite");
            // Path of the target database file
            String outFileName = dbPath + "/" + DB_NAME;
            Log.d(LOG_TAG, "outputFileName= " + outFileName);
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so each pass writes up to 1024 bytes until the
            // asset is exhausted.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException");
        }

    }

    /**
     * These wrappers do nothing without an open database; call beginTransaction, do the work, call
     * setTransactionSuccessful, then endTransaction, which commits only a transaction marked
     * successful.
     */
    public boolean inTransaction(){
        if(db == null) return false;
        return db.inTransaction();
    }

    public void endTransaction(){
        if(db != null) db.endTransaction();
    }

    public void beginTransaction(){
        if(db != null) db.beginTransaction();
    }

    public void setTransactionSuccessful(){
        if(db != null) db.setTransactionSuccessful();
    }
}
