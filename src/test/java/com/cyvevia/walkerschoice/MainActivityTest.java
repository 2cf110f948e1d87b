/*
 * Tests the start screen. It checks the title, the version text, a voice instruction that depends
 * on the speechReco preference, and a clickable survey link. The story button and the illustration
 * both open the story. The store buttons open market: pages, or web pages when only a browser can
 * handle the intent. A result from the story opens the end screen only when it is OK and carries
 * finished set to true.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTitleVersionVoiceTextAndSurveyLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getTitle().toString().startsWith(StoryActivity.STORY_TITLE));
        assertEquals("Version: 1.12", text(activity, R.id.txtVersion));
        assertEquals(activity.getString(R.string.voice_on), text(activity, R.id.txtVoiceInstructions));
        TextView survey = (TextView) activity.findViewById(R.id.txtSurveyLink);
        URLSpan[] links = ((Spanned) survey.getText()).getSpans(0, survey.length(), URLSpan.class);
        assertEquals("https://www.surveymonkey.com/r/SURVEY_ID", links[0].getURL());
        // The link movement method is what makes the span clickable.
        assertTrue(survey.getMovementMethod() instanceof LinkMovementMethod);

        // The preference is read when the screen is created, so a new screen must be set up to
        // show voice_off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("speechReco", false).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.voice_off), text(activity, R.id.txtVoiceInstructions));
    }

    @Test
    public void storyButtonAndIllustrationOpenStory() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnWC1).performClick();
        assertEquals(StoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.imgButtonIllustration).performClick();
        assertEquals(StoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeButtonsOpenStorePagesAndWebPagesWithoutStore() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=com.cyvevia.walkerschoice",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnWizardsChoice2).performClick();
        assertEquals("market://details?id=" + MainActivity.WIZARDS_CHOICE_2_ID,
                shadowOf(activity).getNextStartedActivity().getDataString());

        // no store app: only a browser answers
        Application app = RuntimeEnvironment.getApplication();
        // From here, an intent that nothing resolves makes startActivity fail. Only the two web
        // URLs get a browser, so the market intents fail and the screen falls back to the web
        // pages.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=";
        for (String id : new String[] {"com.cyvevia.walkerschoice", MainActivity.WIZARDS_CHOICE_2_ID}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(web + id)), browser);
        }
        activity.findViewById(R.id.btnRate).performClick();
        assertEquals(web + "com.cyvevia.walkerschoice", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnWizardsChoice2).performClick();
        assertEquals(web + MainActivity.WIZARDS_CHOICE_2_ID, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishedStoryOpensEndScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnWC1).performClick();
        // A cancelled result with no data starts nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), MainActivity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btnWC1).performClick();
        // OK with finished set to true is the case that opens the end screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), MainActivity.RESULT_OK,
                new Intent().putExtra("finished", true));
        assertEquals(EndScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
