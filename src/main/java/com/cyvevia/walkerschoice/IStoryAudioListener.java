/*
 * Callbacks reporting whether audio setup succeeded and when the story ends.
 */
package com.cyvevia.walkerschoice;

public interface IStoryAudioListener {
    public void onInitializationComplete(boolean succeeded);

	public void onStoryEnded();
}
