/*
 * Stores routes in the route table of user_db.sqlite at Settings.USER_DB_VERSION and replaces
 * DbManager's migration with one that targets route instead of markers.
 */
package com.beldario.appid1028.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldario.appid1028.helper.Settings;

public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    /**
     * Runs on any version increase, for example from 4 to 5, adding app_id with default 0;
     * DbManager's markers migration does not run when this helper performs the upgrade.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        if(newVersion > oldVersion){
            database.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }

    }

    @Override
    public String getTableName() {
        return "route";
    }

    @Override
    public String getCreateTable() {
        return "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE" +
                " , name TEXT NOT NULL , type TEXT NOT NULL, app_id INTEGER NOT NULL)";
    }

}
