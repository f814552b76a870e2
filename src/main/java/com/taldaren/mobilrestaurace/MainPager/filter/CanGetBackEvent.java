/*
 * Wraps one public boolean flag, which the constructor always sets.
 */
package com.taldaren.mobilrestaurace.MainPager.filter;

public class CanGetBackEvent {
	public boolean canGetBack = true;
	public CanGetBackEvent(boolean canGetBack){
		this.canGetBack = canGetBack;
	}
}
