import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashGivesWayToTheMainMenu() throws Exception {
    Emulator emulator = new Emulator();
    assertEquals("title", 0, emulator.state());
    // a key skips the second splash image
    Emulator.waitFor("the second splash", () -> emulator.get("titleScreen") == null
        || Boolean.TRUE.equals(Emulator.read(emulator.get("titleScreen"), "currentFlag")));
    emulator.key(53);
    Emulator.waitFor("the main menu", () -> emulator.state() == 2);
    emulator.settle();
    assertSame(emulator.get("menuController.mainItems"), emulator.get("menuController.currentItems"));
    emulator.key(-2);
    assertEquals(1, emulator.get("menuController.cursorIndex"));
  }
}
