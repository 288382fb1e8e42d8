/*
 * A context wrapper that the DbContext-based tables hand to SQLiteOpenHelper through DbManager, so
 * a database name is opened directly as a file path.
 */
package com.beldario.appid1467.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/** Контекст, который открывает бд напрямую по переданному пути */
public class DbContext extends ContextWrapper
{
    private static final String TAG = "DbContext";
    public DbContext(Context context)
    {
        super(context);
        Log.d(TAG,"Constructor called");
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)
    {
        // The error handler is dropped, and both overloads end in the same direct open.
        return openOrCreateDatabase(name,mode,factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
        Log.d(TAG, "openOrCreateDatabase");
        // Mode and factory are ignored. Without CREATE_IF_NECESSARY the file must already exist.
        // NO_LOCALIZED_COLLATORS skips the locale collator setup.
        return SQLiteDatabase.openDatabase(name,null,SQLiteDatabase.NO_LOCALIZED_COLLATORS,null);
    }
}
