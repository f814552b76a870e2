/*
 * On each received broadcast, stores the given context and builds a string from the SERVER_URL
 * resource followed by "client/logoff.php"; onReceive does nothing more.
 */
package com.taldaren.mobilrestaurace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
	
	Context ctx;
	 public String URL;
    @Override
    public void onReceive(Context context, Intent intent) {
	     ctx = context;
	     URL = ctx.getResources().getString(R.string.SERVER_URL) + "client/" + "logoff.php";
        
       
    }

	}
