/*
 * Drives StoryActivity under Robolectric through narration, skipping, pause and reread, the menu,
 * microphone permission, death and the ending, checking which clips start, the shown stats and
 * which screens open. Before each test, freshGame clears GameState and records the name of every
 * clip the app starts in played. Each clip lasts CLIP_MS, so playClips and playUntil move
 * narration forward by main-looper time. openStoryAt saves a game at a named scene, resets state
 * and opens the story through MainActivity's button, so several tests also exercise saving and
 * reloading. GameState is the shared singleton the activities use, read directly for scene,
 * counters and stats.
 */
package com.cyvevia.walkerschoice;

import static com.cyvevia.walkerschoice.StoryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

    private Application app;
    /**
     * The same instance the activities update, so assertions can read scene, counters and stats
     * from it directly.
     */
    private final GameState gameState = GameState.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before every test because the singletons keep state from the previous test. app is
        // kept for reading preferences and reloading saves.
        app = freshGame();
    }

    /**
     * Joins the four stat views as mana, life, morale, gold, so "14 14 0 7" reads as mana 14, life
     * 14, morale 0, gold 7.
     */
    private static String stats(StoryActivity story) {
        return text(story, R.id.txtManaValue) + " " + text(story, R.id.txtLifeValue) + " "
                + text(story, R.id.txtMoraleValue) + " " + text(story, R.id.txtGoldValue);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String skipLabel(StoryActivity story) {
        return ((Button) story.findViewById(R.id.btnSkip)).getText().toString();
    }

    @Test
    public void opensSavedSceneNarratesItWithAnnouncementsAndSaves() {
        // The forest save is reloaded, so the story opens there rather than at intro. Forest has
        // more than one choice, so skip is labelled as leading to the choices.
        StoryActivity story = openStoryAt("forest");
        assertEquals("forest", gameState.getCurrentSection().name);
        assertEquals("14 14 0 0", stats(story));
        assertEquals(story.getString(R.string.skip_to_choices), skipLabel(story));
        // One clip of looper time ends forest-0 and moves narration to paragraph 1.
        playClips(1);
        assertEquals(1, gameState.getParagraphIndex());
        playUntil("forest-1.mp3");
        // The stat changes are announced between the scene's two paragraphs, each as a sound
        // effect followed by a spoken clip: gold up 10, then morale up 1. After the last paragraph
        // the choice screen starts without any click.
        assertEquals(Arrays.asList("forest-0.mp3", "coins.wav", "gold_up-10.mp3", "ding.wav", "morale_up-1.mp3",
                "forest-1.mp3"), played);
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());

        // Shown stats follow a GameState change once the main looper runs, and the change is
        // stored. After reset, retrieve reloads gold 7, so 0 + 7 = 7 survives.
        gameState.increaseGold(7);
        ShadowLooper.idleMainLooper();
        assertEquals("14 14 0 7", stats(story));
        gameState.reset();
        assertTrue(gameState.retrieve(app, StoryActivity.STORY_TITLE));
        assertEquals(7, gameState.getGold());
    }

    @Test
    public void singleChoiceSceneMovesOnByItselfAndAppliesNextScenesStats() {
        // Since river has one way onward, skip reads as going to the next scene, and narration
        // continues straight into camp with no choice screen.
        StoryActivity story = openStoryAt("river");
        assertEquals(story.getString(R.string.skip_to_next_scene), skipLabel(story));
        playUntil("camp-1.mp3");
        // River's life loss is announced, then camp's opening paragraph and its gains and morale
        // loss. The stats move from "14 14 0 0" to "17 16 -1 0", the -1 matching morale_down-1.
        assertEquals(Arrays.asList("river-0.mp3", "pain.wav", "life_down-2.mp3", "life-14.mp3",
                "camp-0.mp3", "ding.wav", "life_and_mana_up.mp3", "sadwhistle.wav", "morale_down-1.mp3",
                "camp-1.mp3"), played);
        assertEquals("camp", gameState.getCurrentSection().name);
        assertEquals("17 16 -1 0", stats(story));
        assertEquals(story.getString(R.string.skip_to_choices), skipLabel(story));
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipMovesOnAtOnceOrSpeaksTheDeath() {
        // With no saved scene, the story opens at intro.
        StoryActivity story = openStory();
        assertEquals("intro-0.mp3", lastPlayed());
        // Skip on a scene with a single way onward jumps to crossroads at once and starts its
        // first paragraph. Skip on crossroads then opens the choice screen.
        story.findViewById(R.id.btnSkip).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("crossroads", gameState.getCurrentSection().name);
        assertEquals("crossroads-0.mp3", lastPlayed());
        assertEquals(story.getString(R.string.skip_to_choices), skipLabel(story));
        story.findViewById(R.id.btnSkip).performClick();
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());

        // Taking 14 life from the starting 14 leaves 0. Skip then speaks a death clip instead of
        // moving on, stays at crossroads and starts no activity.
        gameState.decreaseLife(14);
        story.findViewById(R.id.btnSkip).performClick();
        assertTrue(lastPlayed().startsWith("you_died-"));
        assertEquals("crossroads", gameState.getCurrentSection().name);
        assertNull(shadowOf(story).getNextStartedActivity());
    }

    @Test
    public void pauseResumeAndRereadTheScene() {
        StoryActivity story = openStory();
        playClips(1);
        assertEquals("intro-1.mp3", lastPlayed());
        // Pausing while intro-1 plays swaps the button to the play image and holds narration, so
        // three clips of time add nothing new.
        story.findViewById(R.id.btnPauseResume).performClick();
        assertEquals(R.drawable.play, shadowOf(((android.widget.ImageButton) story.findViewById(R.id.btnPauseResume))
                .getDrawable()).getCreatedFromResId());
        playClips(3);
        assertEquals("intro-1.mp3", lastPlayed());
        // Resuming switches back to the pause image and plays intro-1 again from its start, which
        // is why intro-1 appears twice.
        story.findViewById(R.id.btnPauseResume).performClick();
        assertEquals(R.drawable.pause, shadowOf(((android.widget.ImageButton) story.findViewById(R.id.btnPauseResume))
                .getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("intro-0.mp3", "intro-1.mp3", "intro-1.mp3"), played);

        // The first reread only shows a confirmation dialog, so nothing new plays until confirm.
        // After confirm, narration restarts at intro-0 and one reread is counted.
        story.findViewById(R.id.btnReread).performClick();
        assertEquals(3, played.size());
        played.clear();
        confirm();
        assertEquals("intro-0.mp3", played.get(0));
        assertEquals(1, gameState.getNumReread());
        played.clear();
        // The second reread starts at once with no confirm, back at paragraph 0, and the reread
        // count reaches 2.
        story.findViewById(R.id.btnReread).performClick();
        assertEquals(Arrays.asList("intro-0.mp3"), played);
        assertEquals(0, gameState.getParagraphIndex());
        assertEquals(2, gameState.getNumReread());
    }

    @Test
    public void menuRestartsExitsAndOpensSettings() {
        StoryActivity story = openStoryAt("forest");
        gameState.increaseGold(10);
        gameState.decreaseLife(3);
        // Restart also asks first, so gold stays 10 until confirm. After confirm the game is back
        // at crossroads with the starting "14 14 0 0".
        menu(story, R.id.menu_restart);
        assertEquals(10, gameState.getGold());
        played.clear();
        confirm();
        assertEquals("crossroads", gameState.getCurrentSection().name);
        assertEquals("crossroads-0.mp3", played.get(0));
        assertEquals("14 14 0 0", stats(story));

        // The speech-recognition item opens SettingsActivity, and exit finishes the story.
        menu(story, R.id.menu_reco);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());
        menu(story, R.id.menu_exit_story);
        assertTrue(story.isFinishing());
    }

    @Test
    public void microphoneGrantedOrRefusedThenNarrationStarts() {
        // With the microphone denied, the story requests RECORD_AUDIO and holds narration until
        // the answer arrives. Granting it starts intro-0.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        StoryActivity story = openStory();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(story).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(played.isEmpty());
        story.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("intro-0.mp3"), played);

        // the message about voice input dismissed with Back
        storyController.destroy();
        // Each case destroys the previous story and clears played, so only clips of the new story
        // are checked.
        played.clear();
        story = openStory();
        story.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("intro-0.mp3", played.get(0));

        storyController.destroy();
        played.clear();
        story = openStory();
        // A refusal shows the voice_input_off message and plays nothing yet. Confirming it stores
        // speechReco as false and only then starts narration.
        story.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(played.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(story.getString(R.string.voice_input_off), shadowOf(dialog).getMessage().toString());
        confirm();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("speechReco", true));
        assertEquals("intro-0.mp3", played.get(0));
    }

    @Test
    public void deathBacksUpToTheLastChoiceWithItsStats() {
        // Mana 14 - 4 = 10 is set before the choice. Choice 1 leads to cave, where a loss of 20
        // takes life from 14 to 0, giving "10 0 0 0".
        StoryActivity story = openStoryAt("forest");
        gameState.decreaseMana(4);
        playUntil("forest-1.mp3");
        // The loop dies twice at the same choice. Each death is counted by getNDied and backs up
        // to forest with the stats held at the choice ("10 14 0 0"; the mana loss came earlier, so
        // it stays). Forest's last paragraph then replays before the choice screen reopens.
        for (int death = 1; death <= 2; death++) {
            ChoiceActivity choice = openChoices(story);
            played.clear();
            choice.findViewById(R.id.btnChoice1).performClick();
            returnResult(story, choice);
            ShadowLooper.idleMainLooper();
            assertEquals("cave", gameState.getCurrentSection().name);
            assertEquals("10 0 0 0", stats(story));
            playUntil("death_silence.mp3");
            assertEquals(Arrays.asList("cave-0.mp3", "pain.wav", "life_down-20.mp3", "life-0.mp3"), played.subList(0, 4));
            assertTrue(played.get(4).startsWith("you_died-"));
            // a second death in the same place suggests a restart
            assertEquals(death == 2, played.get(5).startsWith("suggest_restart-"));
            assertEquals(death, gameState.getNDied());
            assertEquals("forest", gameState.getCurrentSection().name);
            assertEquals("10 14 0 0", stats(story));
            assertEquals("forest-1.mp3", lastPlayed());
            playClips(1);
            // peek leaves the started intent in place, so openChoices in the next pass of the loop
            // still finds it.
            assertEquals(ChoiceActivity.class.getName(),
                    shadowOf(story).peekNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void endingSpeaksScoreAndRankThenMainOpensEndScreen() {
        // Camp's first choice leads to ending, where gold up 5 is announced before the end and
        // score clips. The story then finishes with a result whose "finished" extra is true.
        StoryActivity story = openStoryAt("camp");
        playUntil("camp-1.mp3");
        ChoiceActivity choice = openChoices(story);
        played.clear();
        choice.findViewById(R.id.btnChoice1).performClick();
        returnResult(story, choice);
        playUntil("made_it_to_end.mp3");
        assertEquals(Arrays.asList("ending-0.mp3", "coins.wav", "gold_up-5.mp3", "ding.wav", "made_it_to_end.mp3",
                "final_score.mp3"), played);
        assertTrue(story.isFinishing());
        Intent result = shadowOf(story).getResultIntent();
        assertTrue(result.getBooleanExtra("finished", false));
        // Once the story is destroyed, the rank clips keep playing. Text to speech speaks the rank
        // number "5", and played entries 6 to 9 hold the rank announcement.
        storyController.destroy();
        playUntil("rank_desc5.mp3");
        assertEquals("5", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(Arrays.asList("earned_rank.mp3", "fanfare.wav", "rank5.mp3", "rank_desc5.mp3"),
                played.subList(6, 10));

        // Handing the story's result to MainActivity, as the system would, makes it open
        // EndScreenActivity.
        shadowOf(main).receiveResult(story.getIntent(), shadowOf(story).getResultCode(), result);
        assertEquals(EndScreenActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameLeftAndOpenedAgainResumesAtItsSceneWithItsStats() {
        // Two skips reach the crossroads choice screen. Choice 2 leads to river, with stats "12 12
        // 0 0".
        StoryActivity story = openStory();
        story.findViewById(R.id.btnSkip).performClick();
        story.findViewById(R.id.btnSkip).performClick();
        ChoiceActivity choice = openChoices(story);
        choice.findViewById(R.id.btnChoice2).performClick();
        returnResult(story, choice);
        ShadowLooper.idleMainLooper();
        assertEquals("12 12 0 0", stats(story));
        menu(story, R.id.menu_exit_story);
        storyController.destroy();

        // After exit and a reset, reopening the story loads the saved river scene and its stats,
        // and starts river-0 instead of intro.
        gameState.reset();
        played.clear();
        story = openStory();
        assertEquals("river", gameState.getCurrentSection().name);
        assertEquals("12 12 0 0", stats(story));
        assertEquals("river-0.mp3", lastPlayed());
    }
}
