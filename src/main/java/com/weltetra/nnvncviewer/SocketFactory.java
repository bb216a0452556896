/*
 * Creates a socket to a host and port, configured either from an applet or from a string parameter
 * array.
 */
package com.weltetra.nnvncviewer;

import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;

public interface SocketFactory
{
    public Socket createSocket(String host, int port, Applet applet) throws IOException;
    public Socket createSocket(String host, int port, String[] params) throws IOException;
}
