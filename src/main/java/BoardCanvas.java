import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the whole game: intro, menu, text pages, play against the computer
 * or a second player, and the result screen. It keeps itself running through run() and paint().
 */
public class BoardCanvas extends FullCanvas implements Runnable {
	/**
	 * State codes used here: 0 intro, 1 game against the computer, 2 menu, 3 name entry, 4 and 5
	 * text pages, 6 game result, 7 screen mode, 8 two-player game.
	 */
	private byte state;
	public byte previousState;
	protected int tick;
	protected int animFrame;
	private TimedImageQueue intro;
	
	protected int originX;
	protected int originY;
	protected int panelX;
	protected int panelY;

	protected int panelWidth;

	protected int panelHeight;

	protected MenuController panel;
	protected String resultText;
	
	protected byte result;
	

	protected int msgX;
	protected int msgY;
	protected int msgWidth;
	protected int msgHeight;
	protected NameEntry popup;
	protected Game game;
	protected byte boardSize;
	protected byte cellSize;
	protected short halfCell;
	protected int pauseTime;
	protected int boardX;
	protected int boardY;	
	protected int overlayWidth;
	protected int overlayHeight;
	protected int scoreX;
	protected int scoreY;
	protected int scoreWidth;
	protected int scoreColor;
	protected int iconX;
	protected int iconY;
	protected int iconWidth;
	protected int iconHeight;
	protected int cursorX;
	protected int cursorCol;
	protected int cursorY;
	protected int cursorRow;
	protected final byte offState;
	protected final byte onState;
	protected byte phase;
	protected int phaseStep;
	boolean running;
	boolean started;
	/**
	 * painting and ticking are true while paint or updateGame runs, so stop() can wait for both to
	 * return before dropping references.
	 */
	boolean painting;
	boolean ticking;
	protected boolean updating;
	protected BestCellFinder ai;
	protected Board board;
	protected int score;
	protected int playerPoints;
	protected int opponentScore;
	protected int opponentPoints;
	protected int iconIndex;
	protected int boardTheme;
	private boolean pendingMove;
	protected BitmapFont textRenderer;
	protected int textLength;
	protected int textOffset;
	protected int textEnd;
	protected AnimatedMeter effect;
	protected PahTumScreen screen;
	protected boolean moveInProgress;

	/**
	 * Called when this canvas is shown 
	 * <p> Sets the sound option of the menu
	 * according to its current state. 
	 */
	public void showNotify() {
		// update sound option of menu items
		this.panel.setSoundOption(Resources.musicOn);
	}

	/**
	 * Called when this canvas is hidden.     
	 * <p> Stops music & sound tracks.
	 */
	public void hideNotify() {

		// stop music and sound tracks
		Resources.stopTracks();
		Resources.stopEffects();
	}

	public BoardCanvas(Game game) {
		this.animFrame = -1;
		this.originX = 0;
		this.originY = 0;
		this.panelX = 0;
		this.panelY = 0;
		this.panelWidth = 114;
		this.panelHeight = 12;
		this.panel = null;
		this.result = 0;
		this.msgX = 0;
		this.msgY = 0;
		this.msgWidth = 140;
		this.msgHeight = 20;
		this.boardSize = 7;
		this.cellSize = 20;
		this.halfCell = 0;
		this.boardX = 0;
		this.boardY = 0;
		this.overlayWidth = 140;
		this.overlayHeight = 140;
		this.scoreX = 0;
		this.scoreY = 0;
		this.scoreWidth = 114;
		this.scoreColor = 10;
		this.iconX = 0;
		this.iconY = 0;
		this.iconWidth = 40;
		this.iconHeight = 40;
		this.cursorX = 0;
		this.cursorCol = 0;
		this.cursorY = 0;
		this.cursorRow = 0;
		this.offState = 0;
		this.onState = 1;
		this.phase = 0;
		this.phaseStep = 1;
		this.running = false;
		this.started = false;
		this.painting = false;
		this.ticking = false;
		this.updating = false;
		this.score = 0;
		this.playerPoints = 0;
		this.opponentScore = 0;
		this.opponentPoints = 0;
		this.iconIndex = 5;
		this.boardTheme = 1;
		this.pendingMove = true;
		this.textRenderer = null;
		this.textLength = 0;
		this.textOffset = 0;
		this.textEnd = 0;
		this.effect = null;
		this.screen = null;
		this.moveInProgress = false;
		this.state = 2;
		this.previousState = 2; // menu
		this.tick = 0;
		this.started = false;
		
		this.game = game;
		this.intro = new TimedImageQueue();
		this.intro.enqueue("s2.png", 0xFFFFFF, 1000);
		this.intro.enqueue("s1.png", 0xD4CEC0, 3000, true);

		this.pauseTime = 70;
		this.halfCell = (short) (this.cellSize >> 1);
		this.board = new Board(this, this.boardSize, (byte) 1, (byte) 0);
		this.ai = new BestCellFinder();
		this.panel = new MenuController(this);
		this.panel.setItems(this.panel.mainItems, true);

		// align cursor in the center of the board
		this.cursorCol = this.boardSize >> 1;
		// With 7 cells, both indices become 3.
		this.cursorRow = this.boardSize >> 1;
		this.textRenderer = new BitmapFont();
		this.textRenderer.setFont(Resources.images[4], 6, 8, 32);
		
		// setOrigin must run before updateCursor because cursor pixels are computed from boardX
		// and boardY.
		setOrigin(0, 0);
		updateCursor();
	}

	/**
	 * Only one earlier state is kept. Two setState calls in a row lose the first, and restoreState
	 * goes back a single step.
	 */
	public void setState(byte newState) {
		this.previousState = this.state;
		this.state = newState;
	}

	public byte getState() {
		return this.state;
	}

	public void restoreState() {
		this.state = this.previousState;
	}

	/**
	 * Every layout position is a fixed offset from the origin. With origin (0,0), the panel sits
	 * at y 167 and the scores at y 184.
	 */
	public void setOrigin(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		this.panelX = this.originX + 11;
		this.panelY = this.originY + 167;
		this.msgX = this.originX + 19;
		this.msgY = this.originY + 70;
		this.boardX = this.originX + 19;
		this.boardY = this.originY + 10;
		this.scoreX = this.originX + 11;
		this.scoreY = this.originY + 184;
		this.iconX = this.originX + 127;
		this.iconY = this.originY + 161;
	}
	
	/**
	 * Sets the canvas to its "on" state, starts the intro
	 * and loads images and sounds. 
	 */
	public void start() {

		// switch to intro state
		setState((byte) 0);

		// start intro
		this.intro.start();

		// set canvas to "on" state
		this.running = true;

		// run() is called before the resources load so the first intro frame is requested and the
		// run/paint loop is started while loading goes on in this thread.
		run();
		
		// load images and sound
		try
		{			
			Resources.loadImages();
			Resources.loadSounds();	
			Resources.applyGain();
			this.started = true;
			setVibration(Resources.musicOn);
			setSoundEnabled(Resources.soundOn);
		}
		catch (Exception e)
		{	
		}
	}

	
	public void stop() 
	{
		// unset "on" state
		this.running = false;
		
		// wait for painting and ticking to finish
		while (this.painting || this.ticking) {}
		
		// release references before garbage collection
		if (this.ai != null) {
			
			this.ai = null;
		}
		if (this.board != null)
		{
			this.board = null;
		}		
		Runtime.getRuntime().gc();		
	}

	public void run() {

	
		switch (getState())
		{
			case 1: 
			case 8:			
				// update game state in both modes
				updateGame();
				break;			
			case 0:
				// update intro state
				if (!this.intro.update() && this.started) 
				{
					// end intro and start menu music
					this.intro.release();
					this.intro = null;										
					// continue in the menu
					setState((byte) 2);
					Resources.playTrack(4, 0);
				} 
				break;
			default:
				// update game state
				updateGame();
		}
		repaint();
	}
	
	public void handleKey(int keyCode) {
		switch (keyCode) {
			// Both soft keys return to the menu. In screen mode they act only when the screen is
			// in state 6, which moves it to 12.
			case -7:
			case -6:
				if (getState() != 7) {
					// back to the menu
					setState((byte) 2);
					this.panel.setItems(this.panel.subItems, true);
				} else if (this.screen.state == 6) {
					this.screen.state = 12;
					this.panel.setItems(this.panel.subItems, true);
				}
				break;
			// FIRE, the '5' key and the select key all place a stone.
			case -5:
			case 8:
			case 53:
				// A placement needs the board timer at 0, a target cell code of 3 or more, and
				// pendingMove still set. Otherwise the error sound plays.
				if (this.board.timer == 0
						&& (this.board.cellAt(this.cursorCol, this.cursorRow) == 3 
								|| this.board.cellAt(this.cursorCol, this.cursorRow) > 2)
						&& this.pendingMove) 
				{
					// place a chip at the current cursor position				
					if (getState() == 7)
					{
						// update bonus state
						this.board.updateBonus();
					}
					this.board.setCell(this.cursorCol, this.cursorRow, this.board.getColorA());
					// selected keeps the last cell each color played, with column first and row
					// second.
					this.board.selected[this.board.getColorA()][0] = this.cursorCol;
					this.board.selected[this.board.getColorA()][1] = this.cursorRow;
					this.panel.subItems[1] = 34;

					Resources.playTrack(6, 1);
					refreshScores();

					// check for matches				
					this.pendingMove = this.board.hasMatches();

					// toggle color
					if (getState() == 8)
					{
						// In two-player mode the active color flips after every placement, so
						// colorA always names the side to move. refreshScores reads fixed colors
						// in this mode for that reason.
						if (this.board.getColorA() == 1) {
							this.board.setColorA((byte) 0);
						} else {
							this.board.setColorA((byte) 1);
						}	
					}
					else
					{
						// not in 2-player mode and current move is ready 
						// compute move computer player based on the current board state
						if (this.pendingMove) {
							// The computer answers with colorB only if the player's move left
							// pendingMove set.
							makeComputerMove();
						}
					}				

					// Scores and pendingMove are taken again because the computer's move changed
					// the board.
					refreshScores();
					
					// check for matches				
					this.pendingMove = this.board.hasMatches();
					break;
				}
				// move is not valid, play error sound 
				Resources.playTrack(5, 1);
				break;
			case -4:
			case 5:
			case 54:
				this.cursorCol = moveColRight();
				break;
			case -3:
			case 2:
			case 52:
				this.cursorCol = moveColLeft();
				break;
			case -2:
			case 6:
			case 56:
				this.cursorRow = moveRowDown();
				break;
			case -1:
			case 1:
			case 50:
				this.cursorRow = moveRowUp();
				break;
			// Keys 1, 3, 7 and 9 move diagonally, and each axis wraps on its own.
			case 49:
				this.cursorRow = moveRowUp();
				this.cursorCol = moveColLeft();
				break;
			case 51:
				this.cursorRow = moveRowUp();
				this.cursorCol = moveColRight();
				break;
			case 55:
				this.cursorRow = moveRowDown();
				this.cursorCol = moveColLeft();
				break;
			case 57:
				this.cursorRow = moveRowDown();
				this.cursorCol = moveColRight();
				break;
			default:
				break;
		}
		updateCursor();
	}

	public void keyPressed(int keyCode) {
		switch (getState()) {

		case 0:
			// Keys pressed during the intro go to the image queue.
			this.intro.setPending(keyCode);
			break;
		case 1:
		case 8:
			handleKey(keyCode);
			break;
		case 7:
			screen.onKey(keyCode);
			break;
		case 3:
			this.popup.handleKey(keyCode);		
			break;
		default:
			this.panel.handleKey(keyCode);
		}
	}

	/**
	 * Moves up one row and wraps from row 0 to the last row. The field changes in place only when
	 * no wrap is needed; on a wrap only the return value carries the new index, so callers must
	 * assign it back.
	 */
	private int moveRowUp() {
		// return the new array index for the cursor
		return this.cursorRow - 1 >= 0 ? --this.cursorRow
				: (this.boardSize - 1);
	}

	private int moveRowDown() {
		// return the new array index for the cursor
		return this.cursorRow + 1 < this.boardSize ? ++this.cursorRow : 0;
	}

	private int moveColLeft() {
		// return the new array index for the cursor
		return this.cursorCol - 1 >= 0 ? --this.cursorCol
				: (this.boardSize - 1);
	}

	private int moveColRight() {
		// return the new array index for the cursor
		return this.cursorCol + 1 < this.boardSize ? ++this.cursorCol : 0;
	}

	public void updateCursor() {
		this.cursorX = cellX(this.cursorCol);
		this.cursorY = cellY(this.cursorRow);
	}

	private int cellX(int x) {
		return x * this.cellSize + this.boardX;
	}

	private int cellY(int y) {
		return y * this.cellSize + this.boardY;
	}

	public boolean isMoveInProgress() {
		return this.moveInProgress;
	}

	/**
	 * A win adds 2 points to the winner, and a draw adds 1 to each side.
	 */
	private void accumulateScores() {
		// update cumulative scores based on the current results
		if (this.score > this.opponentScore) {
			this.playerPoints += 2;
		} else if (this.score < this.opponentScore) {
			this.opponentPoints += 2;
		} else {
			++this.opponentPoints;
			++this.playerPoints;
		}
	}

	public void refreshScores() {		
		// update current scores
		if (getState() == 8)
		{
			// 2-player mode: fixed colors
			this.score = this.board.scoreFor((byte) 1);
			this.opponentScore = this.board.scoreFor((byte) 0);
			return;
		}
		// Outside two-player mode, score belongs to the player's colorA and opponentScore to
		// colorB.
		this.score = this.board.scoreFor(this.board.getColorA());
		this.opponentScore = this.board.scoreFor(this.board.getColorB());
	}

	private void setSoundEnabled(boolean enabled) {
		Resources.soundOn = enabled;
		this.panel.setEffectOption(Resources.soundOn);
	}

	private void setVibration(boolean on) {
		Resources.musicOn = on;
		this.panel.setSoundOption(Resources.musicOn);
	}

	public void applyMove(byte[] newItems, byte newState) {

		// After stop() the board is null, and a new game request does nothing.
		if (this.board != null) {
			// stop current tracks, the old game ended
			Resources.stopTracks();
			// moveInProgress stays true until updateGame finds that no moves are left.
			this.moveInProgress = true;

			// clear board
			this.board.resetBoard();
			// place random pieces on the board
			this.board.placeRandomPieces();

			// update scores
			refreshScores();
			this.pendingMove = this.board.hasMatches();

			// set new state
			setState(newState);

			// let the computer make the first move when the player
			// has color 0 (not in 2-player mode)
			if (this.board.getColorA() == 0
					&& getState() != 8) {
				// setState has already run, so the check above sees the new mode. colorB must be
				// set before makeComputerMove, which plays and scores colorB.
				this.board.setColorB((byte) 1);
				makeComputerMove();
			} else {
				this.board.setColorB((byte) 0);
			}			
			if (getState() != 7)
			{
				// select the result icon for the level and color
				this.iconIndex = 6 + ((this.ai.level - 1) * 2) + this.board.getColorB();
			}
			// set new menu items
			this.panel.setItems(newItems, true);
			this.panel.subItems[1] = 34;
		}
	}
	
	protected void ensureEffect()
	{
		// ensure effect is not null
		if (this.effect == null) {
			
				this.effect = new AnimatedMeter();
					
		}
		this.effect.start();
	}

	private Image currentIcon() {
		return Resources.images[this.iconIndex];
	}

	public void setIconIndex(int index) {
		this.iconIndex = index;
	}

	private void endGame(byte result) {

		// game ended, store result
		this.result = result;

		// determine winner
		if (this.score == this.opponentScore) {
			// draw
			Resources.playTrack(0, 1);
			this.resultText = "It's a draw.";		
		} else if (getState() == 8) {
			// 2-player mode
			Resources.playTrack(2, 1);
			if (this.score > this.opponentScore)
				this.resultText = "Black wins!";			
			else
				this.resultText = "White wins!";
		} else if (this.score > this.opponentScore) {
			// player won
			Resources.playTrack(2, 1);
			this.resultText = "You win!";
		} else {
			// player lost
			Resources.playTrack(1, 1);
			this.resultText = "You lose!";
		}

		// add effect
		setState((byte) 6);
		ensureEffect();
		// add new menu items
		this.panel.setItems(this.panel.stateItemsT, true);
	}

	private void drawCursor(Graphics g) {
		// set cursor color
	
			
			g.setColor(0x3B3832);
		
		// draw cursor frame
		g.drawRect(this.cursorX, this.cursorY, 20, 20);
	}

	private void drawScore(Graphics g) {
		// draw current scores
		this.textRenderer.setAlignment((byte) 1);
		this.textRenderer.drawInt(g, this.score, this.scoreX, 
				this.scoreY, this.scoreWidth, this.scoreColor);
		// draw opponents scores
		this.textRenderer.setAlignment((byte) 2);
		
		// In two-player mode, and on the result screen that follows it, no result icon is drawn,
		// so the opponent's score moves right by iconWidth.
		if (getState() == 8 || this.previousState == 8)
		{
			this.textRenderer.drawInt(g, this.opponentScore, this.scoreX + this.iconWidth, 
					this.scoreY, this.scoreWidth, this.scoreColor);
		} else
		this.textRenderer.drawInt(g, this.opponentScore, this.scoreX, 
				this.scoreY, this.scoreWidth, this.scoreColor);
	}

	public void drawResult(Graphics g) {
		// draw indicator for the current result
		int i;

		// 2: win, 1: draw, 0: lose
		if (this.score > this.opponentScore) {
			i = 2;
		} else if (this.score == this.opponentScore) {
			i = 1;
		} else {
			i = 0;
		}
		

		drawIndicator(g, i);
	}

	public void drawIndicator(Graphics g, int index) {
		g.setClip(this.iconX, this.iconY, this.iconWidth,
				this.iconHeight);
		// draw win/draw/lose indicator
		int imageX = this.iconX - index
				* this.iconWidth;
		int imageY = this.iconY;
		g.drawImage(currentIcon(), imageX,
				imageY, Graphics.TOP | Graphics.LEFT);
		// reset clip properties
		g.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Draws every second row from y to y + h - 1, each line spanning x to x + w. A height of 140
	 * gives 70 lines, and the board stays visible between them.
	 */
	public void drawDitheredRect(Graphics g, int x, int y, int w, int h, int color)
	{
		// draw a dithered filled rectangle
		g.setColor(color);		
		// precalc right x-coord
		int u = x + w;
		// precalc bottom y-coord
		int v = y + h;
		// draw every second line
		for (y += 0; y < v; y += 2) {
			// draw dash
			g.drawLine(x, y, u, y);
		}
	}

	private void drawMessage(Graphics g) {
		// check result of last game
		if (this.result != 0) {
			if (this.effect == null)
			{
				// add dialog entry effect
				this.effect = new AnimatedMeter();
			}
			this.effect.draw(g, this.msgX, this.msgY, this.msgWidth, this.msgHeight);
			if (this.effect.isDone())
			{
				this.textRenderer.setAlignment((byte) 3);
				this.textRenderer.drawText(g, this.resultText, this.msgX, 
						this.msgY + (this.msgHeight >> 1) - 6, this.msgWidth, this.msgHeight, 0xffffffff);					
			}
		}
	}

	public void drawGame(Graphics g) {
		// local variables
		Board board = this.board;

		// While makeComputerMove is changing the board, the board, cursor, bonus animation and
		// message are not drawn. The indicator and scores are still drawn.
		if (this.updating == false) 
		{			
			// draw board background
			board.drawCell(g, this.boardTheme, this.originX, this.originY,
					getWidth(), getHeight());
			// draw entire board
			board.drawBoard(g, getState(), this.boardX, this.boardY,
				this.phaseStep, 
				getWidth(), getHeight());
	
			// draw cursor
			drawCursor(g);
			
			
			// draw bonus animation in screen mode
			if (getState() == 7)
			{										
				if ((this.board.state == 5) && (this.board.timer > 0))
				{
					if (board.showHighlights)
					{
						this.board.drawHighlights(g, this.boardX + this.board.targetX, 
								this.boardY + this.board.targetY, getWidth(), getHeight());
						this.board.drawSpriteSimple(g, this.board.savedCell, this.boardX + this.board.targetX, 
								this.boardY + this.board.targetY + ((this.board.timer - 64) / 2), getWidth(), getHeight());
					}				
					this.board.drawSpecial(g, this.boardX + this.board.targetX 
							- this.board.scoreLimit, 
							this.boardY + this.board.targetY 
							- this.board.totalCells, getWidth(), getHeight());
				}
			}
			drawMessage(g);			
		}	
		
		if (getState() != 8)
		{
			drawResult(g);
		}
		drawScore(g);
	}
	
	public void paint(Graphics g) {
		this.painting = true;

		if (this.running) {
			switch (getState()) {
				
			case 1:
			case 8:
				// draw entire board
				drawGame(g);	
				break;
			case 0:
				// draw intro
				this.intro.draw(g, 0, 0, getWidth(), getHeight());
				break;

			case 2:
			case 7:
				// draw screen
				if (this.screen != null)
					this.screen.paint(g);

				if (getState() == 2 || getState() == 7
						&& this.screen != null && this.screen.state == 12) {
					// draw board background
					this.board.drawCell(g, this.boardTheme, this.originX, 
						this.originY, getWidth(), getHeight());
					// draw entire board
					this.board.drawBoard(g, getState(), this.boardX, this.boardY,
							this.phaseStep, getWidth(), getHeight());				
					drawDitheredRect(g, this.boardX, this.boardY, this.overlayWidth, this.overlayHeight, 0x9C9C9C);				
					// draw panel
					this.panel.paint(g, this.panelX, this.panelY, this.panelWidth,
							this.panelHeight);
				}
				break;
				
			case 3:
				// draw board background
				this.board.drawCell(g, this.boardTheme, this.originX, 
					this.originY, getWidth(), getHeight());
				// draw entire board
				this.board.drawBoard(g, getState(), this.boardX, this.boardY,
						this.phaseStep, getWidth(), getHeight());	
				if (this.popup != null && !this.popup.isActive())
						{							
							drawDitheredRect(g, this.boardX, this.boardY, this.overlayWidth, this.overlayHeight, 0x9C9C9C);		
						}
				
				if (this.effect != null)
				{
					// draw effect
					this.effect.draw(g, 19, 10, 140, 140);
					// check if effect has ended
					if (this.effect.isDone() && this.popup != null)
					{
						// draw name entry screen					
						this.popup.draw(g);
					}
				}
				// draw panel
				this.panel.paint(g, this.panelX, this.panelY, this.panelWidth,
						this.panelHeight);
				break;
				
			case 4:
				// check if effect is done
				if (this.effect != null)
				{
					if (this.effect.isDone())
					{
						// adjust frame animation index
						this.animFrame = (this.animFrame + 1) % 5;
						// check if it's time to redraw 
						if (this.animFrame == 0)
						{
							// draw effect
							this.effect.draw(g, 19, 10, 140, 140);
							// set alignment
							this.textRenderer.setAlignment((byte) 3);	
							String message = "                                         PahTum v1.05                            (c) 2oo3 Pixel Ltd                                                              games@pixel.example                     games.pixel.example";
							
							this.textLength = message.length();
							// draw about text
							this.textEnd = this.textRenderer.drawText(g, 
								message.substring(this.textOffset, this.textLength),
								25, 14, 
								125, 120 , 
								0xffffffff);	
							// drawText returns the index where drawing stopped. A nonzero index
							// short of the full length means more pages remain, and the menu is
							// switched once to stateItemsR.
							if (this.textEnd != 0 && this.textEnd < this.textLength)
							{
								// check if menu needs to be updated
								if (this.panel.currentItems != this.panel.stateItemsR)
								{
									// one or more pages left, update menu items
									this.panel.setItems(this.panel.stateItemsR, false);							
								}
							}										
						}		
					}
					else
					{
						// draw board background
						this.board.drawCell(g, this.boardTheme, this.originX, 
							this.originY, getWidth(), getHeight());
						// draw entire board
						this.board.drawBoard(g, getState(), this.boardX, this.boardY,
								this.phaseStep, getWidth(), getHeight());	
						// draw dithered rect to represent glass pane
						drawDitheredRect(g, this.boardX, this.boardY, this.overlayWidth, this.overlayHeight, 0x9C9C9C);		
						// draw effect
						this.effect.draw(g, 19, 10, 140, 140);
					}
				}
				// draw panel
				this.panel.paint(g, this.panelX, this.panelY, this.panelWidth,
						this.panelHeight);
				break;

			case 5:
				// check if effect is done
				if (this.effect != null)
				{
					if (this.effect.isDone())
					{
						// adjust frame animation index
						this.animFrame = (this.animFrame + 1) % 5;
						// check if it's time to redraw 
						if (this.animFrame == 0)
						{
							// draw effect
							this.effect.draw(g, 19, 10, 140, 140);
							// set alignment
							this.textRenderer.setAlignment((byte) 4);	
							String message = "Rules of PahTum: Two players alternate in placing stones on a 7 by 7 board. At the start of the game an odd number of squares are blocked (marked with a gold ring). Gain score by connecting three or more stones in a row or column (but not diagonally). The score difference is used to calculate the highscore.\nControls:\n2,4,6,8 move cursor\n5 place stone\n";
							this.textLength = message.length();
							// draw rules text
							this.textEnd = this.textRenderer.drawText(g, 
								message.substring(this.textOffset, this.textLength),
								25, 14, 
								125, 120 , 
								0xffffffff);	
							if (this.textEnd != 0 && this.textEnd < this.textLength)
							{
								// check if menu needs to be updated
								if (this.panel.currentItems != this.panel.stateItemsR)
								{
									// one or more pages left, update menu items
									this.panel.setItems(this.panel.stateItemsR, false);							
								}
							}																	
						}				
					}
					else
					{						
						// draw board background
						this.board.drawCell(g, this.boardTheme, this.originX, 
							this.originY, getWidth(), getHeight());
						// draw entire board
						this.board.drawBoard(g, getState(), this.boardX, this.boardY,
								this.phaseStep, getWidth(), getHeight());	
						// draw dithered rect to represent glass pane
						drawDitheredRect(g, this.boardX, this.boardY, this.overlayWidth, this.overlayHeight, 0x9C9C9C);		
						// draw effect
						this.effect.draw(g, 19, 10, 140, 140);
					}
				}
				// draw panel
				this.panel.paint(g, this.panelX, this.panelY, this.panelWidth,
						this.panelHeight);				
				break;
				
			case 6:
				// draw board background
				this.board.drawCell(g, this.boardTheme, this.originX, 
					this.originY, getWidth(), getHeight());
				// draw entire board
				this.board.drawBoard(g, getState(), this.boardX, this.boardY,
						this.phaseStep, getWidth(), getHeight());	
				// check for 2-players mode
				if (this.previousState != 8)
				{
					// draw resulting indicator
					drawResult(g);
				}
				// draw current/opponent's scores	
				drawScore(g);
				drawMessage(g);
				// draw panel
				this.panel.paint(g, this.panelX, this.panelY, this.panelWidth,
						this.panelHeight);
				break;

			default:
				break;
			}
			// Each painted frame schedules run() on the event thread, and run() calls repaint()
			// again. This pair is the whole game loop, and it ends once running is false because
			// nothing more is scheduled.
			this.game.display.callSerially(this);
		}
		this.painting = false;
	}

	private void makeComputerMove() {
		// let the machine think about its next move
		this.updating = true;
		byte[] move = this.ai.pickBestCell(this.board, this.board.getColorB());
		if (getState() == 7)
		{
			// update bonus state
			this.board.updateBonus();
		}
		// make the move
		this.board.setCell(move[0], move[1], this.board.getColorB());
		this.board.selected[this.board.getColorB()][0] = move[0];
		this.board.selected[this.board.getColorB()][1] = move[1];
		
		// update current scores
		this.score = this.board.scoreFor(this.board.getColorA());
		this.opponentScore = this.board.scoreFor(this.board.getColorB());
		this.updating = false;
        move = null;
        System.gc();
	}

	protected void updateGame() {
		this.ticking = true;
		if (this.running) {
			// A finished screen is scored as the sum of column 0 over its 7 rows. Only a positive
			// total opens name entry.
			if (this.screen != null && this.screen.isFinished())
			{
				
				// screen is finished
				this.score = 0;
				this.opponentScore = 0;
				// calculate score
				for (int i = 0; i < 7; i++)
				{
					// sum the first column of the screen's board
					this.score += this.screen.board[i][0];
				}
				if (this.score > 0)
				{
					// positive score, activate name entry
					this.popup.setActive(true);  
					
					this.setState((byte) 3);
					
					// isActive is read back after setActive(true), so the popup decides whether
					// the name entry menu is shown.
					if (this.popup.isActive())
					{
						// show name entry menu
						this.panel.setItems(this.panel.stateItemsP, true);
					}
					else
					{
						// set main menu items
						this.panel.setItems(this.panel.mainItems, true);
					}					
					if (this.effect == null)
						this.effect = new AnimatedMeter();
					// reset animation
					this.effect.start();								
				}
				// With no active name entry, the game returns straight to the menu and drops the
				// effect.
				if (!this.popup.isActive())
				{				
					// back to menu
					this.setState((byte) 2);
					Resources.playTrack(4, 0);
					this.effect = null;					
				}					
				this.screen = null;				
			}
			this.panel.tick();
			
				// tick alternates between 0 and 1, so everything below runs on every second call.
				this.tick = ++this.tick % 2;
			
			// update every second tick
			if (this.tick == 0) {
				// advance the board animation step back and forth
				switch (this.phase) {
				case 0:

					// phaseStep swings 1,2,3,4,3,2,1,2,... and turns only at 4 and 1. At one step
					// per two calls, a full swing takes 12 calls of updateGame.
					if (this.phaseStep == 4) {
						this.phase = 1;
						this.phaseStep = 3;
					} else {
						++this.phaseStep;
					}
					break;
				case 1:
					if (this.phaseStep == 1) {
						this.phase = 0;
						this.phaseStep = 2;
					} else {
						--this.phaseStep;
					}
					break;
				default:
					break;
				}				
				// On the first tick with no moves left, the cumulative points are updated and
				// pendingMove is set back to true, so this block runs once per finished game.
				if (!this.pendingMove) 
				{
					// no moves possible anymore
					accumulateScores();					
					// end the game if no result was set yet
					if (this.result == 0 && getState() != 7)
					{
						endGame((byte) 1);
					}
					this.pendingMove = true;
					this.moveInProgress = false;			
				}
				if (this.popup != null)
					this.popup.tick();					
				if (this.screen != null)
				{
					// update screen
					this.screen.update();					
				}

				// check for effect
				if (this.effect != null)
				{					
					// update animated effect
					this.effect.update();
					// check if effect has finished
					if (this.effect.isIdle()) {
						// reset text offsets
						this.textOffset = 0;
						this.textLength = 0;
						this.textEnd = 0;
						
						if (getState() != 7 && getState() != 2)
						{
							// back to menu
							this.setState((byte) 2);
							// The menu track plays only after resources have loaded.
							if (this.started)
							{
								Resources.playTrack(4, 0);
							}
							this.effect = null;
						}										
						System.gc();
					}															
				}
				// update the board
				if (this.board.getState() != 3) 
				{					
					this.board.update();		
				}				
			}
		}
		this.ticking = false;
	}
}
