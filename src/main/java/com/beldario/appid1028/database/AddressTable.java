/*
 * Gives DbManager's shared query helpers access to the addr_search table in a database file opened
 * by path, with no create statement.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class AddressTable extends DbManager {

	public AddressTable(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search";
	}
}
