/*
 * Binds DbManager to the author table of a database file opened by path through DbContext, with
 * author and license fields.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/**Таблица авторов и лицензий */
public class MarkersLicense extends DbManager
{
    public MarkersLicense(Context context, String dbName)
    {
        super(new DbContext(context), dbName);
    }


	@Override
	public String getTableName() 
	{
		return "author";
	}


	@Override
	public String getCreateTable() 
	{
        // The columns after id carry no declared type, so SQLite gives them BLOB affinity and
        // stores values as given.
        return "CREATE TABLE markers (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "authorId, " +
                "author, " +
                "authorUrl, " +
                "license" + ")";
	}
}
