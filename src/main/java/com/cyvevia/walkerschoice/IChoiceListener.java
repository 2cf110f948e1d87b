/*
 * Callbacks for a swiped choice and for when reading the choices aloud is finished.
 */
package com.cyvevia.walkerschoice;

public interface IChoiceListener {
	public void OnChoiceSwiped(int theEvent);

	public void OnChoicesFinishedSpoken();
}
