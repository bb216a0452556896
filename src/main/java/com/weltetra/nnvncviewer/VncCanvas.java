package com.weltetra.nnvncviewer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the remote framebuffer; the player thread waits on it while playback is paused.
 */
public class VncCanvas extends JPanel {

	private static final long serialVersionUID = 2956713306485209763L;

	BufferedImage image;

	/**
	 * Volatile because the event thread writes it while the session thread reads it.
	 */
	private volatile boolean paused;

	/**
	 * Starts a blank framebuffer of the remote desktop's size.
	 */
	void setFramebufferSize(int width, int height) {
		// This replaces any earlier image, so every handshake starts from a blank picture.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		setPreferredSize(new Dimension(width, height));
	}

	void drawPixels(int x, int y, int width, int height, int[] rgb) {
		// The scan width equals width, so rgb holds the rows one after another.
		image.setRGB(x, y, width, height, rgb, 0, width);
		repaint(x, y, width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is null until the first handshake, which leaves only the background.
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
