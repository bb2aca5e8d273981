/*
 * Drives the tournament through the emulated game: the story, the map of lands, the games against
 * the computer, a refused land, lost lands and both endings. tourUntil plays as the player until a
 * condition holds, pressing 5 on each page and placing the Master's move in each game, and ready
 * tells when a page can take its key. decide and mapWith write the session's and canvas's fields
 * on the game's event thread to set up a result or a map. In the session grid a row per land holds
 * 1 at column 4 once the land is won, and column 6 the order in which it was won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
  /** The tournament's state, or -1 once it has ended: the game's tick may end it between reads. */
  static int session(Emulator emulator) throws Exception {
    // The session is read once, so a null test and the state read see the same object.
    Object session = emulator.get("session");
    return session == null ? -1 : ((Number) Emulator.read(session, "state")).intValue();
  }

  static short[][] grid(Emulator emulator) throws Exception {
    return (short[][]) emulator.get("session.grid");
  }

  static int selected(Emulator emulator) throws Exception {
    return ((Number) emulator.get("session.selected")).intValue();
  }

  /** New game, Tournament, then New tournament (0) or Continue tour. (1). */
  static Emulator tournament(Emulator emulator, int item) throws Exception {
    emulator.toMainMenu();
    emulator.choose(0);
    emulator.choose(1);
    emulator.choose(item);
    assertEquals(7, emulator.state());
    return emulator;
  }

  /** A page of the tournament open and waiting for its key, its text drawn (the map has none). */
  static boolean ready(Emulator emulator) throws Exception {
    Object session = emulator.get("session");
    Object scroll = emulator.get("transition");
    return session == null
        || Emulator.isFullyOpen(emulator.get("menuController.menuTransition")) && scroll != null
            && Emulator.isFullyOpen(scroll)
            && (session(emulator) == 1 || !((boolean[]) emulator.get("dirtyFlags"))[14])
            && !(Boolean) Emulator.read(session, "busy");
  }

  /**
   * Goes through the tournament as a player: Next on each page, 5 on the map, and in a game the
   * stone the Master would place.
   */
  static void tourUntil(Emulator emulator, Emulator.Check stop) throws Exception {
    // At most 2000 steps; if the condition still fails, the assertion below reports it.
    for (int step = 0; step < 2000 && !stop.holds(); step++) {
      int state = session(emulator);
      if (state == 6) {
        Board board = emulator.copyBoard();
        // A full board or a running timer means the game is not waiting for a move yet, so the
        // loop sleeps and looks again.
        if (ClassicGameTest.firstFree(emulator) == null
            || ((Number) emulator.get("board.timer")).intValue() != 0) {
          Thread.sleep(5);
          continue;
        }
        AiMoveChooser master = new AiMoveChooser();
        master.setStrength((byte) 3);
        // The move is chosen on a copy of the board for the player's colour at strength 3, so the
        // game's own board is not touched.
        byte[] move = master.chooseMove(board, board.getPlayerColor());
        emulator.place(move[0], move[1]);
      } else if (state == 12) {
        emulator.menu(53); // Resume
      } else {
        // Waits for the page or for the state to change under it; the key is sent only if the
        // state is still the same, so a page that moved on is not skipped.
        Emulator.waitFor("the page", () -> ready(emulator) || session(emulator) != state);
        if (emulator.get("session") != null && session(emulator) == state) {
          emulator.key(53);
        }
      }
    }
    assertTrue("the tournament reached its point", stop.holds());
  }

  @Test
  public void aLandIsWonAndTheSavedTourContinues() throws Exception {
    Emulator emulator = tournament(new Emulator(), 0);
    // State 0 is the story, shown first.
    assertEquals("the story", 0, session(emulator));
    tourUntil(emulator, () -> session(emulator) == 1);
    assertEquals("the first land is chosen", 1, selected(emulator));
    tourUntil(emulator, () -> session(emulator) == 6);
    assertEquals("the land's strength", 1, ((Number) emulator.get("chooser.strength")).intValue());
    tourUntil(emulator, () -> session(emulator) == 1);
    // Column 4 of land 1's row is set to 1 once the land is won.
    assertEquals("land 1 conquered", 1, grid(emulator)[1][4]);
    // Winning land 1 takes the land count from 6 to 5.
    assertEquals(5, ((Number) emulator.get("session.landCount")).intValue());
    assertTrue(((Number) emulator.get("session.turn")).intValue() == 0);

    emulator.start();
    // After the restart, item 1 continues the tour saved in the record stores.
    tournament(emulator, 1);
    assertEquals("the map", 1, session(emulator));
    assertEquals(1, grid(emulator)[1][4]);
    assertEquals(0, grid(emulator)[2][4]);
    assertEquals(5, ((Number) emulator.get("session.landCount")).intValue());
    // The selection starts on land 2, the next land not yet won.
    assertEquals("the next free land", 2, selected(emulator));
  }

  @Test
  public void aLockedLandIsRefused() throws Exception {
    Emulator emulator = tournament(new Emulator(), 0);
    tourUntil(emulator, () -> session(emulator) == 1);
    Emulator.waitFor("the map", () -> ready(emulator));
    // Two RIGHT presses move the selection from land 1 to land 3, which cannot be played yet.
    emulator.key(-4);
    emulator.key(-4);
    assertEquals(3, selected(emulator));
    emulator.key(53);
    // State 3 is the refusal; afterwards the map comes back with land 3 still selected and not
    // won.
    Emulator.waitFor("the refusal", () -> session(emulator) == 3);
    tourUntil(emulator, () -> session(emulator) == 1);
    assertEquals(3, selected(emulator));
    assertEquals(0, grid(emulator)[3][4]);
  }

  /** After a land's game, the games so far counted as two wins or two losses. */
  static void decide(Emulator emulator, boolean won) throws Exception {
    // State 7 follows a land's game.
    tourUntil(emulator, () -> session(emulator) == 7);
    Object canvas = emulator.canvas();
    Object screen = emulator.get("session");
    emulator.serially(() -> {
      try {
        // Points of 4 to 0, turn 2 and a grid value of 10 or -10 for the selected land set up the
        // decided outcome.
        Emulator.write(canvas, "playerPoints", won ? 4 : 0);
        Emulator.write(canvas, "opponentPoints", won ? 0 : 4);
        Emulator.write(screen, "turn", (byte) 2);
        ((short[][]) Emulator.read(screen, "grid"))[((Number) Emulator.read(screen, "selected")).intValue()][0] = (short) (won ? 10 : -10);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  /** New tournament, on the map with the given lands already won, in that order. */
  static Emulator mapWith(int... won) throws Exception {
    Emulator emulator = tournament(new Emulator(), 0);
    tourUntil(emulator, () -> session(emulator) == 1);
    Emulator.waitFor("the map", () -> ready(emulator));
    emulator.serially(() -> {
      try {
        for (int k = 0; k < won.length; k++) {
          // Later wins get lower order numbers; mapWith(1, 2, 4, 3) gives lands 1, 2, 4 and 3 the
          // values 5, 4, 3 and 2.
          grid(emulator)[won[k]][4] = 1;
          grid(emulator)[won[k]][6] = (short) (5 - k);
        }
        // The land count is 6 less the lands won, so one won land gives 5 as in the first test.
        Emulator.write(emulator.get("session"), "landCount", (byte) (6 - won.length));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return emulator;
  }

  @Test
  public void aLostLandGoesToItsNeighbour() throws Exception {
    // With land 1 won, two RIGHT presses select land 3 for a game that is then lost.
    Emulator emulator = mapWith(1);
    emulator.key(-4);
    emulator.key(-4);
    assertEquals(3, selected(emulator));
    decide(emulator, false);
    tourUntil(emulator, () -> session(emulator) == 1);
    assertEquals("land 1 is lost", 0, grid(emulator)[1][4]);
    // Land 3's opponent moves to column 3 of land 1's row once land 1 is lost.
    assertEquals("and takes land 3's opponent", 3, grid(emulator)[1][3]);
    assertEquals(2, grid(emulator)[1][1]);
    assertEquals("the way back leads there", 1, selected(emulator));
    // Losing land 1 takes the land count back from 5 to 6.
    assertEquals(6, ((Number) emulator.get("session.landCount")).intValue());
  }

  @Test
  public void ofTwoNeighboursTheLastWonIsLost() throws Exception {
    // Land 3 has the lowest order value, 2, so it counts as the land won last.
    Emulator emulator = mapWith(1, 2, 4, 3);
    emulator.key(-4);
    assertEquals("land 5 needs lands 3 and 4", 5, selected(emulator));
    decide(emulator, false);
    tourUntil(emulator, () -> session(emulator) == 1);
    assertEquals("land 3, won last, is lost", 0, grid(emulator)[3][4]);
    assertEquals(1, grid(emulator)[4][4]);
    assertEquals("the way back leads there", 3, selected(emulator));
    // Four lands won gives a count of 2, and losing land 3 makes it 3.
    assertEquals(3, ((Number) emulator.get("session.landCount")).intValue());
  }

  @Test
  public void theTournamentEndsWhenAllLandsAreWon() throws Exception {
    // With lands 1 to 5 won, one RIGHT reaches land 6, the last, and winning it ends the tour
    // (state 10).
    Emulator emulator = mapWith(1, 2, 3, 4, 5);
    emulator.key(-4);
    assertEquals(6, selected(emulator));
    decide(emulator, true);
    tourUntil(emulator, () -> session(emulator) == 10);
    tourUntil(emulator, () -> emulator.get("session") == null);
    Emulator.waitFor("name entry", () -> emulator.state() == 3);
    assertTrue((Boolean) emulator.get("highscores.editing"));
    // The tournament result is entered in table 4.
    assertEquals("the TOURNAMENT table", 4, ((Number) emulator.get("highscores.tableIndex")).intValue());
  }

  @Test
  public void theTournamentEndsWhenTheHomeLandIsLost() throws Exception {
    Emulator emulator = mapWith();
    // With no land won, the first game is played from the map's first selection and lost, which
    // costs the home land, land 0.
    decide(emulator, false);
    // State 11 is the page for the lost home land; after it the session ends and the main menu
    // returns.
    tourUntil(emulator, () -> session(emulator) == 11);
    assertEquals("the home land is lost", 0, grid(emulator)[0][4]);
    tourUntil(emulator, () -> emulator.get("session") == null);
    Emulator.waitFor("the main menu", () -> emulator.state() == 2);
    assertNull(emulator.get("session"));
  }
}
