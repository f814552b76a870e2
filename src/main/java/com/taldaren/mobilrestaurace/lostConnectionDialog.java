/*
 * Blocks the app with a non-cancelable no-connection dialog whose two buttons open the wireless or
 * Wi-Fi settings, and closes itself once Wi-Fi or mobile data is connected. A connectivity
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, finishes the activity
 * when a connection appears and otherwise shows the dialog again. onResume also checks all
 * networks directly, which covers returning from a settings screen. After the first resume, a
 * progress message stays up until the receiver acts or the activity pauses.
 */
package com.taldaren.mobilrestaurace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

public class lostConnectionDialog extends Activity{
    ProgressDialog progress;
    /** The "no connection" dialog shown last. */
    AlertDialog alert;
    /**
     * True only until the first onResume, which follows onCreate and so skips the progress
     * message; later resumes, such as coming back from settings, show it.
     */
    boolean first = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progress = new ProgressDialog(this);
        // Connectivity broadcasts are delivered on the main thread after onCreate returns, by
        // which point alert has been assigned, so onReceive can read it.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Žádné připojení");
        builder.setCancelable(false);
        builder.setMessage("Zapněte WIFI nebo Mobilní data");
        builder.setPositiveButton("Zapnout mobilní data", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        builder.setNegativeButton("Otevřít nastavení WIFI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mConnReceiver);
        // Dismissing here keeps the dialog from outliving the activity's window.
        alert.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(haveNetworkConnection()){finish();}
        if (!first){
            progress.setMessage("Vyčkejte chvíli");
            progress.show();
        }
        first = false;
        }

    @Override
    protected void onPause() {
        // The progress message is dropped whenever the activity leaves the foreground, so it shows
        // again only on the next resume after the first.
        progress.dismiss();
        super.onPause();
    }

    /**
     * Scans every network the system reports and counts as connected only entries whose type name
     * is WIFI or MOBILE, compared without regard to case.
     */
    private boolean haveNetworkConnection() {
            boolean haveConnectedWifi = false;
            boolean haveConnectedMobile = false;

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
            return haveConnectedWifi || haveConnectedMobile;
        }
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean isWifiConnected = false;
            boolean isMobileConnected = false;
            ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Either network type may be absent on a device, so a null info counts as not
            // connected.
            NetworkInfo infowifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(infowifi != null)
                isWifiConnected = infowifi.isConnected();
            NetworkInfo info3g = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(info3g != null)
                isMobileConnected = info3g.isConnected();
            if (isWifiConnected||isMobileConnected){finish();}
            if (isWifiConnected||isMobileConnected){
            }else{
                // Without a connection, any waiting indicator is dropped and the dialog is shown
                // again, unless it still shows.
                if(progress.isShowing()){
                    progress.dismiss();
                }
                if(alert.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(lostConnectionDialog.this);
                builder.setTitle("Žádné připojení");
                builder.setCancelable(false);
                builder.setMessage("Zapněte WIFI nebo Mobilní data");
                builder.setPositiveButton("Zapnout mobilní data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                builder.setNegativeButton("Otevřít nastavení WIFI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                alert = builder.create();
                alert.show();
            }
        }
    };

}
