/*
 * Plays Classic games on the emulated MIDlet through its keys and checks the board and canvas
 * fields the game keeps. classic() walks the menus, and count, firstFree and score read the game's
 * board grid and scores through Emulator, with cell codes 0 white, 1 black, 2 blocked and 3 free.
 * Each test starts its own Emulator and its own game, so tests share no state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicGameTest {
  /**
   * DOWN moves a menu cursor, RIGHT_SOFT opens the in-game menu and FIVE is the code of the '5'
   * key, which selects or places.
   */
  static final int DOWN = -2, RIGHT_SOFT = -7, FIVE = 53;

  /** New game, Classic, then the item of the given index (Novice 0 .. Master 2, Play 3). */
  static Emulator classic(int... items) throws Exception {
    Emulator emulator = new Emulator();
    emulator.toMainMenu();
    emulator.choose(0);
    emulator.choose(0);
    // With no items the game stops on the page that lists the levels.
    for (int item : items) {
      emulator.choose(item);
    }
    return emulator;
  }

  /**
   * Counts over all 49 cells; count(emulator, 3) is the number of free cells.
   */
  static int count(Emulator emulator, int value) throws Exception {
    int n = 0;
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 7; y++) {
        n += emulator.cell(x, y) == value ? 1 : 0;
      }
    }
    return n;
  }

  /**
   * Scans column by column, so it returns the lowest free y in the leftmost column that has one,
   * or null on a full board.
   */
  static int[] firstFree(Emulator emulator) throws Exception {
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 7; y++) {
        if (emulator.cell(x, y) == 3) {
          return new int[] { x, y };
        }
      }
    }
    return null;
  }

  static int score(Emulator emulator, String side) throws Exception {
    return ((Number) emulator.get(side)).intValue();
  }

  @Test
  public void aGameAgainstTheMasterPlaysToAFullBoardAndItsResult() throws Exception {
    Emulator emulator = classic(2);
    // The game page (state 1) opens at once, with the chooser at the Master's strength 3.
    assertEquals(1, emulator.state());
    assertEquals(3, ((Number) emulator.get("chooser.strength")).intValue());
    int blocks = count(emulator, 2);
    assertTrue(blocks == 1 || blocks == 3 || blocks == 5);
    assertEquals("the player opens with black", 0, count(emulator, 1) + count(emulator, 0));

    // playOn fills free cells in column order while the game stays in state 1; the computer
    // answers between the placements.
    emulator.playOn(1);
    // State 6 is the result page.
    Emulator.waitFor("the result", () -> emulator.state() == 6);
    assertEquals("the board is full", 0, count(emulator, 3));
    // With 1, 3 or 5 blocks the free cells are even, e.g. 49 - 3 = 46, so 23 black and 23 white
    // stones fill the board.
    assertEquals("the computer answered each stone", count(emulator, 1), count(emulator, 0));
    int player = score(emulator, "playerScore");
    int computer = score(emulator, "opponentScore");
    String expected = player > computer ? "You win!" : player < computer ? "You lose!" : "It's a draw.";
    assertEquals(expected, emulator.get("message"));
    assertEquals("the Master's face, playing white", 5, emulator.get("face"));

    emulator.menu(FIVE); // Continue
    Emulator.waitFor("the next page", () -> emulator.state() != 6);
    // A win leads to state 3, where the name is entered; a loss or draw returns to the main menu
    // (state 2).
    assertEquals(player > computer ? 3 : 2, emulator.state());
  }

  @Test
  public void withWhiteTheComputerOpens() throws Exception {
    // Items 3 and then 0 leave the player with white, as the next assertion checks.
    Emulator emulator = classic(3, 0);
    assertEquals(0, ((Number) emulator.get("board.playerColor")).intValue());
    // The computer, with black, has already placed its first stone when the page opens.
    assertEquals("black's first stone", 1, count(emulator, 1));
    assertEquals(0, count(emulator, 0));
    assertEquals("the Novice's face, playing black", 2, emulator.get("face"));
  }

  @Test
  public void takenAndBlockedCellsAreRefused() throws Exception {
    Emulator emulator = classic(1);
    int[] at = firstFree(emulator);
    emulator.place(at[0], at[1]);
    assertEquals(1, emulator.cell(at[0], at[1]));
    int stones = count(emulator, 0) + count(emulator, 1);
    // A second press on the same cell must add no stone for either side.
    emulator.place(at[0], at[1]);
    assertEquals(stones, count(emulator, 0) + count(emulator, 1));
    // Every blocked cell is tried and stays blocked, with the stone count unchanged.
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 7; y++) {
        if (emulator.cell(x, y) == 2) {
          emulator.place(x, y);
          assertEquals(2, emulator.cell(x, y));
        }
      }
    }
    assertEquals(stones, count(emulator, 0) + count(emulator, 1));
  }

  @Test
  public void inGameMenuResumesUndoesRedoesAndLeaves() throws Exception {
    Emulator emulator = classic(0);
    int[] at = firstFree(emulator);
    emulator.place(at[0], at[1]);
    byte[][] before = ((byte[][]) emulator.get("board.grid")).clone();
    // The first entry of the selection is the computer's reply, which the next assertion shows is
    // white.
    int[][] last = (int[][]) emulator.get("board.selection");
    int wx = last[0][0], wy = last[0][1];
    assertEquals(0, emulator.cell(wx, wy));

    emulator.key(RIGHT_SOFT);
    assertEquals(2, emulator.state());
    assertSame(emulator.get("menuController.optionItems"), emulator.get("menuController.currentItems"));
    emulator.menu(FIVE); // Resume
    assertEquals(1, emulator.state());

    // The '*' key opens the same in-game menu; DOWN moves to slot 1, which holds Undo.
    emulator.key(42); // '*'
    emulator.menu(DOWN);
    emulator.menu(FIVE); // Undo
    // One Undo takes back both the player's stone and the computer's answer.
    assertEquals(3, emulator.cell(at[0], at[1]));
    assertEquals(3, emulator.cell(wx, wy));
    // After an Undo, slot 1 of the option items shows Redo, and after a Redo it shows Undo again.
    assertEquals("Redo", label(emulator, 1));
    emulator.menu(FIVE); // Redo
    assertEquals(1, emulator.cell(at[0], at[1]));
    assertEquals(0, emulator.cell(wx, wy));
    assertEquals("Undo", label(emulator, 1));
    for (int x = 0; x < 7; x++) {
      assertEquals(new String(before[x]), new String((byte[]) ((byte[][]) emulator.get("board.grid"))[x]));
    }

    // Two more DOWN presses reach the Main menu item.
    emulator.menu(DOWN);
    emulator.menu(DOWN);
    emulator.menu(FIVE); // Main menu
    assertEquals(2, emulator.state());
    assertSame(emulator.get("menuController.mainItems"), emulator.get("menuController.currentItems"));
    assertEquals("the board is cleared", 0, count(emulator, 1));
  }

  @Test
  public void tenSecondsWithoutAKeyOpenTheMenu() throws Exception {
    Emulator emulator = classic(0);
    int[] at = firstFree(emulator);
    emulator.place(at[0], at[1]);
    assertEquals(1, emulator.state());
    // Setting the last input 10001 ms back puts it just over the ten seconds the game waits.
    Emulator.write(emulator.canvas(), "lastInputTime", System.currentTimeMillis() - 10001);
    Emulator.waitFor("the in-game menu", () -> emulator.state() == 2);
    assertSame(emulator.get("menuController.optionItems"), emulator.get("menuController.currentItems"));
    // The stone stays, so the idle menu opens without undoing anything.
    assertNotEquals(3, emulator.cell(at[0], at[1]));
  }

  static String label(Emulator emulator, int slot) throws Exception {
    // The labels are read through the game's class loader, where the option items hold indices
    // into menuLabels.
    String[] labels = (String[]) emulator.data("GameData", "menuLabels");
    return labels[((byte[]) emulator.get("menuController.optionItems"))[slot]];
  }
}
