/*
 * Loads icons and images from the "/icons/" folder on the classpath. Both loaders go through
 * resolveIconURL, which looks the name up relative to PlayerButtonPanel's class.
 */
package com.weltetra.nnvncviewer;

import com.weltetra.nnvncviewer.gui.PlayerButtonPanel;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MiscUtilities {

	private static String iconPath = "/icons/";

	protected final static Log logger = LogFactory
			.getLog(MiscUtilities.class);

	public static Icon loadIcon(String iconName) {

		return new ImageIcon(resolveIconURL(iconName));

	}

	public static Image loadImage(String iconName) {

		return new ImageIcon(resolveIconURL(iconName)).getImage();
	}

	public static URL resolveIconURL(String iconName) {

		// A null name returns a null URL at once instead of building the path "/icons/null".
		if (iconName == null)
			return null;

		URL url = null;

		try {
			// The leading slash makes the path absolute on the classpath, so the package of the
			// lookup class does not change where the resource is found.
			url = PlayerButtonPanel.class.getResource(iconPath + iconName);
		}
		catch (Exception e) {
			logger.error("icon not found:" + iconName);
		}

		return url;
	}

}
