/*
 * Global settings kept as mutable static fields: the server base URL, an image URL derived from
 * it, and an app version number.
 */
package com.taldaren.mobilrestaurace.utils;

public class Constants {
	
	public static String BASE_URL = "http://dining-app.example/";
	
	/**
	 * Computed once when the class initialises, so a later change to BASE_URL does not update it.
	 */
	public static String IMAGE_URL = BASE_URL + "images/";
	public static int APP_VERSION = 14;
	
}
