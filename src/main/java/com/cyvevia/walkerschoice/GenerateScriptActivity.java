/*
 * Builds one HTML page of the whole story and shows it in a WebView for copying. It parses the raw
 * story XML into the StoryData singleton, then writes each section's name in bold, followed by its
 * paragraphs and, for sections with more than one choice, a numbered list of those choices.
 */
package com.cyvevia.walkerschoice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.util.ArrayList;

public class GenerateScriptActivity extends AppCompatActivity {
    private WebView wvTextToCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_script);
        wvTextToCopy = (WebView) findViewById(R.id.wvTextToCopy);
        loadWebView();
    }

    private void loadWebView() {
        StringBuilder html = new StringBuilder();
        StoryData theStoryData = StoryData.getInstance();
        theStoryData.parseXml(this, R.raw.wcv1);
        ArrayList<String> prevParagraphs = new ArrayList<String>();
        for (StoryData.StorySection oneSection : theStoryData.getSections()) {
            html.append("<p><strong> " + oneSection.name + " </strong></p>\n\n");
            for (StoryData.Paragraph oneParagraph : oneSection.paragraphs) {
                // Text already seen in any earlier paragraph is printed with a leading "&gt;" so
                // repeats stand out; only the first occurrence is added to the seen list.
                if (prevParagraphs.contains(oneParagraph.content)) {
                    html.append("<p> &gt;" + oneParagraph.content + " </p>\n");
                } else {
                    html.append("<p> " + oneParagraph.content + " </p>\n");
                    prevParagraphs.add(oneParagraph.content);
                }
            }
            html.append("\n");
            // Sections with a single choice, which GameState.nextScene follows on its own, get no
            // list. Numbering starts at 1.
            if (oneSection.choices.size() > 1) {
                html.append("<p><strong> " + oneSection.name + " choices </strong></p>\n\n");
                for (int i = 0; i < oneSection.choices.size(); i++) {
                    StoryData.StoryChoice oneChoice = oneSection.choices.get(i);
                    html.append("<p> " + (i + 1) + ". " + oneChoice.text + " </p>\n");
                }
                html.append("\n");
            }
        }
        // Loaded as plain UTF-8 text, so a "%" or "#" in the story is shown as written.
        wvTextToCopy.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }
}
