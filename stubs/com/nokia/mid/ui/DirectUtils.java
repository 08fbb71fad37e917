// Stand-in for the handset's Nokia UI API, which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Ignores aGraphics and returns an object that cannot draw, unlike Nokia's, which draws on
     * that Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics aGraphics) {
        return new DirectGraphics() {
        };
    }
}
