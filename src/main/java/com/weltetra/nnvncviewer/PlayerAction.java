package com.weltetra.nnvncviewer;

/**
 * Actions the player loop can be asked to perform; PROCESS_PROTOCOL is the idle default.
 */
public enum PlayerAction {

	// process the vnc server protocol
	PROCESS_PROTOCOL,

	// play
	PLAY,

	// pause the playback
	PAUSE,

	// rewind the playback
	REWIND,

	CHANGESPEED

}
