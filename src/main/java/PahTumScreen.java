/*
 * Runs the campaign mode of PahTum as a state machine over seven lands. reset builds a per-land
 * attribute table; update moves the state on when a game ends or when the animated panel effect
 * closes; onKey routes keys by state; paint draws the matching screen. The states run from intro
 * (0) through land selection (1), land intro (4), intermission (5), play (6), game result (7),
 * land won or lost (8) and the opponent's words (9), to victory (10) or defeat (11), and finally
 * 13, which isFinished reports. Outside play, a step in update runs only while awaitingInput is
 * true and the effect has shrunk back to idle, and update clears the flag after each step.
 */
import javax.microedition.lcdui.Graphics;

public class PahTumScreen
{
  /**
   * Frame colors for the map screen, one row per highlight kind (0 conquered land, 1 selected
   * unlocked land, 2 selected locked land), and within a row the colors of the outer, middle and
   * inner rectangles that paint draws.
   */
  protected static final int[][] highlightColors = {{0x7E590A, 0xE7AB2A, 0x7E590A},
                                                    {0x7E0A0A, 0xE7AB2A, 0x7E0A0A},
                                                    {0x333333, 0x777777, 0x333333}};

  /**
   * Current step of the campaign; update, onKey and paint each switch on it, and 13 is the end
   * that isFinished reports.
   */
  protected byte state = 0;
  /**
   * Seven land rows by seven attributes, indexed as listed in reset; rebuilt on every reset and
   * handed whole to GameResources.saveBoard.
   */
  protected short[][] board = null;
  protected BoardCanvas game;
  /**
   * Games finished for the current land; paint shows it plus one as the game number, and case 8 of
   * update sets it back to zero.
   */
  protected byte turnCount = 0;
  /**
   * Starts at 6, falls by one for each land won and rises by one for each land lost; update ends
   * in victory when it reaches 0, and in defeat when it reaches 7 or land 0 is no longer
   * conquered.
   */
  protected byte conqueredCount;
  /**
   * Row of board for the land in focus; starts at 1 and stays within 0 to 6 through the wraps in
   * onKey and selectNextLand.
   */
  protected byte selected = 1;
  /**
   * Set by onKey when a land is confirmed; while it is true, update waits for the effect to finish
   * and shrink, then runs one state step and clears it.
   */
  protected boolean awaitingInput = false;

  public PahTumScreen(BoardCanvas game)
  {
    // reset reads game.panel and the point tallies, so the game must be stored before reset is
    // called.
    this.game = game;
    reset();
  }
  
  /**
   * Restores the campaign start: only land 0 is marked conquered, both point tallies are zero and
   * state returns to the intro.
   */
  public void reset()
  {
    // land attributes: [0] score, [1] AI level, [2] color, [3] icon, [4] conquered, [5] board setting, [6] conquest order
    board = new short[7][7];

    // Icons 5 to 11 go to lands 0 to 6; update turns an icon into panel item 27 plus the icon
    // minus 5.
    for(int i = 0; i < 7; i++)
      board[i][3] = (byte)(5+i);  // icons

    // Column 1 is the AI level and column 2 the default piece color; levels climb from 0 on land 0
    // to 3 on lands 5 and 6.
    board[0][1] = 0; board[0][2] = 3;
    board[1][1] = 1; board[1][2] = 1;
    board[2][1] = 1; board[2][2] = 0;
    board[3][1] = 2; board[3][2] = 1;
    board[4][1] = 2; board[4][2] = 0;
    board[5][1] = 3; board[5][2] = 1;
    board[6][1] = 3; board[6][2] = 0;

    // Column 5 holds a board setting per land; no method in this class reads it.
    board[0][5] = 3;  board[1][5] = 3;  board[2][5] = 4;  board[3][5] = 5;  board[4][5] = 6;  board[5][5] = 3;  board[6][5] = 3;
    // Land 0 starts conquered, so it counts as an unlocked source in isLandAvailable and is
    // skipped when onKey cycles through lands.
    board[0][4] = 1;

    // Lands 1 to 6 remain to be won.
    conqueredCount = 6;
    turnCount = 0;
    game.playerPoints = 0;
    game.opponentPoints = 0;
    game.panel.setItems(game.panel.settingsItems, true);
    state = 0;
  }

  public void update()
  {
    // Every check below goes through the effect, so it is created first if missing.
    if(game.effect == null)
      game.effect = new AnimatedMeter();

    if(state == 6)
    {
      // During play the game runs until its last move finishes; then the land's running score
      // gains the game's point difference once, e.g. a 9 to 4 game adds 5 to board[selected][0].
      if(game.isMoveInProgress())
        game.updateGame();
      else
      {
        board[selected][0] += game.score;
        board[selected][0] -= game.opponentScore;
        state = 7;
        game.panel.setItems(game.panel.soundItems, true);
      }
    }
    else if(!awaitingInput)
    {
      // With no step pending, an idle effect restarts with text paging cleared, so each screen's
      // box opens again; state 12 is left out.
      if(game.effect != null && game.effect.isIdle() && state != 12)
      {
        game.textOffset = game.textLength = game.textEnd = 0;
        game.effect.start();
      }
    }
    else
    {
      // A step runs only after the effect has fully opened and then shrunk back to idle: the first
      // branch starts the shrink, and the second fires on a later update.
      if(game.effect != null && game.effect.isDone())
        game.effect.beginShrink();
      else if(game.effect != null && game.effect.isIdle())
      {
        // Clearing the text offsets makes the next screen's text start from its first character.
        game.textOffset = game.textLength = game.textEnd = 0;
        switch(state)
        {
          case 0: // intro
          {
            // Land 1 is the first choice; its icon 6 gives panel item 27 + (6 - 5) = 28.
            selected = 1; // initial selection is the first land to test
            game.panel.setItems(game.panel.settingsItems, true);
            byte iconIndex = (byte)(board[selected][3]-5);
            game.panel.currentItems[0] = (byte)(27+iconIndex);
            state = 1;
            break;
          }

          case 1:
          {
            // A locked land leads to a notice (state 3) that returns to the selection; an unlocked
            // one clears both point tallies before its first game.
            if(isLandAvailable(selected))
            {
              game.playerPoints = 0;
              game.opponentPoints = 0;
              GameResources.playTrack(6, 1);
              game.panel.setItems(game.panel.settingsItems, true);
              state = 4; // set up for play
            }
            else
            {
              GameResources.playTrack(5, 1);
              game.panel.setItems(game.panel.settingsItems, true);
              state = 3;
            }
            break;
          }

          case 3: // back to the land selection
          {
            game.panel.setItems(game.panel.settingsItems, true);
            // Returning from the notice shows the still-selected land's item again.
            byte iconIndex = (byte)(board[selected][3]-5);
            game.panel.currentItems[0] = (byte)(27+iconIndex);
            state = 1;
            break;
          }

          case 4: // set up for play
          {
            // Loads the land's AI level, icon and starting color into the game before the board
            // setup is applied.
            game.ai.setLevel((byte)board[selected][1]);
            game.setIconIndex(board[selected][3]);
            game.board.setColorA((byte)board[selected][2]);
            game.applyMove(game.panel.settingsItems, (byte)7);
            game.panel.setItems(game.panel.soundItems, true);
            state = 5;
            break;
          }

          case 5: // start a new game
          {
            // Level and icon are applied again before each game, because case 7 passes through
            // here between games for one land.
            game.ai.setLevel((byte)board[selected][1]);
            game.setIconIndex(board[selected][3]);
            game.panel.setItems(game.panel.subItems, true);
            state = 6;
            break;
          }

          case 7: // game ended
          {
            // The land is decided once three or more games are played and the tallies differ, or
            // after two games if one side leads by more than 2. For example, 3 to 0 after two
            // games decides it, 1 to 0 plays a third, and a tie after three games keeps playing.
            turnCount++;

            // losing or winning a land
            if((turnCount >= 3 && game.playerPoints != game.opponentPoints) ||
               turnCount == 2 && Math.abs(game.playerPoints - game.opponentPoints) > 2)
            {
              state = 8;
              break;
            }
            
            game.ai.setLevel((byte)board[selected][1]); // same AI level for all games
            game.setIconIndex(board[selected][3]); // same icon for all games
            // Colour for the next game: 0 after a win, 1 after a loss, and the land's default
            // after a draw.
            if(game.score > game.opponentScore) // color for the next game depends on the result
              game.board.setColorA((byte)0);
            else if(game.score == game.opponentScore)
              game.board.setColorA((byte)board[selected][2]);
            else
              game.board.setColorA((byte)1);
            game.applyMove(game.panel.settingsItems, (byte)7);
            game.panel.setItems(game.panel.soundItems, true);
            state = 5;
            break;
          }

          case 8: // win/lose a land
          {
            // On a win the land is marked conquered, and column 6 records conqueredCount after the
            // decrement, so the first land won stores 5; findNeighbor later looks for the value 2.
            turnCount = 0;
            if(game.playerPoints > game.opponentPoints)
            {
              GameResources.playTrack(2, 1);
              conqueredCount--;
              board[selected][4] = 1;
              board[selected][6] = (short)conqueredCount;
            }
            else
            {
              // On a loss, the land that leads to the current one becomes unconquered and takes
              // the current opponent's icon, color and AI level, with its score and order cleared.
              GameResources.playTrack(1, 1);
              conqueredCount++;
              byte neighbor = findNeighbor(selected);
              byte currentLand = selected;
              board[neighbor][4] = 0;
              board[neighbor][3] = board[currentLand][3];
              board[neighbor][2] = board[currentLand][2];
              board[neighbor][1] = board[currentLand][1];
              board[neighbor][0] = 0;
              board[neighbor][6] = 0;
            }
            // The game board is cleared before the next land is chosen.
            game.board.resetBoard();
            game.panel.setItems(game.panel.settingsItems, true);
            state = 9;
            break;
          }

          case 9: // select the next land
          {
            // After a win the next unlocked, unconquered land is chosen. After a loss, focus moves
            // to the land just taken over, which now carries the same icon, so paint shows that
            // opponent's quote.
            GameResources.playTrack(4, 0);
            if(game.playerPoints > game.opponentPoints)
            {
              if(conqueredCount > 0)
                selectNextLand();
            }
            else
              selected = findNeighbor(selected);

            if(conqueredCount > 0) // lands are left to conquer
            {
              // The campaign goes on only while fewer than 7 lands are open and land 0 is still
              // conquered; e.g. a loss with 6 open raises the count to 7 and ends in defeat. The
              // board is saved before returning to the selection.
              if(conqueredCount < 7 && board[0][4] == 1)
              {
                game.panel.setItems(game.panel.settingsItems, true);
                byte iconIndex = (byte)(board[selected][3]-5);
                game.panel.currentItems[0] = (byte)(27+iconIndex);
                GameResources.saveBoard(board);
                state = 1;
              }
              else // the tournament is lost
              {
                GameResources.playTrack(7, 1);
                game.panel.setItems(game.panel.settingsItems, true);
                state = 11;
              }
            }
            else // all opponents defeated
            {
              // Zero lands left means all six opponents are beaten.
              GameResources.playTrack(8, 1);
              game.panel.setItems(game.panel.settingsItems, true);
              state = 10;
            }
            break;
          }

          case 10: // after the victory
          {
            // Both endings load the current land's settings, apply mainItems instead of
            // settingsItems and move to state 13.
            game.ai.setLevel((byte)board[selected][1]);
            game.setIconIndex(board[selected][3]);
            game.board.setColorA((byte)board[selected][2]);
            game.applyMove(game.panel.mainItems, (byte)7);
            state = 13;
            break;
          }

          case 11: // after the defeat
          {
            game.ai.setLevel((byte)board[selected][1]);
            game.setIconIndex(board[selected][3]);
            game.board.setColorA((byte)board[selected][2]);
            game.applyMove(game.panel.mainItems, (byte)7);
            state = 13;
            break;
          }
        }
        awaitingInput = false;
      }
    }
  }

  public boolean isFinished()
  { return state == 13; }

  /**
   * Only state 1 is handled here; state 6 forwards keys to the game, and every other state
   * forwards them to the panel.
   */
  public void onKey(int keyCode)
  {
    switch(state)
    {
      case 1:
      {
        switch(keyCode)
        {
          // Leaves the selection for state 2 without setting awaitingInput.
          case -7:
          {
            game.panel.currentItems[0] = 24;
            game.panel.setItems(game.panel.settingsItems, true);
            state = 2;
            break;
          }

          case -6:
          case -5:
          case '5':
          {
            // Confirming plays one of two tracks, depending on whether the land is unlocked, and
            // sets awaitingInput, leaving the actual move to case 1 of update.
            game.panel.currentItems[0] = 24;
            if(isLandAvailable(selected))
              GameResources.playTrack(6, 1);
            else
              GameResources.playTrack(5, 1);
            awaitingInput = true;
            break;
          }

          case -4:
          case -2:
          case 5:
          case 6:
          case '6':
          case '8':
          {
            GameResources.playTrack(3, 1);
            // Steps forward with a wrap from 6 to 0 and skips conquered lands, so while land 0 is
            // held, moving on from 6 lands on 1.
            do // go to the next land that is not conquered
            {
              selected++;
              selected = (byte)(selected%7);
            }
            while(board[selected][4] == 1);

            byte iconIndex = (byte)(board[selected][3]-5);
            game.panel.currentItems[0] = (byte)(27+iconIndex);
            break;
          }

          case -3:
          case -1:
          case 1:
          case 2:
          case '2':
          case '4':
          {
            GameResources.playTrack(3, 1);
            // Steps backward with a wrap from 0 to 6, skipping conquered lands in the same way.
            do // go to the previous land that is not conquered
            {
              selected--;
              if(selected < 0)
                selected = 6;
            }
            while(board[selected][4] == 1);

            byte iconIndex = (byte)(board[selected][3]-5);
            game.panel.currentItems[0] = (byte)(27+iconIndex);
            break;
          }
        }
        break;
      }

      case 6:
      {
        game.handleKey(keyCode);
        break;
      }

      default:
      {
        game.panel.handleKey(keyCode);
        break;
      }
    }
  }

  /**
   * Draws the effect frame on every call, and the text only once the effect is done, from
   * textOffset onward and inset 6 and 4 pixels. textEnd keeps what the renderer returns; an offset
   * past the text's length draws nothing and sets textEnd to 0.
   */
  public void drawText(Graphics g, String text, byte alignment, int x, int y, int width, int height)
  {
    if(game.effect != null)
    {
      game.effect.draw(g, x, y, width, height);
      if(game.effect.isDone())
      {
        game.textRenderer.setAlignment(alignment);
        game.textLength = text.length();

        if(game.textOffset > game.textLength)
          game.textEnd = 0;
        else
          game.textEnd = game.textRenderer.drawText(g, text.substring(game.textOffset, game.textLength),
                                                    x+6, y+4, width-15, height-20, -1);
      }
    }
  }

  public void paint(Graphics g)
  {
    String text = null;

    // Play mode leaves drawing to the game; every other state draws the board background, then its
    // own overlay and text, then the panel on top.
    if(state == 6) // play mode
      game.drawGame(g);
    else // not in play mode
    {
      game.board.drawCell(g, game.boardTheme, game.originX, game.originY, game.getWidth(), game.getHeight());
      game.board.drawBoard(g, (int)game.getState(), game.boardX, game.boardY, game.phaseStep, game.getWidth(), game.getHeight());

      switch(state)
      {
        case 0: // intro
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          drawText(g, "Arkkadia, a prosperous and peaceful planet, is in turmoil. After many years of guidance by the wise Ardios, now retired from his position, the high council has to elect a new Arkkadian leader. As the leader of your homeland Patrixia, you have been invited to the Palace of Wisdom to compete with six other candidates in the ancient game of PahTum:\nThey will play the game,\nthe game of tactics and reason,\nthey will play the game,\nuntil one will prevail!\nThe winner of the game will so prove his worthiness to be the successor to the great leader Ardios.",
                   (byte)4, 19, 10, 140, 140);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }

        case 1: // choose new land
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          // As in drawText, the map appears only once the effect is fully open.
          if(game.effect != null)
          {
            game.effect.draw(g, 19, 10, 140, 140);
            if(game.effect.isDone())
            {
              // The map image is clipped to its 130 by 130 area, then the clip is reset to the
              // whole canvas so the land frames can be drawn.
              g.clipRect(24, 15, 130, 130);
              g.drawImage(GameResources.images[12], 24, 15, Graphics.TOP|Graphics.LEFT);
              g.setClip(0, 0, game.getWidth(), game.getHeight());
              
              for(int i = 0; i < 7; i++)
              {
                // emptyCharsAlt holds four values per land (x, y, width, height relative to the
                // map corner at 24,15), so land i starts at index 4*i; land 3 uses entries 12 to
                // 15.
                int coordIndex = (i<<2);

                // Land 0 is never darkened; any other land is darkened when it is neither
                // conquered nor selected.
                if(i > 0 &&
                   i != selected &&
                   board[i][4] == 0) // darken a land that is not conquered
                  game.drawDitheredRect(g, 24+GameResources.emptyCharsAlt[coordIndex], 15+GameResources.emptyCharsAlt[coordIndex+1],
                                        GameResources.emptyCharsAlt[coordIndex+2], GameResources.emptyCharsAlt[coordIndex+3], 0x000000);

                if(board[i][4] == 1 || // the current land is taken
                   i == selected) // we are drawing the currently selected land
                {
                  // Row 0 is for a conquered land, row 1 for the selected land if it is unlocked,
                  // and row 2 if it is locked. Each of the three rectangles sits one pixel further
                  // in and is two pixels smaller.
                  int selectedIndex = 0;
                  if(i == selected)
                  {
                    selectedIndex = 1;
                    if(!isLandAvailable(selected)) // selected land is locked
                      selectedIndex = 2;
                  }
                  g.setColor(highlightColors[selectedIndex][0]);
                  g.drawRect(24+GameResources.emptyCharsAlt[coordIndex], 15+GameResources.emptyCharsAlt[coordIndex+1],
                             GameResources.emptyCharsAlt[coordIndex+2]-2, GameResources.emptyCharsAlt[coordIndex+3]-2);

                  g.setColor(highlightColors[selectedIndex][1]);
                  g.drawRect(24+GameResources.emptyCharsAlt[coordIndex]+1, 15+GameResources.emptyCharsAlt[coordIndex+1]+1,
                             GameResources.emptyCharsAlt[coordIndex+2]-4, GameResources.emptyCharsAlt[coordIndex+3]-4);

                  g.setColor(highlightColors[selectedIndex][2]);
                  g.drawRect(24+GameResources.emptyCharsAlt[coordIndex]+2, 15+GameResources.emptyCharsAlt[coordIndex+1]+2,
                             GameResources.emptyCharsAlt[coordIndex+2]-6, GameResources.emptyCharsAlt[coordIndex+3]-6);
                }

                // The selected land's icon and name are drawn in the score area.
                if(i == selected) // we are in the currently selected land
                {
                  game.setIconIndex(board[i][3]);
                  game.drawResult(g);
                  game.textRenderer.setAlignment((byte)3);
                  game.textRenderer.drawText(g, GameResources.islandNames[i], game.scoreX, game.scoreY, game.scoreWidth, game.scoreColor, -1);
                }
              }
            }
          }
          break;
        }

        case 2:
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          break;
        }

        case 3: // land not available
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          drawText(g, "You cannot play for this land yet. Conquer the lands indicated by an orange box first!",
                   (byte)4, 19, 10, 140, 140);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }

        case 4: // introduce the new land
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          drawText(g, GameResources.islandDescriptions[selected], (byte)4, 19, 10, 140, 140);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }

        case 5: // intermission
        {
          // turnCount counts finished games, so the first game shows as Game 1.
          drawText(g, " Game "+(turnCount+1), (byte)3, game.msgX, game.msgY, game.msgWidth, game.msgHeight);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }

        case 7: // game ended
        {
          // Uses the last game's own score, not the land tallies.
          if(game.score > game.opponentScore)
            text = "You won the game by " + Math.abs(game.score-game.opponentScore) + " points.";
          else if(game.score == game.opponentScore)
            text = "The game was a draw.";
          else
            text = "You lost the game by " + Math.abs(game.score-game.opponentScore) + " points.";

          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          drawText(g, text, (byte)4, game.msgX, game.msgY-game.msgHeight/2, game.msgWidth, game.msgHeight*2);
          break;
        }

        case 8: // win/lose a land
        {
          // In state 8 selected still points at the contested land, so on a loss the name comes
          // from findNeighbor, the same land that case 8 of update hands to the opponent.
          if(game.playerPoints > game.opponentPoints)
            text = "You conquered a new land: " + GameResources.islandNames[selected] + ".";
          else
            text = "You lost a land: " + GameResources.islandNames[findNeighbor(selected)] + ".";
          drawText(g, text, (byte)4, game.msgX, game.msgY-game.msgHeight/2, game.msgWidth, game.msgHeight*2);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }

        case 9: // the opponent's words after a land is won or lost
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          // Icons start at 5, so subtracting 5 gives the opponent's quote row; column 1 is shown
          // after a win and column 0 after a loss.
          int index = board[selected][3]-5;
          game.setIconIndex(board[selected][3]);
          if(game.playerPoints > game.opponentPoints)
          {
            text = GameResources.opponentQuotes[index][1];
            game.drawIndicator(g, 2);
          }
          else
          {
            text = GameResources.opponentQuotes[index][0];
            game.drawIndicator(g, 0);
          }
          drawText(g, text, (byte)4, 19, 10, 140, 140);
          break;
        }

        case 10: // after all rivals are defeated
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          drawText(g, "After defeating all of the six opponents, the council has unanimously elected you to be the next leader of Arkkadia. With the wisdom and patience you have shown in the tournament, you shall guide the planet for many years to come.",
                   (byte)4, 19, 10, 140, 140);
          break;
        }

        case 11: // leader fails to prove worthy
        {
          game.drawDitheredRect(g, game.boardX, game.boardY, game.overlayWidth, game.overlayHeight, 0x9C9C9C);
          drawText(g, "You have failed to prove your wisdom and knowledge. The council realized you can never be a leader worthy of Ardios.",
                   (byte)4, 19, 10, 140, 140);
          game.setIconIndex(5);
          game.drawIndicator(g, 0);
          break;
        }
      }
      game.panel.paint(g, game.panelX, game.panelY, game.panelWidth, game.panelHeight);
    }
  }

  /**
   * Cycles through 1 to 6, skipping 0 after the wrap, until a land is both unlocked and
   * unconquered; e.g. from 6 it tries 1, then 2, and so on. The loop ends only when such a land
   * exists, and update calls it only while conqueredCount > 0.
   */
  public void selectNextLand()
  {
    do
    {
      selected++;
      selected = (byte)(selected%7);
      if(selected == 0)
        selected++;
    }
    while(!isLandAvailable(selected) || // selected land is locked
          board[selected][4] == 1       // selected land is conquered
         );
  }

  /**
   * emptyBytes is read as pairs of (source land, target land). A land is locked if any pair
   * targets it from an unconquered source, and a land that no pair targets is always available.
   */
  public boolean isLandAvailable(int index)
  {
    boolean newLandAvailable = true;

    // a land stays locked while any land leading to it is not conquered
    for(int i = 1; i < GameResources.emptyBytes.length; i += 2)
    {
      byte targetLand = GameResources.emptyBytes[i];
      byte sourceLand = GameResources.emptyBytes[i-1];
      if(targetLand == index &&
         board[sourceLand][4] == 0) // unconquered source, this land is locked
        newLandAvailable = false;
    }

    return newLandAvailable;
  }

  /**
   * Returns the source of the last pair in emptyBytes whose target is source, or 0 if no pair
   * matches.
   */
  public byte findNeighbor(byte source)
  {
    byte occupyingIndex = 0;
    byte count = 0;

    // find the land leading to the source land
    for(int i = 0; i+1 < GameResources.emptyBytes.length; i += 2)
    {
      if(GameResources.emptyBytes[i+1] == source)
      {
        count++;
        occupyingIndex = GameResources.emptyBytes[i];
      }
    }

    // with several such lands, prefer the one stored with conquest order 2
    if(count > 1)
    {
      // With more than one such pair, this returns the first land from 1 to 6 whose column 6
      // equals 2, whichever pairs it belongs to; if no land holds 2, the last matching source
      // stands.
      int i = 1;
      byte previous = 2;
      while(i < 7)
      {
        if(board[i][6] == previous)
          return (byte)(i);
        i++;
      }
      return occupyingIndex;
    }

    return occupyingIndex;
  }

} // PahTumScreen
