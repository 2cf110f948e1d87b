/*
 * Unit tests of the GameState singleton against the parsed wcv1 story. Before each test, setUp
 * parses the story, clears listeners, resets the state and adds one listener that counts scene
 * completions. The tests cover points and rank bands, clamping of mana and life, extra lives per
 * hundred points, paragraph stepping, wrapping of the scene index, saving and loading, and backing
 * up to the last choice.
 */
package com.cyvevia.walkerschoice;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    private final GameState gameState = GameState.getInstance();
    private final StoryData storyData = StoryData.getInstance();
    private Application app;
    private int scenesCompleted;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storyData.parseXml(app, R.raw.wcv1);
        // Listeners are cleared before adding this one, so scenesCompleted counts only this test's
        // completions.
        gameState.clearListeners();
        gameState.reset();
        gameState.addListener(new IStatusListener() {
            public void onStatusUpdated() {
            }

            public void onSceneComplete() {
                scenesCompleted++;
            }

            public void onNewScene(boolean isComingFromLists) {
            }
        });
    }

    private void goTo(String section) {
        gameState.setCurrentSceneIndex(storyData.getSectionIndex(section));
    }

    @Test
    public void pointsCountMoraleThirtyTimesAndRanksHaveStrictBands() {
        // Points are gold plus 30 × morale, so gold[i] − 30 plus one morale gives exactly gold[i].
        // A score of exactly 900, 700 or 600 falls in the lower rank, so each band's lower edge is
        // strict.
        int[] gold = {901, 900, 810, 701, 601, 600};
        String[] ranks = {"Loaded with Coin, Slayer of Evil", "Wealthy and Cunning Adventurer",
                "Wealthy and Cunning Adventurer", "Adventurer", "Survivor with Nice Teeth", "Wetter of the Trousers"};
        for (int i = 0; i < gold.length; i++) {
            gameState.reset();
            gameState.increaseGold(gold[i] - 30);
            gameState.increaseMorale(1);
            assertEquals(gold[i], gameState.getPoints());
            assertEquals(ranks[i], gameState.getRank());
        }
    }

    @Test
    public void manaStaysBetweenZeroAndCapAndLifeIsShownFromZero() {
        // Mana is capped at MAX_MANA going up and stops at 0 going down.
        gameState.increaseMana(100);
        assertEquals(GameState.MAX_MANA, gameState.getMana());
        gameState.decreaseMana(100);
        assertEquals(0, gameState.getMana());
        // 14 − 20 leaves life at −6 inside, but it reads as 0.
        gameState.decreaseLife(20);
        assertEquals(0, gameState.getLife());
        gameState.increaseLife(3); // life is kept below zero: -6 + 3
        assertEquals(0, gameState.getLife());
        // −3 + 4 = 1, the first value that reads above zero.
        gameState.increaseLife(4);
        assertEquals(1, gameState.getLife());
    }

    @Test
    public void adjustLifeGivesOneLifeEachTimePointsPassTheNextHundred() {
        // Exactly 100 points does not pass the first hundred; 101 does and gives one life, 14 →
        // 15. A second call at the same score gives nothing, and 201 gives the next life.
        gameState.increaseGold(100);
        assertFalse(gameState.adjustLife());
        gameState.increaseGold(1);
        assertTrue(gameState.adjustLife());
        assertEquals(15, gameState.getLife());
        assertFalse(gameState.adjustLife());
        gameState.increaseGold(100);
        assertTrue(gameState.adjustLife());
        assertEquals(16, gameState.getLife());
    }

    @Test
    public void nextParagraphTakesAnExtraStepAfterAnAnnouncingLastParagraph() {
        goTo("intro");
        // Intro's paragraphs end after one step: the next call returns false, resets the index to
        // 0 and completes the scene once.
        assertTrue(gameState.nextParagraph());
        assertFalse(gameState.nextParagraph());
        assertEquals(0, gameState.getParagraphIndex());
        assertEquals(1, scenesCompleted);

        goTo("ending"); // one paragraph, which announces gold
        // The extra step after an announcing last paragraph delays completion by one call.
        assertTrue(gameState.nextParagraph());
        assertEquals(1, scenesCompleted);
        assertFalse(gameState.nextParagraph());
        assertEquals(2, scenesCompleted);
    }

    @Test
    public void sceneIndexPastTheStoryWrapsToTheFirst() {
        // 99 is past the end of the story, so the index wraps to 0, which is intro.
        gameState.setCurrentSceneIndex(99);
        assertEquals("intro", gameState.getCurrentSection().name);
        assertEquals(0, gameState.getCurrentSceneIndex());
    }

    @Test
    public void singleChoiceToAMissingSectionKeepsTheScene() {
        goTo("river");
        // Renames river's only choice to a section that does not exist.
        gameState.getCurrentSection().choices.get(0).name = "nowhere";
        assertFalse(gameState.nextScene());
        assertEquals("river", gameState.getCurrentSection().name);
    }

    @Test
    public void storedGameIsRetrievedAndAMissingOneIsAFirstTime() {
        goTo("camp");
        gameState.increaseGold(12);
        assertTrue(gameState.store(app, "test game"));
        gameState.reset();
        // The save is keyed by name; loading it restores the scene and gold and clears the
        // first-time flag.
        assertTrue(gameState.retrieve(app, "test game"));
        assertFalse(gameState.isFirstTime());
        assertEquals("camp", gameState.getCurrentSection().name);
        assertEquals(12, gameState.getGold());

        // A missing name returns false and marks a first time, but gold stays at 12 in memory.
        assertFalse(gameState.retrieve(app, "no such game"));
        assertTrue(gameState.isFirstTime());
        assertEquals(12, gameState.getGold());
    }

    @Test
    public void backUpOneChoiceRestoresTheStatsAndSceneOfTheLastChoice() {
        gameState.increaseMorale(2);
        goTo("forest");
        // Records the stats and scene at this point. Morale was raised before, so it survives; the
        // gold and life changes after it are undone.
        gameState.setMostRecentChoice();
        gameState.increaseGold(10);
        gameState.decreaseLife(20);
        goTo("cave");
        gameState.backUpOneChoice();
        assertEquals("forest", gameState.getCurrentSection().name);
        // Backing up returns to forest at paragraph index 1.
        assertEquals(1, gameState.getParagraphIndex());
        assertEquals(14, gameState.getLife());
        assertEquals(0, gameState.getGold());
        assertEquals(2, gameState.getMorale());

        gameState.reset();
        goTo("cave");
        gameState.decreaseLife(5);
        // No choice was noted since the reset, so the scene stays at cave but life returns to the
        // starting 14.
        gameState.backUpOneChoice();
        assertEquals("cave", gameState.getCurrentSection().name);
        assertEquals(14, gameState.getLife());
    }
}
