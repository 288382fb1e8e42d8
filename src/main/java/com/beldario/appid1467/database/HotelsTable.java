/*
 * Binds DbManager to the hotels table of a database file opened by path through DbContext, with no
 * create statement.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/**Таблица отелей */
public class HotelsTable extends DbManager
{
    public HotelsTable(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "hotels";
	}


	@Override
	public String getCreateTable() 
	{
		return null;
	}
}
