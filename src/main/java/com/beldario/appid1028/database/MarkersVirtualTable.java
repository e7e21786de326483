/*
 * Fills an FTS4 table, markers_virtual, in a file opened by path so its names can be searched with
 * the unicode61 tokenizer.
 */
package com.beldario.appid1028.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

    public MarkersVirtualTable(Context context, String dbPath) {
        super(new DbContext(context), dbPath);
    }

    /**
     * Appends name, position and server_id from markers in the same file; it appends, so a second
     * run adds duplicate rows.
     */
    public void insertDataToVirtualTable() {
        this.db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
    }

    @Override
    public String getCreateTable() {
        return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61)";
    }

    @Override
    public String getTableName() {
        return "markers_virtual";
    }
}
