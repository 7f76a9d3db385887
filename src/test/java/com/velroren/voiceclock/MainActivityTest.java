/*
 * Drives MainActivity under Robolectric and checks what it reads and writes. That covers row one
 * of preference_1, the "interval" and "enable_clock" shared preferences, ClockService start and
 * stop requests, and the repeating alarm in the shadow AlarmManager. Each test builds a fresh
 * activity with setup(); some seed the row or preferences first to check how saved values fill the
 * controls. row1 reads chosen columns back as one comma-joined string, and alignedStart computes
 * the trigger time an alarm is expected to use.
 */
package com.velroren.voiceclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	String row1(String columns)
	{
		// columns is spliced into the SQL unchanged, so it must list real column names; the test
		// fails here when row one is missing.
		Cursor c = new MyDatabaseHelper(app).getReadableDatabase()
				.rawQuery("SELECT " + columns + " FROM preference_1 WHERE id = 1", null);
		assertTrue(c.moveToFirst());
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++)
			row.append(i > 0 ? "," : "").append(c.getString(i));
		c.close();
		return row.toString();
	}

	@Test
	public void firstStartCreatesRowOneFillsTheControlsStartsTheServiceAndSchedulesTheAlarm()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(activity.onCreateOptionsMenu(new MenuBuilder(activity)));
		// With no row one, the activity writes defaults: volume 100, before text "The Time is",
		// empty after text, window off, pitch 100, speech rate 50.
		assertEquals("100,The Time is,,0,100,50", row1("volume, before_text, after_text, enable_time, pitch, speech_rate"));
		assertEquals(100, activity.sVolume.getProgress());
		assertEquals("The Time is", activity.textBefore.getText().toString());
		assertEquals(100, activity.pitch.getProgress());
		assertEquals(50, activity.speechRate.getProgress());
		// switch2 on shows fullOptions, and enable_time 0 keeps row10, which holds the time
		// window, hidden.
		assertTrue(activity.switch2.isChecked());
		assertEquals(View.VISIBLE, activity.fullOptions.getVisibility());
		assertEquals(View.GONE, activity.row10.getVisibility());
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Spinner position 0, the default interval, repeats every 30 minutes.
		assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void startFillsTheControlsFromTheSavedRowAndPreferencesAndLeavesADisabledClockOff()
	{
		// Row and preferences are written before the activity is built, so setup must read them.
		// enable_time 1 turns switch1 on and shows row10 with the saved times, and interval 5
		// selects spinner position 5. enable_clock false leaves switch2 off, hides fullOptions,
		// starts no service and schedules no alarm.
		new MyDatabaseHelper(app).getWritableDatabase().execSQL(
				"INSERT INTO preference_1(id, volume, before_text, after_text, enable_time, start_time, end_time, pitch, speech_rate) VALUES(1, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "60", "Now", "o'clock", 1, "7 : 5", "22 : 30", "80", "40" });
		prefs.edit().putInt("interval", 5).putBoolean("enable_clock", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(60, activity.sVolume.getProgress());
		assertEquals("o'clock", activity.textAfter.getText().toString());
		assertEquals(5, activity.sInterval.getSelectedItemPosition());
		assertTrue(activity.switch1.isChecked());
		assertEquals(View.VISIBLE, activity.row10.getVisibility());
		assertEquals("7 : 5", activity.startTime.getText().toString());
		assertFalse(activity.switch2.isChecked());
		assertEquals(View.GONE, activity.fullOptions.getVisibility());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void switchesShowAndHideTheirRows()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each switch click flips the visibility of its row, and a second click restores it.
		activity.switch2.performClick();
		assertEquals(View.GONE, activity.fullOptions.getVisibility());
		activity.switch2.performClick();
		assertEquals(View.VISIBLE, activity.fullOptions.getVisibility());
		activity.switch1.performClick();
		assertEquals(View.VISIBLE, activity.row10.getVisibility());
		activity.switch1.performClick();
		assertEquals(View.GONE, activity.row10.getVisibility());
	}

	@Test
	public void timePickersOpenAtTheShownTimeOrNowAndWriteHourColonMinute()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Calendar now = Calendar.getInstance();
		activity.startTime.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		ShadowTimePickerDialog picker = shadowOf(dialog);
		assertTrue(picker.getIs24HourView());
		// With no time in the field, the picker opens at the current time; the one-minute
		// tolerance covers a minute ending between reading now and opening the dialog.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), picker.getHourOfDay() * 60 + picker.getMinute(), 1);
		dialog.updateTime(7, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Minutes are written without padding, so 7:05 becomes "7 : 5".
		assertEquals("7 : 5", activity.startTime.getText().toString());

		// A field already holding "22 : 30" is parsed back so the picker opens at 22:30.
		activity.endTime.setText("22 : 30");
		activity.endTime.performClick();
		dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(22, shadowOf(dialog).getHourOfDay());
		assertEquals(30, shadowOf(dialog).getMinute());
		dialog.updateTime(0, 45);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("0 : 45", activity.endTime.getText().toString());
	}

	@Test
	public void testButtonSpeaksTheTimeWithTheOnScreenValues()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test button reads the controls at click time, so these values are spoken without
		// saving.
		activity.sVolume.setProgress(60);
		activity.pitch.setProgress(80);
		activity.speechRate.setProgress(40);
		activity.textBefore.setText("Hi");
		activity.textAfter.setText("there");
		activity.findViewById(R.id.test).performClick();
		assertTrue(shadowOf(activity.ttobj).getLastSpokenText().matches("Hi \\d{1,2} \\d\\d (AM|PM) there"));
		// Volume progress 60 becomes 0.6 in the speak params.
		assertEquals(0.6f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0.001f);
		// The engine's stored params hold 80 for both pitch and rate when progress is 80 and 40,
		// so rate is not the raw progress value.
		android.os.Bundle engineParams = ReflectionHelpers.getField(activity.ttobj, "mParams");
		assertEquals(80, engineParams.getInt("pitch"));
		assertEquals(80, engineParams.getInt("rate"));
		// Music is set to 9, which is 60 percent of the 15 seen when volume is 100.
		assertEquals(9, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void saveWritesRowOneAndPreferencesThenReschedulesOrLeavesTheClockOff()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clearing the services started by setup lets the next started service come from the save
		// alone.
		shadowOf(app).clearStartedServices();
		activity.sInterval.setSelection(1);
		activity.sVolume.setProgress(60);
		activity.textAfter.setText("o'clock");
		activity.switch1.performClick();
		activity.startTime.setText("7 : 5");
		activity.endTime.setText("22 : 30");
		// Save writes the screen values to row one, stores position 1 and enable_clock true, and
		// replaces the alarm with a single 60-minute one. It then restarts ClockService with a
		// stop followed by a start.
		activity.findViewById(R.id.save).performClick();
		assertEquals("60,The Time is,o'clock,1,7 : 5,22 : 30,100,50",
				row1("volume, before_text, after_text, enable_time, start_time, end_time, pitch, speech_rate"));
		assertEquals(1, prefs.getInt("interval", 0));
		assertTrue(prefs.getBoolean("enable_clock", false));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().interval);
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Saved successfully....", ShadowToast.getTextOfLatestToast());

		// With switch2 off, save stores enable_clock false, cancels the alarm and starts no
		// service.
		activity.switch2.performClick();
		activity.findViewById(R.id.save).performClick();
		assertFalse(prefs.getBoolean("enable_clock", true));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Today's midnight plus the minutes of the day now, rounded down to a multiple of align. */
	static long alignedStart(int align)
	{
		Calendar cal = Calendar.getInstance();
		// Example: at 14:47 with align 30, minutes is 887 and rounds down to 870, so the result is
		// today at 14:30. Minutes above 59 roll into hours because Calendar is lenient by default.
		int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, minutes / align * align);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Test
	public void setAlarmRepeatsAtEachSpinnerIntervalFromItsAlignedStartAndCancelAlarmCancelsIt()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// position, interval in minutes, start aligned to this many minutes of the day
		int[][] cases = { { 0, 30, 30 }, { 1, 60, 60 }, { 2, 720, 720 }, { 3, 1440, 1440 }, { 4, 1, 1 },
				{ 5, 5, 1 }, { 6, 10, 1 }, { 7, 15, 1 }, { 8, 30, 30 } };
		for (int[] c : cases)
		{
			prefs.edit().putInt("interval", c[0]).commit();
			// before is taken ahead of SetAlarm and the expected start is computed again after it,
			// so a minute boundary crossed during the call still passes.
			long before = alignedStart(c[2]);
			activity.SetAlarm(activity);
			// Each call replaces the earlier alarm instead of adding a second one.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals("position " + c[0], c[1] * 60000L, alarm.interval);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertTrue("position " + c[0], alarm.triggerAtTime == before || alarm.triggerAtTime == alignedStart(c[2]));
		}
		activity.CancelAlarm(activity);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void adsLoadTheLoadedInterstitialIsShownAndTheBannerFollowsTheScreen()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The interstitial reports its load on the main looper, and setup idles that looper, so
		// the activity has already shown it; the test reads the private state field that each ad
		// object keeps.
		assertEquals("shown", ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mInterstitialAd"), "state"));
		assertEquals("resumed", ReflectionHelpers.getField(activity.adView, "state"));
		// The banner's state follows the activity's pause, resume and destroy.
		controller.pause();
		assertEquals("paused", ReflectionHelpers.getField(activity.adView, "state"));
		controller.resume();
		assertEquals("resumed", ReflectionHelpers.getField(activity.adView, "state"));
		controller.pause().stop().destroy();
		assertEquals("destroyed", ReflectionHelpers.getField(activity.adView, "state"));
	}
}
