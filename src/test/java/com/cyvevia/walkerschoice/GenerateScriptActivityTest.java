/*
 * Tests the script screen, which loads the whole parsed story into a WebView as HTML. Each scene
 * gets a bold name header and paragraph blocks, with '>' escaped as &gt;. A numbered "choices"
 * block follows for crossroads and camp, but intro has none. The camp header must appear exactly
 * once.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerateScriptActivityTest {

    @Test
    public void loadsTheWholeStoryAsHtml() {
        StoryData.getInstance().parseXml(RuntimeEnvironment.getApplication(), R.raw.wcv1); // parsed before, as the story screen does
        GenerateScriptActivity script = Robolectric.setupActivity(GenerateScriptActivity.class);
        String html = shadowOf((WebView) script.findViewById(R.id.wvTextToCopy)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<p><strong> intro </strong></p>\n\n<p>  You are a young wizard,"));
        assertTrue(html.contains("<p><strong> ending </strong></p>"));
        assertTrue(html.contains("<p> &gt;Your boots are laced"));
        assertTrue(html.contains("<p><strong> crossroads choices </strong></p>\n\n<p> 1. Walk into the forest </p>\n"
                + "<p> 2. Follow the river </p>\n"));
        assertTrue(html.contains("<p> 4. Search the cave for the book </p>"));
        assertFalse(html.contains("intro choices"));
        // Splitting on the header gives one more piece than it has occurrences, so this counts
        // them.
        assertEquals(1, html.split("<strong> camp </strong>").length - 1);
    }
}
