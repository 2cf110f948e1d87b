/*
 * Checks that switching speech recognition off in the settings list is stored under the
 * "speechReco" preference, and that a MainActivity set up afterwards shows the voice-off text.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchingSpeechRecognitionOffIsSavedAndFollowed() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = settings.getListView();
        // Row 0 of the preference list is clicked. The read below defaults to true, so only a
        // stored false passes and a click that is never saved fails.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("speechReco", true));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(main.getString(R.string.voice_off),
                ((TextView) main.findViewById(R.id.txtVoiceInstructions)).getText().toString());
    }
}
