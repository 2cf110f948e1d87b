/*
 * Callbacks that GameState's fire methods send for stat updates, scene completion and entering a
 * scene.
 */
package com.cyvevia.walkerschoice;

public interface IStatusListener {
    public void onStatusUpdated();
    public void onSceneComplete();
    public void onNewScene(boolean isComingFromLists);
}
