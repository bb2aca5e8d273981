/*
 * Checks the high-score tables kept in GameData: a won game leads to name entry, the typed entry
 * is stored and still there after a restart, the page steps through five tables, the letter being
 * typed is framed, and findInsertIndex ranks entries. Entries are strings of a name, '-', a colour
 * digit, '=' and a margin, and "-0=" marks an empty slot. aWin plays a two-player game through the
 * keys with a simple greedy rule for each side until one ends without a draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HighscoreTest {
  /**
   * Two-player games until one is won, which black mostly does: black takes the first cell that
   * scores most, white the last that scores least.
   */
  static void aWin(Emulator emulator) throws Exception {
    // At most five games; each draw returns to the main menu and the next game begins.
    for (int game = 0; game < 5; game++) {
      emulator.choose(0);
      // The two-player game runs in state 8, and the loop ends there or when the board is full.
      emulator.choose(2); // 2 player
      byte colour = 1;
      while (emulator.state() == 8 && ClassicGameTest.firstFree(emulator) != null) {
        Board board = emulator.copyBoard();
        int bestX = -1, bestY = -1, best = 0;
        for (int i = 0; i < 49; i++) {
          // i walks the 49 cells: black from (0,0) down each column, white from (6,6) backwards;
          // for i = 8 black looks at (1,1) and white at (5,5).
          int x = colour == 1 ? i / 7 : 6 - i / 7, y = colour == 1 ? i % 7 : 6 - i % 7;
          // White's gain is negated, so keeping the largest gain gives black the highest score and
          // white the lowest.
          int gain = board.grid[x][y] == 3 ? board.scoreWith(x, y, colour) * (colour == 1 ? 1 : -1) : 0;
          // The first free cell is always taken as a start, and only a strictly larger gain
          // replaces it, so ties keep the earlier cell.
          if (board.grid[x][y] == 3 && (bestX < 0 || gain > best)) {
            bestX = x;
            bestY = y;
            best = gain;
          }
        }
        emulator.place(bestX, bestY);
        // Each place puts one stone, so the local colour alternates in step with the game.
        colour = (byte) (1 - colour);
      }
      Emulator.waitFor("the result", () -> emulator.state() == 6);
      if (!"It's a draw.".equals(emulator.get("message"))) {
        return;
      }
      emulator.menu(53); // Continue, to the main menu
    }
    throw new AssertionError("five draws");
  }

  @Test
  public void aWonGamesScoreIsSavedUnderTheTypedNameAndHoldsOverARestart() throws Exception {
    Emulator emulator = new Emulator();
    emulator.toMainMenu();
    aWin(emulator);
    int black = ((Number) emulator.get("playerScore")).intValue();
    int white = ((Number) emulator.get("opponentScore")).intValue();
    // The expected entry is built before the name is typed: colour digit 1 when black won, then
    // the absolute margin, e.g. 30 to 24 gives "-1=6".
    String entry = "abAA-" + (black > white ? 1 : 0) + "=" + Math.abs(black - white);
    emulator.menu(53); // Continue
    assertEquals(3, emulator.state());
    assertTrue((Boolean) emulator.get("highscores.editing"));
    // Row 0 is the first place in the table being edited.
    assertEquals("first place", 0, ((Number) emulator.get("highscores.editRow")).intValue());

    emulator.key(-1); // up: B
    emulator.key(-4); // right
    emulator.key(35); // '#': lower case
    emulator.key(-1); // up: b
    emulator.key(-4);
    emulator.key(-4);
    emulator.key(-4); // right wraps to the first letter
    emulator.key(-2); // down: a, the case holds
    emulator.key(53); // save
    Vector<?>[] tables = (Vector<?>[]) emulator.data("GameData", "highscoreTables");
    assertEquals(entry, tables[3].elementAt(0));
    // A table keeps seven entries, so the new one pushes out an empty slot.
    assertEquals(7, tables[3].size());
    assertSame(emulator.get("menuController.highscoreItems"), emulator.get("menuController.currentItems"));

    // start() makes a new MIDlet on the same in-memory record stores, so the tables are loaded
    // from storage again.
    emulator.start();
    tables = (Vector<?>[]) emulator.data("GameData", "highscoreTables");
    assertEquals(entry, tables[3].elementAt(0));
    assertEquals("-0=", tables[3].elementAt(1));
  }

  @Test
  public void theHighscorePageStepsThroughTheFiveTablesAndBack() throws Exception {
    Emulator emulator = new Emulator();
    emulator.toMainMenu();
    emulator.choose(1);
    assertEquals(3, emulator.state());
    assertEquals(0, ((Number) emulator.get("highscores.tableIndex")).intValue());
    // RIGHT moves table 0 to 1 and Next to 2; three LEFT presses then go 2, 1, 0 and wrap to 4.
    emulator.menu(-4);
    emulator.menu(53); // Next
    assertEquals(2, ((Number) emulator.get("highscores.tableIndex")).intValue());
    emulator.menu(-3);
    emulator.menu(-3);
    emulator.menu(-3);
    assertEquals(4, ((Number) emulator.get("highscores.tableIndex")).intValue());
    // DOWN moves to the Back item.
    emulator.menu(-2);
    emulator.menu(53); // Back
    Emulator.waitFor("the main menu", () -> emulator.state() == 2);
  }

  /** The letter being typed is drawn blank in a white frame, which lies around its cell. */
  @Test
  public void theLetterBeingTypedIsFramed() throws Exception {
    new Emulator(); // the device that images are made on
    BitmapFont font = new BitmapFont();
    // A blank glyph image, so the only white drawn is the frame.
    font.setImage(Image.createImage(192, 24), 6, 8, 32);
    Image name = Image.createImage(40, 12);
    Graphics g = name.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 40, 12);
    font.drawText(g, "AAAA", 0, 0, 40, 10, 1);
    int[] top = new int[1];
    // Pixel (8,1) lies one row above the second cell, which starts at x 6, y 2, and within its
    // width.
    name.getRGB(top, 0, 1, 8, 1, 1, 1); // above the second letter's cell, which starts at 6, 2
    // Only the colour bits are compared, since getRGB also returns alpha.
    assertEquals(0xffffff, top[0] & 0xffffff);
  }

  static Vector<String> table(String... entries) {
    Vector<String> table = new Vector<String>();
    for (String entry : entries) {
      table.addElement(entry);
    }
    return table;
  }

  @Test
  public void entriesRankByMarginThenColourAndAFullTableRefusesALowerOne() {
    // The test's own GameData, not the emulator's: three entries ahead of four empty slots.
    GameData.highscoreTables[0] = table("AAAA-1=30", "BBBB-0=20", "CCCC-1=20", "-0=", "-0=", "-0=", "-0=");
    // 31 beats the top margin of 30, so the entry goes first.
    assertEquals("a higher margin goes first", 0, GameData.findInsertIndex((byte) 0, 31, (byte) 1));
    // At margin 20 white (0) goes after BBBB, also white, and before CCCC, which is black.
    assertEquals("white before black at an equal margin", 2, GameData.findInsertIndex((byte) 0, 20, (byte) 0));
    // Black at 20 goes after CCCC, into the first empty slot.
    assertEquals(3, GameData.findInsertIndex((byte) 0, 20, (byte) 1));
    GameData.highscoreTables[0] = table("A-0=9", "B-0=8", "C-0=7", "D-0=6", "E-0=5", "F-0=4", "G-0=3");
    // All seven slots hold a margin and 2 is below the last one, 3, so there is no place.
    assertEquals("a full table refuses a lower margin", -1, GameData.findInsertIndex((byte) 0, 2, (byte) 0));
    // Margin 4 ties with F and goes after it, into the last slot.
    assertEquals(6, GameData.findInsertIndex((byte) 0, 4, (byte) 0));
  }
}
