/*
 * Shows a VNC desktop either by replaying a recording file or by connecting live to a server,
 * embedded in a browser page or standalone through main and launch. init reads the parameters and
 * builds the canvas, plus a control bar in PLAYER mode. start then runs play or view on a new
 * thread. Both pass their stream to connect, which does the RfbProto handshake and sizes the
 * canvas, then read server messages into the canvas in a loop. Any exception ends in fail, which
 * shows a message, disables the controls and adds a relogin panel. The player thread and the
 * controls share the canvas's pause flag and rfbThread.
 */
package com.weltetra.nnvncviewer;

import com.weltetra.nnvncviewer.exception.AuthenticationFailedException;
import com.weltetra.nnvncviewer.exception.RewindNeededException;
import com.weltetra.nnvncviewer.gui.AbstractButtonPanel;
import com.weltetra.nnvncviewer.gui.MessagePanel;
import com.weltetra.nnvncviewer.gui.PlayerButtonPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replays a recorded VNC session (PLAYER) or shows a live one (VIEWER), in a browser page or in a
 * frame of its own.
 */
public class NNVncViewer extends JApplet implements Runnable {

	private static final long serialVersionUID = -3312488230385427218L;

	protected final static Log logger = LogFactory.getLog(NNVncViewer.class);

	/**
	 * Stays true when a browser creates the applet; launch clears it. It decides where parameters
	 * come from, whether the recording is a URL or a path, and what suicide does.
	 */
	boolean inAnApplet = true;
	boolean inSeparateFrame;
	/**
	 * Name/value pairs from the command line, read by readParameter when not in an applet.
	 */
	String[] mainArgs;

	ViewerMode mode;
	String file;
	String host;
	int port;
	String password;

	JFrame vncFrame;
	Container vncContainer;
	VncCanvas vc;
	AbstractButtonPanel buttonPanel;
	PlayerActionListener playerActionListener;
	Speed speed;
	/**
	 * play loops only while this field holds the running thread, so setting it to null stops the
	 * loop after its current pass.
	 */
	Thread rfbThread;

	/**
	 * The directory is created first so FileHandler can open the log, which is appended to rather
	 * than replaced; adding the handler to the root logger sends every java.util.logging record
	 * there.
	 */
	public static void main(String[] argv) throws IOException {
		new File(Constants.LOG_DIRECTORY).mkdirs();
		FileHandler logFile = new FileHandler(Constants.LOG_DIRECTORY + "/nnvncviewer.log", true);
		logFile.setFormatter(new SimpleFormatter());
		java.util.logging.Logger.getLogger("").addHandler(logFile);
		launch(argv);
	}

	/**
	 * Does what a browser does with the applet, in a frame of its own.
	 */
	static NNVncViewer launch(String[] argv) {
		// The fields must be set before init, because init reads its parameters through
		// readParameter, which uses mainArgs once inAnApplet is false.
		NNVncViewer viewer = new NNVncViewer();
		viewer.mainArgs = argv;
		viewer.inAnApplet = false;
		viewer.inSeparateFrame = true;
		viewer.init();
		viewer.start();
		return viewer;
	}

	@Override
	public void init() {
		// The mode is matched case-insensitively by upper-casing, so "viewer" gives VIEWER; an
		// unknown name makes valueOf throw out of init, and a non-numeric port throws
		// NumberFormatException.
		mode = ViewerMode.valueOf(readParameter("mode", "PLAYER").toUpperCase());
		file = readParameter("file");
		host = readParameter("host");
		port = Integer.parseInt(readParameter("port", "5900"));
		password = readParameter("password");
		// Only "yes", in any case, turns autoplay on; any other value or none starts paused.
		boolean autoPlay = "yes".equalsIgnoreCase(readParameter("autoplay", "no"));

		if (inSeparateFrame) {
			vncFrame = new JFrame("NNVncViewer");
			vncFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			vncContainer = vncFrame.getContentPane();
		} else {
			vncContainer = getContentPane();
		}
		vncContainer.setBackground(Color.decode(Constants.backgroundColor));

		vc = new VncCanvas();
		vc.setBackground(vncContainer.getBackground());
		// A paused canvas makes playRecording wait on vc before reading each message, so without
		// autoplay nothing is drawn until playback is un-paused.
		vc.setPaused(!autoPlay);
		vncContainer.add(vc, BorderLayout.CENTER);
		// Only PLAYER mode gets speed, the listener and the button panel; in VIEWER mode all three
		// stay null, which fail checks for buttonPanel.
		if (mode == ViewerMode.PLAYER) {
			speed = new Speed(readMillisecPerFrame(), Speed.PlaybackSpeed.INT1);
			playerActionListener = new PlayerActionListener(this);
			buttonPanel = new PlayerButtonPanel(this, playerActionListener, autoPlay,
					"yes".equalsIgnoreCase(readParameter("branding", "yes")));
			vncContainer.add(buttonPanel, BorderLayout.NORTH);
		}
		// Lays out once with the still unsized canvas; connect lays out again once the desktop
		// size is known.
		relayout();
		if (inSeparateFrame) {
			vncFrame.setVisible(true);
		}
	}

	@Override
	public void start() {
		// A new thread on each start keeps the blocking file and socket reads off the Swing event
		// thread.
		rfbThread = new Thread(this);
		rfbThread.start();
	}

	public void run() {
		try {
			if (mode == ViewerMode.PLAYER) {
				play();
			} else {
				view();
			}
		} catch (Exception e) {
			// Every exception from play or view, including a normal server close as EOFException,
			// is reported here, and the thread then ends.
			fail(e);
		}
	}

	/**
	 * Plays the recording, again from the beginning on rewind and when asked at its end.
	 */
	void play() throws Exception {
		while (rfbThread == Thread.currentThread()) {
			try {
				playRecording();
				// Normal end of the recording: controls are disabled while the question is open.
				buttonPanel.disableButtonPanel();
				int[] answer = new int[1];
				// invokeAndWait shows the dialog on the Swing thread and blocks this thread until
				// it is answered; the one-element array lets the lambda hand back the answer.
				SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(vncContainer,
						Constants.END_OF_PLAYBACK_MESSAGE, Constants.END_OF_PLAYBACK_TITLE, JOptionPane.YES_NO_OPTION));
				if (answer[0] == JOptionPane.YES_OPTION) {
					buttonPanel.enableButtonPanel();
				} else {
					if (inSeparateFrame) {
						vncFrame.dispose();
					}
					// Standalone this exits the process; in an applet it clears rfbThread so the
					// while condition ends the loop.
					suicide();
				}
			} catch (RewindNeededException e) {
				logger.info("rewind");
			}
		}
	}

	/**
	 * Draws the recording's frames in order, one each frame interval, until its end.
	 */
	void playRecording() throws Exception {
		// Resetting the counter on each pass restarts the shown position for replays and rewinds.
		speed.initCounter();
		// In an applet the file is resolved against the page's URL; standalone it is a local path.
		// try-with-resources closes the stream on end, rewind and error alike.
		try (InputStream in = inAnApplet ? new URL(getDocumentBase(), file).openStream() : new FileInputStream(file)) {
			// A recording is not a server, so the handshake's replies are written to a stream that
			// discards them.
			RfbProto rfb = connect(in, OutputStream.nullOutputStream());
			while (true) {
				synchronized (vc) {
					// The loop re-checks the flag after each wake-up, and wait needs vc's monitor,
					// which the synchronized block holds.
					while (vc.isPaused()) {
						vc.wait();
					}
				}
				// Checked once per message, after any pause and before reading the next message,
				// so a rewind takes effect at a message boundary.
				if (playerActionListener.getNextAction() == PlayerAction.REWIND) {
					throw new RewindNeededException();
				}
				// Only FramebufferUpdates count as frames; other messages neither advance the
				// counter nor sleep. The test recording has a Bell before each of its three
				// updates, so it plays as three frames.
				if (rfb.readServerMessage(vc)) {
					speed.updateFrameCounter();
					((PlayerButtonPanel) buttonPanel).updatePositionText(speed.getPosition());
					Thread.sleep(speed.getTimeToWait());
				}
			}
		} catch (EOFException e) {
			logger.info("end of the recording");
		}
	}

	/**
	 * Shows the live desktop, asking for what has changed after each update.
	 */
	void view() throws Exception {
		// A socketfactory parameter names a class with a public no-argument constructor loaded by
		// reflection; without it plain TCP is used, and a bad name ends in fail.
		String factoryName = readParameter("socketfactory");
		SocketFactory factory = factoryName == null ? new PlainSocketFactory()
				: (SocketFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
		try (Socket socket = inAnApplet ? factory.createSocket(host, port, this) : factory.createSocket(host, port, mainArgs)) {
			RfbProto rfb = connect(socket.getInputStream(), socket.getOutputStream());
			// The first request asks for the whole screen; after each drawn update an incremental
			// request follows, while other messages trigger none. The loop only ends by exception.
			rfb.writeFramebufferUpdateRequest(false);
			while (true) {
				if (rfb.readServerMessage(vc)) {
					rfb.writeFramebufferUpdateRequest(true);
				}
			}
		}
	}

	/**
	 * Handshakes and sizes the canvas to the remote desktop.
	 */
	private RfbProto connect(InputStream in, OutputStream out) throws Exception {
		RfbProto rfb = new RfbProto(in, out);
		rfb.handshake(password);
		// The handshake must come first because the sizes come from the server's ServerInit.
		vc.setFramebufferSize(rfb.framebufferWidth, rfb.framebufferHeight);
		if (inSeparateFrame) {
			vncFrame.setTitle(rfb.desktopName);
		}
		// Frame or page is laid out again to the canvas's new preferred size.
		relayout();
		return rfb;
	}

	/**
	 * Shows what went wrong in a message window, then ends the session.
	 */
	void fail(Exception e) {
		String message;
		// The subclasses must be tested before IOException, which they all extend; a refused
		// connection, for example, gives the failed-to-connect text plus the host, and a missing
		// recording file falls to the general IOException branch.
		if (e instanceof UnknownHostException) {
			message = Constants.NETWORK_ERROR_UNKNOWN_HOST_MESSAGE + host;
		} else if (e instanceof NoRouteToHostException) {
			message = Constants.NETWORK_ERROR_NO_ROUTE_TO_SERVER_MESSAGE + host;
		} else if (e instanceof ConnectException) {
			message = Constants.NETWORK_ERROR_FAILED_TO_CONNECT_MESSAGE + host;
		} else if (e instanceof EOFException) {
			message = Constants.NETWORK_ERROR_CLOSED_CONNECTION_MESSAGE;
		} else if (e instanceof IOException) {
			message = Constants.NETWORK_ERROR_MESSAGE + e.getMessage();
		} else if (e instanceof AuthenticationFailedException) {
			message = e.getMessage();
		} else {
			message = Constants.PROTOCOL_EXCEPTION + e.getMessage();
		}
		logger.error(message, e);
		MessagePanel messagePanel = new MessagePanel(this, message);
		messagePanel.setTitle(Severity.Error.name());
		messagePanel.setVisible(true);
		// buttonPanel is null in VIEWER mode.
		if (buttonPanel != null) {
			buttonPanel.disableButtonsOnDisconnect();
		}
		vncContainer.add(new ReloginPanel(this), BorderLayout.SOUTH);
		relayout();
	}

	private void relayout() {
		if (inSeparateFrame) {
			// A standalone frame shrinks or grows to its content; an applet keeps the page's size
			// and only re-lays out inside it.
			vncFrame.pack();
		} else {
			validate();
		}
	}

	/**
	 * The base frame interval from the configuration file on the classpath, else the default.
	 */
	static int readMillisecPerFrame() {
		Properties properties = new Properties();
		try (InputStream in = NNVncViewer.class.getResourceAsStream("/" + Constants.CONFIGURATION_FILE)) {
			if (in != null) {
				// A missing resource leaves the properties empty, and a read error is only logged,
				// so both fall back to the default; a non-numeric value makes parseInt throw.
				properties.load(in);
			}
		} catch (IOException e) {
			logger.warn("could not read " + Constants.CONFIGURATION_FILE, e);
		}
		return Integer.parseInt(properties.getProperty(Constants.PARAM_MILLISEC_PER_FRAME,
				String.valueOf(Constants.DEFAULT_VALUE_MILLISEC_PER_FRAME)));
	}

	/**
	 * The applet's parameter, or the value after the name on the command line; null if absent.
	 */
	public String readParameter(String name) {
		if (inAnApplet) {
			return getParameter(name);
		}
		// Names sit at even indexes with the value after each; matching ignores case and the first
		// match wins. For {"file", "a.vnc", "autoplay", "yes"}, "AUTOPLAY" gives "yes"; a trailing
		// name without a value is never matched.
		for (int i = 0; i + 1 < mainArgs.length; i += 2) {
			if (name.equalsIgnoreCase(mainArgs[i])) {
				return mainArgs[i + 1];
			}
		}
		return null;
	}

	private String readParameter(String name, String defaultValue) {
		String value = readParameter(name);
		// The default replaces only an absent value; an empty string is kept as given.
		return value == null ? defaultValue : value;
	}

	public AbstractButtonPanel getButtonPanel() {
		return buttonPanel;
	}

	public VncCanvas getVncCanvas() {
		return vc;
	}

	public void changeSpeed(Speed.PlaybackSpeed lastPlaybackSpeed, Speed.PlaybackSpeed currentPlaybackSpeed) {
		// Delegates to speed, which exists only in PLAYER mode.
		speed.setCurrentMillisecPerFrame(lastPlaybackSpeed, currentPlaybackSpeed);
	}

	public boolean isInSeparateFrame() {
		return inSeparateFrame;
	}

	public JFrame getVncFrame() {
		return vncFrame;
	}

	/**
	 * Ends the viewer: the whole program when standalone, the session thread in an applet.
	 */
	public void suicide() {
		if (inAnApplet) {
			rfbThread = null;
		} else {
			System.exit(0);
		}
	}
}
