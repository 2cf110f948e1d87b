/*
 * Tests the end screen: rank, score, death count, stats and a morale-and-gold score table built
 * from GameState, then the OK, store and survey controls. The OK check shows that OK saves a fresh
 * game, which the story screen loads the next time it opens. The store buttons start market: URIs,
 * and the survey text carries a single URL span.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndScreenActivityTest {

    private final GameState gameState = GameState.getInstance();

    @Before
    public void setUp() throws Exception {
        StoryTestSupport.freshGame();
    }

    private static String text(EndScreenActivity end, int id) {
        return ((TextView) end.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRankScoreDeathsStatsAndScoreTable() {
        // Morale 20 × 30 = 600, plus gold 100 × 1 = 100, gives a total of 700, which falls in the
        // Survivor band.
        gameState.increaseGold(100);
        gameState.increaseMorale(20);
        EndScreenActivity end = Robolectric.setupActivity(EndScreenActivity.class);
        assertEquals("Survivor with Nice Teeth", text(end, R.id.txtRank));
        assertEquals("Score: 700", text(end, R.id.txtScore));
        assertEquals("You never died!", text(end, R.id.txtDied));
        assertEquals("Life: 14  Mana: 14  Gold: 100  Morale: 20", text(end, R.id.txtStats));
        int[] table = {R.id.txtMoraleScore, R.id.txtMoraleMult, R.id.txtMoraleTotal,
                R.id.txtGoldScore, R.id.txtGoldMult, R.id.txtGoldTotal, R.id.txtTotal};
        String[] expected = {"20", "x30", "600", "100", "x1", "100", "700"};
        for (int i = 0; i < table.length; i++) {
            assertEquals(expected[i], text(end, table[i]));
        }

        gameState.noteThatYouDied();
        // Each setupActivity builds a new screen from the current death count, so one death and
        // three deaths give different sentences.
        assertEquals("You only died once.", text(Robolectric.setupActivity(EndScreenActivity.class), R.id.txtDied));
        gameState.noteThatYouDied();
        gameState.noteThatYouDied();
        assertEquals("You died 3 times.", text(Robolectric.setupActivity(EndScreenActivity.class), R.id.txtDied));
    }

    @Test
    public void okSavesAFreshGameThatTheStoryOpensAtTheFirstScene() {
        // Opening the story at camp and earning 30 gold gives OK a game in progress to replace.
        StoryTestSupport.openStoryAt("camp");
        gameState.increaseGold(30);
        EndScreenActivity end = Robolectric.setupActivity(EndScreenActivity.class);
        end.findViewById(R.id.btnOk).performClick();
        assertTrue(end.isFinishing());

        // This 50 gold is added only in memory. When the story reopens it loads the fresh saved
        // game, so gold reads 0 and play begins at intro.
        gameState.increaseGold(50);
        StoryTestSupport.openStory();
        assertEquals("intro", gameState.getCurrentSection().name);
        assertEquals(0, gameState.getGold());
        assertEquals("intro-0.mp3", StoryTestSupport.lastPlayed());
    }

    @Test
    public void storeButtonsOpenTheirStorePagesAndTheSurveyIsALink() {
        EndScreenActivity end = Robolectric.setupActivity(EndScreenActivity.class);
        end.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=com.cyvevia.walkerschoice",
                shadowOf(end).getNextStartedActivity().getDataString());
        // The second store button must open a page with a non-empty package id other than this
        // app's own.
        end.findViewById(R.id.btnWizardsChoice2).performClick();
        String other = shadowOf(end).getNextStartedActivity().getDataString();
        assertTrue(other, other.startsWith("market://details?id="));
        String otherId = other.substring("market://details?id=".length());
        assertFalse(otherId.isEmpty() || otherId.equals(end.getPackageName()));

        TextView survey = (TextView) end.findViewById(R.id.txtSurveyLink);
        // The survey text must carry exactly one link span, pointing at the survey host.
        URLSpan[] links = ((Spanned) survey.getText()).getSpans(0, survey.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://www.surveymonkey.com/r/"));
    }
}
