/*
 * Reads map_list from a file opened by path; the create statement runs only through createTable,
 * or through onCreate when the path is user_db.sqlite.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class MapList extends DbManager {
	
	public MapList(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
	}
    
    @Override
    public String getTableName() {
    	return "map_list";
    }
}
