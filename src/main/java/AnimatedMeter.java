/*
 * Animates a vertical meter built from slices of one sprite image. start() expands a header piece,
 * then the body grows until it fills the height measured by draw(), and beginShrink() runs the
 * reverse back to idle. update() steps the counter tX each frame and draw() renders from it;
 * draw() also sets h2, the row limit that rising waits on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedMeter {
  protected int X, Y, W, H;
  protected final byte STATE_RISING = 0;
  protected final byte STATE_FALLING = 1;
  protected final byte STATE_DONE = 2;
  protected final byte STATE_IDLE = 3;
  protected final byte STATE_EXPANDING = 4;
  protected final byte STATE_SHRINKING = 5;

  protected byte state = STATE_RISING;
  protected boolean active = false;

  protected byte tX;
  protected int h2;

  public AnimatedMeter() {
    active = false;
    state = STATE_IDLE;
  }

  public void start() {
    active = true;
    state = STATE_EXPANDING;
    tX = 0;
  }

  public void beginShrink() {
    active = true;
    state = STATE_FALLING;
  }

  public void update() {
    if (active) {
      switch (state) {
        case STATE_RISING:
          if (h2 != 0) {
            tX++;
            if (tX > 2) {
              tX++;
            }
            if (tX > 4) {
              tX++;
            }
            // Clamping tX to h2 makes the tX == h2 test in draw() true once the meter is full.
            if (tX > h2) {
              state = STATE_DONE;
              tX = (byte) h2;
            }

          }
          break;

        case STATE_FALLING:
          tX--;
          if (tX <= 11) {
            tX--;
          }
          if (tX <= 9) {
            tX--;
          }
          // Falling ends at 12 so shrinking runs 12, 8, 4, 0, then clamps to 0 and goes idle.
          if (tX <= 1) {
            tX = 12;
            state = STATE_SHRINKING;
          }
          break;

        case STATE_DONE:
          active = false;
          break;
        case STATE_IDLE:
          active = false;
          break;
        case STATE_EXPANDING:
          // Runs 0, 4, 8, 12; these are table offsets read by drawBlock, in the same stride as the
          // 16, 20 and 24 slices.
          tX += 4;
          if (tX > 12) {
            state = STATE_RISING;
            tX = 1;
          }
          break;
        case STATE_SHRINKING:
          tX -=4;
          if (tX < 0) {
            tX = 0;
            state = STATE_IDLE;
          }
          break;
      }
    }
  }

  public boolean isIdle() {
    return state == STATE_IDLE;
  }

  public boolean isDone() {
    return state == STATE_DONE;
  }

  /**
   * Reads the slice offset at i+1 and height at i+3, clips to that strip, restores the meter clip,
   * and returns the y below it.
   */
  private int drawBlock(Graphics g, Image img, int x, int y, int i) {
    int offY = GameResources.emptyChars[i + 1];
    int blockH = GameResources.emptyChars[i + 3];
    g.setClip(X, y, W, blockH);
    g.drawImage(img, x, y - offY, Graphics.TOP | Graphics.HCENTER);
    g.setClip(X, Y, W, H);
    y += blockH;
    return y;
  }

  public void draw(Graphics g, int x, int y, int w, int h) {
    X = x;
    Y = y;
    W = w;
    H = h;
    int h1 = 0;
    int h0 = 0;

    switch (state) {
      case STATE_RISING:
      case STATE_FALLING:
      case STATE_DONE:
        Image img = GameResources.images[3];
        //draw container
        h2 = h - GameResources.emptyChars[19] - GameResources.emptyChars[27];
        // h2 is how many body rows fit between the header and footer heights.
        h2 /= GameResources.emptyChars[23];

        int cx = x + (w >> 1);
        int cy = y + (h >> 1) - GameResources.emptyChars[19] -
            ((tX) * GameResources.emptyChars[23] >> 1);
        cy = drawBlock(g, img, cx,cy, 16);
        for (int i = 0; i < tX; i++) {
          cy = drawBlock(g, img, cx,cy, 20);
        }
        // When full, one more body row sits flush above the footer to cover the remainder left by
        // the division.
        if(cy + GameResources.emptyChars[27] < y + h && tX == h2){
          cy = y+h-GameResources.emptyChars[27]-GameResources.emptyChars[23];
          cy = drawBlock(g, img, cx,cy, 20);
        }
        cy = drawBlock(g, img, cx,cy, 24);

        break;
      case STATE_EXPANDING:
      case STATE_SHRINKING:
        cx = x + (w >> 1);
        cy = y + (h >> 1) - (GameResources.emptyChars[tX + 3] >> 1);
        drawBlock(g, GameResources.images[3],
                  cx,cy, tX);
        break;
      default:
        break;
    }

  }
}
