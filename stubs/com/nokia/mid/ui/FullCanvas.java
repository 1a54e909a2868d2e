// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls, done through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
