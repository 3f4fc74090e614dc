/*
 * Loads the preference screen from the preferences XML resource. PreferenceActivity saves each
 * change there itself, without code here.
 */
package com.melrilia.series5;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (tablets): the two-pane layout switch, kept in the default shared
 * preferences that MainActivity reads when it starts.
 */
public class SettingsMenuActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
