/*
 * Binds DbManager to the map_list table of a database file opened by path through DbContext.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/**Таблица со списком карт */
public class MapList extends DbManager
{
    public MapList(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "map_list";
	}


	@Override
	public String getCreateTable() 
	{
        // id is the row key and map_id is a separate plain column. This runs only through
        // DbManager.createTable, or through onCreate when the file is user_db.sqlite.
        return "CREATE TABLE " + getTableName() +" (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "map_id INTEGER , " +
                "map_name TEXT, " +
                "map_icon TEXT" + ")";
	}
}
