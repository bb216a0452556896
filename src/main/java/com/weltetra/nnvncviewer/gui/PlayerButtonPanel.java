/*
 * Builds the playback control bar: a logo, a rewind button, a play/pause toggle, a speed combo and
 * a position field, painted over a vertical gradient. Every control reports to the one
 * PlayerActionListener. That listener calls resolveAction to map the event source to a
 * PlayerAction, then calls back into swapPlayAndPauseIcon or changeSpeedAction. The state string
 * stored on the play button records whether playback is running. lastPlaybackSpeed keeps the
 * previous combo choice so the frame interval can be rescaled relative to it.
 */
package com.weltetra.nnvncviewer.gui;

import com.weltetra.nnvncviewer.Constants;
import com.weltetra.nnvncviewer.MiscUtilities;
import com.weltetra.nnvncviewer.NNVncViewer;
import com.weltetra.nnvncviewer.PlayerAction;
import com.weltetra.nnvncviewer.PlayerActionListener;
import com.weltetra.nnvncviewer.Speed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlayerButtonPanel extends AbstractButtonPanel {

	private static final long serialVersionUID = -902131781255147150L;

	// All text elements use this style:
	static final String textStyle = "Arial-plain-12-white";


	private RolloverButton playButton;

	private RolloverButton rewindButton;

	private JTextField positionTextField;

	private JComboBox speedCombo;

	private Speed.PlaybackSpeed lastPlaybackSpeed;

	enum IconState {
		PLAY,
		PAUSE
	};

	protected final static Log logger = LogFactory
			.getLog(PlayerButtonPanel.class);


	public PlayerButtonPanel(NNVncViewer viewer, PlayerActionListener eventListener, boolean isAutoPlay, boolean isWeltetraBrandingEnabled) {

		super(viewer);

		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		// The branding flag chooses both the logo file and the tooltip; only the branded tooltip
		// includes Constants.VERSION.
		String logoName = isWeltetraBrandingEnabled ? "weltetraLogo.png" : "generalLogo.png";
  		String logoTooltip = isWeltetraBrandingEnabled ? "WelteTra VNC player version " + Constants.VERSION : "VNC player version 0.1";
 		JLabel logoIcon = new JLabel(MiscUtilities.loadIcon(logoName));
 		logoIcon.setToolTipText(logoTooltip);
 		add(logoIcon);

		add(Box.createRigidArea(new Dimension(50, 10)));

		// add player buttons

		rewindButton = new RolloverButton(MiscUtilities.loadIcon("icnRewind.png"));
		rewindButton.setSize(30, 30);
		rewindButton.addActionListener(eventListener);
		rewindButton.setToolTipText("Rewind");
		add(rewindButton);
		add(Box.createRigidArea(new Dimension(3, 10)));

		// Autoplay means playback is already running, so the button starts with the Pause icon and
		// the PAUSE state, and the first click resolves to PAUSE.
		if (isAutoPlay) {
			playButton = new RolloverButton(MiscUtilities.loadIcon("icnPause.png"), IconState.PAUSE.name());
			playButton.setToolTipText("Pause");
		} else {
			playButton = new RolloverButton(MiscUtilities.loadIcon("icnPlay.png"), IconState.PLAY.name());
			playButton.setToolTipText("Play");
		}
		playButton.setSize(30, 30);
		playButton.addActionListener(eventListener);
		add(playButton);

		add(Box.createRigidArea(new Dimension(3, 10)));


		// The combo lists every PlaybackSpeed by its display name. It starts at x1, and
		// lastPlaybackSpeed is set to match, so the first change rescales from x1.
		speedCombo = new JComboBox(Speed.PlaybackSpeed.values());
		speedCombo.setToolTipText("Set playback speed");
		speedCombo.setSelectedItem(Speed.PlaybackSpeed.INT1);
		speedCombo.addActionListener(eventListener);
		speedCombo.setOpaque(false);
		add(speedCombo);
		lastPlaybackSpeed = Speed.PlaybackSpeed.INT1;

		add(Box.createRigidArea(new Dimension(100, 10)));


		// add current position of the recorded session
		positionTextField = new JTextField(5);
		positionTextField.setOpaque(false);
		positionTextField.setForeground(Color.WHITE);
		positionTextField.setFont(Font.decode(textStyle));
		positionTextField.setMargin(new Insets(2, 12, 2, 12));
		add(positionTextField);
		// resolveAction has no case for this field, so pressing Enter in it resolves to null and
		// the listener ignores it.
		positionTextField.addActionListener(eventListener);

		// //
		// MAKE A RIGID BOX TO PAD THE REMAINING WIDTH OF THE PANEL.
		// //
		Dimension screenSize = getToolkit().getScreenSize();

		// A rigid area as wide as the whole screen pads the rest of the row, so the bar fills any
		// window width.
		add(Box.createRigidArea(new Dimension(screenSize.width, getHeight())));

	}

	/**
	 * true means paused: it shows the Play icon and sets the PLAY state. false shows Pause. Either
	 * way the button is enabled again.
	 */
	public void swapPlayAndPauseIcon(boolean b) {

				if (b) {
					playButton.setIcon(MiscUtilities.loadIcon("icnPlay.png"), IconState.PLAY.name());
					playButton.setToolTipText("Play");
				} else {
					playButton.setIcon(MiscUtilities.loadIcon("icnPause.png"),
							IconState.PAUSE.name());
					playButton.setToolTipText("Pause");
				}
				playButton.setEnabled(true);

	}

	/**
	 *  Repaints the component based on the property
	 *opaque.  If opaque then the background is filled with a
	 *vertical gradient.
	 */

	@Override
	protected void paintComponent(Graphics g){

		// If not opaque then just use default painting procedure.
	    if(!isOpaque()){
        super.paintComponent(g);
	      return;
	    }

	    int w = getWidth();
	    int h = getHeight();
	    Color color1 = Color.decode("#FBFCFD");
	    Color color2 = Color.decode("#6C9AC8");
	    Graphics2D g2d = (Graphics2D)g;
	    GradientPaint gp =
	      new GradientPaint(0, 0, color1, 0, h, color2);
	    g2d.setPaint(gp);
	    // The gradient runs from light at the top to blue at the bottom over the full height.
	    // Opacity is turned off while the superclass paints, so it does not cover the gradient
	    // with the plain background, and is turned back on afterwards.
	    g2d.fillRect(0, 0, w, h);

	    // Turn opaque off temporarily.
	    setOpaque(false);

	    // Paint all the children of this component.
	    super.paintComponent(g);

	    // Turn opaque back on, if necessary.
	    setOpaque(true);
	}

	@Override
	public PlayerAction resolveAction(ActionEvent evt) {
		PlayerAction playerAction = null;

		// While playing, the state is PAUSE, so a click gives PAUSE. The listener then swaps to
		// the Play icon, so the next click gives PLAY.
		if (evt.getSource() == playButton) {

			// resolve if the icon is paused.
			playerAction = playButton.getIconState().equals(
					IconState.PAUSE.name()) ? PlayerAction.PAUSE : PlayerAction.PLAY;

		} else if (evt.getSource() == rewindButton) {

			// set return value to Rewind
			playerAction = PlayerAction.REWIND;

		} else if (evt.getSource() == speedCombo) {
			// request change speed
			playerAction = PlayerAction.CHANGESPEED;
		}

		// Any other source, including the position field, gives null.
		return playerAction;
	}

	public void updatePositionText(String position) {
		// Moving the caret to the end keeps the end of the text in view in the narrow five-column
		// field.
		positionTextField.setText(position);
		// scrolls the text
		positionTextField.setCaretPosition(position.length());
	}

	@Override
	public void disableButtonsOnDisconnect() {
		// The effect is the same as disableButtonPanel; the position field stays enabled.
		playButton.setEnabled(false);
		rewindButton.setEnabled(false);
		speedCombo.setEnabled(false);
		validate();
	}

	@Override
	public void enableButtonPanel() {
		playButton.setEnabled(true);
		rewindButton.setEnabled(true);
		speedCombo.setEnabled(true);
		validate();
	}

	@Override
	public void disableButtonPanel() {
		playButton.setEnabled(false);
		rewindButton.setEnabled(false);
		speedCombo.setEnabled(false);
		validate();
	}

	public Speed.PlaybackSpeed getLastPlaybackSpeed() {
		return lastPlaybackSpeed;
	}

	public void changeSpeedAction() {
		// The order matters: the old speed goes to the viewer before it is overwritten. For
		// example, going from x4 to x1/4 lets the interval be multiplied by 4 and then divided by
		// 0.25.
		Speed.PlaybackSpeed selectedItem = (Speed.PlaybackSpeed) speedCombo.getSelectedItem();
		getViewer().changeSpeed(lastPlaybackSpeed, selectedItem);
		lastPlaybackSpeed = selectedItem;
	}

}
