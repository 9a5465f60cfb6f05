/*
 * Opens the private "root_report" preferences, which the report tasks and ReportManager read.
 * Callers write through the shared editor and must commit.
 */
package dxsu.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The report SDK's preferences.
 */
public class RootReportPrefs {
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public RootReportPrefs(Context context) {
        preferences = context.getSharedPreferences("root_report", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
}
