/*
 * Lazily creates one shared instance that caches the support action bar height, read from the
 * passed activity until it reports at least 1 pixel.
 */
package com.quavovel.soundtracking;

import com.quavovel.soundtracking.activities.STActivity;

public class DeviceSingleton {
	private int mActionBarHeight;
	public static DeviceSingleton sDeviceSingleton;
	
	public DeviceSingleton() {
		mActionBarHeight = 0;
	}
	
	public static DeviceSingleton get() {
		if(sDeviceSingleton == null)
			sDeviceSingleton = new DeviceSingleton();
		return sDeviceSingleton;
	}
	
	public int getActionBarHeight(STActivity act) {
		if(mActionBarHeight < 1)
			mActionBarHeight = act.getSupportActionBar().getHeight();
		return mActionBarHeight;
	}
	
}
