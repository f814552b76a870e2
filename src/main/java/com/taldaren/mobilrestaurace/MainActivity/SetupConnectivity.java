/*
 * Guides startup through an internet check, then a location fix, and hands the resulting position
 * to a DoneListener. The constructor calls initInternet, which shows a loading dialog and runs
 * CheckInternet. On failure it offers settings or a retry; on success it starts initGPS and
 * compares the returned version number with the app's own. initGPS resolves a position through
 * Locator, or falls back to a dialog that offers exit, manual address entry (geocoded) or location
 * settings. The createXxxDialog methods share the single dialog field and dismiss whatever it
 * holds before building a new one, so at most one of them shows at a time. The context is cast to
 * Main throughout, so it must be that activity.
 */
package com.taldaren.mobilrestaurace.MainActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.Constants;

public class SetupConnectivity {
    /**
     * Holds the Locator created by the latest initGPS call.
     */
    Locator locator;
    /**
     * Last position obtained, from GPS or from a geocoded address; it is passed to
     * listener.onDone.
     */
    LatLng pos;
    Context context;
    DoneListener listener;
    /**
     * Shared by the loading, GPS and internet dialogs; the manual-address dialog is a separate
     * local and is not stored here.
     */
    Dialog dialog;

    /**
     * The connectivity check starts right away, so creating this object is enough to begin the
     * whole startup sequence.
     */
    public SetupConnectivity(DoneListener list, Context c) {
        this.listener = list;
        this.context = c;
        initInternet();
    }

    /**
     * Called once a position is known, whether it came from Locator or from Geocode.
     */
    public interface DoneListener {
        public void onDone(LatLng pos);
    }

    /**
     * Safe to call when no dialog exists or it is already closed, because of the null and
     * isShowing guard.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void createLoadingDialog(String dialogText) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Each call builds a fresh Dialog instead of reusing the old one.
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setCancelable(true);
        // Only the back key cancels the dialog, and that closes the activity; a tap outside does
        // nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        // Window features have to be requested before setContentView, which comes a few lines
        // later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Clearing the dim flag leaves the screen behind the loader undimmed.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_connectivity);
        TextView text = (TextView) dialog.findViewById(R.id.loaderText);
        text.setText(dialogText);
        // Cancelling a loader means giving up on startup, so the activity is finished.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((Main) context).finish();
            }
        });

        dialog.show();

    }

    public void createGpsDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.setContentView(R.layout.dialog_alert_connectivity);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((Main) context).finish();
            }
        });
        TextView text = (TextView) dialog.findViewById(R.id.loaderText);
        // Shown when Locator reports a failure; the three buttons offer leave, enter location
        // manually, and open settings.
        text.setText("Nelze nalézt vaši polohu.");

        Button b1 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button1);
        Button b2 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button2);
        Button b3 = (Button) dialog.findViewById(R.id.dialog_alert_connectivity_button3);

        b1.setText("Odejít");
        b2.setText("Zadat polohu ručně");
        b3.setText("Otevřít nastavení");

        b1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) context).finish();
            }
        });

        b2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // manualPositionDialog uses its own local Dialog, so the following dismissDialog
                // closes only this GPS dialog and leaves the new one open.
                manualPositionDialog();
                dismissDialog();
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            }
        });
        ImageView refresh = (ImageView) dialog.findViewById(R.id.dialog_alert_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying replaces this dialog with a loader and starts a new Locator.
                initGPS();
            }
        });
        // Copies the current window attributes, overrides width and height, and writes them back
        // before show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

    }

    public void createInternetDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(context, R.style.PauseDialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_alert_connectivity);
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((Main) context).finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        TextView text = (TextView) dialog.findViewById(R.id.loaderText);
        // Shown when CheckInternet fails; it offers leave or wireless settings (request code 2),
        // plus a refresh icon.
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
                ((Main) context).finish();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);
            }
        });
        // This dialog uses only two of the layout's three buttons.
        b3.setVisibility(View.GONE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the whole sequence, so a successful retry continues into initGPS as on
                // first launch.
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

    public void manualPositionDialog() {
        // Not stored in the shared field, so createXxxDialog and dismissDialog never close it.
        final Dialog manualDialog = new Dialog(context);
        manualDialog.setCancelable(true);
        manualDialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of manual entry brings the GPS failure dialog back instead of
                // finishing the activity.
                createGpsDialog();
            }
        });
        manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        manualDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        manualDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        manualDialog.setContentView(R.layout.dialog_location);
        manualDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        manualDialog.setCanceledOnTouchOutside(false);
        manualDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final LinearLayout wrap = (LinearLayout) manualDialog.findViewById(R.id.dialog_location_wrap);
        final ProgressBar pb = (ProgressBar) manualDialog.findViewById(R.id.dialog_location_loading);
        final EditText input = (EditText) manualDialog.findViewById(R.id.dialog_location_input);
        Button okButton = (Button) manualDialog.findViewById(R.id.dialog_location_ok);

        manualDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the form and shows the progress bar while geocoding runs; onFail reverses
                // this.
                wrap.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);

                // The typed address is trimmed before it goes to Geocode.
                Geocode geo = new Geocode(input.getText().toString().trim());
                geo.setGeocodeListener(new Geocode.GeocodeListener() {
                    @Override
                    public void onFail() {

                        TextView tv = (TextView) manualDialog.findViewById(R.id.dialog_location_message);
                        tv.setText("Adresa nebyla nalezena!");
                        Log.log("Fail!");
                        pb.setVisibility(View.GONE);
                        wrap.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDone(double[] location) {
                        // location[0] is used as latitude and location[1] as longitude, matching
                        // the LatLng constructor order.
                        pos = new LatLng(location[0], location[1]);
                        Log.log("Done!");

                        // Closes any shared dialog still showing, then reports the position and
                        // closes the manual dialog last.
                        dismissDialog();
                        listener.onDone(pos);
                        manualDialog.dismiss();
                    }
                });
                geo.execute();



            }
        });

    }


    private void checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            // Google Play Services are not available
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, (Main) context, -1);
            dialog.setCancelable(false);
            dialog.show();
        }


    }

    public void initGPS() {
        // The loader is replaced by the GPS dialog on failure, or dismissed once a position is
        // found.
        createLoadingDialog("Hledám pozici GPS");
        locator = new Locator(context);
        locator.setOnResultsListener(new Locator.GPSListener() {
            @Override
            public void onLocationFound(double[] position) {
                pos = new LatLng(position[0], position[1]);
                dismissDialog();
                // The position is stored in pos before the listener gets it.
                listener.onDone(pos);
            }

            @Override
            public void onLocationFailed() {
                createGpsDialog();
            }
        });
    }

    public void initInternet() {
        createLoadingDialog("Zjišťuji stav připojení");
        CheckInternet check = new CheckInternet(context, new CheckInternet.AsyncListener() {

            @Override
            public void onFail() {
                createInternetDialog();
            }

            @Override
            public void onComplete(String result) {
                // The GPS lookup starts before the version string is checked, so it is already
                // running when either branch below executes.
                initGPS();
                try {
                    // The result must parse as an integer; for example, with "5" and APP_VERSION 4
                    // the Play Store opens and the activity finishes, while "4" or lower goes on
                    // to the Play Services check.
                    if (Integer.parseInt(result) > Constants.APP_VERSION) {
                        new LaunchPlayStore().launchPlayStore((Main) context);
                        ((Main) context).finish();
                    } else {
                        checkGooglePlayServices();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(context, "Nepodařilo se ověřit verzi aplikace", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    ((Main) context).finish();
                }
            }
        });
        check.execute();
    }
}
