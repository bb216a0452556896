/*
 * Runs the viewer standalone through launch and drives it only through its window: players read
 * recording() from a temporary file, and live viewers connect to serve(), which sends the same
 * bytes from a loopback server thread. Helpers walk the Swing component tree to find buttons,
 * fields and dialogs, poll with waitFor, and click and answer on the event thread. Each test
 * stores its latest viewer in viewer, which the helpers and the @After method read; tests that
 * launch twice overwrite it.
 */
package com.weltetra.nnvncviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weltetra.nnvncviewer.gui.MessagePanel;
import com.weltetra.nnvncviewer.gui.RolloverButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the viewer as main does and uses it through its window.
 */
public class NNVncViewerTest {

	/**
	 * One full-screen frame per colour, in this order.
	 */
	static final int[] COLOURS = { 0xff0000, 0x00ff00, 0x0000ff };

	/**
	 * The desktop is SIZE by SIZE pixels. FRAME is 1 Bell byte, 4 bytes of update header and 12 of
	 * rectangle header, then 16·16 pixels of 4 bytes: 17 + 1024 = 1041 bytes.
	 */
	static final int SIZE = 16;

	// a Bell and a FramebufferUpdate of one raw rectangle
	static final int FRAME = 17 + SIZE * SIZE * 4;

	/**
	 * The viewer launched last by the running test.
	 */
	private NNVncViewer viewer;

	/**
	 * Leaves the player paused and no end dialog open, as dialogs of several players at once get
	 * in each other's way.
	 */
	@After
	public void pause() throws Exception {
		viewer.getVncCanvas().setPaused(true);
		if (dialog() != null) {
			yes(dialog());
		}
	}

	/**
	 * What a VNC server that asks for VNC authentication sends: version, security type 2, the
	 * challenge 00..0f, result 0, ServerInit (32 bpp little-endian, shifts 16/8/0), then a Bell and
	 * a full-screen frame for each colour.
	 */
	static byte[] recording() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A 3.8 version line; the viewer only checks its prefix.
		out.writeBytes("RFB 003.008\n");
		out.writeInt(RfbProto.SECURITY_VNC_AUTH);
		for (int i = 0; i < 16; i++) {
			out.write(i);
		}
		out.writeInt(0);
		out.writeShort(SIZE);
		out.writeShort(SIZE);
		out.write(new byte[] { 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0 });
		out.writeInt(4);
		out.writeBytes("test");
		for (int colour : COLOURS) {
			out.write(new byte[] { RfbProto.BELL, RfbProto.FRAMEBUFFER_UPDATE, 0, 0, 1, 0, 0, 0, 0 });
			out.writeShort(SIZE);
			out.writeShort(SIZE);
			out.writeInt(0);
			for (int i = 0; i < SIZE * SIZE; i++) {
				// writeInt is big-endian, so reversing the bytes stores each pixel little-endian
				// as ServerInit declares: 0xff0000 becomes 0x0000ff00, written as 00 00 ff 00.
				out.writeInt(Integer.reverseBytes(colour));
			}
		}
		return bytes.toByteArray();
	}

	private NNVncViewer player(String... args) throws IOException {
		File file = File.createTempFile("session", ".vnc");
		file.deleteOnExit();
		Files.write(file.toPath(), recording());
		// Extra arguments follow the file pair as further name/value pairs.
		List<String> argv = new ArrayList<>(Arrays.asList("file", file.getPath()));
		argv.addAll(Arrays.asList(args));
		return NNVncViewer.launch(argv.toArray(new String[0]));
	}

	private NNVncViewer liveViewer(int port, String password) {
		return NNVncViewer.launch(new String[] { "mode", "viewer", "host", "localhost", "port", String.valueOf(port),
				"password", password });
	}

	/**
	 * Serves the recording as a VNC server would: it checks the response to its challenge against
	 * the one for the password "secret" and sends a frame for each update request; returns the
	 * port.
	 */
	static int serve() throws IOException {
		byte[] recording = recording();
		// Port 0 picks a free port, and the loopback address keeps the server local. Because the
		// socket is bound here, the port can be returned before the thread accepts.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket listening = server; Socket socket = listening.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				// Offsets follow recording(): bytes 0–12 are the version; after the client's
				// 12-byte version come bytes 12–32, the security type and the 16-byte challenge.
				out.write(recording, 0, 12);
				in.readFully(new byte[12]);
				out.write(recording, 12, 20);
				byte[] response = new byte[16];
				in.readFully(response);
				if (!HexFormat.of().formatHex(response).equals("ee22539f33a5983ec12f9c2edbc995dd")) {
					// A mismatch gets result 1, which the viewer reports as failed authentication.
					out.write(new byte[] { 0, 0, 0, 1 });
					return;
				}
				// Bytes 32–36 are result 0; after the one-byte ClientInit come bytes 36–64,
				// ServerInit's 28 bytes: sizes 4, pixel format 16, name length 4, name 4.
				out.write(recording, 32, 4);
				in.readByte();
				out.write(recording, 36, 28);
				// Each 10-byte update request, full or incremental, is answered with the next
				// Bell-and-frame block starting at byte 64.
				for (int at = 64; at < recording.length; at += FRAME) {
					in.readFully(new byte[10]);
					out.write(recording, at, FRAME);
				}
				// Half-closing gives the viewer an EOF after the last frame; reading until the
				// viewer closes its end consumes its final update request and keeps the socket
				// open meanwhile.
				socket.shutdownOutput();
				while (in.read() >= 0) {
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).start();
		return server.getLocalPort();
	}

	static <T> T waitFor(Supplier<T> found) throws InterruptedException {
		// Polls every 5 ms for at most 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		T value;
		// Both null and Boolean.FALSE mean not yet, so the helper serves both lookups and
		// conditions.
		while ((value = found.get()) == null || Boolean.FALSE.equals(value)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		return value;
	}

	/**
	 * Depth-first through nested containers, collecting matches in component order.
	 */
	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}

	int colour() {
		// -1 until the handshake has created the image; the alpha byte from getRGB is masked off.
		return viewer.vc.image == null ? -1 : viewer.vc.image.getRGB(0, 0) & 0xffffff;
	}

	String position() {
		// These lookups rely on the button panel's component order.
		return all(viewer.getButtonPanel(), JTextField.class).get(0).getText();
	}

	RolloverButton button(int index) {
		return all(viewer.getButtonPanel(), RolloverButton.class).get(index);
	}

	static void click(RolloverButton button) throws Exception {
		// invokeAndWait returns only after the click's listeners have run on the event thread.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	JDialog dialog() {
		// Only dialogs owned by this viewer's frame are searched, so those of earlier viewers are
		// not found.
		for (Window window : viewer.getVncFrame().getOwnedWindows()) {
			if (window.isShowing() && window instanceof JDialog) {
				return (JDialog) window;
			}
		}
		return null;
	}

	/**
	 * Answers once the dialog is wholly shown: showing it posts a reset of its answer under the
	 * tree lock, which must come first.
	 */
	static void yes(JDialog dialog) throws Exception {
		// The empty block only waits until the showing thread releases the tree lock.
		synchronized (dialog.getTreeLock()) {
		}
		JOptionPane pane = all(dialog.getContentPane(), JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
	}

	/**
	 * The text of the message window that shows up, which is then closed.
	 */
	static String message() throws InterruptedException {
		MessagePanel panel = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof MessagePanel) {
					return (MessagePanel) window;
				}
			}
			return null;
		});
		assertEquals(Severity.Error.name(), panel.getTitle());
		// Hidden so that later lookups do not find it again.
		panel.setVisible(false);
		return all(panel.getContentPane(), JTextArea.class).get(0).getText();
	}

	@Test
	public void startShowsCanvasAndControlBar() throws Exception {
		viewer = player();
		assertTrue(viewer.getVncFrame().isShowing());
		assertTrue(viewer.vc.isShowing());
		assertEquals("WelteTra VNC player version " + Constants.VERSION,
				all(viewer.getButtonPanel(), JLabel.class).get(0).getToolTipText());
		assertEquals("Play", button(1).getToolTipText());
		assertEquals(Speed.PlaybackSpeed.INT1, all(viewer.getButtonPanel(), JComboBox.class).get(0).getSelectedItem());
		// The first player is paused before a second one is launched.
		pause();

		viewer = player("branding", "no");
		assertEquals("VNC player version 0.1", all(viewer.getButtonPanel(), JLabel.class).get(0).getToolTipText());
	}

	@Test
	public void autoplayDrawsTheFramesInOrder() throws Exception {
		viewer = player("autoplay", "yes");
		assertEquals("Pause", button(1).getToolTipText());
		List<Integer> seen = new ArrayList<>();
		// Until the end dialog appears, records each change of the corner colour, ignoring repeats
		// and the unset -1.
		while (dialog() == null) {
			int colour = colour();
			if (colour > 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != colour)) {
				seen.add(colour);
			}
			Thread.sleep(5);
		}
		assertEquals(Arrays.asList(0xff0000, 0x00ff00, 0x0000ff), seen);
		// Three frames were played.
		assertEquals("00:00:03", position());
	}

	@Test
	public void pauseHoldsTheFrameAndPlayResumes() throws Exception {
		viewer = player();
		Thread.sleep(800);
		// Without autoplay no frame has been drawn yet.
		assertEquals("", position());
		click(button(1));
		waitFor(() -> "00:00:01".equals(position()));
		click(button(1));
		assertEquals("Play", button(1).getToolTipText());
		// The wait lets a frame already in progress finish before the position is taken.
		Thread.sleep(400);
		String held = position();
		Thread.sleep(1000);
		assertEquals(held, position());
		click(button(1));
		waitFor(() -> "00:00:03".equals(position()));
	}

	@Test
	public void rewindGoesBackToTheFirstFrame() throws Exception {
		viewer = player("autoplay", "yes");
		// Rewinding from the second frame must bring back the first frame and its position.
		waitFor(() -> colour() == COLOURS[1]);
		click(button(0));
		waitFor(() -> colour() == COLOURS[0] && "00:00:01".equals(position()));
	}

	@Test
	public void speedX4QuartersTheWait() throws Exception {
		viewer = player();
		// The speed box is changed on the event thread before playback starts.
		SwingUtilities.invokeAndWait(() -> all(viewer.getButtonPanel(), JComboBox.class).get(0)
				.setSelectedItem(Speed.PlaybackSpeed.INT4));
		long start = System.currentTimeMillis();
		click(button(1));
		waitFor(this::dialog);
		long took = System.currentTimeMillis() - start;
		// Three frames, each allowed a wait between 87 and 350 ms.
		assertTrue("took " + took, took >= 3 * 87 && took < 3 * 350);
	}

	@Test
	public void endOfPlaybackAsksAndYesPlaysAgain() throws Exception {
		viewer = player("autoplay", "yes");
		JDialog dialog = waitFor(this::dialog);
		assertEquals(Constants.END_OF_PLAYBACK_TITLE, dialog.getTitle());
		assertEquals(Constants.END_OF_PLAYBACK_MESSAGE, all(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
		// The controls are disabled while the end question is open.
		assertFalse(button(1).isEnabled());
		yes(dialog);
		// Answering yes replays from the first frame and re-enables the controls.
		waitFor(() -> colour() == COLOURS[0] && "00:00:01".equals(position()));
		assertTrue(button(1).isEnabled());
	}

	@Test
	public void liveViewDrawsWhatTheServerSendsUntilItCloses() throws Exception {
		viewer = liveViewer(serve(), "secret");
		// The server's half-close ends the session as a closed connection.
		assertEquals(Constants.NETWORK_ERROR_CLOSED_CONNECTION_MESSAGE, message());
		// The last of the three frames stays on the canvas.
		assertEquals(COLOURS[2], colour());
		waitFor(() -> all(viewer.getVncFrame().getContentPane(), ReloginPanel.class).size() == 1);
	}

	@Test
	public void wrongPasswordShowsAuthenticationFailed() throws Exception {
		// The server rejects the response, so the viewer shows the exception's own text.
		viewer = liveViewer(serve(), "wrong");
		assertEquals("VNC authentication failed", message());
	}

	@Test
	public void closedPortShowsCouldNotConnect() throws Exception {
		int port;
		// Binding and closing at once leaves a free port that nothing listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		viewer = liveViewer(port, "secret");
		assertEquals(Constants.NETWORK_ERROR_FAILED_TO_CONNECT_MESSAGE + "localhost", message());
	}

	@Test
	public void playerErrorsShowTheirMessageAndDisableTheControls() throws Exception {
		viewer = NNVncViewer.launch(new String[] { "file", "no-such-recording.vnc" });
		// The missing file falls to the general IOException message, whose text starts with the
		// path.
		assertTrue(message().startsWith(Constants.NETWORK_ERROR_MESSAGE + "no-such-recording.vnc"));
		waitFor(() -> !button(0).isEnabled());

		File text = File.createTempFile("notes", ".txt");
		text.deleteOnExit();
		// Its first 12 bytes do not start with "RFB ", so the handshake throws a plain Exception
		// and the protocol message is shown.
		Files.writeString(text.toPath(), "not a recording");
		viewer = NNVncViewer.launch(new String[] { "file", text.getPath() });
		assertTrue(message().startsWith(Constants.PROTOCOL_EXCEPTION));
	}
}
