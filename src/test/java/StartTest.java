/*
 * Checks that a new game opens on the title state, reaches the main menu and moves its cursor with
 * DOWN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashGivesWayToTheMainMenu() throws Exception {
    Emulator emulator = new Emulator();
    assertEquals("title", 0, emulator.state());
    emulator.toMainMenu();
    assertSame(emulator.get("menuController.mainItems"), emulator.get("menuController.currentItems"));
    emulator.menu(-2);
    // One DOWN moves the cursor from item 0 to item 1.
    assertEquals(1, emulator.get("menuController.cursorIndex"));
  }
}
