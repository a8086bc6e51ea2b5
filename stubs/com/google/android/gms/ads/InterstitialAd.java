package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad (Google Mobile Ads). No ad is fetched or drawn:
 * loadAd makes it loaded, and show spends it, as a shown ad is.
 */
public class InterstitialAd
{
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request)
	{
		loaded = adUnitId != null;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
	}
}
