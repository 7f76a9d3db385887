/*
 * Speaks the current time when the repeating alarm broadcast arrives. onReceive reads the voice
 * settings from row 1 of preference_1. It then uses checkStartEnd and checkCurTimeGreater to
 * decide whether the current time falls inside the optional speaking window. If it does, it raises
 * the music stream to the saved level, mutes notifications and speaks through the engine held by
 * ClockService. A delayed task on the main looper later restores the music volume kept in the am
 * and amStreamMusicCurVol fields.
 */
package com.velroren.voiceclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;

public class AlarmReceiver extends BroadcastReceiver 
{	
	
	    String MY_PREFS_NAME = "SharedPreference";
		String TABLE_NAME = "preference_1";
		TextToSpeech ttobj;
		int amStreamMusicCurVol;
		
		AudioManager am;
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	
			boolean speak = true;
	        // Opens the database by the literal name "MY_PREFS_NAME", the same name
	        // MyDatabaseHelper passes, not the value of the MY_PREFS_NAME field; the defaults
	        // below (100, 100, 50, empty texts) apply when row 1 is missing.
	        SQLiteDatabase db = context.openOrCreateDatabase("MY_PREFS_NAME",context.MODE_PRIVATE,null); 

			String rowQuery = "SELECT  * FROM " + TABLE_NAME+" WHERE id = \"1\"";
			float fVolume = 100;
			float pitchVal = 100;
			float speechRateVal = 50;
			String beforeTxt = "";
			String afterTxt = "";
			String startTimeTxt = "";
			String endTimeTxt = "";
			boolean enableTime = false;
			Cursor cursor = db.rawQuery(rowQuery, null);
			if (cursor != null) 
			{
				if(cursor.moveToFirst())
				{	
					fVolume = cursor.getFloat(cursor.getColumnIndex("volume"));		
					pitchVal = cursor.getFloat(cursor.getColumnIndex("pitch"));		
					speechRateVal = cursor.getFloat(cursor.getColumnIndex("speech_rate"));		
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
			db.close();
			// Only speak inside the configured time window (which may wrap past midnight)
			if(enableTime && startTimeTxt.length() > 0 && endTimeTxt.length() > 0)
			{	
				// With the window enabled, silence is the default and only a matching branch turns
				// speech back on; enableTime is tested first above, so null times from a row never
				// saved with the window on are not read.
				speak = false;
				// A start time before the end time is a same-day window; an equal or later start
				// time is treated as wrapping past midnight.
				if(checkStartEnd(startTimeTxt,endTimeTxt))
				{
					// Same-day window, start inclusive and end exclusive: for "9 : 0" to "17 : 0"
					// at 12:00 the start test is true and the end test false, so it speaks; at
					// 17:00 it is silent.
					if(checkCurTimeGreater(startTimeTxt) && !checkCurTimeGreater(endTimeTxt))
						speak = true;
				}
				else
				{
					// Wrapping window: for "22 : 0" to "6 : 0" it speaks at 23:00 (past both) and
					// 03:00 (before both) but not at 12:00 (past only the end); with equal start
					// and end the current time is always before both or at or past both, so it
					// always speaks.
					if((!checkCurTimeGreater(startTimeTxt) && !checkCurTimeGreater(endTimeTxt))|| (checkCurTimeGreater(startTimeTxt) && checkCurTimeGreater(endTimeTxt)))
						speak = true;
				}
			}	
			if(speak)
			{
		        AlarmAlertWakeLock.acquireCpuWakeLock(context);
				String timeFormat = "h mm aaa";
				// The format "h mm aaa" gives text like "3 05 PM", which is spoken between the
				// before and after texts.
				String modifiedtime =   (String) DateFormat.format(timeFormat, Calendar.getInstance().getTime());
	
				HashMap<String, String> params = new HashMap<String, String>();
				// The engine's volume parameter is a 0 to 1 fraction: a saved 60 becomes "0.6".
				String volume = Float.toString(fVolume/100);  
				params.put("volume", volume);
				
				am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
			    am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			    
			    int amStreamMusicMaxVol = am.getStreamMaxVolume(am.STREAM_MUSIC);
			    // Kept in a field so the delayed task below can put the music volume back.
			    amStreamMusicCurVol = am.getStreamVolume(am.STREAM_MUSIC);
			    // Scales the saved 0 to 100 level to the stream's range: with a maximum of 15 and
			    // 60 saved, 15 / 100 * 60 = 9.0, cast to 9.
			    int amVolume = (int) (amStreamMusicMaxVol / 100.0f * fVolume);
			    am.setStreamVolume(am.STREAM_MUSIC, amVolume, 0);	
			    // Pitch 100 maps to 1.0; rate 50 maps to 0.5 * 2 = 1.0, so the 0 to 100 rate
			    // setting spans 0 to 2.
			    float pitchValR = pitchVal / 100.0f;
			    float speechRateValR = (speechRateVal / 100.0f)*2;
			    // Depends on ClockService having been started so its static engine exists;
			    // QUEUE_FLUSH drops any announcement still queued.
			    ClockService.mTts.setPitch(pitchValR);
			    ClockService.mTts.setSpeechRate(speechRateValR);
			    ClockService.mTts.speak(beforeTxt + " " + modifiedtime + " " + afterTxt , TextToSpeech.QUEUE_FLUSH, params);
			    // Restore the notification sound and music volume and release the wake lock once the
			    // announcement is done
			    final Handler handler = new Handler(Looper.getMainLooper());
			    // The saved music volume and notification sound come back, and the wake lock goes,
			    // after a fixed 3.5 s, not when the speech ends.
			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			        	am.setStreamVolume(am.STREAM_MUSIC, amStreamMusicCurVol, 0);
						System.out.println("amStreamMusicCurVol------after-----------"+amStreamMusicCurVol);		
						AlarmAlertWakeLock.releaseCpuLock();
			        }
			    }, 3500);
		     
			            
		    }
	    }
	    public boolean checkCurTimeGreater(String timeTxt)
		{ 
			// Parses the "H : M" text the time pickers write: for "14 : 5" the colon is at index
			// 3, so the hour is substring(0, 2) = "14" and the minutes start two past the colon,
			// giving "5"; the spaces around the colon are required for these offsets.
			int hour = Integer.parseInt(timeTxt.substring(0,timeTxt.indexOf(":")-1));
			int minutes = Integer.parseInt(timeTxt.substring(timeTxt.indexOf(":")+2, timeTxt.length()));
			int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int curMin = Calendar.getInstance().get(Calendar.MINUTE);
			// True when the current time is at or past the given time on a 24-hour clock, so 14:05
			// against "14 : 5" is true.
			if(curHour > hour || ((curHour == hour) && (curMin >= minutes)))
				return true;
			else
				return false;
			
		}
		
		public boolean checkStartEnd(String dtStart,String dtEnd)
		{ 
			int startHour = Integer.parseInt(dtStart.substring(0,dtStart.indexOf(":")-1));
			int endHour = Integer.parseInt(dtEnd.substring(0,dtEnd.indexOf(":")-1));
			int startMinutes = Integer.parseInt(dtStart.substring(dtStart.indexOf(":")+2, dtStart.length()));
			int endMinutes = Integer.parseInt(dtEnd.substring(dtEnd.indexOf(":")+2, dtEnd.length()));
			// True only when start is strictly earlier than end; equal times fall to the wrapping
			// branch in onReceive.
			if( startHour < endHour || ((startHour == endHour) && (startMinutes < endMinutes)) )
				return true;
			else
				return false;
			
		}
	    
}
