// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls, done through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Draws images mirrored or turned.
 */
public interface DirectGraphics {

    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** Turns the image 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;

    /**
     * Draws the whole image at (x, y) with the given anchor, after the manipulation (0,
     * FLIP_HORIZONTAL or ROTATE_90).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
