/*
 * Checks the board rules (run scoring, blocked cells, block spawning and the computer's forced
 * move) on Board objects the test builds itself, and one effect on the running game. board() fills
 * a 7x7 grid from row strings, scoreForValue totals the runs of one colour, and RUN_SCORES gives
 * the expected score by run length. The block-effect test writes the emulated game's board fields
 * on its event thread, then waits for the game to leave the effect state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules the games rest on, on a board of the game's own classes. */
public class BoardTest {
  /**
   * RUN_SCORES[k] is the score of one straight run of k equal stones; lengths 0 to 2 score
   * nothing, so a run of 4 is worth 10.
   */
  static final int[] RUN_SCORES = { 0, 0, 0, 3, 10, 25, 56, 119 };

  /** Rows from the top: b black (1), w white (0), x blocked (2), anything else free (3). */
  static Board board(String... rows) {
    // The first colour argument is the player's (black, 1) and the second the opponent's (white,
    // 0), as copyBoard passes them.
    Board board = new Board(null, (byte) 1, (byte) 0);
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 7; x++) {
        // Short rows and missing rows read as '.', so board() with no arguments gives 49 free
        // cells.
        char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
        // The grid is indexed [x][y], so the characters of a row string run along x.
        board.grid[x][y] = (byte) (c == 'b' ? 1 : c == 'w' ? 0 : c == 'x' ? 2 : 3);
      }
    }
    return board;
  }

  static String repeat(char c, int n) {
    // new char[n] holds n '\0' characters, each replaced by c; repeat('b', 3) gives "bbb".
    return new String(new char[n]).replace('\0', c);
  }

  @Test
  public void runsOfThreeToSevenScoreInRowsAndColumns() {
    for (int k = 1; k <= 7; k++) {
      // k black stones along row 1 from x 0; for k = 5 the expected score is RUN_SCORES[5] = 25.
      assertEquals("row of " + k, RUN_SCORES[k], board(".", repeat('b', k)).scoreForValue((byte) 1));
      String[] column = new String[7];
      for (int y = 0; y < 7; y++) {
        // "..w" puts white at x 2 in the first k rows, a vertical run of k.
        column[y] = y < k ? "..w" : "";
      }
      assertEquals("column of " + k, RUN_SCORES[k], board(column).scoreForValue((byte) 0));
    }
    assertEquals("a row and a column add up", 3 + 10,
        board("bbb", "b", "b", "b").scoreForValue((byte) 1));
    assertEquals("diagonals do not score", 0,
        board("b", ".b", "..b", "...b").scoreForValue((byte) 1));
    assertEquals("the other colour breaks a run", 0, board("bbwbb").scoreForValue((byte) 1));
  }

  @Test
  public void aBlockedCellBreaksARun() {
    // The block at x 3 splits seven black cells into two runs of three, 3 + 3 = 6.
    assertEquals(3 + 3, board("bbbxbbb").scoreForValue((byte) 1));
    // The only non-stone cell is the block, and a blocked cell does not count as free.
    assertFalse(board("bbbxbbb", "wwwwwww", "bbbbbbb", "wwwwwww", "bbbbbbb", "wwwwwww", "bbbbbbb")
        .hasFreeCells());
  }

  /** Effect 5 on the game's own board, when the draw picks the first stone and column 0 holds none. */
  @Test
  public void theBlockEffectTurnsAStoneIntoABlock() throws Exception {
    Emulator emulator = ClassicGameTest.classic(0);
    Object board = emulator.get("board");
    emulator.serially(() -> {
      try {
        byte[][] grid = (byte[][]) Emulator.read(board, "grid");
        for (byte[] column : grid) {
          // One black stone at (3,3) on an otherwise free grid is the only stone the effect can
          // pick.
          Arrays.fill(column, (byte) 3);
        }
        grid[3][3] = 1;
        Emulator.write(board, "blockCount", 0);
        // The counts are written to match the grid: no blocks yet and 49 - 1 = 48 free cells.
        Emulator.write(board, "freeCount", 48);
        Emulator.write(board, "timer", (byte) 40);
        // The four fields are set in one serial call, so no tick of the game sees a partly written
        // board.
        Emulator.write(board, "state", (byte) 5);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Emulator.waitFor("the effect to end", () -> ((Number) emulator.get("board.state")).intValue() == 3);
    assertEquals("the stone is blocked", 2, emulator.cell(3, 3));
    assertEquals(1, ClassicGameTest.count(emulator, 2));
    assertEquals(48, ClassicGameTest.count(emulator, 3));
  }

  @Test
  public void blocksAreOneThreeOrFiveFreeCells() {
    for (int i = 0; i < 50; i++) {
      Board board = board();
      // Fifty fresh boards; each draw must block 1, 3 or 5 cells and blockCount must equal the
      // cells actually set to 2.
      board.spawnBlocks();
      int blocked = 0;
      for (int x = 0; x < 7; x++) {
        for (int y = 0; y < 7; y++) {
          blocked += board.grid[x][y] == 2 ? 1 : 0;
        }
      }
      assertTrue(blocked == 1 || blocked == 3 || blocked == 5);
      assertEquals(board.blockCount, blocked);
    }
  }

  @Test
  public void theComputerTakesTheOnlyFreeCell() {
    for (byte strength = 1; strength <= 3; strength++) {
      // The only '.' is in row 3 at x 3, and (3,2) is blocked, so (3,3) is the one legal cell.
      Board board = board("bwbwbwb", "wbwbwbw", "bwbxbwb", "wbw.wbw", "bwbwbwb", "wbwbwbw", "bwbwbwb");
      AiMoveChooser chooser = new AiMoveChooser();
      chooser.setStrength(strength);
      // chooseMove returns {x, y}; every strength from 1 to 3 must take that cell for white.
      assertArrayEquals(new byte[] { 3, 3 }, chooser.chooseMove(board, (byte) 0));
    }
  }
}
