/*
 * Defines route_points in user_db.sqlite at version 5. Each row carries a marker's fields plus
 * ratings, route_id, my_order and distance.
 */
package com.beldario.appid1467.database;

import android.content.Context;

/** Таблица точек маршрутов */
public class RoutePointsTable extends DbManager
{
	/**
	 * Lists all 31 columns of the create statement in the same order, including id.
	 * DbManager.select calls getColumnIndex for each requested name, so add any new column both
	 * here and in getCreateTable.
	 */
	public static final String[] allUserColumns = 
    {
        "id",
		"icon_url", "name", "latitude",	"longitude", "more_info_url", "description", "favorite", "map_name",
		"map_id", "recommended", "user_point", "server_id", "country", "city", "address", "gallery",
		"gallery_author", "author", "updated", "tel_ext", "website", "email", "opening_hours",
		"descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus",
		"route_id", "my_order", "distance"
	};
		
    public RoutePointsTable(Context context)
    {
        // SQLiteOpenHelper calls onCreate only when it first creates user_db.sqlite, and only the
        // table of the instance doing that open is built then. The other user_db.sqlite tables
        // need createTableIfNotExists or createTable.
        super(context, "user_db.sqlite", 5);
    }


	@Override
	public String getTableName() 
	{
		return "route_points";
	}


	@Override
	public String getCreateTable() 
	{
        // Only id, name, latitude and longitude are NOT NULL. ratingPlus, ratingMinus, route_id
        // and my_order are INTEGER, while distance is TEXT.
        return "CREATE TABLE " + getTableName() +" (" +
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
                "ratingPlus INTEGER," +
                "ratingMinus INTEGER, " +
                "route_id INTEGER, " +
                "my_order INTEGER, " +
                "distance TEXT" + ")";
	}
}
