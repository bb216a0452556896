package com.weltetra.nnvncviewer;

/**
 * Chooses between replaying a recorded file and watching a live session.
 */
public enum ViewerMode {

	// play the vnc file
	PLAYER,

	// enable viewing a vnc sesssion in real time
	VIEWER

}
