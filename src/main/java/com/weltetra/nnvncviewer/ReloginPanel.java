/*
 * A panel shown after a session ends, holding a single button whose role depends on where the
 * viewer runs. In a separate frame it offers to close the window; otherwise it offers to reload
 * the applet page and log in again.
 */
package com.weltetra.nnvncviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shown after a session ends, offering to close a separate viewer window or to log in again.
 */
class ReloginPanel extends JPanel implements ActionListener
{

    private static final long serialVersionUID = -9040625379332628764L;
    JButton reloginButton;
    JButton closeButton;
    NNVncViewer viewer;

    public ReloginPanel(NNVncViewer v)
    {
        super();
        viewer = v;
        if (viewer.isInSeparateFrame()) {
            closeButton = new JButton("Close window");
            add(closeButton);
                closeButton.addActionListener(this);
        } else {
            reloginButton = new JButton("Login again");
            add(reloginButton);
            reloginButton.addActionListener(this);
        }

    }

    public synchronized void actionPerformed(ActionEvent evt) {
        // This check does not look at the event source: whenever the viewer is in a separate
        // frame, any event disposes the frame and then calls suicide on the viewer.
        if (viewer.isInSeparateFrame()) {
            viewer.getVncFrame().dispose();
            viewer.suicide();
        }
        if (evt.getSource() == reloginButton) {
            // Showing the document base again reloads the page that hosts the applet, which starts
            // a fresh login.
            viewer.getAppletContext().showDocument(viewer.getDocumentBase());
        }
    }
}
