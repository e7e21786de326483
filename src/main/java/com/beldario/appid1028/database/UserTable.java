/*
 * Holds user-owned markers in the markers table of user_db.sqlite at Settings.USER_DB_VERSION. Its
 * create statement already includes app_id TEXT, the column DbManager's upgrade from version 4
 * adds to older files.
 */
package com.beldario.appid1028.database;

import android.content.Context;

import com.beldario.appid1028.helper.Settings;

public class UserTable extends DbManager {

	public UserTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
                " , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
                "more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, " +
                "recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, " +
                "gallery, gallery_author TEXT, author TEXT, updated BOOL, " +
                "tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER," +
                " app_id TEXT)";
    }

    @Override
    public String getTableName() {
        return "markers";
    }
    
    /**
     * The first 26 create-statement columns in order, ending at descriptionAuthor, so app_id is
     * not read when this array is passed to select.
     */
    public final static String[] allUserColumns = new String[] { "id", "icon_url", "name",
			"latitude", "longitude", "more_info_url", "description", "favorite", "map_name",
			"map_id", "recommended", "user_point", "server_id", "country", "city", "address",
			"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email",
			"opening_hours", "descriptionUrl", "descriptionAuthor"};

}
