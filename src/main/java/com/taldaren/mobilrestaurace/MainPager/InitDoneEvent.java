/*
 * Carries the startup position to EventBus subscribers, as a LatLng and as a string.
 */
package com.taldaren.mobilrestaurace.MainPager;

import com.google.android.gms.maps.model.LatLng;

public class InitDoneEvent {
	
	public LatLng pos;
	public String posString;

	public InitDoneEvent(LatLng pos, String posString) {
		this.pos = pos;
		this.posString = posString;
	}

}
