// Stand-in for the ad service's banner AdView (com.google.android.gms.ads), which is not built
// here: an empty view that keeps the last call made to it in state.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private String state = "new";

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		state = "loaded";
	}

	public void pause()
	{
		state = "paused";
	}

	public void resume()
	{
		state = "resumed";
	}

	public void destroy()
	{
		state = "destroyed";
	}
}
