package com.velroren.voiceclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the partial CPU wake lock that AlarmReceiver takes while it speaks the time.
 */
public class AlarmAlertWakeLock 
{
	private static PowerManager.WakeLock sCpuWakeLock;

	static void acquireCpuWakeLock(Context context) 
	{
		if (sCpuWakeLock != null) 
		{
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voiceclock:AlarmAlertWakeLock");
		sCpuWakeLock.acquire();
	}

	static void releaseCpuLock() 
	{
		if (sCpuWakeLock != null) 
		{
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
