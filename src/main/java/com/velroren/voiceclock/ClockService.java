package com.velroren.voiceclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

/**
 * Keeps the TTS engine in static mTts, which AlarmReceiver speaks through. mTts is null until
 * onStart runs and unusable until onInit reports success.
 */
public class ClockService extends Service implements TextToSpeech.OnInitListener {

	/**
	 * The TTS engine
	 */
	public static TextToSpeech mTts;


	Context context = this;
	MyDatabaseHelper dbHelper;
	public static SQLiteDatabase db; 
	AlarmReceiver alarm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startid) {

		// A new engine, receiver and database are made on every start command, so the previous
		// ones are released first.
		if (mTts != null) {
			mTts.shutdown();
		}
		if (alarm != null) {
			unregisterReceiver(alarm);
		}
		if (db != null) {
			db.close();
		}
		mTts = new TextToSpeech(this, this);
		alarm = new AlarmReceiver();
		IntentFilter intentFilter = new IntentFilter();
		registerReceiver(alarm, intentFilter);
		dbHelper=new MyDatabaseHelper(context);
		db=dbHelper.getWritableDatabase();

	}
	
	
	@Override
	public void onDestroy() {
		// Don't forget to shutdown mTts when it's no longer needed
	    if (mTts != null) {
	        mTts.stop();
	        mTts.shutdown();
	    }
	    if(alarm != null)	{
	    	// The receiver is registered in onStart, so it must be unregistered here or it leaks.
	    	unregisterReceiver(alarm);
	    } 
	    super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		if (status == TextToSpeech.SUCCESS) {
			// Set preferred language to UK english.
			// Note that a language may not be available, and the result will indicate this.
			int result = mTts.isLanguageAvailable(Locale.UK);
			// LANG_AVAILABLE and the higher country and variant codes all mean UK English can be
			// used. Otherwise the engine keeps its default language.
			if (result >= TextToSpeech.LANG_AVAILABLE){	
					mTts.setLanguage(Locale.UK);
			}
							

		} else if (status == TextToSpeech.ERROR) {
			Toast.makeText(this, "Unable to initialize Text-To-Speech engine", Toast.LENGTH_LONG).show();
		}
	}

}
