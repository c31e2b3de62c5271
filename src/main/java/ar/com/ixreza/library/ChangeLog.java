/*
 * Compares the app version saved in default shared preferences with the installed versionName, and
 * builds dialogs from the raw changelog resource. The constructor reads the old value and
 * overwrites it at once with the current one. So firstRun is true only for a ChangeLog made on the
 * first launch after a change; objects made later on that same run see equal versions. Both dialog
 * getters go through getDialog, which stops the log at a given version or, given null, reads it to
 * the end.
 */
package ar.com.ixreza.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ar.com.ixreza.bananadressup.library.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows what changed in each version. The log is res/raw/changelog, newest first: a line
 * "$ version" opens the changes of that version.
 */
public class ChangeLog {
    private static final String VERSION_KEY = "ChangeLogVersion";

    private final Context context;
    private final String lastVersion;
    private final String thisVersion;

    /**
     * Reads the version recorded on the last run and records the current one.
     */
    public ChangeLog(Context context) {
        this.context = context;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.lastVersion = prefs.getString(VERSION_KEY, "");
        try {
            // If the lookup of the app's own package fails, the constructor ends with
            // IllegalStateException.
            this.thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so the new version is stored before the constructor
        // returns.
        prefs.edit().putString(VERSION_KEY, this.thisVersion).commit();
    }

    /**
     * True on the first run after an install or an update.
     */
    public boolean firstRun() {
        // Example: a saved 1.2 and a current 1.3 give true; two equal strings give false.
        return !this.lastVersion.equals(this.thisVersion);
    }

    /**
     * The changes newer than the version of the last run.
     */
    public AlertDialog getLogDialog() {
        return getDialog(R.string.changelog_title, this.lastVersion);
    }

    public AlertDialog getFullLogDialog() {
        // null matches no version line, so the whole file is shown.
        return getDialog(R.string.changelog_full_title, null);
    }

    private AlertDialog getDialog(int title, String untilVersion) {
        // The OK button has a null listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(this.context).setTitle(title).setMessage(getLog(untilVersion))
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * The log from its top down to the version untilVersion, which is left out.
     */
    private String getLog(String untilVersion) {
        final StringBuilder log = new StringBuilder();
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getResources()
                    .openRawResource(R.raw.changelog), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A version line must start with exactly "$ "; the text after it is trimmed before
                // it is compared.
                if (line.startsWith("$ ")) {
                    final String version = line.substring(2).trim();
                    // Example: given lines "$ 1.3", "Fixed x", "$ 1.2", "Old" and untilVersion
                    // 1.2, the result is "Version 1.3" then " - Fixed x", stopping before the
                    // entries of 1.2.
                    if (version.equals(untilVersion)) {
                        break;
                    }
                    log.append("Version ").append(version).append('\n');
                } else if (line.trim().length() > 0) {
                    log.append(" - ").append(line.trim()).append('\n');
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("Error reading the change log", e);
        }
        return log.toString();
    }
}
