/*
 * Binds DbManager to the addr_search_virtual table of a database file opened by path through
 * DbContext; getCreateTable supplies no statement, so nothing here creates the table.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/** Виртуальная таблица для поиска адресов */
public class AddressVirtualTable extends DbManager
{
    public AddressVirtualTable(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "addr_search_virtual";
	}

	@Override
	public String getCreateTable() 
	{
		return null;
	}
}
