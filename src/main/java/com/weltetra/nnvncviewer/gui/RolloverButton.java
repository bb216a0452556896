package com.weltetra.nnvncviewer.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Flat icon button that shows its border only while the mouse is over it; it can carry a named
 * icon state.
 */
public class RolloverButton extends JButton {

	private static final long serialVersionUID = 4470523140582212254L;

	private String iconState;

	public RolloverButton(Icon icon) {
		this(icon, null);
	}

	/**
	 * With no icon state given, getIconState returns null.
	 */
	public RolloverButton(Icon icon, String iconState) {
		super(icon);
		this.iconState = iconState;
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setRolloverEnabled(true);
		// The border follows the rollover flag on every change to the model, so it shows only
		// while the pointer is over the button.
		getModel().addChangeListener(evt -> setBorderPainted(getModel().isRollover()));
	}

	/**
	 * The one-argument setIcon leaves the old state name in place, so this is the way to keep the
	 * two together.
	 */
	public void setIcon(Icon icon, String iconState) {
		setIcon(icon);
		this.iconState = iconState;
	}

	public String getIconState() {
		return iconState;
	}
}
