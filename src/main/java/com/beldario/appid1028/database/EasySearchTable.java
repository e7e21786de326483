/*
 * Keeps search entries in easy_search inside user_db.sqlite at Settings.USER_DB_VERSION; the
 * is_history flag sets these rows apart from the separate history table's.
 */
package com.beldario.appid1028.database;

import android.content.Context;

import com.beldario.appid1028.helper.Settings;

public class EasySearchTable extends DbManager {

	/**
	 * All eight create-statement columns in order, including is_history, for select calls.
	 */
	public final String[] ALL_COLUMNS = new String[] { "_id", "name", "address",
			"server_id", "latitude", "longitude", "map_id", "is_history"};
	
	public EasySearchTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getTableName() {
		return "easy_search";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
                " , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL, is_history BOOL NOT NULL)";
	}

}
