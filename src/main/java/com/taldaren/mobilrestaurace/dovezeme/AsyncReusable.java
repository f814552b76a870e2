/*
 * A callback interface with one method that receives a single String result.
 */
package com.taldaren.mobilrestaurace.dovezeme;

public interface AsyncReusable
{
	public void onResultsSucceeded(String r);
}
