/*
 * Checks under Robolectric how ClockService, MainActivity and AlarmReceiver speak the time. Tests
 * start the service to get its static engine and database. They deliver an alarm either through
 * the shadow AlarmManager or by calling onReceive directly. They then read the engine's last
 * spoken text and params, the stream volumes and the wake lock. The static engine and the wake
 * lock outlive a single test, so resetEngine clears both after each one.
 */
package com.velroren.voiceclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
	Application app = RuntimeEnvironment.getApplication();
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

	/**
	 * Without this, a later test would reuse an engine built for an earlier application and a
	 * still-held wake lock, and speaks() would skip starting the service.
	 */
	@After
	public void resetEngine()
	{
		ClockService.mTts = null;
		AlarmAlertWakeLock.releaseCpuLock();
	}

	/**
	 * Counts registered receivers that are AlarmReceiver instances; callers compare it with a
	 * count taken first, so only the change made by the service is checked.
	 */
	long alarmReceiversRegistered()
	{
		return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.getBroadcastReceiver() instanceof AlarmReceiver).count();
	}

	@Test
	public void clockServiceBuildsTheEngineOpensTheDatabaseAndShutsDownOnDestroy()
	{
		long manifestReceivers = alarmReceiversRegistered();
		ServiceController<ClockService> service = Robolectric.buildService(ClockService.class).create().startCommand(0, 1);
		TextToSpeech tts = ClockService.mTts;
		assertNotNull(tts);
		assertTrue(ClockService.db.isOpen());
		// Starting the service registers one more AlarmReceiver, and destroying it unregisters
		// that receiver again.
		assertEquals(manifestReceivers + 1, alarmReceiversRegistered());
		service.destroy();
		assertTrue(shadowOf(tts).isShutdown());
		assertEquals(manifestReceivers, alarmReceiversRegistered());
	}

	@Test
	public void enginesTakeUkEnglishOnlyWhereAvailableAndToastWhenTheyFail()
	{
		Robolectric.buildService(ClockService.class).create().startCommand(0, 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextToSpeech[] engines = { ClockService.mTts, activity.ttobj };
		// While no locale is reported available, a SUCCESS init must leave both engines without a
		// language.
		for (TextToSpeech tts : engines)
		{
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertNull(shadowOf(tts).getCurrentLanguage());
		}
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		for (TextToSpeech tts : engines)
		{
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
			// The toast log is reset so the toast read next comes from this ERROR init and not
			// from the previous engine's.
			ShadowToast.reset();
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
			assertEquals("Unable to initialize Text-To-Speech engine", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theScheduledAlarmSpeaksTheTimeThroughTheServiceUnderAWakeLock()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is built from the start request MainActivity made during setup, so it gets
		// that same intent.
		Robolectric.buildService(ClockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		// The alarm scheduled by the activity must resolve to AlarmReceiver; firing it and idling
		// the main looper then runs the receiver and the speech it triggers.
		assertEquals(AlarmReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Default before text, hour, two-digit minute, AM/PM and an empty after text, for example
		// "The Time is 7 05 PM ".
		assertTrue(shadowOf(ClockService.mTts).getLastSpokenText().matches("The Time is \\d{1,2} \\d\\d (AM|PM) "));
		// Volume 100 in row one reaches the engine as 1.0 in the speak params.
		assertEquals(1.0f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0.001f);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// While speaking, music goes from 5 to 15 and notifications are muted; after 3.5 seconds
		// the wake lock is no longer held.
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertFalse(lock.isHeld());
	}

	/** Starts the service for its engine and delivers one alarm; says whether the time was spoken. */
	boolean speaks()
	{
		// The engine is built once and reused across calls in a test; clearing the last text first
		// lets a null result mean nothing was spoken for this alarm.
		if (ClockService.mTts == null)
			Robolectric.buildService(ClockService.class).create().startCommand(0, 1);
		shadowOf(ClockService.mTts).clearLastSpokenText();
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		return shadowOf(ClockService.mTts).getLastSpokenText() != null;
	}

	@Test
	public void withoutRowOneTheDefaultsSpeakAndTheSoundIsRestoredAfterThreeAndAHalfSeconds()
	{
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(speaks());
		// Without row one the text has empty before and after parts, so it starts and ends with a
		// space, for example " 7 05 PM ".
		assertTrue(shadowOf(ClockService.mTts).getLastSpokenText().matches(" \\d{1,2} \\d\\d (AM|PM) "));
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		// 3499 ms keeps notifications muted; one more millisecond reaches 3500, when mute is
		// lifted and music returns to 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3499));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void speaksOnlyInsideTheTimeWindowWhenOneIsSet()
	{
		// Windows are built around the current hour. With h = 10: {1, 9, 11} holds 10 and speaks,
		// and {1, 11, 12} does not. {1, 10, 9} and {1, 12, 11} wrap past midnight and still hold
		// 10, while {1, 11, 9} wraps but leaves 10 out. With enable_time 0 the window is ignored.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// enable_time, start hour, end hour, speaks now
		Object[][] cases = { { 0, h + 1, h + 2, true },
				{ 1, h - 1, h + 1, true }, { 1, h + 1, h + 2, false }, { 1, h - 2, h - 1, false },
				{ 1, h, h - 1, true }, { 1, h + 2, h + 1, true }, { 1, h + 1, h - 1, false } };
		// Row one is inserted once with enable_time 0; each case then rewrites only enable_time
		// and the window, stored as "hour : minute" text.
		SQLiteDatabase db = new MyDatabaseHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO preference_1(id, volume, before_text, after_text, enable_time, pitch, speech_rate) VALUES(1, ?, ?, ?, ?, ?, ?)",
				new Object[] { "100", "The Time is", "", 0, "100", "50" });
		for (Object[] c : cases)
		{
			db.execSQL("UPDATE preference_1 SET enable_time = ?, start_time = ?, end_time = ? WHERE id = 1",
					new Object[] { c[0], c[1] + " : 0", c[2] + " : 0" });
			// The message names the failing case, such as "1, 11 : 0 to 12 : 0".
			assertEquals(c[0] + ", " + c[1] + " : 0 to " + c[2] + " : 0", c[3], speaks());
		}
	}
}
