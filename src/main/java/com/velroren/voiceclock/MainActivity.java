/*
 * Settings screen for the spoken clock. It keeps the voice settings (volume, pitch, rate, before
 * and after text, speaking window) in row 1 of preference_1, which AlarmReceiver reads on each
 * broadcast. The on/off flag and interval index go in SharedPreferences, which SetAlarm reads to
 * schedule the repeating broadcast. onCreate ensures the table and its single row exist, starts
 * ClockService and the alarm when enabled and not already running, then fills the widgets in
 * setView. saveSettings cancels the alarm and stops the service, writes both stores, then restarts
 * them; testAudio previews the announcement with an engine of its own.
 */
package com.velroren.voiceclock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends ActionBarActivity 
{
	SharedPreferences prefs;
	EditText textBefore;
	EditText textAfter;
	TextView startTime;
	TextView endTime;
	LinearLayout row10;
	LinearLayout fullOptions;
	Switch switch2;
	Switch switch1;
	Spinner sInterval;
	SeekBar sVolume;
	SeekBar pitch;
	SeekBar speechRate;
	MyDatabaseHelper dbHelper;
	private SQLiteDatabase db;  
	TextToSpeech ttobj;
	String MY_PREFS_NAME = "SharedPreference";
	String TABLE_NAME = "preference_1";
	boolean enableClock = true;
	AdView adView;
	private SharedPreferences.Editor editor;
	private InterstitialAd mInterstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		enableClock = prefs.getBoolean("enable_clock", true);
		dbHelper=new MyDatabaseHelper(getApplicationContext());
		db=dbHelper.getWritableDatabase();
		// Same schema as MyDatabaseHelper.onCreate; numbers are stored as text in VARCHAR columns
		// and read back with getInt or getFloat.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME	+ "(id INTEGER PRIMARY KEY, volume VARCHAR, before_text VARCHAR, after_text VARCHAR, enable_time INTEGER, start_time VARCHAR, end_time VARCHAR, pitch VARCHAR, speech_rate VARCHAR)");
		if(getPreferenceCount()==0) 
		{
			// Seeds the only row the app uses, id 1, with the same defaults AlarmReceiver falls
			// back to; start_time and end_time stay null, and enable_time 0 keeps them from being
			// parsed. saveSettings only UPDATEs this row, so it has to exist first.
			db.execSQL("INSERT INTO preference_1(id, volume, before_text, after_text, enable_time, pitch, speech_rate) VALUES(1, \"100\", \"The Time is\", \"\", 0, \"100\", \"50\")");							
		}
		// Skips rescheduling when the service is already running, and starts nothing when the
		// saved flag turns the clock off.
		if(!isMyServiceRunning(ClockService.class) && enableClock)
		{
			startService(new Intent(MainActivity.this, ClockService.class));
			// SetAlarm reads the interval from the prefs, so this uses the last saved value.
			SetAlarm(this);
		}
		setView();
		initAd();
	}
	
	private void initAd()
	{
		mInterstitialAd = new InterstitialAd(this);
		// Set the ad unit ID
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		adView = (AdView) this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		AdRequest adBRequest = new AdRequest.Builder().build();
		// Load ads into Interstitial Ads
		mInterstitialAd.loadAd(adRequest);
		adView.loadAd(adBRequest);
		// Shows the interstitial as soon as it has loaded.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayAd();
			}
		});
	}
	private void displayAd() 
	{
		
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) 
        {
            mInterstitialAd.show();
        } 
        else 
        {
            System.out.println("Ad did not load");
        }
	}
	
	/**
	 * Counts all rows; onCreate uses a count of zero to decide whether to seed row 1.
	 */
	public int getPreferenceCount()
	{
		String countQuery = "SELECT  * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(countQuery, null);	
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE puts no limit on how many running services are listed; a match is by
	    // full class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}  
	private void setView()
	{
		sInterval=(Spinner)findViewById(R.id.spinner1);
		sVolume=(SeekBar)findViewById(R.id.seekBar1);
		pitch=(SeekBar)findViewById(R.id.seekBar2);
		speechRate=(SeekBar)findViewById(R.id.seekBar3);
		textBefore = (EditText)findViewById( R.id.speakTextBefore );
		textAfter = (EditText)findViewById( R.id.speakTextAfter );
		startTime = (TextView)findViewById(R.id.startTime);
		endTime = (TextView)findViewById(R.id.endTime);
		switch1 = (Switch)findViewById(R.id.switch1);
		switch2 = (Switch)findViewById(R.id.switch2);
		row10 = (LinearLayout)findViewById(R.id.row10);
		fullOptions = (LinearLayout)findViewById(R.id.row11);
		// Spinner position stored by saveSettings; the default 0 is what SetAlarm treats as every
		// 30 minutes.
		int interval =prefs.getInt("interval", 0);
		
		switch2.setChecked(enableClock);
		if(enableClock)
			fullOptions.setVisibility(View.VISIBLE);
		else
			fullOptions.setVisibility(View.GONE);
		
		String rowQuery = "SELECT  * FROM " + TABLE_NAME+" WHERE id = \"1\"";
		int iVolume = 100;
		int pitchVal = 100;
		int speechRateVal = 50;
		String beforeTxt = "";
		String afterTxt = "";
		String startTimeTxt = "";
		String endTimeTxt = "";
		boolean enableTime = false;
		// Same read of row 1 as AlarmReceiver, but as ints so the values can be set as slider
		// progress.
		Cursor cursor = db.rawQuery(rowQuery, null);
		if (cursor != null) 
		{
			if(cursor.moveToFirst())
			{	
				iVolume = cursor.getInt(cursor.getColumnIndex("volume"));		
				pitchVal = cursor.getInt(cursor.getColumnIndex("pitch"));		
				speechRateVal = cursor.getInt(cursor.getColumnIndex("speech_rate"));		
				beforeTxt = cursor.getString(cursor.getColumnIndex("before_text"));		
				afterTxt = cursor.getString(cursor.getColumnIndex("after_text"));
				if(cursor.getInt(cursor.getColumnIndex("enable_time")) > 0)
					enableTime = true;
				else 
					enableTime = false;
				startTimeTxt = cursor.getString(cursor.getColumnIndex("start_time"));
				endTimeTxt = cursor.getString(cursor.getColumnIndex("end_time"));
			}
			cursor.close();
		}
		sVolume.setProgress(iVolume);
		pitch.setProgress(pitchVal);
		speechRate.setProgress(speechRateVal);
		textBefore.setText(beforeTxt);
		textAfter.setText(afterTxt);
		switch1.setChecked(enableTime);
		if(!enableTime)
			row10.setVisibility(View.GONE);
		else
			row10.setVisibility(View.VISIBLE);
		startTime.setText(startTimeTxt);
		endTime.setText(endTimeTxt);
		sInterval.setSelection(interval);
		// Only attaches listeners, so it has to run after the widgets above have been found.
		setTimePicker();
		// A separate engine for the preview in testAudio, independent of the one ClockService
		// creates.
		ttobj=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
				if (status == TextToSpeech.SUCCESS) {
					// Set preferred language to UK english.
					// Note that a language may not be available, and the result will indicate this.
					int result = ttobj.isLanguageAvailable(Locale.UK);
					if (result >= TextToSpeech.LANG_AVAILABLE){	
							ttobj.setLanguage(Locale.UK);
					}
									
		
				} else if (status == TextToSpeech.ERROR) {
					Toast.makeText(MainActivity.this, "Unable to initialize Text-To-Speech engine", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	@Override
	public void onPause() 
	{
		 if (adView != null) 
		 {
			 adView.pause();
		 }
		 super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		// Don't forget to shutdown mTts when it's no longer needed
	    if (ttobj != null) 
	    {
	    	ttobj.stop();
	    	ttobj.shutdown();
	    }
	    if (adView != null) 
		 {
	    	adView.destroy();
		 }
	    super.onDestroy();
	    db.close();
	}
	@Override
	public void onResume() 
	{
	    super.onResume();
	    if (adView != null) 
		 {
	    	adView.resume();
		 }
	}
	
	
	
	public void setTimePicker()
	{
		
		// The switches only show or hide their rows; their state is stored only when saveSettings
		// runs.
		switch1.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					if(!switch1.isChecked())
						row10.setVisibility(View.GONE);
					else
						row10.setVisibility(View.VISIBLE);
				}
			}
		);
		
		switch2.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					if(!switch2.isChecked())
						fullOptions.setVisibility(View.GONE);
					else
						fullOptions.setVisibility(View.VISIBLE);
				}
			}
		);
		
		startTime.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					 Calendar mcurrentTime = Calendar.getInstance();
					    int hour=0;
					    int minute=0;
					    String startTimeTxt = startTime.getText().toString();
					    // An empty field opens the picker at the current time; otherwise it
					    // reopens at the stored value.
					    if(startTimeTxt.length() == 0)
					    {
						    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
						    minute = mcurrentTime.get(Calendar.MINUTE);
					    }
					    else
					    {
					    	hour = getHour(startTimeTxt);
						    minute = getMinutes(startTimeTxt);
					    }	
					    TimePickerDialog mTimePicker;
					    mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() 
					    {
					        @Override
					        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
					        {
					        	// Writes the "H : M" form with no zero padding, so 7:05 becomes "7
					        	// : 5"; getHour, getMinutes and AlarmReceiver all rely on one
					        	// space on each side of the colon.
					        	startTime.setText(selectedHour + " : " + selectedMinute);
					        }
					    }, hour, minute, true);
					    mTimePicker.setTitle("Select Time");
					    mTimePicker.show();
				}
			}
		);
		
		endTime.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					Calendar mcurrentTime = Calendar.getInstance();
				    int hour=0;
				    int minute=0;
				    String endTimeTxt = endTime.getText().toString();
				    if(endTimeTxt.length() == 0)
				    {
					    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					    minute = mcurrentTime.get(Calendar.MINUTE);
				    }
				    else
				    {
				    	hour = getHour(endTimeTxt);
					    minute = getMinutes(endTimeTxt);
				    }	
				    TimePickerDialog mTimePicker;
				    mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() 
				    {
				        @Override
				        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) 
				        {
				        	// Same "H : M" form as the start time.
				        	endTime.setText(selectedHour + " : " + selectedMinute);
				        }
				    }, hour, minute, true);
				    mTimePicker.setTitle("Select Time");
				    mTimePicker.show();
				}
			}
		);
	}
	
	public int getHour(String timeTxt)
	{ 
		// For "7 : 5" the colon is at index 2, so substring(0, 1) = "7"; the minus one skips the
		// space before the colon.
		return Integer.parseInt(timeTxt.substring(0,timeTxt.indexOf(":")-1));
		
	}
	public int getMinutes(String timeTxt)
	{ 
		// Starts two past the colon to skip the space after it, so "7 : 5" yields "5".
		return Integer.parseInt(timeTxt.substring(timeTxt.indexOf(":")+2, timeTxt.length()));
	}
	
	
	public void testAudio(View view)
	{
		// Uses the current, unsaved slider values with the same scaling as AlarmReceiver: volume
		// 60 gives "0.6", pitch 100 gives 1.0, rate 50 gives 1.0.
		float fVolume = sVolume.getProgress();
        float pitchVal = pitch.getProgress() / 100.0f;
        float speechRateVal = (speechRate.getProgress() / 100.0f)*2;
        ttobj.setPitch(pitchVal);
        ttobj.setSpeechRate(speechRateVal);
        String beforeTxt = textBefore.getText().toString();
		String afterTxt = textAfter.getText().toString();
		String timeFormat = "h mm aaa";
		String modifiedtime =   (String) DateFormat.format(timeFormat, Calendar.getInstance().getTime());
	
		HashMap<String, String> params = new HashMap<String, String>();
		String volume = Float.toString(fVolume/100);  
		params.put("volume", volume);
		
        AudioManager am = (AudioManager) getSystemService(MainActivity.this.AUDIO_SERVICE);
        int amStreamMusicMaxVol = am.getStreamMaxVolume(am.STREAM_MUSIC);
        int amVolume = (int) (amStreamMusicMaxVol / 100.0f * fVolume);
        // The music stream is left at this level after the preview.
        am.setStreamVolume(am.STREAM_MUSIC, amVolume, 0);
        ttobj.speak(beforeTxt + " " + modifiedtime + " " + afterTxt, TextToSpeech.QUEUE_FLUSH, params);
			 		
	}
	public void saveSettings(View view)
	{
		// The alarm is cancelled and the service stopped first so the restart below picks up the
		// new settings; stopping the service shuts down its engine.
		CancelAlarm(this);
		stopService(new Intent(MainActivity.this, ClockService.class));
		editor = MainActivity.this.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
		int interval=sInterval.getSelectedItemPosition();
		int volume=sVolume.getProgress();
		int pitchVal = pitch.getProgress();
		int speechRateVal = speechRate.getProgress();
		String beforeTxt = textBefore.getText().toString();
		String afterTxt = textAfter.getText().toString();
		int enableTime = 0;
		// enable_clock decides whether the alarm and service are restarted below and whether
		// onCreate starts them on a later launch.
		if(switch2.isChecked())	
		{
			editor.putBoolean("enable_clock", true);
			fullOptions.setVisibility(View.VISIBLE);
			
		}	
		else	
		{	
			editor.putBoolean("enable_clock", false);
			fullOptions.setVisibility(View.GONE);
		}	
		if(!switch1.isChecked())
			row10.setVisibility(View.GONE);
		else
		{
			row10.setVisibility(View.VISIBLE);
			enableTime = 1;
		}	
		String startTimeTxt = startTime.getText().toString();
		String endTimeTxt = endTime.getText().toString();
		// Bound parameters keep the entered text out of the SQL string; numbers go in as text to
		// match the VARCHAR columns, and enable_time as "0" or "1".
		db.execSQL("UPDATE " + TABLE_NAME + " SET volume = ?, before_text = ?, after_text = ?, enable_time = ?, start_time = ?, end_time = ?, pitch = ?, speech_rate = ?  WHERE id = 1",
				new Object[] { String.valueOf(volume), beforeTxt, afterTxt, String.valueOf(enableTime), startTimeTxt, endTimeTxt, String.valueOf(pitchVal), String.valueOf(speechRateVal) });
		editor.putInt("interval", interval);
		editor.putInt("volume", volume);
		// commit writes synchronously, so SetAlarm below reads the new interval.
		editor.commit();
		
		if(switch2.isChecked())	
		{	
			// When the clock is switched off nothing is rescheduled, so it stays silent until it
			// is saved on again.
			SetAlarm(this);
			startService(new Intent(MainActivity.this, ClockService.class));
		}
		Toast.makeText(this, "Saved successfully....", Toast.LENGTH_SHORT).show();
		
	}
	/**
	 * Schedules a repeating RTC_WAKEUP broadcast to AlarmReceiver. The first trigger is the
	 * current time rounded down to the interval boundary with seconds zeroed. It is usually in the
	 * past, so AlarmManager fires it at once and then every interval.
	 */
	public  void SetAlarm(Context context)
	{
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, AlarmReceiver.class);
	    // Request code 0 and flags 0; CancelAlarm builds an equal intent, so its PendingIntent
	    // matches this one.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    int timeInterval = 0;
	    Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		SharedPreferences sp = context.getSharedPreferences(MY_PREFS_NAME, context.MODE_PRIVATE);
		int interval = sp.getInt("interval", 0);
		switch (interval)
		{
		  // Hourly from the top of the current hour: at 14:37 the first trigger is 14:00.
		  case 1:
			  	timeInterval = 60000 * 60;
			  	cal.set(Calendar.MINUTE, 0);
		        break;
		  case 2:
			  	timeInterval = 60000 * 60 * 12;
			  	cal.set(Calendar.MINUTE, 0);
			  	// Calendar.HOUR is the 12-hour field, so this moves to 12:00 or 00:00 of the
			  	// current half-day: at 14:37 it gives 12:00, then every 12 hours.
			  	cal.set(Calendar.HOUR, 0);
		        break;
		  case 3:
			  	timeInterval = 60000 * 60 * 24;
			  	cal.set(Calendar.MINUTE, 0);
			  	// Midnight of today, then every 24 hours.
			  	cal.set(Calendar.HOUR_OF_DAY, 0);
		        break;
		  case 4:
			  	// The minute-based intervals keep the current minute: at 14:37:42 the first
			  	// trigger is 14:37:00.
			  	timeInterval = 60000 * 1;
		        break;
		  case 5:
			  	timeInterval = 60000 * 5;
		        break;
		  case 6:
			  	timeInterval = 60000 * 10;
		        break;
		  case 7:
			  	timeInterval = 60000 * 15;
		        break;
		  default:
			  	// Position 0 and any unmapped value repeat every 30 minutes on the half hour, so
			  	// 14:37 starts at 14:30 and 14:12 at 14:00.
			  	timeInterval = 60000 * 30;
			  	int minute = cal.get(Calendar.MINUTE);
			  	if(minute >= 30)
			  	{	
			  		cal.set(Calendar.MINUTE, 30);
			  	}	
			  	else
			  	{
			  		cal.set(Calendar.MINUTE, 0);
			  	}	
			  	
		}
	    
	   am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timeInterval, pi);
	}

	public void CancelAlarm(Context context)
	{
	    Intent intent = new Intent(context, AlarmReceiver.class);
	    // Has to match SetAlarm's intent and request code for cancel to find the alarm; with none
	    // set, cancel does nothing.
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// No menu items are handled here.
		return super.onOptionsItemSelected(item);
	}
}
