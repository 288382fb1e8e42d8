/*
 * Maps the markers table of user_db.sqlite at version 5. Its schema extends the map database
 * markers with contact fields, description fields and app_id.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/** Таблица с маркерами пользователя*/
public class UserTable extends DbManager
{
	/**
	 * Holds 26 names, matching the create statement's columns in order up to descriptionAuthor.
	 * app_id is not listed, so a select with this array leaves it out.
	 */
	public static final String[] allUserColumns = 
    {
        "id",
		"icon_url", "name", "latitude",	"longitude", "more_info_url", "description", "favorite", "map_name",
		"map_id", "recommended", "user_point", "server_id", "country", "city", "address", "gallery",
		"gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours",
		"descriptionUrl", "descriptionAuthor"
	};
		
    public UserTable(Context context)
    {
        // Uses a plain Context and version 5, like the other user_db.sqlite tables.
        super(context, "user_db.sqlite", 5);
    }


	@Override
	public String getTableName() 
	{
		return "markers";
	}


	@Override
	public String getCreateTable() 
	{
        // app_id is TEXT, the same as the column DbManager.onUpgrade adds to markers when a
        // version 4 user_db.sqlite is opened. Fresh and upgraded files therefore end with the same
        // column.
        return "CREATE TABLE markers (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "icon_url , " +
                "name NOT NULL , " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "more_info_url, " +
                "description," +
                "favorite BOOL, " +
                "map_name TEXT, " +
                "map_id INTEGER, " +
                "recommended BOOL, " +
                "user_point BOOL, " +
                "server_id INTEGER, " +
                "country , " +
                "city , " +
                "address, " +
                "gallery, " +
                "gallery_author TEXT, " +
                "author TEXT, " +
                "updated BOOL, " +
                "tel_ext TEXT, " +
                "website, " +
                "email, " +
                "opening_hours, " +
                "descriptionUrl TEXT, " +
                "descriptionAuthor INTEGER, " +
                "app_id TEXT" + ")";
	}
}
