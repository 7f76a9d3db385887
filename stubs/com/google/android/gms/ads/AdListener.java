// Stand-in for the ad service's AdListener (com.google.android.gms.ads), which is not built here:
// the called members only.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}
}
