/*
 * Runs the startup sequence: check the internet connection, then locate the device by GPS, then
 * report a position and address string to a DoneListener. Construction starts the sequence at
 * once. Each step shows a dialog held in the single dialog field, and every create method
 * dismisses the one on screen before building its replacement. Failures bring up alert dialogs
 * whose refresh icon retries the step, and the GPS alert also lets the user type an address, which
 * is geocoded to coordinates. Cancelling these dialogs finishes the host, so context must be a
 * MainPagerActivity.
 */
package com.taldaren.mobilrestaurace.MainPager;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.taldaren.mobilrestaurace.Log;
import com.taldaren.mobilrestaurace.MainActivity.CheckInternet;
import com.taldaren.mobilrestaurace.MainActivity.Geocode;
import com.taldaren.mobilrestaurace.MainActivity.Locator;
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.Constants;

import java.io.IOException;
import java.util.List;

public class SetupConnectivity {
    /**
     * The dialog currently shown for the sequence. Each create method replaces it rather than
     * reusing it.
     */
    Dialog dialog;
    String posName = "";

    /**
     * Last position found by GPS or by manual geocoding.
     */
    LatLng pos;

    Context context;

    DoneListener listener;

    /**
     * Replaced on each initGPS call, so it refers to the latest locator.
     */
    Locator locator;

    /**
     * Called once a position is known, by GPS or by manual entry, with the reverse-geocoded
     * address, which is empty when none was found.
     */
    public interface DoneListener {
        public void onDone(LatLng pos, String posString);
    }

    /**
     * Starts the connectivity check immediately, so the listener must be ready before
     * construction.
     */
    public SetupConnectivity(DoneListener list, Context c) {
        this.listener = list;
        this.context = c;

        initInternet();
    }

    /**
     * Does nothing when no dialog exists or the current one is already hidden.
     */
    public void dismissDialog() {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
    }

    /**
     * Shows a loading dialog with the given text. Back cancels it and finishes the activity;
     * touches outside are ignored.
     */
    public void createLoadingDialog(String dialogText) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = new Dialog(context, R.style.PauseDialog);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the alert dialogs, this one does not dim the window behind it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_connectivity);

        TextView text = (TextView) dialog.findViewById(R.id.loaderText);

        text.setText(dialogText);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((MainPagerActivity) context).finish();
            }
        });

        dialog.show();
    }

    /**
     * Alert for a failed location fix. The first button finishes the activity, the second opens
     * manualPositionDialog, the third opens location settings with request code 1, and the refresh
     * icon reruns initGPS.
     */
    public void createGpsDialog() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;

        dialog.setContentView(R.layout.dialog_alert_connectivity);

        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((MainPagerActivity) context).finish();
            }
        });

        TextView text = (TextView) dialog.findViewById(R.id.loaderText);

        text.setText("Nelze nalézt vaši polohu.");

        Button b1 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button1);
        Button b2 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button2);
        Button b3 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button3);

        b1.setText("Odejít");
        b2.setText("Zadat polohu ručně");
        b3.setText("Otevřít nastavení");

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainPagerActivity) context).finish();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual dialog is shown before dismissDialog runs. dismissDialog closes only
                // this alert, because the manual dialog is not stored in the dialog field.
                manualPositionDialog();
                dismissDialog();
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainPagerActivity) context).startActivityForResult( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) , 1);

            }
        });

        ImageView refresh = (ImageView) dialog.findViewById(R.id.dialog_alert_refresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initGPS replaces this alert with a new loading dialog.
                initGPS();
            }
        });

        // Width and height are applied through a copy of the window attributes after
        // setContentView.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

    }

    /**
     * Alert for a failed internet check. The first button finishes the activity, the second opens
     * wireless settings with request code 2, the third is hidden, and refresh reruns initInternet.
     */
    public void createInternetDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert_connectivity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((MainPagerActivity) context).finish();
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        TextView text = (TextView) dialog.findViewById(R.id.loaderText);

        text.setText("Nelze navázat spojení s internetem");

        Button b1 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button1);
        Button b2 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button2);
        Button b3 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button3);

        ImageView refresh = (ImageView) dialog.findViewById(R.id.dialog_alert_refresh);

        b1.setText("Odejít");
        b2.setText("Otevřít nastavení");

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainPagerActivity) context).finish();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainPagerActivity) context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);
            }
        });

        b3.setVisibility(View.GONE);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initInternet();
            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();


    }

    /*  DIALOG NALEZENÍ ADRESY - NGEOCODE  */

    public void manualPositionDialog() {
        // Kept local rather than in the dialog field, so dismissDialog and the create methods
        // never close it. Back brings up createGpsDialog again.
        final Dialog manualDialog = new Dialog(context);
        manualDialog.setCancelable(true);
        manualDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                createGpsDialog();
            }
        });
        manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        manualDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        manualDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;

        manualDialog.setContentView(R.layout.dialog_location);
        manualDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;

        manualDialog.setCanceledOnTouchOutside(false);

        manualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        final LinearLayout wrap = (LinearLayout) manualDialog.findViewById(R.id.dialog_location_wrap);

        final ProgressBar pb = (ProgressBar) manualDialog.findViewById(R.id.dialog_location_loading);

        final EditText input = (EditText) manualDialog.findViewById(R.id.dialog_location_input);

        Button okButton = (Button) manualDialog.findViewById(R.id.dialog_location_ok);
        manualDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is hidden and a progress bar shown while Geocode runs on the trimmed
                // text. onFail shows a message and restores the form.
                wrap.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                Geocode geo = new Geocode(input.getText().toString().trim());
                geo.setGeocodeListener(new Geocode.GeocodeListener() {
                    @Override
                    public void onFail() {
                        ((TextView) manualDialog.findViewById(R.id.dialog_location_message)).setText("Adresa nebyla nalezena!");
                        Log.log("Fail!");
                        pb.setVisibility(View.GONE);
                        wrap.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDone(double[] location) {
                        // location holds the latitude at index 0 and the longitude at index 1.
                        pos = new LatLng(location[0], location[1]);
                        Log.log("Done!");
                        // Any sequence dialog still showing is closed first. The address is then
                        // looked up and the listener told before the manual dialog closes.
                        dismissDialog();
                        String posString = getMyLocationAddress(pos, context);
                        listener.onDone(pos, posString);
                        manualDialog.dismiss();
                    }
                });
                geo.execute();

            }
        });

    }

    /**
     * When Play services are not available, shows the library's own error dialog, which cannot be
     * cancelled.
     */
    private void checkGooglePlayServices() {
        // Kontrola Google play services
        int requestCode = -1;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, (MainPagerActivity)context, requestCode);
            dialog.setCancelable(false);
            dialog.show();
        }
    }


    /*  NAČTENÍ GPS POLOHY  */

    public void initGPS() {
        // staveni dialogu pro nalezení polohy

        createLoadingDialog("Hledám pozici GPS");

        // Each call creates a new Locator. Success dismisses the loading dialog and reports the
        // position with its address; failure replaces the loading dialog with createGpsDialog.
        locator = new Locator(context);
        locator.setOnResultsListener(new Locator.GPSListener() {
            @Override
            public void onLocationFound(double[] position) {

                pos = new LatLng(position[0], position[1]);

                dismissDialog();

                String posString = getMyLocationAddress(pos, context);
                listener.onDone(pos, posString);

            }

            @Override
            public void onLocationFailed() {


                createGpsDialog();
            }
        });

    }

    /* OVĚŘENÍ PŘIPOJENÍ K INTERNETU */

    public void initInternet() {

        createLoadingDialog("Zjišťuji stav připojení");

        // The check answers through AsyncListener. Failure shows createInternetDialog; success
        // starts GPS and then reads the result as a version number.
        new CheckInternet(context, new CheckInternet.AsyncListener() {
            @Override
            public void onFail() {
                createInternetDialog();
            }

            @Override
            public void onComplete(String result) {
                // initGPS runs first, so the GPS loading dialog is already up when the version
                // result below is handled.
                initGPS();

                try {

                    int versionNum;

                    // The result is read as an integer version. For example, a result of 12
                    // against an APP_VERSION of 11 opens the store and finishes the activity. A
                    // result that is not a number shows a toast and finishes.
                    versionNum = Integer.parseInt(result);

                    if (versionNum > Constants.APP_VERSION) {
                        launchPlayStore();
                        ((MainPagerActivity) context).finish();
                    } else {
                        checkGooglePlayServices();
                    }

                } catch (NumberFormatException e) {
                    Toast.makeText(context, "Nepodařilo se ověřit verzi aplikace", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    ((MainPagerActivity) context).finish();
                }
            }
        }).execute();

    }

    /**
     * Looks for a handler of the market URI whose package name contains "android" and launches it
     * explicitly. If none matches, opens the web store page with ACTION_VIEW instead.
     */
    public void launchPlayStore() {
        final String appPackageName = "com.taldaren.mobilrestaurace";
        ComponentName toLaunch = null;


        // checkIntent is only used to list installed handlers of the market URI and is never
        // started.
        Intent checkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(checkIntent, 0);

        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            ActivityInfo activity = info.activityInfo;
            String processName = activity.applicationInfo.packageName;

            // The first matching handler is used.
            if (processName.contains("android")) {
                toLaunch = new ComponentName(processName, activity.name);
                break;
            }

        }
        if (toLaunch != null) {
            Intent intent = new Intent();
            intent.setComponent(toLaunch);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

    }

    /*  Z URČENÝCH SOUŘADNIC ZÍSKÁNÍ NÁZVU ADRESY   */


    public String getMyLocationAddress(LatLng pos, Context context) {
        // Reverse-geocodes with at most one result and joins its address lines with ", ". For
        // example, lines "A" and "B" build "A, B, ", trimmed to "A, B". No result shows a toast,
        // and an IOException is only printed; both return the empty string.
        String strAddress = "";

        //Create a Geocoder to get the address from the location
        Geocoder geocoder = new Geocoder(context);

        try {
            List<Address> addresses = geocoder.getFromLocation(pos.latitude, pos.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address fetchedAddress = addresses.get(0);
                StringBuilder strAddressBuild = new StringBuilder();
                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                    strAddressBuild.append(fetchedAddress.getAddressLine(i)).append(", ");
                }
                strAddress = strAddressBuild.toString();
                // With no address lines the builder stays empty and the trim is skipped.
                if (strAddress.length() >= 2) {
                    strAddress = strAddress.substring(0, strAddress.length() - 2);
                }
            } else {
                Toast.makeText(context, "Žádný výsledek ", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strAddress;
    }

}
