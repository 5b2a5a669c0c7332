// Stand-in for the Nokia UI API, which no registry serves: only what Sprite calls, drawing
// through MIDP's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
