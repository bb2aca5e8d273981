/*
 * Lets the player type a four-character name for a new high-score row and draws the current table
 * with that row in place. setEditing(true) asks GameData where the winning margin would rank, then
 * either starts editing or resets the board. While editing, handleKey changes the name; otherwise
 * it forwards navigation to menuController. animate drives the cursor blink and marks the menu
 * dirty, so drawHighscores, which paints only when FLAG_MENU is set, redraws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class HighscoreEntry {
  protected final byte nameLength = 4;
  private PahTumCanvas game;
  protected int currentChar;
  /**
   * Index of the shown character in activeAlphabet; 1 matches the 'A' that every name starts with.
   */
  protected int charIndex = 1;
  protected int cursor;
  protected boolean editing;
  /**
   * Table row the new entry will occupy, or -1 when there is none.
   */
  protected int editRow;
  /**
   * Blink phase 0 to 2 while editing, -1 otherwise; the cursor character is highlighted only in
   * phase 0.
   */
  protected int frame;
  protected int tick;
  protected byte[] nameChars;
  private byte[] activeAlphabet = null;
  // space, A-Z, 0-9
  private byte[] upperAlphabet =
      new byte[] { 32, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

  // space, a-z, 0-9
  private byte[] lowerAlphabet =
      new byte[] { 32, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

  public byte tableIndex;

  public HighscoreEntry(PahTumCanvas pahtum) {
    game = pahtum;
    nameChars = new byte[nameLength];
  }

  public void setTableIndex(byte tableIndex) {
    this.tableIndex = tableIndex;
  }

  public void animate() {
    if(editing) {
      // The phase advances every fourth call, so over twelve calls the cursor is highlighted for
      // four.
      tick = ((tick + 1) % 4);
      if(tick == 0)
        frame = ((frame + 1) % 3);
      game.enableFlag(game.FLAG_MENU);
      game.enableFlag(game.FLAG_FOOTER);
    }
  }

  protected void setEditing(boolean ed) {
    editing = ed;
    if(editing) {
      // The entry takes the winner's colour: the player's unless the player scored less, then
      // the opponent's. It is ranked by the absolute point gap, so 12 against 7 ranks as 5.
      byte color = game.board.getPlayerColor();
      if(game.playerScore < game.opponentScore) color = game.board.getOpponentColor();
      editRow = GameData.findInsertIndex(tableIndex, Math.abs(game.playerScore - game.opponentScore), color);
      cursor = 0;
      frame = 0;
      // A negative row means the margin does not make the table, so editing is abandoned and the
      // board reset exactly as when editing ends.
      if(editRow > -1) {
        for(int j = 0; j < nameChars.length; j++)
          nameChars[j] = 65;
        activeAlphabet = upperAlphabet;
        charIndex = 1;
      }
      else {
        editing = false;
        game.board.reset();
        game.playerScore = game.board.scoreForValue(game.board.getPlayerColor());
        game.opponentScore = game.board.scoreForValue(game.board.getOpponentColor());
      }
    }
    else {
      cursor = 0;
      editRow = -1;
      frame = -1;
      game.board.reset();
      game.playerScore = game.board.scoreForValue(game.board.getPlayerColor());
      game.opponentScore = game.board.scoreForValue(game.board.getOpponentColor());
    }
  }

  public boolean isEditing() {
    return editing;
  }

  /**
   * Both alphabets keep space, letters and digits at the same positions, so the index found in
   * either one is valid in whichever is active. Returns -1 when the byte is in neither.
   */
  private byte indexOfChar(byte ch) {
    for(int j = 0; j < lowerAlphabet.length; j++)
      if(ch == lowerAlphabet[j]) return (byte)j;

    for(int j = 0; j < upperAlphabet.length; j++)
      if(ch == upperAlphabet[j]) return (byte)j;

    return -1;
  }

  public void handleKey(int keyCode) {
    switch (keyCode) {

      case -2:
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
        GameData.playSound(6, 1);
        if(editing) {
          // Java's % keeps the sign, so stepping down from 0 gives -1, which wraps to the last
          // index, 36.
          charIndex = ((charIndex - 1) % activeAlphabet.length);
          if(charIndex < 0) charIndex = (activeAlphabet.length - 1);
          currentChar = activeAlphabet[charIndex];
          nameChars[cursor] = (byte)currentChar;
        }
        else
          game.menuController.moveDown();
        break;
      case -1:
      case Canvas.UP:
      case Canvas.KEY_NUM2:
        GameData.playSound(6, 1);
        if(editing) {
          // Stepping up from the last index, 36, wraps to 0.
          charIndex = ((charIndex + 1) % activeAlphabet.length);
          currentChar = activeAlphabet[charIndex];
          nameChars[cursor] = (byte)currentChar;
        }
        else
          game.menuController.moveUp();
        break;
      case Canvas.KEY_POUND:
        // '#' toggles between upper and lower case
        if(editing) {
          // charIndex is kept, so the same position switches case; space and digits come out
          // unchanged.
          activeAlphabet = (activeAlphabet == upperAlphabet) ? lowerAlphabet : upperAlphabet;
          currentChar = activeAlphabet[charIndex];
          nameChars[cursor] = (byte)currentChar;
        }
        break;
      case -7:
      case -6:
      case Canvas.KEY_NUM5:
        // The saved colour and margin follow the same rule as setEditing, and setEditing(false)
        // resets the board. onSelect is called whether or not a name was being edited.
        if(editing) {
          GameData.playSound(3, 1);
          byte color = game.board.getPlayerColor();
          if(game.playerScore < game.opponentScore) color = game.board.getOpponentColor();
          GameData.addHighscore(tableIndex, color, new String(nameChars),  Math.abs(game.playerScore - game.opponentScore));
          setEditing(false);
        }
        game.menuController.onSelect();
        break;

      case -4:
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        if(editing) {
          // The cursor wraps from the last of the four places to the first, and charIndex is
          // re-read from the stored character so up and down continue from it.
          if(cursor >= nameLength - 1) cursor = 0;
          else cursor++;
          charIndex = indexOfChar(nameChars[cursor]);
        }
        else
          game.menuController.onRight();
        break;
      case -3:
      case Canvas.KEY_NUM4:
      case Canvas.LEFT:
        if(editing) {
          if(cursor > 0) cursor--;
          else cursor = nameLength - 1;
          charIndex = indexOfChar(nameChars[cursor]);
        }
        else
          game.menuController.onLeft();
        break;

    }
  }

  public void drawArrow(Graphics g, byte color, int x, int y) {
    g.setClip(x, y, 11, 11);

    // For colour 0 the image moves left by one 11-pixel cell, so the 11x11 clip shows its second
    // cell instead of its first.
    if(color == 0) x -= 11;
    g.drawImage(GameData.images[7], x, y, Graphics.TOP | Graphics.LEFT);

    g.setClip(0, 0, game.getWidth(), game.getHeight());
  }

  public void drawHighscores(Graphics g) {
    if(!game.dirtyFlags[game.FLAG_MENU]) return;
    game.clearFlag(game.FLAG_MENU);

    game.textRenderer.setAlign((byte)1);
    game.textRenderer.drawText(g, "HIGHSCORE", game.gridX + 4, game.gridY, game.boardWidth, 10, -1);
    game.textRenderer.setAlign((byte)2);
    game.textRenderer.drawText(g, GameData.gameModeNames[tableIndex], game.gridX, game.gridY, game.boardWidth, 10, -1);

    int lineY = 12;
    int lineX = 12;
    int x = game.gridX + lineX;
    int y = game.gridY + lineY;

    String curName = null;
    int curScore = 0;

    int drawX = x;
    int drawY = y;
    byte color;

    int highlight = -1;
    int numRows = GameData.highscoreTables[tableIndex].size();
    // the row being edited is shown in addition to the stored entries
    if(editing) numRows++;
    if(numRows > GameData.scoresPerTable) numRows = GameData.scoresPerTable;

    int currentIndex = 0;
    // currentIndex advances only on stored rows, so entries from editRow on shift down one: with
    // three stored entries and editRow 1 the rows show stored 0, the new entry, stored 1 and
    // stored 2, and with a full table the last stored entry drops off.
    for (int j = 0; j < numRows; j++) {
      if(editing && j == editRow) {
        curScore = Math.abs(game.playerScore - game.opponentScore);
        curName = new String(nameChars);

        color = game.board.getPlayerColor();
        if(game.playerScore < game.opponentScore) color = game.board.getOpponentColor();
        highlight = (frame == 0) ? cursor : -1;
      }
      else {
        String scoreString = (String)GameData.highscoreTables[tableIndex].elementAt(currentIndex);
        curScore = GameData.scoreOf(scoreString);
        curName = GameData.nameOf(scoreString);
        color = GameData.colorOf(scoreString);
        highlight = -1;
        currentIndex++;
      }

      game.textRenderer.setAlign((byte)2);
      game.textRenderer.drawNumber(g, curScore, drawX, drawY, 20, 10);

      // Names sit in a 40-pixel column ending 121 pixels right of gridX, with the colour arrow 30
      // pixels left of it.
      int nameX = game.gridX + 121 - 40;
      int nameY = drawY;

      game.textRenderer.setAlign((byte)1);
      game.textRenderer.drawText(g, curName, nameX, nameY, 40, 10, highlight);

      if(tableIndex != 4)
        drawArrow(g, color, nameX - 30, nameY + 1);

      drawY += 11;
    }
  }
}
