package com.beldario.appid1028.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Makes SQLiteOpenHelper treat the name as a full file path and open only a file that already
 * exists.
 */
public class DbContext extends ContextWrapper {
	
	private static final String TAG = "DbContext";

	public DbContext(Context context){
		super(context);
		Log.d(TAG, "Constructor called");
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		
		// The error handler is dropped, so both overloads open the database the same way.
		return openOrCreateDatabase(name, mode, factory);
	}

	// SQLiteOpenHelper resolves the name here before opening (API 28+): the name is the path.
	@Override
	public File getDatabasePath(String name) {
		return new File(name);
	}

	// Opens an existing database file at the given path without localized collators
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		Log.d(TAG, "openOrCreateDatabase");
		// Mode and factory are ignored. These flags open read-write and throw if the file is
		// missing.
		return SQLiteDatabase.openDatabase(name, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
	}
}
