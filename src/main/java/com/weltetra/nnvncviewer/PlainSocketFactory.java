package com.weltetra.nnvncviewer;

import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;

/**
 * Opens a plain TCP connection; used when no socketfactory parameter names another factory.
 */
public class PlainSocketFactory implements SocketFactory {

	/**
	 * Neither the applet nor the parameters are used. Both methods open the same direct
	 * connection.
	 */
	public Socket createSocket(String host, int port, Applet applet) throws IOException {
		return new Socket(host, port);
	}

	public Socket createSocket(String host, int port, String[] params) throws IOException {
		return new Socket(host, port);
	}
}
