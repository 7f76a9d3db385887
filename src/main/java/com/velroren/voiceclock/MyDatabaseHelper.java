/*
 * Opens the app's SQLite database, named "MY_PREFS_NAME", at version 3, and creates the
 * preference_1 table that MainActivity and AlarmReceiver use when the database is first created.
 */
package com.velroren.voiceclock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper   
{
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "preference_1";
    
    public MyDatabaseHelper(Context context)
    {
    	super(context, "MY_PREFS_NAME", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	db.execSQL("CREATE TABLE IF NOT EXISTS preference_1(id INTEGER PRIMARY KEY, volume VARCHAR, before_text VARCHAR, after_text VARCHAR, enable_time INTEGER, start_time VARCHAR, end_time VARCHAR, pitch VARCHAR, speech_rate VARCHAR)");
    }

   

    /**
     * Does nothing, so a version change leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	
    }
}
