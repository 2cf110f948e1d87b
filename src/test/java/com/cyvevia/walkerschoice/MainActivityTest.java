package com.cyvevia.walkerschoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithVersionAndOpensStory() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Version: 1.12", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        activity.findViewById(R.id.btnWC1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
    }
}
