import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet Game in MicroEmulator without a window, as the emulator's headless start
 * does, with record stores kept in memory for as long as this emulator lives. The emulator loads
 * the game's classes itself, so their fields are read by name.
 */
class Emulator {
  private final Common common;

  Emulator() throws Exception {
    common = (Common) read(new Headless(), "emulator");
    List<String> params = new ArrayList<String>();
    params.add("--quiet");
    params.add("--rms");
    params.add("memory");
    params.add("Game");
    common.initParams(params,
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    start();
  }

  /** Starts the game again (a new MIDlet and class loader, the same record stores). */
  void start() throws Exception {
    common.initMIDlet(true);
    waitFor("the splash", () -> (Boolean) read(canvas(), "started"));
  }

  /** Skips the second splash image with a key, as a player may, and waits for the main menu. */
  void toMainMenu() throws Exception {
    waitFor("the second splash", () -> get("titleScreen") == null
        || Boolean.TRUE.equals(read(get("titleScreen"), "skippable")));
    if (state() == 0) {
      key(53);
    }
    waitFor("the main menu", () -> state() == 2);
  }

  MIDlet midlet() {
    return MIDletBridge.getCurrentMIDlet();
  }

  Object canvas() throws Exception {
    return read(midlet(), "canvas");
  }

  /** A field of the canvas, or of an object the canvas holds when the path has dots. */
  Object get(String path) throws Exception {
    Object o = canvas();
    for (String name : path.split("\\.")) {
      o = read(o, name);
    }
    return o;
  }

  int state() throws Exception {
    return ((Number) get("state")).intValue();
  }

  /** A static field of one of the game's classes. */
  Object data(String className, String field) throws Exception {
    Field f = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Sends a key as the phone's keypad does and waits until the game has handled it. */
  void key(int keyCode) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    serially(() -> { });
  }

  /** Runs a piece of work on the game's event thread, between two of its paints, and waits. */
  void serially(Runnable work) throws Exception {
    final Object done = new Object();
    final boolean[] ran = new boolean[1];
    synchronized (done) {
      Display.getDisplay(midlet()).callSerially(() -> {
        work.run();
        synchronized (done) {
          ran[0] = true;
          done.notifyAll();
        }
      });
      long end = System.currentTimeMillis() + 5000;
      while (!ran[0] && System.currentTimeMillis() < end) {
        done.wait(100);
      }
    }
  }

  /** A key for the menu, which takes keys only once it has opened. */
  void menu(int keyCode) throws Exception {
    waitFor("the menu to open", () -> isFullyOpen(get("menuController.menuTransition")));
    key(keyCode);
  }

  /**
   * A key for the menu, and a field of the canvas read on the game's event thread as soon as the
   * game has handled the key, before its next tick.
   */
  Object menuThenGet(int keyCode, String path) throws Exception {
    waitFor("the menu to open", () -> isFullyOpen(get("menuController.menuTransition")));
    final Object[] seen = new Object[1];
    final boolean[] read = new boolean[1];
    serially(() -> {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      Display.getDisplay(midlet()).callSerially(() -> {
        try {
          seen[0] = get(path);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        read[0] = true;
      });
    });
    waitFor("the key", () -> read[0]);
    return seen[0];
  }

  /** Presses a menu key until the condition holds, up to a number of presses. */
  void menuUntil(int keyCode, int presses, Check check) throws Exception {
    for (int i = 0; i < presses && !check.holds(); i++) {
      menu(keyCode);
    }
  }

  /** Moves the menu cursor down to an item. */
  void cursorTo(int index) throws Exception {
    menuUntil(-2, 10, () -> ((Number) get("menuController.cursorIndex")).intValue() == index);
  }

  /** Moves the menu cursor down to an item and selects it. */
  void choose(int index) throws Exception {
    cursorTo(index);
    menu(53);
  }

  /** A cell of the board: 0 white, 1 black, 2 blocked, 3 free. */
  int cell(int x, int y) throws Exception {
    return ((byte[][]) get("board.grid"))[x][y];
  }

  /** A copy of the game's board on the test's own classes, with the game's two colours. */
  Board copyBoard() throws Exception {
    Board board = new Board(null, ((Number) get("board.playerColor")).byteValue(),
        ((Number) get("board.opponentColor")).byteValue());
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 7; y++) {
        board.grid[x][y] = (byte) cell(x, y);
      }
    }
    return board;
  }

  /** Moves the board cursor with 6 and 8, which wrap at the edges, and places a stone with 5. */
  void place(int x, int y) throws Exception {
    for (int i = 0; i < 7 && ((Number) get("cursorCol")).intValue() != x; i++) {
      key(54);
    }
    for (int i = 0; i < 7 && ((Number) get("cursorRow")).intValue() != y; i++) {
      key(56);
    }
    key(53);
  }

  /** Places stones on the free cells, in order, for as long as the game stays in a state. */
  void playOn(int gameState) throws Exception {
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 7; y++) {
        if (state() == gameState && cell(x, y) == 3) {
          place(x, y);
        }
      }
    }
  }

  interface Check {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(5);
    }
  }

  /** A ScrollAnimator in its HOLD state; its methods are not called, as the reflection that
   * calls them often defines classes the emulator's class loader refuses. */
  static boolean isFullyOpen(Object scroll) throws Exception {
    return ((Number) read(scroll, "state")).intValue() == 2;
  }

  static void write(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  static Object read(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
