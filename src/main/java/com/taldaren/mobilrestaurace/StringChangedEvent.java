/*
 * Bundles a text with ssid, stulc and name values into one object; the constructor stores the text
 * argument in field s.
 */
package com.taldaren.mobilrestaurace;

public class StringChangedEvent {
	 
    public String s, ssid, name;
    public int stulc;

    public StringChangedEvent(String text, String ssid, int stulc, String name) {    
        this.s = text;
        this.ssid = ssid;
        this.stulc = stulc;
        this.name = name;
    } 
}
