/*
 * Binds DbManager's query helpers to the version table of a database file opened by path, with no
 * create statement.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class VersionTable extends DbManager {

	public VersionTable(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "version";
	}

}
