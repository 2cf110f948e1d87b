/*
 * Holds one shared game session: scene position, stats, step counts and death records, plus
 * transient fields such as the paragraph index and the sensor step totals. Only the
 * PersistentGameState object is saved by store and replaced by retrieve; every other field lives
 * only in memory. Most stat and step setters change a value and then call the listeners registered
 * with addListener through the fire methods. Scene and paragraph navigation reads sections from
 * the StoryData singleton. Analytics calls do nothing until initializeAnalytics has been called.
 */
package com.cyvevia.walkerschoice;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * All game state is reflected in one of these objects.
 */
public class GameState {

    /**
     * When set, getHasStepSensor reports no sensor, but only while USE_ACCEL_FOR_STEPS is also
     * set.
     */
    public static final boolean DEBUGGING = false;

    /**
     * The *_STEPS values replace these starting stats through getInitialMana and getInitialLife
     * whenever walking mode is on.
     */
    public static final int INITIAL_MANA = 14;
    public static final int INITIAL_MANA_STEPS = 8;
    public static final int INITIAL_LIFE = 14;
    public static final int INITIAL_LIFE_STEPS = 8;
    /**
     * increaseMana caps mana at this value, and decreaseMana keeps it at zero or above.
     */
    public static final int MAX_MANA = 20;
    /**
     * getPoints weights each morale point by this, so 50 gold with 3 morale gives 50 + 90 = 140
     * points.
     */
    public static final int MORALE_POINTS = 30;

    // how many steps before you get a health point
    public static final int STEPS_THRESHOLD = 300;
    /**
     * initializeNextStepsThreshold multiplies the step goal by this, so the default goal of 10000
     * gives a stepsThresholdDelta of 1000.
     */
    private static final double STEPS_THRESHOLD_FACTOR = 0.1;

    public static final boolean USE_STEPS = false;
    /**
     * Static and not part of the saved state, so walking mode is shared by all callers and comes
     * back false after a restart until setWalkingMode runs again.
     */
    private static boolean useSteps = false;

    public static final boolean CHECK_FOR_AUDIO_FILES = false;

    /**
     * adjustLife raises the saved life threshold by this amount each time it grants a life point.
     */
    public static final int LIFE_THRESHOLD_VALUE = 100;

    /**
     * The one object written by store; retrieve swaps in a whole new instance.
     */
    private PersistentGameState persistentGameState = new PersistentGameState();

    /**
     * Created eagerly and handed out by getInstance.
     */
    private static GameState theGameState = new GameState();
    /**
     * Listeners are notified in the order they were added, and one added twice is notified twice.
     */
    private ArrayList<IStatusListener> statusListeners = new ArrayList<IStatusListener>();

    /**
     * Kept outside the saved state, so store and retrieve leave it unchanged.
     */
    private int iParagraph = 0;
    private StoryData storyData = StoryData.getInstance();

    //number of steps reported by the step counter
    private int nSteps = 0;
    //number of steps fake for debugging
    private int nFakeSteps = 0;

    public static final int MAX_CHOICES = 4;
    private FirebaseAnalytics firebaseAnalytics;
    private boolean isFirstTime = true;
    private int stepsThresholdDelta;

    /**
     * Step total from the accelerometer; getNumSteps returns it as is, with no baseline or fake
     * steps, when there is no step sensor.
     */
    private int nStepsAcc = 0;
    public static final boolean USE_ACCEL_FOR_STEPS = false;
    private boolean hasStepSensor = false;

    /**
     * A high-water mark that keeps the progress bar from moving backwards until
     * resetNumStepsForBar clears it.
     */
    private int nStepsForBar = 0;
    private boolean isShowingChoices = false;

    public static GameState getInstance() {
        return theGameState;
    }

    public static int getInitialMana() {
        return GameState.useSteps ? INITIAL_MANA_STEPS : INITIAL_MANA;
    }
    public static int getInitialLife() {
        return useSteps ? INITIAL_LIFE_STEPS : INITIAL_LIFE;
    }

    public void initializeAnalytics(Context theContext) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(theContext);
    }

    public void addListener(IStatusListener theListener) {
        statusListeners.add(theListener);
    }


    public void clearListeners() {
        statusListeners.clear();
    }

    /**
     * Setting the baseline to the current sensor count makes getNumSteps start again from zero.
     * This happens before persistentGameState.reset runs.
     */
    public void reset() {
        iParagraph = 0;
        persistentGameState.alreadyCountedSteps = nSteps;
        nFakeSteps = 0;
        stepsThresholdDelta = GameState.STEPS_THRESHOLD;
        persistentGameState.reset();
    }

    public int getCurrentSceneIndex() {
        return persistentGameState.iCurrentScene;
    }
    public int getNumberChoicesEncountered() {
        return persistentGameState.nChoicesEncountered;
    }
    public void increaseNumberChoicesEncountered() {
        persistentGameState.nChoicesEncountered++;
    }
    /**
     * If the sensor count drops below the baseline, for example after a reboot, the baseline goes
     * back to 0. With a baseline of 5000 and nSteps of 200, the method returns 200 plus any fake
     * steps. This check runs even when the accelerometer path is used.
     */
    public int getNumSteps() {
        // step counter may have been reset and lost some steps
        if (persistentGameState.alreadyCountedSteps > nSteps) {
            persistentGameState.alreadyCountedSteps = 0;
        }
        if (!getHasStepSensor()) {
            return nStepsAcc;
        }
        return nSteps + nFakeSteps - persistentGameState.alreadyCountedSteps;
    }

    // use delta from 300
    public int getNumStepsForBar() {
        // Progress inside the current 300-step band: with a threshold of 600 and 450 steps, the
        // result is 300 - (600 - 450) = 150.
        int newSteps = (GameState.STEPS_THRESHOLD - (getNextStepsThreshold() - getNumSteps()));
        nStepsForBar = Math.max(newSteps, nStepsForBar);
        return nStepsForBar;
    }

    public void resetNumStepsForBar() {
        nStepsForBar = 0;
    }

    public int getNumAccelSteps() { return nStepsAcc; }

    public void setNumSteps(int theSteps) {
        nSteps = theSteps;
        fireStateUpdated();
    }
    public void addFakeSteps(int theSteps) {
        nFakeSteps += theSteps;
        fireStateUpdated();
    }

    public void setNumAccSteps(int theSteps) {
        nStepsAcc = theSteps;
        fireStateUpdated();
    }


    public boolean getHasStepSensor() {
        // With USE_ACCEL_FOR_STEPS off, the stored flag is returned unchanged.
        return USE_ACCEL_FOR_STEPS ? (hasStepSensor && !DEBUGGING) : hasStepSensor;
    }

    public void setHasStepSensor(boolean newHasStepSensor) {
        hasStepSensor = newHasStepSensor;
    }

    public int getNextStepsThreshold() {
        // possible that step counter has been reset
        persistentGameState.nextStepsThreshold = Math.max(persistentGameState.nextStepsThreshold,
                GameState.STEPS_THRESHOLD);
        return persistentGameState.nextStepsThreshold;
    }

    public void initializeNextStepsThreshold(Context theContext) {
        stepsThresholdDelta = (int) (STEPS_THRESHOLD_FACTOR * getStepsGoal(theContext));
        persistentGameState.nextStepsThreshold = GameState.STEPS_THRESHOLD;
    }

    // move the threshold to the next multiple of STEPS_THRESHOLD above the current steps
    public void increaseNextStepsThreshold(Context theContext) {
        if (USE_STEPS && !DEBUGGING) {
            // Integer division rounds the count down to a 300 band and then adds one band: 650
            // steps gives 900, and exactly 600 also gives 900.
            persistentGameState.nextStepsThreshold = (getNumSteps() / GameState.STEPS_THRESHOLD + 1) *
                    GameState.STEPS_THRESHOLD;
        } else {
            // Both branches compute the same value.
            persistentGameState.nextStepsThreshold = (getNumSteps() / GameState.STEPS_THRESHOLD + 1) *
                    GameState.STEPS_THRESHOLD;
        }
    }
    // in case there is a date change
    public void adjustStepsForDay() {
        Calendar cal = GregorianCalendar.getInstance();
        // Only the day-of-year number is compared. On a new day the current sensor count becomes
        // the baseline and the threshold goes back to 300.
        if (cal.get(Calendar.DAY_OF_YEAR) != persistentGameState.mostRecentDay) {
            persistentGameState.mostRecentDay = cal.get(Calendar.DAY_OF_YEAR);
            persistentGameState.alreadyCountedSteps = nSteps;
            persistentGameState.nextStepsThreshold = GameState.STEPS_THRESHOLD;
        }
    }

    public void resetSteps() {
        persistentGameState.alreadyCountedSteps = nSteps;
    }

    public int getNDied() {
        return persistentGameState.nDied;
    }

    public void noteThatYouDied() {
        persistentGameState.nDied++;
        // Note which section you died in
        if (getCurrentSection() != null) {
            // Records the section name for hasDiedHereBefore. Nothing is recorded when no sections
            // are loaded, because getCurrentSection then returns null.
            persistentGameState.whereDied.add(getCurrentSection().name);
        }
    }

    public boolean hasDiedHereBefore() {
        return getCurrentSection() != null ?
                persistentGameState.whereDied.contains(getCurrentSection().name) : false;
    }
    // advance to the next scene, if there's only 1 way to go
    public boolean nextScene() {
        // see if we can advance automatically
        StoryData.StorySection currentSection = getCurrentSection();
        // The game only moves on by itself when a section offers exactly one choice. The target is
        // found by name, and a negative index means the name was not found: the method then logs
        // it, leaves the scene unchanged and returns false.
        if (currentSection.choices.size() == 1) {
            // no choices, so automatically advance
            int iNextScene = storyData.getSectionIndex(currentSection.choices.get(0).name);
            if (iNextScene >= 0) {
                persistentGameState.iCurrentScene = iNextScene;
                fireNewScene(true);
                return true;
            } else {
                Log.d("GameState", "Can't find " + currentSection.choices.get(0).name);
            }
        }
        return false;
    }

    // called when you've been through all the paragraphs
    public void sceneComplete() {
        fireSceneComplete();
    }

    // jump to specified scene
    public void setCurrentSceneIndex(int iScene) {
        // The scene and paragraph are set before listeners are called, so onNewScene reads the new
        // position. This method starts at paragraph 0 and passes true; setCurrentSceneIndexLast
        // starts at the last paragraph and passes false.
        persistentGameState.iCurrentScene = iScene;
        resetParagraph();
        fireStateUpdated();
        fireNewScene(true);
    }
    // go all the way at back of current scene
    public void setCurrentSceneIndexLast(int iScene) {
        persistentGameState.iCurrentScene = iScene;
        setToLastParagraph();
        fireStateUpdated();
        fireNewScene(false);
    }

    public int getMana() {
        return persistentGameState.mana;
    }

    public void decreaseMana(int nToDecrement) {
        // Floored at zero: 3 mana minus 5 gives 0.
        persistentGameState.mana = Math.max(0, persistentGameState.mana - nToDecrement);
        fireStateUpdated();
    }
    public void increaseMana(int nToIncrement) {
        // When mana is already at the cap, nothing changes and no listener is called. Below the
        // cap, 18 + 5 is clipped to 20.
        if (persistentGameState.mana < MAX_MANA) {
            persistentGameState.mana = Math.min(MAX_MANA, persistentGameState.mana + nToIncrement);
            fireStateUpdated();
        }
    }
    public void resetMana() {
        persistentGameState.mana = getInitialMana();
        fireStateUpdated();
    }

    public int getLife() {
        // The stored life can go negative through decreaseLife; this getter reports those values
        // as 0.
        return Math.max(persistentGameState.life, 0);
    }
    public void decreaseLife(int nToDecrement) {
        persistentGameState.life -= nToDecrement;
        fireStateUpdated();
    }
    public void increaseLife(int nToIncrement) {
        persistentGameState.life += nToIncrement;
        fireStateUpdated();
    }
    public int getGold() {
        return persistentGameState.gold;
    }
    public void increaseGold(int nToIncrement) {
        persistentGameState.gold += nToIncrement;
        fireStateUpdated();
    }

    public int getMorale() {
        return persistentGameState.morale;
    }
    public void increaseMorale(int nToIncrement) {
        persistentGameState.morale += nToIncrement;
        fireStateUpdated();
    }
    public void decreaseMorale(int nToIncrement) {
        persistentGameState.morale -= nToIncrement;
        fireStateUpdated();
    }
    public int getPoints() {
        return persistentGameState.gold + persistentGameState.morale * MORALE_POINTS;
    }
    // returns true if got life point
    public boolean adjustLife() {
        // Grants at most one life point per call. With points of 140 and a threshold of 100, the
        // threshold becomes 200 and life goes up by 1.
        if (getPoints() > persistentGameState.lifeThreshold) {
            persistentGameState.lifeThreshold += LIFE_THRESHOLD_VALUE;
            increaseLife(1);
            return true;
        }
        return false;
    }
    public int getParagraphIndex() {
        return iParagraph;
    }
    public void resetParagraph() {
        iParagraph = 0;
    }
    /**
     * Gives -1 for a section with no paragraphs.
     */
    public void setToLastParagraph() { iParagraph = getCurrentSection().paragraphs.size() - 1; }

    public boolean nextParagraph() {
        // The index is incremented before any check, so callers see the new position.
        iParagraph++;
        //  return false at end (of story)
        if (persistentGameState.iCurrentScene >= storyData.getSections().size()) {
            return false;
        }
        StoryData.StorySection storySection = storyData.getSections().get(persistentGameState.iCurrentScene);
        if (iParagraph >= storySection.paragraphs.size()) {
            // something special is happening if gold/morale added
            StoryData.Paragraph lastParagraph = storySection.paragraphs.get(storySection.paragraphs.size() - 1);
            // When the last paragraph announces gold, morale or life, one extra step past the end
            // (index equal to the paragraph count) returns true. The call after that ends the
            // scene. With 3 paragraphs and sayGold set, index 3 returns true, and index 4 resets
            // to 0, fires sceneComplete and returns false.
            if (iParagraph <= storySection.paragraphs.size()
                    && (lastParagraph.sayGold
                    || lastParagraph.sayMorale
                    || lastParagraph.sayLife)) {
                return true;
            }
            iParagraph = 0;
            // false at end of scene
            sceneComplete();
            return false;
        }
        return true;
    }

    public StoryData.StorySection getCurrentSection() {
        int iScene = persistentGameState.iCurrentScene;
        // An out-of-range scene index is replaced by 0 and written back to the saved state. The
        // method returns null only when StoryData has no sections.
        if (iScene >= storyData.getSections().size()) {
            iScene = 0;
            persistentGameState.iCurrentScene = iScene;
        }
        return storyData.getSections().size() == 0 ?
                null : storyData.getSections().get(iScene);
    }

    public StoryData.Paragraph getCurrentParagraph() {
        return getCurrentSection().paragraphs.get(getParagraphIndex());
    }

    public boolean isWalkingMode() { return useSteps; }

    public void setWalkingMode(boolean b) {
        useSteps = b;
    }

    // prepare to revert to those stats if desired
    public void setMostRecentChoice() {
        // The section name and a stats snapshot are saved together. backUpOneChoice restores the
        // snapshot and looks the name up again.
        persistentGameState.mostRecentChoice = getCurrentSection().name;
        persistentGameState.updatePrevData();
    }

    public void backUpOneChoice() {
        // The stats are restored before the search, so they stay restored even when the section
        // name is not found and the scene does not change. The first section with a matching name
        // wins.
        persistentGameState.pullBackStats();
        for (int i = 0; i < storyData.getSections().size(); i++) {
            if (storyData.getSections().get(i).name.equals(persistentGameState.mostRecentChoice)) {
                setCurrentSceneIndexLast(i);
                return;
            }
        }
        Log.d("GameState", "Never did find section: " + persistentGameState.mostRecentChoice);
    }

    public int getStepsGoal(Context theContext) {
        // An unset preference gives the "10000" default. A non-numeric value gives 0, which makes
        // stepsThresholdDelta 0.
        String strGoal = PreferenceManager.getDefaultSharedPreferences(theContext).getString("stepGoal",
                "10000");
        int stepGoal = 0;
        try {
            stepGoal = Integer.parseInt(strGoal);
        }
        catch (NumberFormatException e) {
            // we'll go with zero, assume user didn't set it
        }
        return stepGoal;
    }

    public boolean isFirstTime() {
        return this.isFirstTime;
    }
    public boolean isShowingChoices() {
        return this.isShowingChoices;
    }
    public void setShowingChoices(boolean newIsShowingChoices) {
        this.isShowingChoices = newIsShowingChoices;
    }

    public int getNumNoReco() {
	    return persistentGameState.nNoReco;
    }
	public void increaseNumNoReco() {
    	persistentGameState.nNoReco++;
	}

	public int getNumReread() {
    	return persistentGameState.nReread;
	}

	public void increaseNumReread() {
    	persistentGameState.nReread++;
	}

    private void fireSceneComplete() {
        for(IStatusListener curListener : statusListeners) {
            curListener.onSceneComplete();
        }
    }

    private void fireNewScene(boolean justIncremented) {
        for(IStatusListener curListener : statusListeners) {
            curListener.onNewScene(justIncremented);
        }
    }

    private void fireStateUpdated() {
        for(IStatusListener curListener : statusListeners) {
            curListener.onStatusUpdated();
        }
    }

    public boolean store(Context theContext, String theFileName) {
        // MODE_PRIVATE replaces any existing file with the same name. An IOException is logged and
        // reported by returning false.
        try (FileOutputStream fos =
                    theContext.openFileOutput(theFileName, Context.MODE_PRIVATE)) {

            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(persistentGameState);
            oos.close();
            fos.close();
            return true;
        } catch (IOException e) {
            Log.d("GameState", "Can't store game state: " + e.getMessage());
            return false;
        }
    }

    public boolean retrieve(Context theContext, String theFileName) {
        // On success the whole saved state is replaced and isFirstTime becomes false. On either
        // caught failure the previous state object is kept and isFirstTime becomes true.
        try (FileInputStream fis = theContext.openFileInput(theFileName)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            persistentGameState = (PersistentGameState) ois.readObject();
            ois.close();
            fis.close();
            isFirstTime = false;
            return true;
        } catch (IOException e) {
            Log.d("GameState", "Can't retrieve game state: " + e.getMessage());
            isFirstTime = true;
            return false;
        } catch (ClassNotFoundException e) {
            Log.d("GameState", "Can't store game state: " + e.getMessage());
            isFirstTime = true;
            return false;
        }
    }


    public String getRank() {
        int points = getPoints();
        // The bounds are strict, so exactly 900 points gives the second rank and 600 or fewer
        // gives the last.
        if (points > 900) return "Loaded with Coin, Slayer of Evil";
        if (points > 800) return "Wealthy and Cunning Adventurer";
        if (points > 700) return "Adventurer";
        if (points > 600) return "Survivor with Nice Teeth";
        return "Wetter of the Trousers";
    }

    public boolean isAtEnd() {
        // A section with no choices counts as an ending.
        return getCurrentSection().choices.size() == 0;

    }
    public String getCurrentAudioFileName() {
        if (theGameState.getCurrentParagraph() == null) {
            return null;
        }
        String xmlAudioName = getCurrentParagraph().audioFile;
        if (xmlAudioName == null) {
            // Without an audioFile in the story data, the name is built from the section name and
            // paragraph index, for example "cave-2".
            xmlAudioName = getCurrentSection().name + "-" + getParagraphIndex();
        }

        return xmlAudioName;
    }

    public void logNewSection(String theSectionName) {
        // Each log method builds its Bundle first. The event is dropped silently if
        // initializeAnalytics has not run.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, theSectionName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, theSectionName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"section");
        params.putInt(FirebaseAnalytics.Param.SCORE, getPoints());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("new_section", params);
        }
    }

    public void logStoryEnded() {
        Bundle params = new Bundle();
        params.putLong(FirebaseAnalytics.Param.LEVEL , 2);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "theEnd");
        params.putInt(FirebaseAnalytics.Param.SCORE, getPoints());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("game_ended", params);
        }
    }

    public void logRestart() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"restart");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("game_restarted", params);
        }
    }
    public void logSkip() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"skipToChoices");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("skip_to_choices", params);
        }
    }
    public void logRecoSuccess(String s) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, s);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"speechRecoSuccess");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("reco_success", params);
        }
    }
    public void logRecoFailure() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"speechRecoFailure");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("no_reco", params);
        }
    }
    public void logRecoFailure(String theMsg) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, theMsg);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"speechRecoFailure");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("invalid_reco", params);
        }
    }
    public void logInvalidNumber(int theNumber) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putInt(FirebaseAnalytics.Param.ITEM_NAME, theNumber);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"speechRecoFailure");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("invalid_number", params);
        }
    }
    public void logSwipe(int whichChoice) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putInt(FirebaseAnalytics.Param.ITEM_CATEGORY, whichChoice);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"swipe");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("swipe", params);
        }
    }
    public void logChoiceButton(int whichChoice) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putInt(FirebaseAnalytics.Param.ITEM_CATEGORY, whichChoice);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"choiceButton");
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("choice_button", params);
        }
    }
    /**
     * The caller's string is used as the event name, the item name and the content type.
     */
    public void logEvent(String theEventName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, getCurrentSection().name);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, theEventName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, theEventName);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(theEventName, params);
        }
    }

}
