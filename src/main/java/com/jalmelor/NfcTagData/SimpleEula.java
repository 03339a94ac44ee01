/*
 * Keeps one boolean under a fixed key in the app's default shared preferences, so every activity
 * passed in reads the same flag. The dialog is built on that activity, and Decline finishes that
 * same activity.
 */
package com.jalmelor.NfcTagData;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * The licence agreement, shown at every start until the user accepts it. Accept is remembered,
 * so later starts go straight on; Decline closes the activity. The dialog cannot be cancelled.
 */
public class SimpleEula {

    private static final String EULA_ACCEPTED = "eula_accepted";
    private final Activity activity;

    public SimpleEula(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns as soon as the dialog is up; nothing here blocks, so the caller's own start-up
     * carries on behind the dialog.
     */
    public void show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as false, so a fresh install or cleared app data shows the dialog
        // again.
        if (prefs.getBoolean(EULA_ACCEPTED, false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so a relaunch in the same process already skips the dialog.
                        prefs.edit().putBoolean(EULA_ACCEPTED, true).apply();
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
