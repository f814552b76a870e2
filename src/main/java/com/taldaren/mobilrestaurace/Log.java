/*
 * Offers logging calls shaped like Android's Log methods plus log and logLong, but every body is
 * empty, so calling any of them produces no output; nothing here reads LOG.
 */
package com.taldaren.mobilrestaurace;

public class Log {
	final static boolean LOG = false;

	public static void i (String tag, String string){
	}
	public static void e (String tag, String string){
	}
	public static void d (String tag, String string){
	}
	public static void v (String tag, String string){
	}
	public static void w (String tag, String string){
	}
    
    public static void log(String string){
    }
    
    public static void logLong(String string){
    }
}
