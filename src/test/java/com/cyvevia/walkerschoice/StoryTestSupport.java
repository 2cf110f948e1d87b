package com.cyvevia.walkerschoice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.PopupMenu;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the story tests: each clip lasts CLIP_MS, and the name of each
 * clip that the app starts is recorded in played. The app's singletons outlive a test, so a
 * fresh game is set up before each.
 */
final class StoryTestSupport {
    static final int CLIP_MS = 100;
    static final List<String> played = new ArrayList<>();
    static MainActivity main;
    static ActivityController<StoryActivity> storyController;

    private StoryTestSupport() {
    }

    static Application freshGame() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Listeners that earlier tests' activities registered would otherwise still receive
        // changes.
        GameState.getInstance().clearListeners();
        GameState.getInstance().reset();
        GameState.getInstance().setShowingChoices(false);
        // Drops any TextToSpeech an earlier test left in the audio singleton.
        ReflectionHelpers.setField(StoryAudioManager.getInstance(), "textToSpeech", null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        played.clear();
        // Every open of an asset yields a new FileDescriptor. Keying data sources by start offset
        // alone makes each reopening match the key stored below for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
        final Map<DataSource, String> clips = new HashMap<>();
        AssetManager assets = app.getAssets();
        for (String name : assets.list("audio")) {
            AssetFileDescriptor afd = assets.openFd("audio/" + name);
            clips.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), name);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // A data source not found among the audio assets is recorded as null.
            played.add(clips.get(dataSource));
            // Each clip lasts CLIP_MS, 100 ms, and prepares with no delay.
            return new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0);
        });
        return app;
    }

    /** Lets the clips now queued play through, one after another. */
    static void playClips(int count) {
        for (int i = 0; i < count; i++) {
            // Moving the clock by one clip length lets the current clip finish and the next one
            // start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS));
        }
    }

    /** Plays clips until the named clip has played, at most 60. */
    static void playUntil(String clip) {
        // The clip is recorded when it starts. The extra step after the loop lets it finish. If it
        // never starts, 61 clips' time passes, 6.1 seconds.
        for (int i = 0; i < 60 && !played.contains(clip); i++) {
            playClips(1);
        }
        playClips(1);
    }

    static String lastPlayed() {
        // Gives null when nothing has played yet.
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    /** Opens StoryActivity as MainActivity's story button does. */
    static StoryActivity openStory() {
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnWC1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is kept so tests can destroy this screen before opening another.
        storyController = Robolectric.buildActivity(StoryActivity.class, intent).setup();
        return storyController.get();
    }

    /** Picks an item of the home/settings menu. */
    static void menu(Activity activity, int item) {
        activity.findViewById(R.id.btnHomeSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Answers yes to the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Saves a game at the named scene, as the story screen does, then opens the story. */
    static StoryActivity openStoryAt(String section) {
        Application app = RuntimeEnvironment.getApplication();
        GameState gameState = GameState.getInstance();
        // The story must be parsed before a section name can be turned into an index.
        StoryData.getInstance().parseXml(app, R.raw.wcv1);
        gameState.setCurrentSceneIndex(StoryData.getInstance().getSectionIndex(section));
        gameState.store(app, StoryActivity.STORY_TITLE);
        // Clearing memory after storing makes the opened screen load the saved game, as it would
        // after a restart.
        gameState.reset();
        return openStory();
    }

    /** Opens the choice screen that the story screen has started. */
    static ChoiceActivity openChoices(Activity story) {
        Intent intent = shadowOf(story).getNextStartedActivity();
        return Robolectric.buildActivity(ChoiceActivity.class, intent).setup().get();
    }

    /** Hands the choice screen's result back to the story screen, as the system does. */
    static void returnResult(Activity story, Activity choice) {
        shadowOf(story).receiveResult(choice.getIntent(), shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }
}
