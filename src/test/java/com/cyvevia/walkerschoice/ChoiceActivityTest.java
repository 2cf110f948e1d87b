/*
 * Robolectric tests of the choice screen, driven from the story screen. Each test starts a fresh
 * game, opens the story at a named scene and plays clips until the story starts the next activity;
 * it then opens the choices and checks buttons, stats, swipes, spoken answers, timeouts, the
 * speechReco preference, microphone denial and the menu. The tests share the GameState singleton
 * with the activities and read the static played list of clip names, in playing order, from
 * StoryTestSupport. Two pure helpers, fling direction and choice index, are checked without
 * playing anything.
 */
package com.cyvevia.walkerschoice;

import static com.cyvevia.walkerschoice.StoryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ChoiceActivityTest {

    private Application app;
    /**
     * The same singleton the activities read and write, so a change made here shows up on screen,
     * and a change made by a click can be asserted here.
     */
    private final GameState gameState = GameState.getInstance();
    /**
     * Kept so returnResult and openChoicesAgain can route a choice screen's result back to the
     * story screen that launched it.
     */
    private StoryActivity story;

    @Before
    public void setUp() throws Exception {
        app = freshGame();
    }

    /** Opens the story at the scene and plays it until the story screen opens the choices. */
    private ChoiceActivity choicesAt(String section) {
        story = openStoryAt(section);
        // peekNextStartedActivity does not consume the intent, so openChoices can still take it.
        // The cap of 30 clips stops a scene that never opens the choices from looping forever.
        for (int i = 0; i < 30 && shadowOf(story).peekNextStartedActivity() == null; i++) {
            playClips(1);
        }
        // Cleared so each test's clip list starts with what the choice screen itself plays.
        played.clear();
        return openChoices(story);
    }

    private static Button button(ChoiceActivity choice, int id) {
        return (Button) choice.findViewById(id);
    }

    /**
     * Joins mana and life with one space; with 14 mana and 12 life it gives "14 12".
     */
    private static String halfStats(ChoiceActivity choice) {
        return ((TextView) choice.findViewById(R.id.txtManaValue)).getText() + " "
                + ((TextView) choice.findViewById(R.id.txtLifeValue)).getText();
    }

    /**
     * Delivers the words to the most recently created recognizer as its result list, as if
     * recognition had just finished. The first word is the first alternative.
     */
    private static void say(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /**
     * Sends down, move and up 50 ms apart, starting horizontally centred and 10 px from the top.
     * For example, (0, 120) is a straight downward swipe of 120 px.
     */
    private static void swipe(View layout, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float y = 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void showsNumberedChoicesAndStatsAndDisablesTooCostlyOnes() {
        ChoiceActivity choice = choicesAt("forest");
        assertEquals("1. Enter the dark cave", button(choice, R.id.btnChoice1).getText().toString());
        assertEquals("2. Open the sealed door with a great spell", button(choice, R.id.btnChoice2).getText().toString());
        assertEquals("3. Follow the trail to the camp", button(choice, R.id.btnChoice3).getText().toString());
        assertEquals(View.INVISIBLE, button(choice, R.id.btnChoice4).getVisibility());
        assertTrue(button(choice, R.id.btnChoice1).isEnabled());
        assertFalse(button(choice, R.id.btnChoice2).isEnabled());
        assertEquals(choice.getColor(R.color.colorButtonDisabledText), button(choice, R.id.btnChoice2).getCurrentTextColor());
        assertEquals("14 14", halfStats(choice));
        gameState.decreaseLife(2);
        assertEquals("14 12", halfStats(choice));
    }

    @Test
    public void buttonGoesToItsSceneWhichTheStoryNarrates() {
        ChoiceActivity choice = choicesAt("crossroads");
        // A click sets the new section at once and finishes the screen. It returns the chosen
        // section's index as the "choice" extra, and that index is what the story screen receives.
        button(choice, R.id.btnChoice2).performClick();
        assertEquals("river", gameState.getCurrentSection().name);
        assertTrue(choice.isFinishing());
        assertEquals(StoryData.getInstance().getSectionIndex("river"),
                shadowOf(choice).getResultIntent().getIntExtra("choice", -1));
        returnResult(story, choice);
        // River costs two life, so after its first paragraph the story plays a pain sound, then
        // announces a loss of 2 and the new total of 12.
        playClips(3);
        assertEquals(Arrays.asList("crossroads-choice-1.mp3", "river-0.mp3", "pain.wav", "life_down-2.mp3", "life-12.mp3"),
                played);
        assertEquals("12 12", halfStats(choice));
    }

    @Test
    public void swipePicksByDirectionOrOnlyResetsTheImage() {
        ChoiceActivity choice = choicesAt("forest");
        View layout = choice.findViewById(R.id.fling_linear_layout);
        SwipeView swipeView = (SwipeView) choice.findViewById(R.id.swipeView);
        // Each move is paired with the reason it is refused. setSwipeLeft(40) offsets the image
        // first, so a reset back to 0 can be seen.
        float[][] refused = {{120, 120}, {120, 0}, {-120, 0}}; // diagonal, 2 needs mana, 4 is past the choices
        for (float[] move : refused) {
            swipeView.setSwipeLeft(40);
            swipe(layout, move[0], move[1]);
            assertEquals(0, swipeView.getSwipeLeft());
            assertEquals("forest", gameState.getCurrentSection().name);
            assertFalse(choice.isFinishing());
        }
        // Straight down is direction 3, the third choice, camp.
        swipe(layout, 0, 120);
        assertEquals("camp", gameState.getCurrentSection().name);
        assertTrue(choice.isFinishing());
    }

    @Test
    public void spokenNumberTakesThatChoiceAfterTheChoicesAreSpoken() {
        ChoiceActivity choice = choicesAt("crossroads");
        playUntil("speech_prompt.mp3");
        assertEquals(Arrays.asList("crossroads-choice-1.mp3", "crossroads-choice-2.mp3", "speech_prompt.mp3"), played);
        // Runs the work posted after the prompt so the recognizer is actually started before the
        // answer arrives.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        // "to" is taken as the number two, and crossroads' second choice is river.
        say("to");
        assertEquals("river", gameState.getCurrentSection().name);
        assertTrue(choice.isFinishing());
    }

    @Test
    public void otherSpeechPlaysItsPhraseAndListensAgain() {
        ChoiceActivity choice = choicesAt("forest");
        playUntil("speech_prompt.mp3");
        // The third clip starts with "not_enough-" and follows the two choice clips; choice 2 is
        // the one that needs more mana.
        assertTrue(played.get(2).startsWith("not_enough-"));
        played.clear();
        // "repeat" replays the choices from the first one up to the swipe prompt.
        say("repeat");
        playUntil("swipe_prompt.mp3");
        assertEquals("forest-choice-1.mp3", played.get(0));
        for (String words : new String[] {"two", "four", "banana"}) {
            played.clear();
            say(words);
            playClips(1);
            // "two" names the disabled choice and "four" a choice forest lacks, so both get
            // choice_not_valid; "banana" is not a choice at all and gets not_recognized.
            assertTrue(words, played.get(0).startsWith(words.equals("banana") ? "not_recognized-" : "choice_not_valid-"));
        }
        assertEquals("forest", gameState.getCurrentSection().name);
        // listening again: silence runs into the no-recognition prompt
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("no_reco_first.mp3", lastPlayed());
        assertFalse(choice.isFinishing());
    }

    @Test
    public void noResultInTimePlaysTheNoRecognitionPromptsInTurn() {
        // Expected order of the no-recognition prompts. A new ChoiceActivity is built after each
        // round, so the position in this cycle carries over from one choice screen to the next.
        String[] prompts = {"no_reco_first", "no_reco-", "suggest_reco_off", "no_reco-"};
        choicesAt("crossroads");
        for (String prompt : prompts) {
            playClips(3);
            played.clear();
            // Seven seconds of silence with no result triggers the next prompt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
            assertTrue(prompt, played.get(0).startsWith(prompt));
            Robolectric.buildActivity(ChoiceActivity.class).setup();
        }
    }

    @Test
    public void withSpeechRecognitionOffTheChoicesAreSpokenAndNothingListens() {
        // Written before the screen opens so the choice screen reads it at creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("speechReco", false).commit();
        choicesAt("forest");
        playClips(10);
        // With recognition off, the fifth clip announces the mana of 14, and no recognizer was
        // ever created.
        assertEquals("you_have_mana-14.mp3", played.get(4));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void refusedMicrophoneClosesTheScreen() {
        story = openStoryAt("crossroads");
        // The screen is built straight from the story screen without playing through the scene. It
        // stays open until the permission result arrives denied for request code 1.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
        assertFalse(choice.isFinishing());
        choice.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(choice.isFinishing());
    }

    @Test
    public void menuRereadsRestartsExitsOrOpensSettingsAndBackDoesNothing() {
        ChoiceActivity choice = choicesAt("forest");
        // Back is ignored here, and the screen stays open.
        choice.onBackPressed();
        assertFalse(choice.isFinishing());
        menu(choice, R.id.menu_reco);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(choice).getNextStartedActivity().getComponent().getClassName());

        played.clear();
        choice.findViewById(R.id.btnReread).performClick();
        // Rereading finishes the choice screen and restarts forest from its first paragraph,
        // counting one reread.
        confirm();
        assertTrue(choice.isFinishing());
        assertEquals("forest-0.mp3", played.get(0));
        assertEquals(1, gameState.getNumReread());

        gameState.increaseGold(5);
        // The gold raised just before lets the restart be checked: after restarting, gold is 0,
        // intro plays from its start, and the skip button shows its normal label again.
        choice = openChoicesAgain();
        menu(choice, R.id.menu_restart);
        confirm();
        returnResult(story, choice);
        assertEquals(0, gameState.getGold());
        assertEquals("intro-0.mp3", lastPlayed());
        assertEquals(story.getString(R.string.skip_to_next_scene),
                ((Button) story.findViewById(R.id.btnSkip)).getText().toString());

        choice = openChoicesAgain();
        // Leaving the story finishes the choice screen, and once its result is returned the story
        // screen finishes too.
        menu(choice, R.id.menu_exit_story);
        returnResult(story, choice);
        assertTrue(story.isFinishing());
    }

    private ChoiceActivity openChoicesAgain() {
        // Built with an intent from the story screen, unlike the bare builds elsewhere, so
        // returnResult can hand this screen's result to story.
        return Robolectric.buildActivity(ChoiceActivity.class, new android.content.Intent(story, ChoiceActivity.class))
                .setup().get();
    }

    @Test
    public void flingDirectionsAndTheirDiagonalBand() {
        assertEquals(1, ChoiceActivity.getFlingDirection(0, 0, 0, -50));
        assertEquals(2, ChoiceActivity.getFlingDirection(0, 0, 50, 0));
        assertEquals(3, ChoiceActivity.getFlingDirection(0, 0, 0, 50));
        assertEquals(4, ChoiceActivity.getFlingDirection(0, 0, -50, 0));
        assertEquals(0, ChoiceActivity.getFlingDirection(0, 0, 50, -50));
        assertEquals(3, ChoiceActivity.getFlingDirection(0, 0, 25, 50)); // a ratio of 2 is not diagonal
        assertEquals(4, ChoiceActivity.getFlingDirection(0, 0, -50, 25)); // nor one of 0.5
        assertEquals(1, ChoiceActivity.getFlingDirection(10, 10, 10, 10));
    }

    @Test
    public void choiceIndexTakesRepeatThenNumbersThenLetterShapes() {
        // The story is parsed first, and the activity is only constructed, with no lifecycle run;
        // getChoiceIndex is reached by reflection.
        StoryData.getInstance().parseXml(app, R.raw.wcv1);
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).get();
        String[][] heard = {{"two", "repeat"}, {"banana", "three"}, {"won"}, {"Wolf"}, {"hello"}, {"later"},
                {"xyz"}, {}};
        // Results are zero-based: -1 means repeat, which wins even when listed after "two", and -2
        // means nothing usable, including an empty list. "banana" is skipped and "three" gives 2.
        int[] expected = {-1, 2, 0, 0, 1, 3, -2, -2};
        for (int i = 0; i < heard.length; i++) {
            assertEquals(Arrays.toString(heard[i]), expected[i], (int) ReflectionHelpers.callInstanceMethod(choice,
                    "getChoiceIndex", ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(heard[i])))));
        }
    }
}
