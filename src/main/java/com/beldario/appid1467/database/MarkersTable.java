/*
 * Binds DbManager to the markers table of a map database opened by path through DbContext.
 * MAIN_COLUMNS names a subset of fields to pass to select.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/** Class for the main markers table */
public class MarkersTable extends DbManager
{
	// Main columns
	public static final String[] MAIN_COLUMNS = 
    {
		"latitude", "longitude", "name", "server_id", "map_id", "ratingPlus", "lang", "icon_url"		
	};
		
    public MarkersTable(Context context, String dbName)
    {
        // DbContext opens dbName as a file path, so the map database must already exist there.
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "markers";
	}


	@Override
	public String getCreateTable() 
	{
        // Untyped columns such as icon_url, country and city get BLOB affinity. FLOAT gives
        // latitude and longitude REAL affinity, and BOOL gives favorite, recommended, user_point
        // and updated NUMERIC affinity. Only name, latitude and longitude are NOT NULL.
        return "CREATE TABLE markers (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "icon_url , " +
                "name NOT NULL , " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "more_info_url, " +
                "description," +
                "favorite BOOL, " +
                "map_name TEXT, " +
                "map_id INTEGER, " +
                "recommended BOOL, " +
                "user_point BOOL, " +
                "server_id INTEGER, " +
                "country , " +
                "city , " +
                "address, " +
                "gallery, " +
                "gallery_author TEXT, " +
                "author TEXT, " +
                "updated BOOL" + ")";
	}
}
