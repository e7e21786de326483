/*
 * Binds DbManager's queries to the author table of a database file opened by path; onCreate skips
 * the create statement unless the path is user_db.sqlite.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class MarkersLicense extends DbManager {
	
	public MarkersLicense(Context context, String dbPath) {
		super(new DbContext(context), dbPath);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
				"authorId, author, authorUrl, license)";
	}
    
    @Override
    public String getTableName() {
    	return "author";
    }
}
