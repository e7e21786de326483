/*
 * Binds DbManager to map_list_first in a file opened by path; the create statement is an empty
 * string.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class MapListFirst extends DbManager {
	
	public MapListFirst(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}
	
	@Override
	public String getCreateTable() {
		return "";
	}
    
    @Override
    public String getTableName() {
    	return "map_list_first";
    }
}
