/*
 * Binds DbManager to the version table of a database file opened by path through DbContext, with
 * no create statement.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/**Таблица с версиями карт*/
public class VersionTable extends DbManager
{
    public VersionTable(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "version";
	}


	@Override
	public String getCreateTable() 
	{
		return null;
	}
}
