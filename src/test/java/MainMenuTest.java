/*
 * Drives the emulated game's main menu: the sound and music switches and their persistence over a
 * restart, the help pages, the credits, Exit, and the MIDlet's pause, resume and destroy calls.
 * label reads the label index stored in a slot of one of the menu controller's item arrays, and
 * soundState reads the state of an entry of GameData.sounds, where entry 4 is the music and state
 * 0 is playing and 1 stopped as the tests assert. Most steps use Emulator.menu, which waits for
 * the menu to open before each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class MainMenuTest {
  /**
   * Key codes the game takes for the four directions and the '5' key.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;

  static Emulator toMainMenu() throws Exception {
    Emulator emulator = new Emulator();
    emulator.toMainMenu();
    return emulator;
  }

  static int label(Emulator emulator, String page, int slot) throws Exception {
    // The item arrays belong to the emulator's class loader, so they are read by reflection as
    // bytes.
    return Array.getByte(emulator.get("menuController." + page), slot);
  }

  static int soundState(Emulator emulator, int sound) throws Exception {
    Object sounds = emulator.data("GameData", "sounds");
    // The sounds array comes from the emulator's GameData through data(), not from the test's own
    // copy.
    return (Integer) Emulator.read(Array.get(sounds, sound), "state");
  }

  @Test
  public void soundAndMusicSwitchAndHoldOverARestart() throws Exception {
    Emulator emulator = toMainMenu();
    assertEquals("music plays in the menu", 0, soundState(emulator, 4));
    // Slot 2 holds the sound switch and slot 3 the music switch.
    emulator.cursorTo(2);
    emulator.menu(RIGHT); // Right only switches a setting on
    // Sound is already on, so RIGHT leaves label 2; LEFT then switches it off, giving label 3.
    assertEquals(2, label(emulator, "mainItems", 2));
    emulator.menu(LEFT);
    assertEquals(3, label(emulator, "mainItems", 2));
    assertFalse((Boolean) emulator.data("GameData", "soundEnabled"));
    emulator.choose(3);
    // Selecting the music item switches it off, giving label 5, and stops the music.
    assertEquals(5, label(emulator, "mainItems", 3));
    assertFalse((Boolean) emulator.data("GameData", "musicEnabled"));
    assertEquals("music stops", 1, soundState(emulator, 4));

    // After the restart both switches and their labels are read back from the record stores.
    emulator.start();
    assertFalse((Boolean) emulator.data("GameData", "soundEnabled"));
    assertFalse((Boolean) emulator.data("GameData", "musicEnabled"));
    assertEquals(3, label(emulator, "mainItems", 2));
    assertEquals(5, label(emulator, "mainItems", 3));
    emulator.toMainMenu();
    assertEquals("no music after the restart", 1, soundState(emulator, 4));
    emulator.cursorTo(3);
    // RIGHT switches the music on, and it plays at once.
    emulator.menu(RIGHT);
    assertTrue((Boolean) emulator.data("GameData", "musicEnabled"));
    assertEquals(0, soundState(emulator, 4));
  }

  @Test
  public void helpIsPagedToItsEndThenBackToTheMenu() throws Exception {
    Emulator emulator = toMainMenu();
    emulator.choose(4);
    // Item 4 opens the help page, state 5.
    assertEquals(5, emulator.state());
    int pages = 0;
    int offset = 0;
    while (emulator.state() == 5) {
      // Flag 14 is cleared once the page's text has been drawn, so the key is not sent before.
      Emulator.waitFor("the page", () -> !((boolean[]) emulator.get("dirtyFlags"))[14]);
      Object scroll = emulator.get("transition");
      // menuThenGet reads the scroll right after the key is handled, before a tick can replace it.
      assertSame("the page's own scroll goes on or closes", scroll, emulator.menuThenGet(FIVE, "transition"));
      int next = ((Number) emulator.get("textOffset")).intValue();
      // textOffset grows with each page and returns to 0 when the help closes.
      assertTrue("each Next moves on or closes the page", next > offset || next == 0);
      offset = next;
      pages++;
      Emulator.waitFor("the page or the menu", () -> emulator.get("transition") == null
          || Emulator.isFullyOpen(emulator.get("transition")));
      // Twenty pages is a cap so that a help that never ends fails the test.
      assertTrue("the rules end", pages < 20);
    }
    assertTrue("the rules take more than one page", pages > 1);
    assertEquals(2, emulator.state());
    assertSame(emulator.get("menuController.mainItems"), emulator.get("menuController.currentItems"));
  }

  @Test
  public void backLeavesTheCreditsAtOnce() throws Exception {
    Emulator emulator = toMainMenu();
    emulator.choose(5);
    // Item 5 opens the credits, state 4; DOWN then FIVE selects Back.
    assertEquals(4, emulator.state());
    emulator.menu(DOWN);
    emulator.menu(FIVE);
    Emulator.waitFor("the main menu", () -> emulator.state() == 2);
    assertSame(emulator.get("menuController.mainItems"), emulator.get("menuController.currentItems"));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    Emulator emulator = toMainMenu();
    Object game = emulator.midlet();
    emulator.cursorTo(6);
    // The menu is awaited here because press sends the key without waiting afterwards.
    Emulator.waitFor("the menu to open", () -> Emulator.isFullyOpen(emulator.get("menuController.menuTransition")));
    press(emulator, FIVE);
    // When the MIDlet has ended, the bridge no longer returns the same MIDlet object.
    Emulator.waitFor("the MIDlet to end", () -> emulator.midlet() != game);
    assertNotSame(game, emulator.midlet());
  }

  @Test
  public void pauseStopsTheSoundsAResumeGoesOnAndDestroyStopsTheCanvas() throws Exception {
    Emulator emulator = toMainMenu();
    assertEquals(0, soundState(emulator, 4));
    Object canvas = emulator.canvas();
    // The lifecycle calls go straight to the MIDlet, as a phone would make them.
    org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(1, soundState(emulator, 4));
    org.microemu.MIDletBridge.getMIDletAccess().startApp();
    assertSame("the same game goes on", canvas, emulator.canvas());
    assertEquals("with its music", 0, soundState(emulator, 4));
    org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
    // After destroy the canvas has stopped running and dropped its board.
    assertFalse((Boolean) Emulator.read(canvas, "running"));
    assertNull(Emulator.read(canvas, "board"));
  }

  /** A key whose handling ends the MIDlet, so nothing is left to wait on. */
  static void press(Emulator emulator, int keyCode) {
    org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
  }
}
