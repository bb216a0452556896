/*
 * Shared constants for the player: the version shown in the branded tooltip, the log directory,
 * the properties file name and its frame-interval key with a 350 ms default, a background colour,
 * and the user-facing texts for the end-of-playback dialog and for network and protocol errors.
 * The error texts that end in ": " are prefixes that take a detail after them.
 */
package com.weltetra.nnvncviewer;

public class Constants {

	// vnc player version.
	public static final String VERSION = "1.1.0.1";

	public static final String LOG_DIRECTORY = "logs";

	public static final String PARAM_MILLISEC_PER_FRAME = "millisec.per.frame";

	public static final String CONFIGURATION_FILE = "vncplayer.properties";

	public static final int DEFAULT_VALUE_MILLISEC_PER_FRAME = 350;

	public static final String backgroundColor = "#eeeeee";

	public static final String END_OF_PLAYBACK_TITLE = "End of playback. ";

	/**
	 * The text offers a yes/no choice, so it is meant for a confirm dialog where yes replays from
	 * the start and no closes the player.
	 */
	public static final String END_OF_PLAYBACK_MESSAGE = "You have reached the end of the recorded VNC session playback. \n\n"
			+ " If you would like to view it from the beginning, please press yes.\n"
			+ " To close the player, please press no.";

	public static final String NETWORK_ERROR_NO_ROUTE_TO_SERVER_MESSAGE = "Network error: no route to server: ";

	public static final String NETWORK_ERROR_CLOSED_CONNECTION_MESSAGE = "Network error: remote side closed connection";

	public static final String NETWORK_ERROR_FAILED_TO_CONNECT_MESSAGE = "Network error: could not connect to server: ";

	public static final String NETWORK_ERROR_UNKNOWN_HOST_MESSAGE = "Network error: server name unknown: ";

	public static final String NETWORK_ERROR_MESSAGE = "Network Error: ";

	public static final String PROTOCOL_EXCEPTION = "Exception in protocol process. ";

}
