/*
 * Keeps search history rows in easy_search_history inside user_db.sqlite, opened at
 * Settings.USER_DB_VERSION through DbManager's Context constructor.
 */
package com.beldario.appid1028.database;

import android.content.Context;

import com.beldario.appid1028.helper.Settings;

public class EasySearchHistoryTable extends DbManager {

	/**
	 * Every column of the create statement in order, ready to pass to select.
	 */
	public final String[] ALL_COLUMNS = new String[] { "_id", "name", "address",
			"server_id", "latitude", "longitude", "map_id"};
	
	public EasySearchHistoryTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getTableName() {
		return "easy_search_history";
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
                " , name TEXT NOT NULL , address TEXT NOT NULL, server_id TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, map_id TEXT NOT NULL)";
	}

}
