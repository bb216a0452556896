/*
 * A small window that shows a message in a text area with a Close button. Closing it, by the
 * button or by the window's close control, only hides it, so the same instance can be shown again.
 * When it loses focus it asks for focus back. The constructor packs the window but does not make
 * it visible; the caller has to show it.
 */
package com.weltetra.nnvncviewer.gui;

import com.weltetra.nnvncviewer.NNVncViewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

public class MessagePanel extends JFrame implements WindowListener, ActionListener, FocusListener
{

    private static final long serialVersionUID = -7194012807518046896L;
    JTextArea textArea;
    JButton closeButton;
    NNVncViewer viewer;

    public MessagePanel(NNVncViewer viewer, String message)
    {

        this.viewer = viewer;
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        GridBagConstraints c = new GridBagConstraints();

        textArea = new JTextArea( 5, 40 );
        closeButton = new JButton("Close");

        // REMAINDER puts each component on its own row. BOTH with weighty 1.0 lets the text area
        // take all the extra vertical space.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        textArea.setText(message);
        gridbag.setConstraints(textArea, c);
        add(textArea);
        // The constraints object is reused. Resetting fill keeps the button at its natural size,
        // centred, with 5 px above and below.
        c.fill = GridBagConstraints.NONE;
        c.ipady = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(5, 0, 5, 0);
        gridbag.setConstraints(closeButton, c);
        add(closeButton, c);
        closeButton.addActionListener(this);
        setResizable(false);
        pack();
         requestFocusInWindow();
         addWindowListener(this);
         addFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent evt) {

    }

    public void focusLost(FocusEvent evt) {
        // Asking for focus again whenever it is lost keeps the window in front of the user's
        // input; the result is printed.
        boolean requestFocusInWindow = requestFocusInWindow();
        System.out.println("requestFocusInWindow:"+requestFocusInWindow);
     }

    public void windowClosing(WindowEvent evt) {
        // The window is hidden, not disposed, so it keeps its contents.
        setVisible(false);
    }

    @Override
    public void windowActivated(WindowEvent evt) {

    }

    @Override
    public void windowOpened(WindowEvent evt) {

    }

    @Override
    public void windowClosed(WindowEvent evt) {

    }

    @Override
    public void windowIconified(WindowEvent evt) {

    }

    @Override
    public void windowDeiconified(WindowEvent evt) {

    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == closeButton) {
            setVisible(false);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {

    }
}
