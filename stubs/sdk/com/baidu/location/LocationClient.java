/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which cannot be had here.
 * It answers from Android's own last known location.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

public class LocationClient {
	Context mContext;
	ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(false)) {
			Location l = null;
			try {
				l = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
			}
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		// No listener is called when no provider has a last fix. Listeners run on the calling
		// thread before start returns, whereas the Baidu client delivers fixes later through its
		// service.
		if (best == null) return;
		BDLocation location = new BDLocation(best.getLatitude(), best.getLongitude());
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
