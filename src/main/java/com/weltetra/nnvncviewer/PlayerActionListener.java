package com.weltetra.nnvncviewer;

import com.weltetra.nnvncviewer.gui.PlayerButtonPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turns button panel events into playback changes; rewind is only recorded and handed to the
 * player loop through getNextAction.
 */
public class PlayerActionListener implements ActionListener {

	private NNVncViewer viewer;

	/**
	 * Holds a pending request until the player loop reads it.
	 */
	private PlayerAction lastAction = PlayerAction.PROCESS_PROTOCOL;



	public PlayerActionListener(NNVncViewer v) {
		viewer = v;
	}

	public NNVncViewer getViewer() {
		return viewer;
	}



	@Override
	public void actionPerformed(ActionEvent evt) {
		PlayerAction playerAction = getViewer().getButtonPanel().resolveAction(evt);

		// events from other components resolve to no action
		if (playerAction == null) {
			return;
		}

		switch (playerAction) {
		case PLAY:

			// show the pause icon
            ( (PlayerButtonPanel) getViewer().getButtonPanel() ).swapPlayAndPauseIcon( false );

			// resume and wake up the thread waiting on the canvas
			synchronized (viewer.getVncCanvas()) {
				viewer.getVncCanvas().setPaused(false);
				viewer.getVncCanvas().notify();
			}


			break;
		case PAUSE:

			((PlayerButtonPanel) getViewer().getButtonPanel()).swapPlayAndPauseIcon(true);


			// set to pause
			viewer.getVncCanvas().setPaused(true);
			break;
		case REWIND:
			// Only remembered here; the rewind itself happens when the player loop polls
			// getNextAction.
			synchronized (this) {
				lastAction = PlayerAction.REWIND;
			}
			break;

		case CHANGESPEED:
			// apply the speed selected in the combo box
			((PlayerButtonPanel)viewer.getButtonPanel()).changeSpeedAction();

			break;


		}
	}

	/**
	 * Returns the pending action once and resets it, so a rewind is acted on a single time.
	 */
	public synchronized PlayerAction getNextAction() {
		PlayerAction playerAction = lastAction;
		lastAction = PlayerAction.PROCESS_PROTOCOL;
		return playerAction;
	}





}
