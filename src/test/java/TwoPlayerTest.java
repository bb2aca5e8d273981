/*
 * Plays a whole two-player game through the emulator, placing on free cells in turn and checking
 * that the colours alternate from black. It then checks the result screen's scores and message
 * against the board's own scoring, and that continuing leads to name entry in table 3, except on a
 * draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TwoPlayerTest {
  @Test
  public void coloursAlternateAndTheResultNamesTheSideWithMorePoints() throws Exception {
    Emulator emulator = new Emulator();
    emulator.toMainMenu();
    emulator.choose(0);
    emulator.choose(2); // 2 player
    assertEquals(8, emulator.state());
    int expected = 1; // black opens
    // The loop ends once the state leaves 8 or no free cell remains.
    for (int[] at; emulator.state() == 8 && (at = ClassicGameTest.firstFree(emulator)) != null; ) {
      emulator.place(at[0], at[1]);
      assertEquals(expected, emulator.cell(at[0], at[1]));
      // 1 - expected swaps 1 and 0 after each move.
      expected = 1 - expected;
    }
    Emulator.waitFor("the result", () -> emulator.state() == 6);
    assertEquals(0, ClassicGameTest.count(emulator, 3));

    Board board = emulator.copyBoard();
    int black = board.scoreForValue((byte) 1);
    int white = board.scoreForValue((byte) 0);
    assertEquals(black, ((Number) emulator.get("playerScore")).intValue());
    assertEquals(white, ((Number) emulator.get("opponentScore")).intValue());
    assertEquals(black > white ? "Black wins!" : black < white ? "White wins!" : "It's a draw.",
        emulator.get("message"));

    emulator.menu(53); // Continue
    Emulator.waitFor("the next page", () -> emulator.state() != 6);
    // A draw has no winner, so name entry is not expected.
    if (black != white) {
      assertEquals("name entry", 3, emulator.state());
      assertEquals("in the 2 PLAYER table", 3, ((Number) emulator.get("highscores.tableIndex")).intValue());
    } else {
      assertNotEquals(3, emulator.state());
    }
  }
}
