/*
 * Small working replacement of AppRater (org.codechimp.apprater, not served), written for this
 * project from the calls its code makes: counts the app's launches and, once enough launches and
 * days have passed, asks the user to rate the app on its store page; "later" starts the count
 * again with the remind-later limits, "no" stops asking.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    static final int LAUNCHES_UNTIL_PROMPT = 7;
    static final int DAYS_UNTIL_PROMPT = 3;
    static boolean dontRemindButtonVisible = true;
    static int daysForRemindLater = 3;
    static int launchesForRemindLater = 7;

    public static void setDontRemindButtonVisible(boolean visible) {
        dontRemindButtonVisible = visible;
    }

    public static void setNumDaysForRemindLater(int days) {
        daysForRemindLater = days;
    }

    public static void setNumLaunchesForRemindLater(int launches) {
        launchesForRemindLater = launches;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /** One more launch; the rate dialog once the limits are reached. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        long launches = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", System.currentTimeMillis());
        prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).apply();
        boolean later = prefs.getBoolean("remindmelater", false);
        long days = (System.currentTimeMillis() - firstLaunch) / (24L * 3600 * 1000);
        if (launches >= (later ? launchesForRemindLater : LAUNCHES_UNTIL_PROMPT)
                && days >= (later ? daysForRemindLater : DAYS_UNTIL_PROMPT)) {
            showRateDialog(context);
        }
    }

    public static void showRateDialog(final Context context) {
        final SharedPreferences prefs = prefs(context);
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The dialog's title, message and button texts are fixed English strings in this stub,
        // where the real AppRater takes them from its string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception e) {
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("remindmelater", true).putLong("launch_count", 0)
                                .putLong("date_firstlaunch", System.currentTimeMillis()).apply();
                    }
                });
        if (dontRemindButtonVisible) {
            builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                }
            });
        }
        builder.show();
    }
}
