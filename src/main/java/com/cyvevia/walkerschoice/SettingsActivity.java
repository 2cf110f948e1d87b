package com.cyvevia.walkerschoice;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; its preferences are saved in the default shared preferences, where the other
 * screens read them (speechReco).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key declared here is stored under that name in the default preferences, which is
        // where other screens read speechReco.
        addPreferencesFromResource(R.xml.settings);
    }
}
