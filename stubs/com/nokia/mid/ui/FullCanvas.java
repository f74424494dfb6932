package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: on the phone the platform
 * provides it, here it is a plain MIDP 2.0 Canvas switched to full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
