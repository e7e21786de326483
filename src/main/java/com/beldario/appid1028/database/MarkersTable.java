/*
 * Queries the markers table of a database file opened by DbContext path, so the create statement
 * runs only through an explicit createTable call.
 */
package com.beldario.appid1028.database;

import android.content.Context;

@SuppressWarnings("deprecation")
public class MarkersTable extends DbManager { 
	
	public MarkersTable(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
				"more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, " +
				"recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery," +
				" gallery_author TEXT, author TEXT, updated BOOL)";
	}
	
    /**
     * select looks up each named column on every row, so each name must exist in the queried
     * table.
     */
    public static final String[] MAIN_COLUMNS = new String[] { "latitude", "longitude", "name", "server_id", "map_id", "ratingPlus", "lang", "icon_url" };
    
    @Override
    public String getTableName() {
    	return "markers";
    }
}
