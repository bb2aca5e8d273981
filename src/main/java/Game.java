/*
 * Runs the game's MIDlet lifecycle: the first startApp loads icons and settings, builds the
 * canvas, makes it current and starts it, and later startApp calls only resume it. pauseApp stops
 * sounds, and quit stops the canvas through destroyApp before signalling the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {
  protected Display display;
  private PahTumCanvas canvas = null;

  protected void startApp() {
    // A resume after pauseApp goes on with the running canvas, whose music pauseApp stopped.
    if (canvas != null) {
      canvas.showNotify();
      return;
    }
    try {
      GameData.loadIcons();
      GameData.loadSettings();
    } catch (Exception e) {}

    this.canvas = new PahTumCanvas(this);
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
    this.canvas.start();
  }

  protected void pauseApp() {
    if ((canvas != null) && (canvas.started)) {
      GameData.stopSounds();
    }
  }

  protected void destroyApp(boolean cond) throws MIDletStateChangeException {
    if ((cond) && (canvas != null)) {
      canvas.stop();
      // With the canvas cleared, a later startApp builds a fresh one instead of resuming.
      canvas = null;
    }
    System.gc();
  }

  public void quit() {
    try {
      destroyApp(true);
    } catch(Exception e) {
      e.printStackTrace();
    }

    notifyDestroyed();
  }
}
