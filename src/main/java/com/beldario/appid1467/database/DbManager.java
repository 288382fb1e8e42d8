package com.beldario.appid1467.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

/** Parent class for all the tables. This class contains common methods
 *  used by all the tables, such as SELECT, WHERE and so on */
public abstract class DbManager extends SQLiteOpenHelper
{
	String LOG_TAG = "DbManager";
	SQLiteDatabase db = null;
	String dbName = "";
	final static int MY_DB_VER = 1;
	private Context context;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

	/**
	 * dbName is set before getWritableDatabase(), because onCreate and onUpgrade compare it to
	 * user_db.sqlite while the database opens.
	 */
	public DbManager(Context context, String dbName, int dbVersion)
	{
		super(context, dbName, null, dbVersion);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = this.getWritableDatabase();
	}

	/**
	 * Takes a DbContext so dbName is opened as a path through its openOrCreateDatabase.
	 */
	public DbManager(DbContext context, String dbName, int dbVersion)
	{
		super(context, dbName, null, dbVersion);
		this.dbName = dbName;
		Log.d(LOG_TAG, "constructor called");
		this.context = context;
		db = this.getWritableDatabase();
	}

    /**
     * Uses version 1 (MY_DB_VER) for the prebuilt files opened by path.
     */
    public DbManager(DbContext context, String dbName)
    {
        this(context, dbName, MY_DB_VER);
    }

	/**
	 * Only user_db.sqlite gets a table here. Other files arrive prebuilt, and their getCreateTable
	 * may return null or an empty string.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Таблица создается только в пользовательской бд
		if( dbName.equals("user_db.sqlite") )
        {
            db.execSQL(getCreateTable());
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
		// The version lives in the file, so only the first helper to open user_db.sqlite after a
		// bump runs onUpgrade. Subclasses that override it, like RouteTable, skip this markers
		// change.
		if( dbName.equals("user_db.sqlite") && oldVersion == 4 )
		{
			Log.d(LOG_TAG, "Alter table call");
	        db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
		}
	}

	public abstract String getTableName();

	public abstract String getCreateTable();
	
    /** Инициализирует бд вызовом getWritableDatabase(), если она еще не открыта */
	public void initDatabase()
	{
        // Reopens after closeDatabase(). It does nothing while db is still set.
        if( db == null )
        {
            db = getWritableDatabase();
        }
    }

    /** Закрывает бд и сбрасывает ее */
    public void closeDatabase()
    {
        if( db != null )
        {
            Log.d(LOG_TAG,"Закрыли DB");
            db.close();
            // Затираем ее, чтобы ее не могли использовать
            db = null;
        }
    }
	

	/**
	 * Builds the statement only. Running it is left to the caller.
	 */
	public String getDropTable()
	{
		return "DROP TABLE IF EXISTS "+getTableName();
	}

	/** Insert ContentValues into the DB */
	public long insert(ContentValues cv, String nullColumnHack)
	{
        // -1 is also what SQLiteDatabase.insert returns on failure. Caught exceptions are only
        // logged, so the caller sees just -1.
        long res = -1;

        // This is the shared read lock, so inserts on this object can run together. writeLock is
        // never acquired in this class.
        readLock.lock();
        try
        {
            res = db.insert(getTableName(), nullColumnHack, cv);
        }
        catch (SQLiteException e)
        {
            Log.d(LOG_TAG, "SQLiteException= " + e);

        }
        catch (Exception e) {
            Log.d(LOG_TAG, "1 Exception= " + e);
        }
        finally
        {
            readLock.unlock();
        }

		return res;
	} 

	public long insert(ContentValues values)
	{
		return insert(values, null);
	}

	/** Create a table */
	public boolean createTable()
	{
		// Returns false when the database is closed instead of throwing.
		if(db == null)
		{
			Log.d(LOG_TAG, "DB IS NULL!!!!");
			return false;
		}
		else
		{
			db.execSQL(getCreateTable());
			return true;
		}
	}
	
	/** Проверяет наличие таблицы в бд. Если таблицы нет, пытается ее создать */
	public boolean isTableExists()
	{
		// Если бд не проинициализирована, тут всегда будет ексепшен
		if( db == null )
		{
			return false;
		}
		// The name is put into the SQL text, so it comes only from getTableName().
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+getTableName()+"'", null);
        if(cursor != null)
        {
            if(cursor.getCount()>0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        // Таблица не найдена, нужно ее создать
        onCreate(db);
        // Returns false even when onCreate has just created the table. A later call returns true.
        return false;
	}
	
	/** Проверяет на наличие таблицы. 
	 * @param db - бд, в которой проверяем
	 * @return <b>false</b>, если бд или таблицы нет*/
	private boolean isTableExistsWithoutCreating(SQLiteDatabase db)
	{
		if( db == null )
		{
			return false;
		}
		// Same lookup as isTableExists, but nothing is created when the table is missing.
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+getTableName()+"'", null);
        if(cursor != null)
        {
            if(cursor.getCount()>0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
	}
	
	/** Проверяет наличие таблицы. Не создает таблицы, если что */
	public boolean isTableExistsWithoutCreating()
	{
		return isTableExistsWithoutCreating(db);
	}

    public void createTableIfNotExists()
    {
        // db is not checked for null, so this fails after closeDatabase().
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }
        // onCreate creates nothing unless dbName is user_db.sqlite.
        onCreate(db);
    }
	public int delete()
	{
		// A null where clause deletes every row. Returns the number deleted.
		return delete(null, null);
	}

	/** Удаляет из бд по условиям where clause. В таких же аргументах, как add arguments (selection args) */
	public int delete(String whereClause, String[] whereArgs)
	{
		return db.delete(getTableName(), whereClause, whereArgs);
	}

	/** обновляет данные в таблице. В остальном всё также, как в других методах */
	public void update(ContentValues values, String whereClause, String[] whereArgs)
	{
		// Failures are only logged, and the updated row count is discarded.
		try {
            db.update(getTableName(), values, whereClause, whereArgs);
        }
        catch ( Exception e )
        {
            Log.d(LOG_TAG, "2 Exception= "+e);
        }

	}

    /** Чтение данных из БД и представление их в HashMap
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs,
                                                      String groupBy, String having, String orderBy, String limit)
    {
        Cursor cursor = null;
        // List of items, where each item is a hash (map) of properties of single object
        SparseArray<HashMap<String, String>> hashMapArray = new SparseArray<HashMap<String, String>>();

        try
        {
            // groupBy and having are accepted but not passed to the query.
            cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
            // If something returned:
            if (cursor != null)
            {
                // Если первый элемент в курсоре существует
                if (cursor.moveToFirst())
                {
                    // Добавляем и остальные строки курсора
                    int cursorIndex = 0;
                    // Keys are row positions from 0 in orderBy order. For example, three rows give
                    // keys 0, 1 and 2.
                    do
                    {
                        // Hash that is added to array
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        // extract data
                        for (int i = 0; i < columns.length; i++)
                        {
                            // columns must be non-null. A null array would query every column,
                            // then fail at columns.length.
                            hashMap.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
                        }
                        // Добавляем в ассоциативный массив
                        hashMapArray.put(cursorIndex, hashMap);
                        cursorIndex++;
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (SQLiteException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        }
        catch (IllegalArgumentException illEx)
        {
            Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, illEx);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Empty when there are no rows. After a caught error it holds only the rows read before
        // the error.
        return hashMapArray;
    }
    
    /** Возвращает курсор с выбранными столбцами всех строк таблицы */
    public Cursor selectCursor(String[] columns)
    {
        return selectCursor(columns, null);
    }

    /** Возвращает курсор с выбранными столбцами всех строк таблицы в заданном порядке */
    public Cursor selectCursor(String[] columns, String orderBy)
    {
    	// The caller owns the returned cursor and must close it.
    	return db.query(getTableName(), columns, null,null,null,null, orderBy, null);
    }
    
    /** <b>Select</b> acquires the data from the db.<br>
     *  @return rows as hashes of column values */
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs)
    {
        return select(columns, selection, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy)
    {
        return select(columns, selection, selectionArgs, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns)
    {
        return select(columns,null,null,null,null,null,null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy)
    {
        return select(columns,null,null,null,null,orderBy, null);
    }


    //Database version methods
    public int getVersion()
    {
        // This is SQLite's user_version, the number SQLiteOpenHelper compares on open.
        return db.getVersion();
    }
    public void setVersion(int version)
    {
        // Changing it decides whether, and from which version, onUpgrade runs on the next open.
        db.setVersion(version);
    }


	/**
	 * Копирует базу из assets в папку баз данных приложения
	 */	
	public void copyDatabaseFromAsset() 
	{
        InputStream input = null;
        OutputStream output = null;
        String outFileName = null;
        try
        {			
			// The target folder is the app's databases folder, taken from where user_db.sqlite
			// would live.
			String path = context.getDatabasePath("user_db.sqlite").getParent();
			Settings settings = new Settings();
			// This local dbName shadows the field. The copy goes to the file name Settings
			// returns, not to this helper's file.
			String dbName = settings.getDbFileNameIfDbNotExisting(context);
			// Инициализируем входной поток
			input = context.getAssets().open("main.sqlite");	
			
			// Путь к файлу бд в папке баз данных приложения
			outFileName = path+"/"+dbName;

			Log.d(LOG_TAG, "outputFileName= "+outFileName);

			// FileOutputStream replaces any existing file with that name.
			output = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			// Передаем данные из входного потока в выходной поток
			int length;
			// read returns -1 at the end of the asset. The loop stops then and writes only the
			// bytes actually read.
			while ((length = input.read(buffer))>0)
			{
				output.write(buffer, 0, length);
			}

			// Закрываем потоки
			output.flush();
			output.close();
			input.close();
        }	
        catch (IOException e)
        {
            // A failed copy is logged and its partly written file removed. The caller is not told.
            Log.d(LOG_TAG, "IOException");
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            if (output != null) {
                new File(outFileName).delete();
            }
        }
    }

    public boolean inTransaction()
    {
        // Reports false when the database is closed.
        return db == null ? false : db.inTransaction();
    }

    public void endTransaction()
    {
        // This and the other transaction helpers do nothing while db is null.
        if(db != null)
        {
            db.endTransaction();
        }
    }

    public void beginTransaction()
    {
        if(db != null)
        {
            db.beginTransaction();
        }
    }

    public void setTransactionSuccessful()
    {
        if (db !=null)
        {
            db.setTransactionSuccessful();
        }
    }



}
