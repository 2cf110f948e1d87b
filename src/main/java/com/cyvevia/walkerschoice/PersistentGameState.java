/*
 * Holds the player's saved progress in one Serializable object: scene index, four stats with a
 * copy of their previous values, death tracking, walking thresholds, recognition counters and the
 * last choice key. updatePrevData copies the stats into the prev fields, and pullBackStats copies
 * them back, so a snapshot must be taken before any move that may later be undone.
 */
package com.cyvevia.walkerschoice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so adding or removing fields changes the default one and can
 * make objects saved earlier fail to deserialize.
 */
public class PersistentGameState implements Serializable {

    int iCurrentScene = 0;
    int mana = 14;
    int life = 14;
    int morale = 0;
    int gold = 0;

    // for undo jump
    int prevMana = 14;
    int prevLife = 14;
    int prevMorale = 0;
    int prevGold = 0;

    // tracking endings
    int nChoicesEncountered = 0;
    int nDied = 0;
    ArrayList<String> whereDied = new ArrayList<>();

    // track progress of walking
    int nextStepsThreshold = -1;
    int mostRecentDay = -1;
    int alreadyCountedSteps = 0;
    int lifeThreshold = 100;

    // track how many noReco times
    int nNoReco = 0;
    int nReread = 0;

    // most recent choice
    String mostRecentChoice = "firstChoice";

    /**
     * The field initializers set 14, but mana and life are overwritten here from GameState. The
     * prev fields keep 14 until reset or updatePrevData runs.
     */
    public PersistentGameState() {
        mana = GameState.getInitialMana();
        life = GameState.getInitialLife();
    }

    public void reset() {
        iCurrentScene = 0;
        mana = GameState.getInitialMana();
        life = GameState.getInitialLife();
        morale = 0;
        gold = 0;

        // for undo jump
        prevMana = GameState.getInitialMana();
        prevLife = GameState.getInitialLife();
        prevMorale = 0;
        prevGold = 0;

        // tracking endings
        nChoicesEncountered = 0;
        nDied = 0;

        // track progress of walking
        nextStepsThreshold = -1;
        mostRecentDay = -1;
        lifeThreshold = 100;

        // most recent choice
        mostRecentChoice = "firstChoice";

        nNoReco = 0;
        nReread = 0;

        // whereDied is emptied in place rather than replaced, so it keeps the same list object.
        whereDied.clear();
    }

    public void updatePrevData() {
        prevMana = mana;
        prevLife = life;
        prevMorale = morale;
        prevGold = gold;
    }

    public void pullBackStats() {
        mana = prevMana;
        life = prevLife;
        morale = prevMorale;
        gold = prevGold;
    }
}
