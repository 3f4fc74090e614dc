/*
 * Puts the installed version into the about screen. It reads versionName for the app's own package
 * from the package manager and substitutes it into the version string resource, so the shown
 * number always matches the installed build.
 */
package com.melrilia.series5;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textViewVersion = findViewById(R.id.textViewVersion);
            // getString with a format argument fills the version into the resource's placeholder.
            textViewVersion.setText(getResources().getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            //the app always finds its own package
        }
    }
}
