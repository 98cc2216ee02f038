// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that runs in
// full-screen mode, for running the game in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this one does not.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
