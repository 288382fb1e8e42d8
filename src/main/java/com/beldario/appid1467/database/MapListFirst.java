/*
 * Binds DbManager to the map_list_first table of a database file opened by path through DbContext,
 * supplying no table definition.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/**Таблица map_list_first со списком карт */
public class MapListFirst extends DbManager
{
    public MapListFirst(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "map_list_first";
	}


	@Override
	public String getCreateTable() 
	{
        return "";
	}
}
