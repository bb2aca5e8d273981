import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Drives the menu overlay. currentItems holds label ids that index GameData.menuLabels. Several
 * item arrays are rewritten in place so that one slot shows the label for the current state
 * (sound, music, colour, undo). Pages are identified by reference
 * (currentItems == highscoreItems), not by content.
 */
public class MenuController {
    // Clipping region for the menu
    public byte clipX;
    public byte clipY;
    public byte clipWidth;
    public byte clipHeight;

    // --- Menu action identifiers ---
    // These indices map to entries in GameData.menuLabels[].
    public final byte actionNone = -1;
    public final byte actionNewGame = 0;
    public final byte actionHighscore = 1;
    public final byte actionSoundOn = 2;
    public final byte actionSoundOff = 3;
    public final byte actionMusicOn = 4;
    public final byte actionMusicOff = 5;
    public final byte actionHelp = 6;
    public final byte actionAbout = 7;
    public final byte actionExit = 8;
    public final byte actionNovice = 9;
    public final byte actionExpert = 10;
    public final byte actionMaster = 11;
    public final byte actionPlayBlack = 12;
    public final byte actionPlayWhite = 13;
    public final byte actionResume = 14;
    public final byte actionBack = 15;
    public final byte actionMainMenu = 16;
    public final byte actionClassic = 17;
    public final byte actionTournament = 18;
    public final byte actionTwoPlayer = 19;
    public final byte actionMap = 20;
    public final byte actionSave = 22;
    public final byte actionContinue = 23;
    public final byte actionNext = 24;
    public final byte actionEndTournament = 26;
    public final byte actionOpponent0 = 27;
    public final byte actionOpponent1 = 28;
    public final byte actionOpponent2 = 29;
    public final byte actionOpponent3 = 30;
    public final byte actionOpponent4 = 31;
    public final byte actionOpponent5 = 32;
    public final byte actionOpponent6 = 33;
    public final byte actionUndo = 34;
    public final byte actionRedo = 35;
    public final byte actionNewTournament = 36;
    public final byte actionContinueTournament = 37;

    // --- Internal mode/state constants ---
    protected final byte modeExpanding = 2; // Menu is expanding
    protected final byte modeRetracting = 3; // Menu is retracting before it reopens
    protected final byte modeClosing = 1;
    protected final byte modeOpen = 2;
    protected final byte stateSelect = 1;
    protected final byte stateConfirm = 2;
    protected final byte stateCancel = 1;
    protected final byte stateWait = 3;
    protected final byte stateLoad = 1;

    /**
     * Each page must stay its own array instance, because onLeft, onRight and onSelect compare
     * pages with ==. pageItems and highscoreItems hold the same ids {24, 15} but are told apart
     * only by reference. Reordering an array also means updating the fixed slots that setSound,
     * setMusic, onLeft, onRight and onSelect write into.
     */
    protected final byte[] mainItems = new byte[] { 0, 1, 2, 4, 6, 7, 8 };
    protected final byte[] gameItems = new byte[] { 24, 2, 16 };
    protected final byte[] backItems = new byte[] { 15 };
    protected final byte[] tournamentItems = new byte[] { 36, 37, 15 };
    protected final byte[] nameEntryItems = new byte[] { 22 };
    protected final byte[] highscoreItems = new byte[] { 24, 15 };
    protected final byte[] resultItems = new byte[] { 23 };
    protected final byte[] newGameItems = new byte[] { 17, 18, 19, 15 };
    protected final byte[] pageItems = new byte[] { 24, 15 };
    protected final byte[] settingsItems = new byte[] { 24, 2, 4, 16 };
    protected final byte[] classicItems = new byte[] { 9, 10, 11, 12, 15 };
    protected final byte[] optionItems = new byte[] { 14, 34, 2, 16 };

    protected ScrollAnimator menuTransition = null;

    // Cursor animation modes
    protected final byte cursorSlideOut = 0;
    protected final byte cursorSlideIn = 1;
    protected final byte cursorDown = 2;
    protected final byte cursorHold = 3;

    private PahTumCanvas owner;
    /**
     * updateAnimation switches on cursorSlideOut (0), cursorSlideIn (1), modeExpanding (2) and
     * modeRetracting (3), so these four must keep distinct values. modeOpen shares the value 2 with
     * modeExpanding.
     */
    protected byte mode = 2; // Current animation mode
    protected int cursorIndex = 0; // Index of the highlighted item
    protected byte[] currentItems = mainItems; // Items of the menu page shown
    protected boolean reopen = true; // Whether the menu reopens after retracting

    // Set while the cursor image slides after a cursor move
    protected boolean sliding = false;

    /**
     * Ranges over 0..4. paint draws the cursor image (4 - frameCounter) * 10 pixels above y + 1,
     * so 4 gives offset 0 and 0 gives offset 40.
     */
    protected int frameCounter = 0; // Slide step of the cursor image

    public MenuController(PahTumCanvas pahTumCanvas) {
        this.owner = pahTumCanvas;
        this.owner.highscores = new HighscoreEntry(this.owner);
        this.menuTransition = new ScrollAnimator(this.owner);

        // These are bytes, so any value above 127 would wrap to a negative number.
        this.clipX = 4;
        this.clipY = 100;
        this.clipWidth = 119;
        this.clipHeight = 60;
    }

    /**
     * Updates the menu labels for the sound flag and saves the settings.
     */
    public void setSound(boolean enabled) {
        // The slots written here are where the sound item sits in each page: index 2 of mainItems
        // and optionItems, and index 1 of settingsItems and gameItems. Label 2 means enabled and 3
        // means disabled, and onLeft and onRight read that label back.
        if (enabled) {
            mainItems[2] = 2;
            optionItems[2] = 2;
            settingsItems[1] = 2;
            gameItems[1] = 2;
        } else {
            mainItems[2] = 3;
            optionItems[2] = 3;
            settingsItems[1] = 3;
            gameItems[1] = 3;
        }
        GameData.saveSettings();
    }

    /**
     * Updates the menu labels for the music flag. Plays sound 4
     * if enabling, stops all sounds if disabling, then saves the settings.
     */
    public void setMusic(boolean enabled) {
        // Sound is only played or stopped once owner.started is set. The settings are saved either
        // way. Label 4 means enabled and 5 means disabled.
        if (enabled) {
            if (owner.started)
                GameData.playSound(4, 0);
            mainItems[3] = 4;
            settingsItems[2] = 4;
        } else {
            if (owner.started)
                GameData.stopSounds();
            mainItems[3] = 5;
            settingsItems[2] = 5;
        }
        GameData.saveSettings();
    }

    /**
     * Starts the cursor slide: mode 0 with sliding set makes updateAnimation step frameCounter
     * on the next ticks.
     */
    private void resetCursor() {
        this.sliding = true;
        this.mode = cursorSlideOut;
    }

    public void openMenu(byte[] items, boolean animate) {
        openMenuWithFlag(items, animate, true);
    }

    /**
     * Opens a new menu with the given items. If the menu is fully
     * open and animate is set, retracts it first.
     * 
     * @param items           Array of action IDs for this menu page
     * @param animate         Whether the open menu retracts before showing the page
     * @param reopen          Whether the menu expands again after retracting
     */
    public void openMenuWithFlag(byte[] items, boolean animate, boolean reopen) {
        // Cleared so that no cursor slide runs while the menu is still opening or retracting.
        this.sliding = false;
        this.currentItems = items;
        this.cursorIndex = 0;
        this.reopen = reopen;

        // An idle menu expands, and a fully open menu either retracts first or just swaps its
        // items. A menu caught mid-transition expands again from where it is.
        if (menuTransition.isIdle()) {
            menuTransition.expand();
            this.mode = modeExpanding;
        } else if (menuTransition.isFullyOpen()) {
            if (animate) {
                menuTransition.retract();
                this.mode = modeRetracting;
            } else {
                // The menu stays open and only the cursor slide replays with the new items.
                resetCursor();
                this.mode = cursorSlideOut;
            }
        } else {
            menuTransition.expand();
            this.mode = modeExpanding;
        }

        // Mark all regions as needing repaint
        owner.enableFlag(owner.FLAG_TITLE);
        owner.enableFlag(owner.FLAG_STATUS);
        owner.enableFlag(owner.FLAG_PIECES);
    }

    // ====== Navigation methods ======

    /**
     * Moves cursor up by one item (wrapping around if at the top).
     */
    public void moveUp() {
        GameData.playSound(3, 1);
        // Java's % keeps the sign of the dividend, so -1 % n stays -1 and the check below wraps
        // it. For example, with 4 items, index 0 becomes -1 and then 3.
        cursorIndex = --cursorIndex % currentItems.length;
        if (cursorIndex < 0)
            cursorIndex = currentItems.length - 1;
        resetCursor();
    }

    /**
     * Moves cursor down by one item (wrapping around if at the bottom).
     */
    public void moveDown() {
        GameData.playSound(3, 1);
        // With 4 items, index 3 becomes 4 % 4 = 0. An empty page would make % throw
        // ArithmeticException.
        cursorIndex = ++cursorIndex % currentItems.length;
        resetCursor();
    }

    /**
     * Left key — context-sensitive based on current menu:
     * - Highscore page: move the table index backward
     * - Toggle items: flip the flag
     */
    public void onLeft() {
        GameData.playSound(6, 1);
        if (currentItems == highscoreItems) {
            // Cycle the table index backward through 5 entries
            owner.highscores.tableIndex--;
            if (owner.highscores.tableIndex < 0)
                owner.highscores.tableIndex = 4;
            owner.highscores.setTableIndex(owner.highscores.tableIndex);
        }

        // Left acts only on labels 2, 4 and 13, the enabled states and Play: white. So Left
        // switches off and Right (labels 3, 5, 12) switches on, and pressing Left on an item
        // already off does nothing.
        switch (currentItems[cursorIndex]) {
            case actionSoundOn:
                // Toggle sound
                GameData.soundEnabled = !GameData.soundEnabled;
                setSound(GameData.soundEnabled);
                break;
            case actionMusicOn:
                // Toggle music
                GameData.musicEnabled = !GameData.musicEnabled;
                setMusic(GameData.musicEnabled);
                break;
            case actionPlayWhite:
                owner.board.setPlayerColor((byte) 1);
                classicItems[3] = 12;
                break;
        }
    }

    /**
     * Right key — context-sensitive based on current menu:
     * - Highscore page: move the table index forward
     * - Toggle items: flip the flag
     */
    public void onRight() {
        GameData.playSound(6, 1);
        if (currentItems == highscoreItems) {
            // Cycle the table index forward through 5 entries
            owner.highscores.tableIndex++;
            if (owner.highscores.tableIndex >= 5)
                owner.highscores.tableIndex = 0;
            owner.highscores.setTableIndex(owner.highscores.tableIndex);
        }

        // The mirror of onLeft: acting only on the disabled labels, Right can only switch a flag
        // on or switch to colour 0.
        switch (currentItems[cursorIndex]) {
            case actionSoundOff:
                // Toggle sound
                GameData.soundEnabled = !GameData.soundEnabled;
                setSound(GameData.soundEnabled);
                break;
            case actionMusicOff:
                // Toggle music
                GameData.musicEnabled = !GameData.musicEnabled;
                setMusic(GameData.musicEnabled);
                break;
            case actionPlayBlack:
                owner.board.setPlayerColor((byte) 0);
                classicItems[3] = 13;
                break;
        }
    }

    /**
     * OK/Fire key — dispatches to the appropriate action based
     * on the currently highlighted menu item. This is the main
     * menu command processor.
     */
    public void onSelect() {
        switch (currentItems[cursorIndex]) {
            case actionNewGame:
                owner.transition = null;
                openMenu(newGameItems, true);
                break;
            case actionHighscore:
                if (owner.transition == null)
                    owner.transition = new ScrollAnimator(owner);
                openMenu(highscoreItems, true);
                owner.setState(owner.STATE_HIGHSCORE);
                owner.highscores.setTableIndex((byte) 0);
                owner.transition.expand();
                break;
            // Ids 2 and 3 are the two labels the sound slot can show, so Fire toggles sound
            // whichever one is displayed.
            case actionSoundOn:
            case actionSoundOff:
                // Toggle sound on/off
                GameData.soundEnabled = !GameData.soundEnabled;
                setSound(GameData.soundEnabled);
                break;
            // Ids 4 and 5 are the two labels of the music slot, so either one toggles music.
            case actionMusicOn:
            case actionMusicOff:
                // Toggle music on/off
                GameData.musicEnabled = !GameData.musicEnabled;
                setMusic(GameData.musicEnabled);
                break;
            case actionHelp:
                if (owner.transition == null)
                    owner.transition = new ScrollAnimator(owner);
                openMenu(pageItems, true);
                owner.setState(owner.STATE_RULES);
                owner.transition.expand();
                break;
            case actionAbout:
                if (owner.transition == null)
                    owner.transition = new ScrollAnimator(owner);
                openMenu(pageItems, true);
                owner.setState(owner.STATE_CREDITS);
                owner.transition.expand();
                break;
            case actionExit:
                owner.game.quit();
                break;
            case actionNovice:
                // classicItems[3] holds the chosen colour: 13 means colour 0 and 12 means colour 1,
                // as set by the Play: black and Play: white cases.
                if (classicItems[3] == 13)
                    owner.board.setPlayerColor((byte) 0);
                else
                    owner.board.setPlayerColor((byte) 1);
                owner.highscores.setTableIndex((byte) 0);
                owner.chooser.setStrength((byte) 1);
                owner.newGame(optionItems, owner.STATE_CLASSIC);
                break;
            case actionExpert:
                if (classicItems[3] == 13)
                    owner.board.setPlayerColor((byte) 0);
                else
                    owner.board.setPlayerColor((byte) 1);
                owner.highscores.setTableIndex((byte) 1);
                owner.chooser.setStrength((byte) 2);
                owner.newGame(optionItems, owner.STATE_CLASSIC);
                break;
            case actionMaster:
                if (classicItems[3] == 13)
                    owner.board.setPlayerColor((byte) 0);
                else
                    owner.board.setPlayerColor((byte) 1);
                owner.highscores.setTableIndex((byte) 2);
                owner.chooser.setStrength((byte) 3);
                owner.newGame(optionItems, owner.STATE_CLASSIC);
                break;
            case actionPlayBlack:
                owner.board.setPlayerColor((byte) 0);
                classicItems[3] = 13;
                break;
            case actionPlayWhite:
                owner.board.setPlayerColor((byte) 1);
                classicItems[3] = 12;
                break;
            case actionResume: {
                owner.lastInputTime = System.currentTimeMillis();
                if (owner.getState() == owner.STATE_MENU)
                    owner.restoreState();
                if (owner.getState() == owner.STATE_TOURNAMENT) {
                    if (owner.session.state == 12) {
                        owner.session.setState((byte) 6);
                    }
                }
                // Passing false makes the menu retract without reopening. updateAnimation then
                // stays in modeRetracting with the menu idle until another page is opened.
                openMenuWithFlag(currentItems, true, false);
            }
                break;
            case actionBack:
                // Back/Exit — return to previous submenu
                if (currentItems == classicItems || currentItems == tournamentItems)
                    openMenu(newGameItems, true);
                else if (currentItems == newGameItems)
                    openMenu(mainItems, true);
                else if (currentItems == pageItems || currentItems == backItems
                        || currentItems == highscoreItems) {
                    openMenu(mainItems, true);
                    owner.transition.retract();
                }
                // Leaving a page always resets the text scroll position.
                owner.textOffset = 0;
                owner.textLength = 0;
                owner.textConsumed = 0;
                break;
            case actionMainMenu: {
                // Quit to the main menu
                if (owner.getState() == owner.STATE_TOURNAMENT) {
                    owner.transition = null;
                    owner.session.setState((byte) 13);
                }
                owner.board.reset();
                owner.refreshScores();
                owner.setState(owner.STATE_MENU);
                openMenu(mainItems, true);
                GameData.playSound(4, 0);
                if (owner.transition != null && owner.transition.isIdle())
                    owner.transition = null;
            }
                break;
            case actionClassic:
                openMenu(classicItems, true);
                break;
            case actionTournament:
                openMenu(tournamentItems, true);
                break;
            case actionTwoPlayer:
                owner.highscores.setTableIndex((byte) 3);
                owner.newGame(optionItems, owner.STATE_TWO_PLAYER);
                break;
            case actionSave:
                // Show the highscore page with the second item highlighted
                openMenu(highscoreItems, true);
                // Set after openMenu, since openMenuWithFlag resets cursorIndex to 0.
                cursorIndex = 1;
                break;
            case actionContinue:
                if (owner.getState() == owner.STATE_TOURNAMENT) {
                    owner.session.busy = true;
                } else {
                    switch (owner.result) {
                        case 0:
                            owner.showTransition();
                            openMenu(optionItems, false);
                            owner.restoreState();
                            GameData.playSound(6, 1);
                            // Returns so that the shared playSound at the end of onSelect is not
                            // played a second time.
                            return;
                        case 1:
                            owner.result = 0;
                            owner.showTransition();
                            // A lead always goes on. After a two-player game any non-tie also
                            // goes on; for example 3 to 5 proceeds there but falls through to the
                            // main menu otherwise.
                            if (owner.playerScore - owner.opponentScore > 0 ||
                                    (owner.previousState == owner.STATE_TWO_PLAYER
                                            && Math.abs(
                                                    owner.playerScore - owner.opponentScore) > 0)) {
                                // Go on to the highscore page
                                if (owner.transition == null)
                                    owner.transition = new ScrollAnimator(owner);
                                owner.highscores.setEditing(true);
                                owner.setState(owner.STATE_HIGHSCORE);
                                if (owner.highscores.isEditing())
                                    openMenu(nameEntryItems, true);
                                else
                                    openMenu(highscoreItems, true);
                                owner.transition.expand();
                                GameData.playSound(6, 1);
                                return;
                            }
                            // Otherwise go back to main menu
                            owner.showTransition();
                            owner.setState(owner.STATE_MENU);
                            openMenu(mainItems, true);
                            GameData.playSound(4, 0);
                            owner.board.reset();
                            owner.refreshScores();
                            break;
                    }
                }
                // Plays here and returns, so the shared sound after the switch is skipped for this
                // case.
                GameData.playSound(6, 1);
                return;
            case actionNext:
                if (owner.getState() == owner.STATE_TOURNAMENT) {
                    if (currentItems == settingsItems) {
                        owner.enableFlag(owner.FLAG_EXTRA);
                        owner.textOffset += owner.textConsumed;
                        if (owner.textConsumed == 0) {
                            owner.textOffset = 0;
                            owner.textLength = 0;
                            owner.textConsumed = 0;
                            owner.session.busy = true;
                        }
                    } else {
                        if (owner.session.state == 2) {
                            // Overwrites the first label of the current page. A region of 2
                            // gives label id 29.
                            currentItems[0] = (byte) (actionOpponent0 + owner.session.grid[owner.session.selected][3]);
                            owner.session.setState((byte) 1);
                        } else {
                            owner.session.busy = true;
                        }
                    }
                } else if (currentItems == highscoreItems) {
                    // Highscore page: cycle the table index
                    owner.highscores.setTableIndex((byte) (++owner.highscores.tableIndex % 5));
                } else if (owner.textConsumed == 0) {
                    // Nothing left to scroll — return to main menu
                    openMenu(mainItems, true);
                    if (owner.transition == null)
                        owner.transition = new ScrollAnimator(owner);
                    owner.transition.retract();
                    owner.textOffset = 0;
                    owner.textLength = 0;
                    owner.textConsumed = 0;
                } else {
                    // Scroll to the next text page
                    owner.textOffset += owner.textConsumed;
                    if (owner.textConsumed == 0)
                        owner.textOffset = 0;
                }
                break;
            case actionUndo: {
                // When selection[0][0] is -1, the label, the board and the scores are all left
                // unchanged.
                if (owner.board.selection[0][0] != -1) {
                    owner.board.clearSelected();
                    // optionItems[1] alternates between 34 and 35, so the same slot offers the
                    // opposite action next time.
                    optionItems[1] = 35;
                    owner.refreshScores();
                    owner.enableFlag(owner.FLAG_KEYS);
                    owner.enableFlag(owner.FLAG_SCORE);
                }
            }
                break;
            case actionRedo: {
                owner.board.restoreSelected();
                optionItems[1] = 34;
                owner.refreshScores();
                owner.enableFlag(owner.FLAG_KEYS);
                owner.enableFlag(owner.FLAG_SCORE);
            }
                break;
            case actionNewTournament: {
                owner.highscores.setTableIndex((byte) 4);
                if (owner.session == null)
                    owner.session = new BoardScreen(owner);
                owner.setState(owner.STATE_TOURNAMENT);
                owner.board.reset();
            }
                break;
            case actionContinueTournament: {
                owner.highscores.setTableIndex((byte) 4);
                if (owner.session == null)
                    owner.session = new BoardScreen(owner);
                // landCount is recomputed only when the table loads. The loop reads rows 0..6, so
                // grid needs at least 7 rows.
                if (GameData.loadShortTable(owner.session.grid)) {
                    owner.session.setState((byte) 1);
                    owner.session.advanceSelection();
                    owner.session.landCount = 0;
                    for (int i = 0; i < 7; i++) {
                        if (owner.session.grid[i][4] == 0) {
                            owner.session.landCount++;
                        }
                    }
                }
                owner.setState(owner.STATE_TOURNAMENT);
                owner.board.reset();
            }
                break;
        }
        GameData.playSound(6, 1);
    }

    // ====== Animation tick ======

    /**
     * Advances the menu animation by one tick: slides the cursor
     * image out and back in after a cursor move, and runs the
     * menu's expand and retract transitions.
     */
    public void updateAnimation() {
        switch (mode) {
            case cursorSlideOut: // Cursor image sliding out
                if (sliding) {
                    // Step 0→1→2→3, then slide back in from 4
                    frameCounter = ++frameCounter % 4;
                    if (frameCounter == 0) {
                        mode = cursorSlideIn;
                        frameCounter = 4;
                    }
                    owner.enableFlag(owner.FLAG_TITLE);
                }
                break;

            case cursorSlideIn: // Cursor image sliding back in
                if (sliding) {
                    frameCounter--; // Count down from 4
                    // The slide ends when the count reaches 0. paint only draws the item text once
                    // sliding is false.
                    sliding = frameCounter != 0;
                    owner.enableFlag(owner.FLAG_TITLE);
                }
                break;

            case modeExpanding: // Menu expanding
                menuTransition.update();
                if (menuTransition.isFullyOpen()) {
                    resetCursor();
                    mode = cursorSlideOut;
                    owner.enableFlag(owner.FLAG_PIECES);
                }
                owner.enableFlag(owner.FLAG_TITLE);
                owner.enableFlag(owner.FLAG_STATUS);
                break;

            case modeRetracting: // Menu retracting
                menuTransition.update();
                // When reopen is false, the menu stays retracted and this branch keeps running
                // every tick.
                if (menuTransition.isIdle() && reopen) {
                    // Menu just finished retracting; start expanding
                    sliding = false;
                    // modeOpen has the same value as modeExpanding, so the next tick runs the
                    // expanding branch.
                    mode = modeOpen;
                    menuTransition.expand();
                }
                if (!menuTransition.isIdle()) {
                    // Menu is still transitioning — keep redrawing
                    owner.enableFlag(owner.FLAG_KEYS);
                    owner.enableFlag(owner.FLAG_SCORE);
                    owner.enableFlag(owner.FLAG_GRID);
                    owner.enableFlag(owner.FLAG_TITLE);
                    owner.enableFlag(owner.FLAG_STATUS);
                    owner.enableFlag(owner.FLAG_PIECES);
                }
                break;
        }
    }

    // ====== Keyboard handling ======

    public void onKey(int keyCode) {
        // Keys are ignored while the menu is moving, but repaint is still requested.
        if (menuTransition.isFullyOpen()) {
            switch (keyCode) {
                case -1:
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Up or 2
                    moveUp();
                    break;
                case -2:
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // Down or 8
                    moveDown();
                    break;
                case -3:
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // Left or 4
                    onLeft();
                    break;
                case -4:
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    // Right or 6
                    onRight();
                    break;
                case -6:
                case -7:
                case Canvas.KEY_NUM5:
                    // Fire or 5 (select)
                    onSelect();
                    break;
            }
        }
        owner.enableFlag(owner.FLAG_TITLE);
        owner.enableFlag(owner.FLAG_PIECES);
    }

    // ====== Paint ======

    /**
     * Draws the menu overlay: the menu background, the sliding
     * cursor image and the highlighted menu item text, when
     * flagTitle is set.
     */
    public void paint(Graphics g, int x, int y, int width, int height) {
        if (owner.dirtyFlags[owner.FLAG_TITLE]) {
            owner.clearFlag(owner.FLAG_TITLE);
            // The background is repainted only when both flagTitle and flagStatus are set.
            // flagTitle alone redraws just the cursor and the text.
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            if (owner.dirtyFlags[owner.FLAG_STATUS]) {
                owner.clearFlag(owner.FLAG_STATUS);

                this.menuTransition.paint(g, clipX, clipY, clipWidth, clipHeight);
            }

            // Draw the cursor frame image
            if (this.menuTransition.isFullyOpen()) {
                g.setClip(x, y + 1, width, height - 2);
                // With frameCounter at 1 the image sits 30 pixels above y + 1 and is clipped to the
                // item box.
                g.drawImage(GameData.images[2], x, y + 1 - (4 - frameCounter) * 10, Graphics.TOP | Graphics.LEFT);
                // Restores a full-screen clip so that later drawing is not cut to the item box.
                g.setClip(0, 0, owner.getWidth(), owner.getHeight());
            }

            // Draw the current menu item's text label
            if (this.menuTransition.isFullyOpen() && !this.sliding && this.cursorIndex != -1) {
                // Entries of -1 have no label to draw.
                if (this.currentItems[cursorIndex] != -1) {
                    // Alignment 1 is put back afterwards, because textRenderer is shared by other
                    // drawing.
                    this.owner.textRenderer.setAlign((byte) 3);
                    this.owner.textRenderer.drawText(g, GameData.menuLabels[this.currentItems[cursorIndex]], x, y, width,
                            height, -1);
                    this.owner.textRenderer.setAlign((byte) 1);
                }
            }
        }

    }
}
