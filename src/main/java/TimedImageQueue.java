/*
 * Shows a queue of images one at a time, each centred over a background colour for its own delay.
 * enqueue stores each entry as four consecutive Vector elements. advance(), polled repeatedly
 * after start(), pops the next entry once the delay has passed or a skip was accepted, and returns
 * false once the queue runs out. paint() redraws only when FLAG_INIT is dirty, which start() and
 * each new entry set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimedImageQueue {
  private boolean skipRequested = false;
  private boolean running = false;
  private PahTumCanvas game;
  private Vector queue = null;
  protected long startTime = 0L;
  public volatile int frameCount = 0;
  private Image currentImage = null;
  private int color = 0xffffff;
  /**
   * Starts at 0, so the first advance after start shows the first entry at once.
   */
  private int delay = 0;
  private boolean skippable = false;

  public TimedImageQueue(PahTumCanvas pahtum) {
    this.queue = new Vector();
    game = pahtum;
  }

  public void start() {
    game.enableFlag(game.FLAG_INIT);
    startTime = System.currentTimeMillis();
    running = true;
  }

  public void stop() {
    running = false;
    queue.removeAllElements();
    // With the queue gone, enqueue and advance must not be called again after stop.
    queue = null;
    currentImage = null;

    System.gc();
  }

  public void enqueue(Image img, int color, int delay) {
    enqueue(img, color, delay, false);
  }

  // each entry takes four slots: image, background color, delay, skippable
  public void enqueue(Image img, int color, int delay, boolean skip) {
    queue.addElement(img);
    queue.addElement(new Integer(color));
    queue.addElement(new Integer(delay));
    queue.addElement(new Boolean(skip));
  }

  public boolean advance() {
    if(running && ((System.currentTimeMillis() - startTime >= delay) || (skipRequested))) {
      skipRequested = false;
      // With the queue empty running stays false, so this and every later call return false until
      // start runs again.
      running = false;

      if(!queue.isEmpty()) {
        currentImage = (Image)queue.firstElement();
        queue.removeElement(currentImage);

        Object obj = queue.firstElement();
        color = ((Integer)obj).intValue();
        queue.removeElement(obj);

        obj = queue.firstElement();
        delay = ((Integer)obj).intValue();
        queue.removeElement(obj);

        obj = queue.firstElement();
        skippable = ((Boolean)obj).booleanValue();
        queue.removeElement(obj);

        running = true;
        game.enableFlag(game.FLAG_INIT);
      }
      System.gc();

      startTime = System.currentTimeMillis();
    }

    return running;
  }

  public void requestSkip(int keyCode) {
    // The key code is ignored; only a running entry enqueued as skippable can be cut short.
    skipRequested = running && skippable;
  }

  public void paint(Graphics g, int x, int y, int width, int height) {
    if(!game.dirtyFlags[game.FLAG_INIT]) return;
    game.clearFlag(game.FLAG_INIT);

    if(running) {
      g.setColor(color);
      g.fillRect(x, y, width, height);

      if(currentImage != null) {
        // The image is centered in the filled area.
        g.drawImage(currentImage, x + (width >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
        frameCount++;
      }
    }
  }
}
