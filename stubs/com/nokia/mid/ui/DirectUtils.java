// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls, done through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws on g with Graphics.drawRegion.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == FLIP_HORIZONTAL) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == ROTATE_90) {
                    transform = Sprite.TRANS_ROT270;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
