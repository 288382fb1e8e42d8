/*
 * Binds DbManager to the addr_search table of a database file opened by path through DbContext,
 * supplying no create statement.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/** 
 * Таблица с адресами */
public class AddressTable extends DbManager
{
    public AddressTable(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "addr_search";
	}


	@Override
	public String getCreateTable() 
	{
		return null;
	}
}
