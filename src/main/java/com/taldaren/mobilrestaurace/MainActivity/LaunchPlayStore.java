package com.taldaren.mobilrestaurace.MainActivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Opens the app's page in the store app, or in the browser when no store app answers.
 */
public class LaunchPlayStore {

    public void launchPlayStore(Activity activity) {
        final String appPackageName = "com.taldaren.mobilrestaurace";
        ComponentName toLaunch = null;
        Intent checkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(checkIntent, 0);
        // queryIntentActivities returns a list, possibly empty; an empty list leaves toLaunch null
        // and goes to the web fallback.
        for (ResolveInfo info : list) {
            ActivityInfo ai = info.activityInfo;
            // The first store whose package name contains "android" is taken.
            if (ai.applicationInfo.packageName.contains("android")) {
                toLaunch = new ComponentName(ai.applicationInfo.packageName, ai.name);
                break;
            }
        }
        Intent intent;
        if (toLaunch != null) {
            intent = new Intent();
            intent.setComponent(toLaunch);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        // NEW_TASK starts the store in its own task, CLEAR_TOP clears activities above it if that
        // task already exists, and NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }
}
