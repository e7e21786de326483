/*
 * Binds DbManager's query helpers to the hotels table in a database file opened by path, with no
 * create statement.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class HotelsTable  extends DbManager {

	public HotelsTable(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "hotels";
	}

}
