/*
 * Runs a PahTum game on a 7 by 7 board: it tracks the screen state, routes key presses by state,
 * paints each state and moves the animations forward. While running is true, paint ends by handing
 * the canvas to game.display.callSerially, and run then ticks (or advances the title) and asks for
 * another repaint, so paint and run drive each other as the main loop. Redrawing is gated by
 * dirtyFlags: each drawing helper checks and clears its own flag, and input handlers, tick and
 * setState set flags again. The human's stone is placed in processKey and the computer answers
 * through applyMove with AiMoveChooser. tick notices a full board through turnPending, counts
 * points and calls endGame.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that paint can queue this canvas with callSerially; run is also called
 * once directly from start.
 */
public class PahTumCanvas extends FullCanvas implements Runnable {
    /**
     * Each FLAG_ constant is an index into dirtyFlags; the array is FLAG_COUNT (16) entries long,
     * so FLAG_COUNT itself is the length and not a flag.
     */
    public byte FLAG_INIT = 0;
    public byte FLAG_CURSOR = 1;
    public byte FLAG_PIECES = 2;
    public byte FLAG_OVERLAY = 3;
    public byte FLAG_GRID = 4;
    public byte FLAG_MESSAGE = 5;
    public byte FLAG_SPARE = 6;
    public byte FLAG_FRAME = 7;
    public byte FLAG_KEYS = 8;
    public byte FLAG_SCORE = 9;
    public byte FLAG_EXTRA = 10;
    public byte FLAG_MENU = 11;
    public byte FLAG_TITLE = 12;
    public byte FLAG_FOOTER = 13;
    public byte FLAG_TEXT = 14;
    public byte FLAG_STATUS = 15;
    public byte FLAG_COUNT = 16;
    // one "needs repaint" flag per screen region
    public boolean[] dirtyFlags;
    /**
     * The state values are compared through getState in the switch statements of run, keyPressed
     * and paint; STATE_CREDITS is 4 and STATE_RULES is 5.
     */
    protected final byte STATE_TITLE = 0;
    protected final byte STATE_CLASSIC = 1;
    protected final byte STATE_MENU = 2;
    protected final byte STATE_HIGHSCORE = 3;
    protected final byte STATE_RULES = 5;
    protected final byte STATE_CREDITS = 4;
    protected final byte STATE_RESULT = 6;
    protected final byte STATE_TOURNAMENT = 7;
    protected final byte STATE_TWO_PLAYER = 8;
    /**
     * The field starts at STATE_MENU, but start switches it to STATE_TITLE before the first real
     * frame.
     */
    private byte state = STATE_MENU;
    /**
     * Written by setState and read by paint and drawScores to tell an in-game menu or result apart
     * from the main menu, and to hide the face after a two-player game.
     */
    public byte previousState = STATE_MENU;
    /**
     * The splash sequence. run sets it to null once the title ends, so it is only used while the
     * state is STATE_TITLE.
     */
    private TimedImageQueue titleScreen;
    protected int originX;
    protected int originY;
    /**
     * Panel animation for the result, highscore, rules and credits screens. It is created lazily
     * and set back to null when no panel is open.
     */
    protected ScrollAnimator transition;
    public byte panelX;
    public byte panelY;
    public byte panelWidth;
    public byte panelHeight;
    protected int menuX;
    protected int menuY;
    protected int menuWidth;
    protected int menuHeight;
    protected MenuController menuController;
    protected String message;
    /**
     * A nonzero result makes drawMessage draw the message and stops tick from calling endGame
     * again.
     */
    protected byte result;
    protected int messageX;
    protected int messageY;
    protected int messageWidth;
    protected int messageHeight;
    protected HighscoreEntry highscores;
    protected Game game;
    /**
     * Cell pitch in pixels: cellX(3) with gridX 4 gives 4 + 3 * 17 = 55.
     */
    protected byte cellSize;
    protected int gridX;
    protected int gridY;
    protected int boardWidth;
    protected int boardHeight;
    protected int scoreX;
    protected int scoreY;
    protected int pieceSize;
    protected int pieceGap;
    protected int faceX;
    protected int faceY;
    protected int faceWidth;
    protected int faceHeight;
    protected int selectX;
    protected int cursorCol;
    protected int selectY;
    protected int cursorRow;
    protected final byte sizeFlag;
    protected final byte lastFlag;
    /**
     * animDir says which way animStep moves (0 up, 1 down) as tick bounces animStep between 1 and
     * 4.
     */
    protected byte animDir;
    protected int animStep;
    boolean running;
    boolean started;
    /**
     * These two are volatile so that the busy wait in stop sees the changes made by paint and
     * tick.
     */
    volatile boolean painting;
    volatile boolean ticking;
    /**
     * Time of the last key or board animation step; paint opens the menu once more than 10000 ms
     * have passed since it.
     */
    long lastInputTime;
    /**
     * True only while applyMove runs, and drawGame draws nothing while it is set.
     */
    protected boolean applying;
    protected AiMoveChooser chooser;
    protected Board board;
    protected int playerScore;
    protected int playerPoints;
    protected int opponentScore;
    protected int opponentPoints;
    protected int face;
    /**
     * True while the board still has free cells. tick treats false as a finished board and then
     * sets it back to true.
     */
    private boolean turnPending;
    protected BitmapFont textRenderer;
    /**
     * Paging state for the rules and credits text: textOffset is where the drawn substring starts,
     * and textConsumed is what drawText returned. tick clears all three when the panel goes idle.
     */
    protected int textLength;
    protected int textOffset;
    protected int textConsumed;
    protected BoardScreen session;
    protected boolean playing;

    /**
     * Applies the stored music setting again whenever the canvas is shown.
     */
    public void showNotify() {
        menuController.setMusic(GameData.musicEnabled);
    }

    public void hideNotify() {
        GameData.stopSounds();
    }

    /**
     * The board, chooser and font are not made here; initGame creates them after the title ends.
     * All dirty flags start true, so the first paint draws every region.
     */
    public PahTumCanvas(Game m) {
        originX = originY = 0;
        transition = null;
        panelX = 4;
        panelY = 0;
        panelWidth = 119;
        panelHeight = 100;
        menuWidth = 100;
        menuHeight = 12;
        menuController = null;
        result = 0;
        messageX = messageY = 0;
        messageWidth = 119;
        messageHeight = 20;
        cellSize = 17;
        gridX = gridY = 0;
        boardWidth = 117;
        boardHeight = 117;
        pieceSize = 80;
        pieceGap = 10;
        faceWidth = 25;
        faceHeight = 25;
        selectX = cursorCol = 0;
        selectY = cursorRow = 0;
        sizeFlag = 0;
        lastFlag = 1;
        animDir = 0;
        animStep = 1;
        running = false;
        started = false;
        painting = false;
        ticking = false;
        lastInputTime = 0;
        applying = false;
        playerScore = 0;
        playerPoints = 0;
        opponentScore = 0;
        opponentPoints = 0;
        face = -1;
        turnPending = true;
        textRenderer = null;
        textLength = 0;
        textOffset = 0;
        textConsumed = 0;
        session = null;
        playing = false;
        dirtyFlags = new boolean[FLAG_COUNT];
        for (int f = 0; f < FLAG_COUNT; f++) {
            dirtyFlags[f] = true;
        }
        started = false;
        game = m;
        titleScreen = new TimedImageQueue(this);
        // The splash shows image 9 with a white background for 1000, then image 10 for 3000; the
        // extra true argument is passed only with the second image.
        titleScreen.enqueue(GameData.images[9], 0xffffff, 1000);
        titleScreen.enqueue(GameData.images[10], 0xffffff, 3000, true);
        menuController = new MenuController(this);
        // The main menu is opened now so it is ready when run leaves the title state.
        menuController.openMenu(menuController.mainItems, true);
    }

    /**
     * Puts the cursor on the centre cell (3, 3) of the 7 by 7 board.
     */
    public void initGame() {
        board = new Board(this, (byte) 1, (byte) 0);
        chooser = new AiMoveChooser();
        cursorCol = 3;
        cursorRow = 3;
        textRenderer = new BitmapFont();
        textRenderer.setImage(GameData.images[4], 6, 8, 32);
        // setOrigin has to come before updateCursor, because updateCursor reads gridX and gridY,
        // which setOrigin computes.
        setOrigin(0, 0);
        updateCursor();
    }

    public void enableFlag(byte flag) {
        dirtyFlags[flag] = true;
    }

    public void clearFlag(byte flag) {
        dirtyFlags[flag] = false;
    }

    /**
     * Marking every flag dirty makes the new screen repaint in full, and saving the old state lets
     * paint and restoreState see where the canvas came from.
     */
    public void setState(byte newState) {
        for (int f = 0; f < FLAG_COUNT; f++) {
            enableFlag((byte) f);
        }
        previousState = state;
        state = newState;
    }

    public byte getState() {
        return state;
    }

    /**
     * Flags are not marked dirty here, and previousState is left as it is, so a second call does
     * not go back any further.
     */
    public void restoreState() {
        state = previousState;
    }

    /**
     * Lays out every region relative to the origin. With origin (0, 0): grid at (4, 4), menu at
     * (6, 104), message at (5, 30), scores at (10, 115) and face at (95, 103).
     */
    public void setOrigin(int ox, int oy) {
        originX = ox;
        originY = oy;
        menuX = originX + 6;
        menuY = originY + 102 + 2;
        messageX = originX + 5;
        messageY = originY + 7 + 23;
        gridX = originX + 4;
        gridY = originY + 4;
        scoreX = originX + 10;
        scoreY = originY + 115;
        faceX = originX + 95;
        faceY = originY + 103;
    }

    /**
     * The steps are ordered: the title state and its queue have to exist before running lets paint
     * draw, and resources load only after the splash is on screen.
     */
    public void start() {
        setState(STATE_TITLE);
        titleScreen.start();
        running = true;
        // a paint that sees running, in case the first one came before it was set
        repaint();
        // wait until the splash screen has produced its first frame
        while (titleScreen.frameCount < 1) ;
        repaint();
        serviceRepaints();
        // One direct run(); the title branch cannot end yet because started is still false.
        run();
        try {
            GameData.loadHighscores();
            GameData.loadLevelImages();
            GameData.loadSounds();
            GameData.setAllGain();
            // started becomes true only after every load succeeded. If one throws, started stays
            // false, and run's title branch keeps waiting for it.
            started = true;
            // Passing the current values through the setters syncs the menu toggles with the
            // loaded settings.
            setMusicEnabled(GameData.musicEnabled);
            setSoundEnabled(GameData.soundEnabled);
        } catch (Exception e) {
        }
    }

    /**
     * Clearing running stops paint and tick from doing work. The loop then waits until neither is
     * still inside its body before the board and chooser are dropped.
     */
    public void stop() {
        running = false;
        while (painting || ticking) ;
        if (board != null) {
            board = null;
        }
        if (chooser != null) {
            chooser = null;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * In the title state the splash advances until the queue returns false and start has finished
     * loading; then the splash images are freed, initGame builds the board and the menu opens with
     * sound 4. Every other state ticks, and a repaint is requested each time.
     */
    public void run() {
        switch (getState()) {
            case STATE_TITLE:
                if (!titleScreen.advance() && started) {
                    titleScreen.stop();
                    titleScreen = null;
                    GameData.images[9] = null;
                    GameData.images[10] = null;
                    initGame();
                    System.gc();
                    setState(STATE_MENU);
                    GameData.playSound(4, 0);
                }
                break;
            case STATE_CLASSIC:
            case STATE_TWO_PLAYER:
                tick();
                break;
            default:
                tick();
                break;
        }
        repaint();
    }

    /**
     * Handles keys in the classic and two-player states. Negative codes are device soft and arrow
     * keys, 1 to 8 are MIDP game actions, and 35, 42 and 48 to 57 are the '#', '*' and digit
     * characters.
     */
    public void processKey(int keyCode) {
        // Every key, handled or not, resets the idle timer that paint checks.
        lastInputTime = System.currentTimeMillis();
        switch (keyCode) {
            // right soft key, '#', '*'
            case -7:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                // In a tournament the menu opens only while the session is in state 6. Switching
                // the session to 12 is what paint tests to draw the in-game options over the
                // board.
                if (getState() == STATE_TOURNAMENT) {
                    if (this.session.state == 6) {
                        this.session.setState((byte) 12);
                        menuController.openMenu(menuController.optionItems, true);
                    }
                } else {
                    setState(STATE_MENU);
                    menuController.openMenu(menuController.optionItems, true);
                }
                break;
            // left soft key, FIRE, '5': place a stone
            case -6:
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // Placement is refused while the board timer runs, when the cursor cell holds a
                // value up to 2, or when no turn is pending. A cell counts as free at 3 or more,
                // the same test chooseMove uses.
                if (board.timer != 0 || (board.cellAt(cursorCol, cursorRow) != 3 && board.cellAt(cursorCol, cursorRow) <= 2) || !turnPending) {
                    GameData.playSound(5, 1);
                    break;
                }
                if (getState() == STATE_TOURNAMENT) {
                    board.tryTrigger();
                }
                // The stone takes the player's colour, and selection keeps the last move of each
                // colour.
                board.setCell(cursorCol, cursorRow, board.getPlayerColor());
                board.selection[board.getPlayerColor()][0] = cursorCol;
                board.selection[board.getPlayerColor()][1] = cursorRow;
                menuController.optionItems[1] = 34;
                GameData.playSound(6, 1);
                refreshScores();
                // Scores and turnPending are refreshed before the reply, so a move that fills the
                // last cell stops the AI from being asked.
                turnPending = board.hasFreeCells();
                // In a two-player game the two colours take turns from the keypad. Otherwise the AI
                // answers, but only while hasFreeCells() still reports room.
                if (getState() == STATE_TWO_PLAYER) {
                    if (board.getPlayerColor() == 1) {
                        board.setPlayerColor((byte) 0);
                    } else {
                        board.setPlayerColor((byte) 1);
                    }
                } else if (turnPending) {
                    applyMove();
                }
                // Done a second time because applyMove places a stone but leaves turnPending
                // unchanged; the AI may have taken the last free cell.
                refreshScores();
                turnPending = board.hasFreeCells();
                break;
            case -3:
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // The helpers wrap: from column 0, prevCol returns 6 and leaves cursorCol alone,
                // so the assignment is what moves the cursor.
                cursorCol = prevCol();
                break;
            case -4:
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                cursorCol = nextCol();
                break;
            case -1:
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                cursorRow = prevRow();
                break;
            case -2:
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                cursorRow = nextRow();
                break;
            // Keys 9, 7, 1 and 3 move diagonally (down-right, down-left, up-left, up-right),
            // wrapping on both axes.
            case Canvas.KEY_NUM9:
                cursorRow = nextRow();
                cursorCol = nextCol();
                break;
            case Canvas.KEY_NUM7:
                cursorRow = nextRow();
                cursorCol = prevCol();
                break;
            case Canvas.KEY_NUM1:
                cursorRow = prevRow();
                cursorCol = prevCol();
                break;
            case Canvas.KEY_NUM3:
                cursorRow = prevRow();
                cursorCol = nextCol();
                break;
            default:
                break;
        }
        // After every key, the cursor's pixel position is recomputed and most regions are marked
        // for repaint.
        updateCursor();
        enableFlag(FLAG_KEYS);
        enableFlag(FLAG_SCORE);
        enableFlag(FLAG_OVERLAY);
        enableFlag(FLAG_CURSOR);
        enableFlag(FLAG_PIECES);
        enableFlag(FLAG_GRID);
        enableFlag(FLAG_MESSAGE);
        enableFlag(FLAG_FOOTER);
        enableFlag(FLAG_TEXT);
        enableFlag(FLAG_TITLE);
        enableFlag(FLAG_STATUS);
    }

    /**
     * Dispatches by state. The default branch covers the menu, result, rules and credits screens,
     * which are all driven by the menu controller.
     */
    public void keyPressed(int keyCode) {
        switch (getState()) {
            case STATE_TITLE:
                titleScreen.requestSkip(keyCode);
                break;
            case STATE_HIGHSCORE:
                highscores.handleKey(keyCode);
                enableFlag(FLAG_KEYS);
                enableFlag(FLAG_GRID);
                enableFlag(FLAG_MENU);
                enableFlag(FLAG_FOOTER);
                enableFlag(FLAG_TEXT);
                enableFlag(FLAG_TITLE);
                enableFlag(FLAG_STATUS);
                break;
            case STATE_TOURNAMENT:
                session.handleKey(keyCode);
                break;
            case STATE_CLASSIC:
            case STATE_TWO_PLAYER:
                processKey(keyCode);
                break;
            default:
                menuController.onKey(keyCode);
                enableFlag(FLAG_KEYS);
                enableFlag(FLAG_SCORE);
                enableFlag(FLAG_OVERLAY);
                enableFlag(FLAG_PIECES);
                enableFlag(FLAG_GRID);
                enableFlag(FLAG_MESSAGE);
                enableFlag(FLAG_FOOTER);
                enableFlag(FLAG_TEXT);
                enableFlag(FLAG_TITLE);
                enableFlag(FLAG_STATUS);
                enableFlag(FLAG_EXTRA);
                break;
        }
    }

    /**
     * Example: row 4 gives 3; row 0 gives 6 without changing cursorRow, and the caller stores it.
     */
    private int prevRow() {
        if (cursorRow - 1 >= 0) {
            cursorRow--;
        } else {
            return 6;
        }
        return cursorRow;
    }

    private int nextRow() {
        if (cursorRow + 1 < 7) {
            cursorRow++;
        } else {
            return 0;
        }
        return cursorRow;
    }

    private int prevCol() {
        if (cursorCol - 1 >= 0) {
            cursorCol--;
        } else {
            return 6;
        }
        return cursorCol;
    }

    private int nextCol() {
        if (cursorCol + 1 < 7) {
            cursorCol++;
        } else {
            return 0;
        }
        return cursorCol;
    }

    /**
     * Turns the cursor's column and row into the top-left pixel of its cell, which drawSelection
     * outlines.
     */
    public void updateCursor() {
        selectX = cellX(cursorCol);
        selectY = cellY(cursorRow);
    }

    private int cellX(int col) {
        return gridX + (col * cellSize);
    }

    private int cellY(int row) {
        return gridY + (row * cellSize);
    }

    /**
     * playing is set in newGame and cleared by tick() once turnPending goes false.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * A player lead adds 2 to playerPoints, a deficit adds 2 to opponentPoints, and equal scores
     * add 1 to each.
     */
    private void updateScore() {
        if (playerScore > opponentScore) {
            playerPoints += 2;
        } else if (playerScore < opponentScore) {
            opponentPoints += 2;
        } else {
            opponentPoints++;
            playerPoints++;
        }
    }

    /**
     * Two players score the fixed colours 1 and 0; otherwise the player's and the opponent's
     * colours are scored.
     */
    public void refreshScores() {
        if (getState() == STATE_TWO_PLAYER) {
            playerScore = board.scoreForValue((byte) 1);
            opponentScore = board.scoreForValue((byte) 0);
        } else {
            playerScore = board.scoreForValue(board.getPlayerColor());
            opponentScore = board.scoreForValue(board.getOpponentColor());
        }
    }

    /**
     * The setting is stored in GameData and then mirrored in the menu so that both agree.
     */
    private void setSoundEnabled(boolean enabled) {
        GameData.soundEnabled = enabled;
        menuController.setSound(GameData.soundEnabled);
    }

    private void setMusicEnabled(boolean enabled) {
        GameData.musicEnabled = enabled;
        menuController.setMusic(GameData.musicEnabled);
    }

    /**
     * Does nothing before initGame creates the board. menuItems is passed only to the menu. If the
     * human has colour 0 outside a two-player game, the computer takes colour 1 and moves first.
     */
    public void newGame(byte[] menuItems, byte newState) {
        if (board != null) {
            GameData.stopSounds();
            playing = true;
            // The board is reset and the blocked squares are placed before the scores and
            // turnPending are read, so both describe the new board.
            board.reset();
            board.spawnBlocks();
            refreshScores();
            turnPending = board.hasFreeCells();
            // The state is set before the checks below, because they read getState.
            setState(newState);
            if (board.getPlayerColor() == 0 && getState() != STATE_TWO_PLAYER) {
                board.setOpponentColor((byte) 1);
                applyMove();
            } else {
                board.setOpponentColor((byte) 0);
            }
            if (getState() != STATE_TOURNAMENT) {
                // Face number = 1 + (strength - 1) * 2 + opponent colour; for example strength 2
                // against colour 1 gives 1 + 2 + 1 = 4.
                setFace(1 + (chooser.strength - 1) * 2 + board.getOpponentColor());
            }
            menuController.openMenuWithFlag(menuItems, true, false);
            menuController.optionItems[1] = 34;
            // Resets the idle timer so the new game does not open the menu right away.
            lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates the panel animator only once and starts it opening.
     */
    protected void showTransition() {
        if (transition == null) {
            transition = new ScrollAnimator(this);
        }
        transition.expand();
    }

    private Image getFaceImage() {
        return GameData.images[5];
    }

    /**
     * The overlay flag is set even if the face is unchanged, so it is redrawn;
     * GameData.loadFaceImage is called only when the number differs.
     */
    public void setFace(int newFace) {
        enableFlag(FLAG_OVERLAY);
        if (face != newFace) {
            face = newFace;
            GameData.loadFaceImage(face);
        }
    }

    /**
     * A draw is checked first. Two players are named by colour (playerScore belongs to colour 1,
     * Black); other states speak from the human side.
     */
    private void endGame(byte reason) {
        // Setting result stops tick from calling endGame again and lets drawMessage show the
        // message.
        result = reason;
        if (playerScore == opponentScore) {
            GameData.playSound(0, 1);
            message = "It's a draw.";
        } else if (getState() == STATE_TWO_PLAYER) {
            GameData.playSound(2, 1);
            if (playerScore > opponentScore) {
                message = "Black wins!";
            } else {
                message = "White wins!";
            }
        } else {
            if (playerScore > opponentScore) {
                GameData.playSound(2, 1);
                message = "You win!";
            } else {
                GameData.playSound(1, 1);
                message = "You lose!";
            }
        }
        // setState records the game state as previousState; the STATE_RESULT branch of paint uses
        // it to leave out the face after a two-player game.
        setState(STATE_RESULT);
        showTransition();
        menuController.openMenu(menuController.resultItems, true);
    }

    /**
     * Draws only while FLAG_FOOTER is dirty. It re-marks the menu (highscore) or the message
     * (result) so they are painted again over the panel. drawMessage clears FLAG_MESSAGE before
     * calling this, so the message is redrawn on the next paint too. Callers make sure transition
     * exists before calling.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        if (dirtyFlags[FLAG_FOOTER]) {
            clearFlag(FLAG_FOOTER);
            if (getState() == STATE_HIGHSCORE) {
                enableFlag(FLAG_MENU);
            }
            if (getState() == STATE_RESULT) {
                enableFlag(FLAG_MESSAGE);
            }
            transition.paint(g, x, y, w, h);
        }
    }

    /**
     * Two outlines: an outer one a pixel larger in the pulsing colour and an inner one in its
     * inverse grey.
     */
    private void drawSelection(Graphics g) {
        if (dirtyFlags[FLAG_CURSOR]) {
            clearFlag(FLAG_CURSOR);
            // pulsing cursor colour derived from the animation step, plus its inverse
            int o = (animStep - 1) * 4 + 2;
            int colour1 = (o * 0x10) + o;
            int rgb = (colour1 * 0x10000) + (colour1 / 2 * 0x100) + (colour1 / 4);
            int inverseRgb = ((255 - colour1) * 0x10000) + ((255 - colour1) * 0x100) + (255 - colour1);
            g.setColor(rgb);
            g.drawRect(selectX - 1, selectY - 1, board.cellSize + 1, board.cellSize + 1);
            g.setColor(inverseRgb);
            g.drawRect(selectX, selectY, board.cellSize - 1, board.cellSize - 1);
        }
    }

    /**
     * Draws the player's score with alignment 1 and the opponent's with alignment 2, starting from
     * the same scoreX.
     */
    private void drawScores(Graphics g) {
        if (dirtyFlags[FLAG_PIECES]) {
            clearFlag(FLAG_PIECES);
            textRenderer.setAlign((byte) 1);
            textRenderer.drawNumber(g, playerScore, scoreX, scoreY, pieceSize, pieceGap);
            textRenderer.setAlign((byte) 2);
            // In two-player views the right-aligned second score is moved right by faceWidth.
            if ((getState() == STATE_TWO_PLAYER) || (previousState == STATE_TWO_PLAYER)) {
                textRenderer.drawNumber(g, opponentScore, (scoreX + faceWidth), scoreY, pieceSize, pieceGap);
            } else {
                textRenderer.drawNumber(g, opponentScore, scoreX, scoreY, pieceSize, pieceGap);
            }
        }
    }

    /**
     * Chooses the face frame by standing: 2 when the player leads, 1 on equal scores, 0 when
     * behind.
     */
    public void drawScore(Graphics g) {
        int overlayIndex = 0;
        if (playerScore > opponentScore) {
            overlayIndex = 2;
        } else if (playerScore == opponentScore) {
            overlayIndex = 1;
        } else {
            overlayIndex = 0;
        }
        drawFace(g, overlayIndex);
    }

    /**
     * The clip shows one faceWidth-wide frame of the strip; expression 2 draws it at 95 - 50 =
     * 45. The clip is then reset to the whole canvas so later drawing is not confined to the box.
     * Nothing is drawn until the menu is fully open.
     */
    public void drawFace(Graphics g, int expression) {
        if (!menuController.menuTransition.isFullyOpen()) {
            return;
        }
        if (dirtyFlags[FLAG_OVERLAY]) {
            clearFlag(FLAG_OVERLAY);
            g.setClip(faceX, faceY, faceWidth, faceHeight);
            g.drawImage(getFaceImage(), (faceX - (expression * faceWidth)), faceY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Draws a striped overlay, one horizontal line every 2 pixels, in colour bg. For the board
     * height, one extra pixel is skipped after every 8th line: from y = 4, lines fall on 4, 6 …
     * 18, then 21. That makes 8 * 2 + 1 = 17 pixels, the same as cellSize, so the stripes stay in
     * step with the cells.
     */
    public void drawGrid(Graphics g, int x, int y, int w, int h, int bg) {
        if (!dirtyFlags[FLAG_GRID]) {
            return;
        }
        clearFlag(FLAG_GRID);
        g.setColor(bg);
        int pixelInc = 2;
        int lineCount = 0;
        int right = x + w;
        for (int i = y, b = y + h; i < b; i += pixelInc) {
            lineCount++;
            g.drawLine(x, i, right, i);
            if (h == boardHeight && lineCount % 8 == 0) {
                i++;
            }
        }
    }

    /**
     * The text is drawn only once the panel is fully open; its top is messageY + messageHeight / 2
     * - 6, which is 30 + 10 - 6 = 34 with the default layout.
     */
    private void drawMessage(Graphics g) {
        if (dirtyFlags[FLAG_MESSAGE]) {
            clearFlag(FLAG_MESSAGE);
            if (result != 0) {
                if (transition == null) {
                    transition = new ScrollAnimator(this);
                }
                drawFrame(g, messageX, messageY, messageWidth, messageHeight);
                if (transition.isFullyOpen()) {
                    textRenderer.setAlign((byte) 3);
                    textRenderer.drawText(g, message, messageX, (messageY + (messageHeight >> 1)) - 6, messageWidth, messageHeight, -1);
                }
            }
        }
    }

    /**
     * Nothing is drawn while applyMove runs, so a frame never shows a half-applied AI move.
     */
    public void drawGame(Graphics g) {
        if (applying) {
            return;
        }
        board.drawBackground(g, originX, originY, getWidth(), getHeight());
        board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
        drawSelection(g);
        if (getState() == STATE_TOURNAMENT) {
            // While the tournament board is in state 5 with a running timer, the dropped tile is
            // drawn (timer - 64) / 2 pixels from its cell: timer 64 puts it in place, timer 32
            // puts it 16 pixels higher.
            if (board.state == 5 && board.timer > 0) {
                if (board.revealed) {
                    board.drawCursor(g, gridX + board.animX, gridY + board.animY, getWidth(), getHeight());
                    board.drawTileAt(g, board.savedCell, gridX + board.animX, gridY + board.animY + ((board.timer - 64) / 2), getWidth(), getHeight());
                }
                board.drawHighlight(g, gridX + board.animX - board.highlightOffsetX, gridY + board.animY - board.highlightOffsetY, getWidth(), getHeight());
            }
        }
        drawMessage(g);
        menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
    }

    public void paint(Graphics g) {
        // Lets stop wait until this paint has finished.
        painting = true;
        if (running) {
            switch (getState()) {
                case STATE_TITLE:
                    titleScreen.paint(g, 0, 0, getWidth(), getHeight());
                    break;
                case STATE_CLASSIC:
                case STATE_TWO_PLAYER:
                    drawGame(g);
                    // After 10000 ms without input, the game acts as if the right soft key were
                    // pressed.
                    if (System.currentTimeMillis() - lastInputTime > 10000) {
                        processKey(-7);
                    }
                    break;
                case STATE_MENU:
                case STATE_TOURNAMENT:
                    if (session != null) {
                        session.paint(g);
                        // In a tournament the idle timeout applies only while the session is in
                        // state 6, the same state in which processKey opens the menu.
                        if ((session.state == 6) && (System.currentTimeMillis() - lastInputTime > 10000)) {
                            processKey(-7);
                        }
                    }
                    // The board is drawn behind the main menu and behind the in-game options of a
                    // tournament (session state 12).
                    if ((getState() == STATE_MENU) || ((session != null) && getState() == STATE_TOURNAMENT && session.state == 12)) {
                        board.drawBackground(g, originX, originY, getWidth(), getHeight());
                        board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
                        // Coming from a game, once the menu is fully open the scores stay visible,
                        // and the face is shown unless the game was two-player.
                        if (menuController.menuTransition.isFullyOpen() && ((previousState == STATE_TWO_PLAYER) || (previousState == STATE_CLASSIC) || ((session != null) && getState() == STATE_TOURNAMENT && session.state == 12))) {
                            menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                            drawScores(g);
                            if (previousState != STATE_TWO_PLAYER) {
                                drawScore(g);
                            }
                        } else {
                            // Otherwise the board is striped over, except behind the options menu,
                            // and the face is shown on the settings menu.
                            if (menuController.currentItems != menuController.optionItems) {
                                drawGrid(g, gridX, gridY, boardWidth, boardHeight, 0x9c9c9c);
                            }
                            menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                            if (menuController.currentItems == menuController.settingsItems) {
                                drawScore(g);
                            }
                        }
                    }
                    break;
                case STATE_HIGHSCORE:
                    board.drawBackground(g, originX, originY, getWidth(), getHeight());
                    board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
                    // The board is striped over only while no name is being entered.
                    if (highscores != null && !highscores.isEditing()) {
                        drawGrid(g, gridX, gridY, boardWidth, boardHeight, 0x9c9c9c);
                    }
                    if (transition != null) {
                        drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                        if (transition.isFullyOpen()) {
                            if (highscores != null) {
                                highscores.drawHighscores(g);
                            }
                        }
                    }
                    menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                    break;
                case STATE_RULES:
                    if (transition != null) {
                        if (transition.isFullyOpen()) {
                            drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                            textRenderer.setAlign((byte) 4);
                            String rules = "Rules of PahTum: Two players" +
                                    " alternate in placing stones on a" +
                                    " 7 by 7 board. At the start of the game" +
                                    " an odd number of squares are blocked" +
                                    " (marked with a gold ring)." +
                                    " Gain score by connecting three or more" +
                                    " stones in a row or column (but not" +
                                    " diagonally). The score difference is" +
                                    " used to calculate the highscore." +
                                    "\nControls:\n1 to 9 - move cursor\n" +
                                    "5 - place stone\n";
                            // The text is drawn only when FLAG_TEXT is dirty, starting at
                            // textOffset; textConsumed keeps what drawText returned for that page.
                            textLength = rules.length();
                            if (dirtyFlags[FLAG_TEXT]) {
                                clearFlag(FLAG_TEXT);
                                textConsumed = textRenderer.drawText(g, rules.substring(textOffset, textLength), panelX + 6, panelY + 4, panelWidth - 15, panelHeight - 16 - 4, -1);
                            }
                        } else {
                            board.drawBackground(g, originX, originY, getWidth(), getHeight());
                            board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
                            drawGrid(g, gridX, gridY, boardWidth, boardHeight, 0x9c9c9c);
                            drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                        }
                    }
                    menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                    break;
                case STATE_CREDITS:
                    if (transition != null) {
                        if (transition.isFullyOpen()) {
                            drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                            textRenderer.setAlign((byte) 3);
                            String credits = "  PahTum v1.05                    (c) 2oo3        Stonework                       games@          stonework.example   games.        stonework.example";
                            // Handled like the rules text, but with alignment 3.
                            textLength = credits.length();
                            if (dirtyFlags[FLAG_TEXT]) {
                                clearFlag(FLAG_TEXT);
                                textConsumed = textRenderer.drawText(g, credits.substring(textOffset, textLength), panelX + 6, panelY + 4, panelWidth - 15, panelHeight - 16 - 4, -1);
                            }
                        } else {
                            board.drawBackground(g, originX, originY, getWidth(), getHeight());
                            board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
                            drawGrid(g, gridX, gridY, boardWidth, boardHeight, 0x9c9c9c);
                            drawFrame(g, panelX, panelY, panelWidth, panelHeight);
                        }
                    }
                    menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                    break;
                case STATE_RESULT:
                    board.drawBackground(g, originX, originY, getWidth(), getHeight());
                    board.drawGrid(g, getState(), gridX, gridY, animStep, getWidth(), getHeight());
                    drawMessage(g);
                    menuController.paint(g, menuX, menuY, menuWidth, menuHeight);
                    // the face goes over the menu, as in the in-game menu
                    if (previousState != STATE_TWO_PLAYER) {
                        drawScore(g);
                    }
                    break;
                default:
                    break;
            }
            // While running, every paint queues run(), which ticks and requests the next repaint.
            game.display.callSerially(this);
        }
        painting = false;
    }

    /**
     * Only called while hasFreeCells reports room (processKey), or at the start of a game
     * (newGame).
     */
    private void applyMove() {
        applying = true;
        byte[] move = chooser.chooseMove(board, board.getOpponentColor());
        // In a tournament the board trigger is tried before the stone is placed, as processKey
        // does for the human.
        if (getState() == STATE_TOURNAMENT) {
            board.tryTrigger();
        }
        board.setCell(move[0], move[1], board.getOpponentColor());
        board.selection[board.getOpponentColor()][0] = move[0];
        board.selection[board.getOpponentColor()][1] = move[1];
        // The scores are set here without refreshScores, always from the player's and opponent's
        // colours.
        playerScore = board.scoreForValue(board.getPlayerColor());
        opponentScore = board.scoreForValue(board.getOpponentColor());
        applying = false;
        System.gc();
    }

    protected void tick() {
        // Lets stop wait until this tick has finished.
        ticking = true;
        if (running) {
            // When a tournament session finishes, the seven entries of column 0 of its grid are
            // summed. A positive total opens name entry on the highscore panel; otherwise the main
            // menu opens. The session is then dropped so this runs only once.
            if (session != null && session.isFinished()) {
                playerScore = 0;
                opponentScore = 0;
                for (int i = 0; i < 7; i++) {
                    playerScore += session.grid[i][0];
                }
                if (playerScore > 0) {
                    highscores.setEditing(true);
                    setState(STATE_HIGHSCORE);
                    if (highscores.isEditing()) {
                        menuController.openMenu(menuController.nameEntryItems, true);
                    } else {
                        menuController.openMenu(menuController.mainItems, true);
                    }
                    if (transition == null) {
                        transition = new ScrollAnimator(this);
                    }
                    transition.expand();
                } else {
                    menuController.openMenuWithFlag(menuController.mainItems, true, true);
                }
                // If no name is being entered, the canvas returns to the menu and the panel is
                // dropped.
                if (!highscores.isEditing()) {
                    if (getState() != STATE_MENU) {
                        setState(STATE_MENU);
                    }
                    GameData.playSound(4, 0);
                    transition = null;
                }
                session = null;
            }
            menuController.updateAnimation();
            // During play the cursor region is re-marked every tick so its pulsing colour keeps
            // updating.
            if (getState() == STATE_CLASSIC || getState() == STATE_TWO_PLAYER) {
                enableFlag(FLAG_SCORE);
                enableFlag(FLAG_CURSOR);
            } else if (getState() == STATE_TOURNAMENT && session.state == 6) {
                enableFlag(FLAG_SCORE);
                enableFlag(FLAG_CURSOR);
            }
            // animation step bounces between 1 and 4
            switch (animDir) {
                case 0:
                    if (animStep == 4) {
                        animDir = 1;
                        animStep--;
                    } else {
                        animStep++;
                    }
                    break;
                case 1:
                    if (animStep == 1) {
                        animDir = 0;
                        animStep++;
                    } else {
                        animStep--;
                    }
                    break;
                default:
                    break;
            }
            // turnPending being false marks a finished board. Results are counted once, endGame
            // runs only outside a tournament and only if no result is set, and turnPending is reset
            // so this does not repeat.
            if (!turnPending) {
                updateScore();
                if (result == 0 && getState() != STATE_TOURNAMENT) {
                    endGame((byte) 1);
                }
                turnPending = true;
                playing = false;
            }
            if (highscores != null) {
                highscores.animate();
            }
            if (session != null) {
                session.update();
            }
            // Once the panel animation goes idle, the text paging is reset, and outside tournament
            // and menu states the canvas returns to the menu with sound 4 (only after loading
            // finished).
            if (transition != null) {
                transition.update();
                if (transition.isIdle()) {
                    textOffset = 0;
                    textLength = textConsumed = 0;
                    if (getState() != STATE_TOURNAMENT && getState() != STATE_MENU) {
                        if (getState() != STATE_MENU) {
                            setState(STATE_MENU);
                        }
                        if (started) {
                            GameData.playSound(4, 0);
                        }
                        transition = null;
                    }
                    System.gc();
                }
            }
            // Outside board state 3 the board advances each tick, and the idle timer is reset so
            // the menu timeout does not fire during board animation.
            if (board.getState() != 3) {
                board.advance();
                lastInputTime = System.currentTimeMillis();
            }
        }
        ticking = false;
    }
}
