/*
 * Defines the route table in user_db.sqlite at version 5 and replaces DbManager's upgrade step
 * with one that adds app_id to route.
 */
package com.beldario.appid1467.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/** Таблица маршрутов */
public class RouteTable extends DbManager
{
    public RouteTable(Context context)
    {
        super(context, "user_db.sqlite", 5);
    }
    
    /** Проверяем, обновлялась ли версия и если надо, то обновляем бдшку в соответствии с изменениями */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		// Opening a file stored at version 4 gives oldVersion 4 and newVersion 5, so the ALTER
		// runs. super is not called, so DbManager's ALTER on markers does not run from this
		// helper.
		if( newVersion > oldVersion )
		{
	        db.execSQL("ALTER TABLE route ADD COLUMN " +
	        		"app_id INTEGER DEFAULT 0");
		}
    }


	@Override
	public String getTableName() 
	{
		return "route";
	}


	@Override
	public String getCreateTable() 
	{
        // Here app_id is NOT NULL with no default, while the column added on upgrade defaults to
        // 0.
        return "CREATE TABLE " + getTableName() +" (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "type TEXT NOT NULL, " +
                "app_id INTEGER NOT NULL" + ")";
	}
}
