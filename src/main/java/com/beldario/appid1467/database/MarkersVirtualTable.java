package com.beldario.appid1467.database;

import android.content.Context;

/** Виртуальная таблица для полнотекстового поиска по маркерам */
public class MarkersVirtualTable extends DbManager
{
    public MarkersVirtualTable(Context context, String dbName)
    {
        // DbContext makes dbName open as a direct file path that must already exist.
        super(new DbContext(context), dbName);
    }
    
    /**Копирует данные из таблицы маркеров в виртуальную таблицу*/
    public void insertDataToVirtualTable()
    {
        // Copies only the four indexed columns from markers in the same file. Existing rows are
        // kept, so repeated calls add duplicates.
        db.execSQL("INSERT INTO "+MarkersVirtualTable.this.getTableName()+" (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
    }

	@Override
	public String getTableName() 
	{
		return "markers_virtual";
	}


	@Override
	public String getCreateTable() 
	{	
		// FTS4 таблица с токенизатором unicode61
		return "CREATE VIRTUAL TABLE IF NOT EXISTS " + getTableName() + " USING fts4 (" +
				"name NOT NULL, " +
				"latitude FLOAT NOT NULL, " +
				"longitude FLOAT NOT NULL, " +
				"server_id INTEGER, tokenize=unicode61)";
	}
}
