/*
 * Animates a scroll panel opening and closing, one step per update() call, and paints its current
 * shape. update() moves counter through the states and sets the canvas's dirty flags so the
 * affected regions redraw. paint() records the clip area, recomputes visibleItems from the height
 * and stacks strips of images[3] described by rows of scrollMetrics. Growing only starts once
 * paint() has set visibleItems to a nonzero value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * expand() runs EXPAND, then GROW, which grows the scroll, then HOLD. retract() runs RETRACT, then
 * COLLAPSE, then WAIT. isIdle() tests WAIT.
 */
public class ScrollAnimator {
  protected int clipX;
  protected int clipY;
  protected int clipWidth;
  protected int clipHeight;
  protected PahTumCanvas game;
  protected final byte STATE_GROW = 0;
  protected final byte STATE_RETRACT = 1;
  protected final byte STATE_HOLD = 2;
  protected final byte STATE_WAIT = 3;
  protected final byte STATE_EXPAND = 4;
  protected final byte STATE_COLLAPSE = 5;
  protected byte state = 0;
  protected boolean active = false;
  /**
   * In EXPAND and COLLAPSE it is the scrollMetrics offset of the single strip drawn (0, 4, 8, 12);
   * otherwise it counts the middle strips.
   */
  protected byte counter;
  protected int visibleItems;

  public ScrollAnimator(PahTumCanvas pahtum) {
    this.game = pahtum;
    this.counter = 0;
    this.active = false;
    this.state = STATE_WAIT;
  }

  public void expand() {
    this.active = true;
    this.state = STATE_EXPAND;
    this.counter = 0;
  }

  public void retract() {
    this.active = true;
    this.state = STATE_RETRACT;
  }

  public void update() {
    if(!isIdle()) {
      // While the scroll shrinks it uncovers the screen beneath, so every region is flagged for
      // redraw on each step.
      if((state == STATE_RETRACT) || (state == STATE_COLLAPSE)) {
        game.enableFlag(game.FLAG_KEYS);
        game.enableFlag(game.FLAG_SCORE);
        game.enableFlag(game.FLAG_PIECES);
        game.enableFlag(game.FLAG_GRID);
        game.enableFlag(game.FLAG_MESSAGE);
        game.enableFlag(game.FLAG_TITLE);
        game.enableFlag(game.FLAG_STATUS);
        game.enableFlag(game.FLAG_EXTRA);
      }
    }

    if(this.active) {
      switch(state) {
        case STATE_GROW:
          if(visibleItems != 0) {
            // speeds up as the scroll grows
            this.counter++;
            // From 1, counter goes 2, 4, 7, 10, 13: one step, then two, then three per update.
            // Once past visibleItems it is clamped to it.
            if(counter >= 3) counter++;
            if(counter >= 5) counter++;
            if(counter > visibleItems) {
              this.state = STATE_HOLD;
              this.counter = (byte)visibleItems;
              game.enableFlag(game.FLAG_FOOTER);
              game.enableFlag(game.FLAG_TEXT);
              game.enableFlag(game.FLAG_MENU);
            }
            else {
              game.enableFlag(game.FLAG_FOOTER);
            }
          }
          break;
        case STATE_RETRACT:
          // Shrinking speeds up the other way: from 12 counter goes 10, 7, 4, 1, then restarts at
          // 12, the largest single-strip offset, for COLLAPSE.
          this.counter--;
          if(counter <= 11) counter--;
          if(counter <= 9) counter--;
          if(counter <= 1) {
            this.counter = 12;
            this.state = STATE_COLLAPSE;
          }
          game.enableFlag(game.FLAG_FOOTER);
          break;
        case STATE_HOLD:
          game.enableFlag(game.FLAG_MENU);
          this.active = false;
          break;
        case STATE_WAIT:
          this.active = false;
          game.enableFlag(game.FLAG_FOOTER);
          break;
        case STATE_EXPAND:
          this.counter = (byte)(this.counter + 4);
          if(this.counter > 12) {
            this.state = STATE_GROW;
            this.counter = 1;
          }
          game.enableFlag(game.FLAG_FOOTER);
          break;
        case STATE_COLLAPSE:
          // COLLAPSE draws offsets 8, 4 and 0 after 12, then settles at 0 in WAIT, the offset
          // EXPAND starts from.
          this.counter = (byte)(this.counter - 4);
          if(this.counter < 0) {
            this.counter = 0;
            this.state = STATE_WAIT;
          }
          game.enableFlag(game.FLAG_FOOTER);
          break;
        default:
          break;
      }
    }
  }

  public boolean isIdle() {
    return state == STATE_WAIT;
  }

  public boolean isFullyOpen() {
    return state == STATE_HOLD;
  }

  // the metrics table holds the source offset at +1 and the height at +3
  private int drawItem(Graphics g, Image img, int xpos, int ypos, int offset) {
    char itemY = GameData.scrollMetrics[offset + 1];
    char itemHeight = GameData.scrollMetrics[offset + 3];
    g.setClip(clipX, ypos, clipWidth, itemHeight);
    // Shifting the image up by the strip's source offset under a clip of its height shows just
    // that strip; the returned y lets the next strip stack below it.
    g.drawImage(img, xpos, ypos - itemY, Graphics.TOP | Graphics.HCENTER);
    g.setClip(clipX, clipY, clipWidth, clipHeight);

    return ypos + itemHeight;
  }

  public void paint(Graphics g, int x, int y, int width, int height) {
    int i = 0;

    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;

    switch(state) {
      case STATE_GROW:
      case STATE_RETRACT:
      case STATE_HOLD:
        // Strips at offsets 16, 20 and 24 are the top, middle and bottom. The room left after top
        // and bottom, divided by the middle height, is how many middle strips fit, e.g. (100 - 10
        // - 10) / 8 = 10.
        visibleItems = height - GameData.scrollMetrics[19] - GameData.scrollMetrics[27];
        visibleItems /= GameData.scrollMetrics[23];

        int curX = x + (width >> 1);
        // (counter * middle height) >> 1 centres the middle strips on the area, with the top strip
        // just above them.
        int curY = y + (height >> 1) - GameData.scrollMetrics[19] - (counter * GameData.scrollMetrics[23] >> 1);
        curY = drawItem(g, GameData.images[3], curX, curY, 16);

        for(i = 0; i < counter; i++)
          curY = drawItem(g, GameData.images[3], curX, curY, 20);

        // When fully grown, an extra middle strip fills the gap left by integer division and the
        // bottom strip lands on the area's bottom edge.
        if(curY + GameData.scrollMetrics[27] < y + height && counter == visibleItems) {
          curY = y + height - GameData.scrollMetrics[27] - GameData.scrollMetrics[23];
          curY = drawItem(g, GameData.images[3], curX, curY, 20);
        }

        curY = drawItem(g, GameData.images[3], curX, curY, 24);
        break;
      case STATE_EXPAND:
      case STATE_COLLAPSE:
        curX = x + (width >> 1);
        curY = y + (height >> 1) - (GameData.scrollMetrics[counter + 3] >> 1);
        curY = drawItem(g, GameData.images[3], curX, curY, counter);
        break;
      default:
        break;
    }
  }
}
