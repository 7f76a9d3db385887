// Stand-in for the ad service's InterstitialAd (com.google.android.gms.ads), which is not built
// here: loadAd reports an ad loaded to the listener on the main thread, and show displays nothing.
// state holds where the ad is: "new", "loaded" or "shown".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private AdListener adListener;
	private String state = "new";

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
		adListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				state = "loaded";
				if (adListener != null)
				{
					adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded()
	{
		return "loaded".equals(state);
	}

	public void show()
	{
		state = "shown";
	}
}
