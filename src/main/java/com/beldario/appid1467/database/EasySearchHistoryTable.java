/*
 * Defines the easy_search_history table in user_db.sqlite at schema version 5. DbManager.onCreate
 * runs its create statement because of that file name.
 */
package com.beldario.appid1467.database;

import android.content.Context;
import android.provider.BaseColumns;

/**Таблица с историей поиска */
public class EasySearchHistoryTable extends DbManager
{
    // Все столбцы
    public final String[] ALL_COLUMNS =
    {
        "_id", "name", "address", "server_id", "latitude", "longitude", "map_id"

    };

    public EasySearchHistoryTable(Context context)
    {
        // A plain Context lets SQLiteOpenHelper create user_db.sqlite in the app database folder
        // when it is absent. Version 5 must match the other user_db.sqlite tables, or opening
        // triggers onUpgrade or onDowngrade.
        super(context, "user_db.sqlite", 5);
    }


	@Override
	public String getTableName() 
	{
		return "easy_search_history";
	}


	@Override
	public String getCreateTable() 
	{
        // Every column is NOT NULL, so an insert needs values for all six columns besides _id,
        // which AUTOINCREMENT fills.
        return "CREATE TABLE " + getTableName() +" (" +
                BaseColumns._ID    + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "address TEXT NOT NULL, " +
                "server_id TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL" + ")";
	}
}
