package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's full-screen canvas (Nokia UI API), which no registry serves. It asks
 * the host for the whole screen, so the host hands the two soft keys to keyPressed as key codes
 * (-6 left, -7 right) instead of to commands.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
