/*
 * Holds the points of routes in route_points inside user_db.sqlite at Settings.USER_DB_VERSION.
 * Each row repeats a marker's fields and adds ratingPlus, ratingMinus, route_id, my_order and
 * distance. An orderBy such as my_order passed to select returns the points in that stored order.
 */
package com.beldario.appid1028.database;

import android.content.Context;

import com.beldario.appid1028.helper.Settings;

@SuppressWarnings("deprecation")
public class RoutePointsTable extends DbManager { 
	
	public RoutePointsTable(Context context) {
		super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
                " , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, " +
                "more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, " +
                "recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, " +
                "gallery, gallery_author TEXT, author TEXT, updated BOOL, " +
                "tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT, descriptionAuthor INTEGER," +
                " ratingPlus INTEGER,ratingMinus INTEGER, route_id INTEGER, my_order INTEGER, distance TEXT)";
    }

    @Override
    public String getTableName() {
        return "route_points";
    }

	 
		/**
		 * All 31 create-statement columns in declaration order, so select with this array returns
		 * every field of each point.
		 */
		public static final String[] ALL_COLUMNS = new String[] { "id", "icon_url", "name",
			"latitude", "longitude", "more_info_url", "description", "favorite", "map_name",
			"map_id", "recommended", "user_point", "server_id", "country", "city", "address",
			"gallery", "gallery_author", "author", "updated", "tel_ext", "website", "email", 
		"opening_hours", "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus", 
		"route_id", "my_order", "distance"};
}
