/*
 * Defines the easy_search table in user_db.sqlite at version 5, with the same place fields as the
 * history table plus a required is_history flag.
 */
package com.beldario.appid1467.database;

import android.content.Context;
import android.provider.BaseColumns;

/**Таблица быстрого поиска с отметкой истории */
public class EasySearchTable extends DbManager
{
    // Все столбцы
    public final String[] ALL_COLUMNS = 
    {
    	BaseColumns._ID, "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"

    };

    public EasySearchTable(Context context)
    {
        super(context, "user_db.sqlite", 5);
    }


	@Override
	public String getTableName() 
	{
		return "easy_search";
	}


	@Override
	public String getCreateTable() 
	{
        // BOOL gets NUMERIC affinity in SQLite. All seven data columns are NOT NULL, so an insert
        // missing any of them fails and DbManager.insert returns -1.
        return "CREATE TABLE " + getTableName() +" (" +
                BaseColumns._ID    + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "address TEXT NOT NULL, " +
                "server_id TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL, " +
                "is_history BOOL NOT NULL" + ")";
	}
}
