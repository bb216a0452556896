/*
 * The base class for a control panel. It keeps the viewer it belongs to and declares the hooks
 * that subclasses implement to turn action events into PlayerAction values and to enable or
 * disable their controls.
 */
package com.weltetra.nnvncviewer.gui;

import com.weltetra.nnvncviewer.NNVncViewer;
import com.weltetra.nnvncviewer.PlayerAction;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

public abstract class AbstractButtonPanel extends JPanel {

	private static final long serialVersionUID = 1355823257285970396L;

	private NNVncViewer viewer;

	public AbstractButtonPanel(NNVncViewer viewer) {
		this.viewer = viewer;
	}

	public NNVncViewer getViewer() {
		return this.viewer;
	}

	public abstract void disableButtonsOnDisconnect();
	public abstract PlayerAction resolveAction(ActionEvent evt);

	public abstract void disableButtonPanel();
	public abstract void enableButtonPanel();

}
