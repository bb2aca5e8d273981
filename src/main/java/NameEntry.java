/*
 * Runs the highscore name entry and forwards keys to the owner's menu panel whenever no name is
 * being edited. setActive(true) asks GameResources for the row where the winner's margin would go.
 * If there is one, the player edits a four-letter name: up and down cycle characters, left and
 * right move the cursor, and # switches case. Fire on the last letter or a soft key saves through
 * addHighscore, then setActive(false) resets the board and both scores. tick drives the cursor
 * blink, and drawTable draws the stored rows with the edited row spliced in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class NameEntry {

	private BoardCanvas owner;

	/**
	 * The key handling hard-codes 3 as the last cursor position, so it matches this length.
	 */
	protected final byte nameLength = 4;
	protected int currentChar;
	/**
	 * This is the position of the character under the cursor within currentCharset. It starts at
	 * 1, which is 'A'.
	 */
	protected int charIndex = 1;
	protected int cursor;
	protected boolean active;
	/**
	 * This is the table row being edited, or -1 when there is none.
	 */
	protected int editRow;
	/**
	 * It cycles 0 to 2 while active, and the cursor shows only in phase 0.
	 */
	protected int blinkPhase;

	protected int frame;

	protected byte[] name;
	private byte[] currentCharset = null;
	/**
	 * Both sets have 37 entries with space and digits at the same positions, so switching case
	 * keeps charIndex valid.
	 */
	private byte[] upperCharset = {
			' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private byte[] lowerCharset = {
			' ', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	public byte table;

	public NameEntry(BoardCanvas owner) {
		super();
		this.owner = owner;

		this.name = new byte[nameLength];
	}

	public void setTable(byte table) {
		this.table = table;
	}

	public void tick() {
		if (this.active) {
			// The frame counts 0 to 3, so blinkPhase advances every fourth tick. The cursor is
			// then visible for 4 of every 12 ticks.
			this.frame = ++this.frame % 4;
			if (this.frame == 0) {
				this.blinkPhase = ++this.blinkPhase % 3;
			}
		}
	}

	protected void setActive(boolean active) {
		this.active = active;
		if (this.active) {
			// The winner is colour A unless the player's score is lower. For example, scores of 20
			// and 29 give colour B and a margin of 9.
			byte color = this.owner.board.getColorA();
			if (this.owner.score < this.owner.opponentScore) {
				color = this.owner.board.getColorB();
			}
			this.editRow = GameResources.findInsertIndex(this.table, Math.abs(this.owner.score - this.owner.opponentScore), color);
			cursor = 0;
			this.blinkPhase = 0;

			if (this.editRow > -1) {
				for (int i = 0; i < name.length; ++i) {
					name[i] = 'A';
				}
				currentCharset = upperCharset;
				charIndex = 1;
			}
			else {
				// The margin does not make the table, so the entry ends at once with the same
				// reset as leaving normally.
				this.active = false;
				this.owner.board.resetBoard();
				this.owner.score = this.owner.board.scoreFor(this.owner.board.getColorA());
				this.owner.opponentScore = this.owner.board.scoreFor(this.owner.board.getColorB());
			}
		}
		else {
			cursor = 0;
			editRow = -1;
			this.blinkPhase = -1;

			this.owner.board.resetBoard();
			this.owner.score = this.owner.board.scoreFor(this.owner.board.getColorA());
			this.owner.opponentScore = this.owner.board.scoreFor(this.owner.board.getColorB());
		}
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Lowercase is searched first. Because shared characters sit at the same index in both sets,
	 * either match gives the same index.
	 */
	private byte indexOfChar(byte c) {
		for (int i = 0; i < lowerCharset.length; ++i) {
			if (c == lowerCharset[i]) {
				return (byte) i;
			}
		}
		for (int i = 0; i < upperCharset.length; ++i) {
			if (c == upperCharset[i]) {
				return (byte) i;
			}
		}
		return -1;
	}

	public void handleKey(int key) {
		switch (key) {
			case -1:
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				GameResources.playTrack(6, 1);
				if (active) {
					// This wraps forward, so index 36 ('9') goes to 0 (space).
					charIndex = ++charIndex % currentCharset.length;
					currentChar = currentCharset[charIndex];
					name[cursor] = (byte) currentChar;
				}
				else {
					this.owner.panel.moveUp();
				}
				break;
			case -2:
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				GameResources.playTrack(6, 1);
				if (active) {
					// Java's % keeps the sign, so stepping down from 0 gives -1, which the next
					// check wraps to 36.
					charIndex = --charIndex % currentCharset.length;
					if (charIndex < 0) {
						charIndex = currentCharset.length - 1;
					}
					currentChar = currentCharset[charIndex];
					name[cursor] = (byte) currentChar;
				}
				else {
					this.owner.panel.moveDown();
				}
				break;
			case Canvas.KEY_POUND:
				if (active) {
					if (this.currentCharset == upperCharset) {
						this.currentCharset = lowerCharset;
					}
					else {
						this.currentCharset = upperCharset;
					}
					// The same index in the other set recases the current letter, so 'C' at 3
					// becomes 'c'.
					currentChar = currentCharset[charIndex];
					name[cursor] = (byte) currentChar;
				}
				break;
			case -5:
			case -4:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if (active) {
					// On the last letter, fire saves the entry, and the break skips the
					// indexOfChar step below. Other right keys wrap the cursor to 0.
					if (cursor >= 3) {
						if (key == -5) {
							GameResources.playTrack(3, 1);

							byte color = this.owner.board.getColorA();
							if (this.owner.score < this.owner.opponentScore) {
								color = this.owner.board.getColorB();
							}

							GameResources.addHighscore(this.table, color, new String(this.name),
									Math.abs(this.owner.score - this.owner.opponentScore));
							this.setActive(false);
							this.owner.panel.confirmItem();
							break;
						}
						else {
							cursor = 0;
						}
					}
					else {
						++cursor;
					}
					// This re-syncs charIndex so the next up or down continues from the letter now
					// under the cursor.
					charIndex = indexOfChar(name[cursor]);
				}
				else {
					if (key == -5) {
						this.owner.panel.confirmItem();
					}
					else {
						this.owner.panel.adjustRight();
					}
				}
				break;
			case -3:
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (active) {
					if (cursor > 0) {
						--cursor;
					}
					else {
						cursor = 3;
					}
					charIndex = indexOfChar(name[cursor]);
				}
				else {
					this.owner.panel.selectItem();
				}
				break;
			case -7:
			case -6:
				// A soft key saves the current name like fire on the last letter, then falls
				// through to confirmItem below.
				if (this.active) {
					GameResources.playTrack(3, 1);

					byte color = this.owner.board.getColorA();
					if (this.owner.score < this.owner.opponentScore) {
						color = this.owner.board.getColorB();
					}

					GameResources.addHighscore(this.table, color, new String(this.name),
							Math.abs(this.owner.score - this.owner.opponentScore));
					this.setActive(false);
				}
				else if (key == -7) {
					// put the menu cursor on the first item 15, 23 or 16
					int i;
					for (i = 0; i < this.owner.panel.currentItems.length; ++i) {
						if (this.owner.panel.currentItems[i] == 15)
							break;
						if (this.owner.panel.currentItems[i] == 23)
							break;
						if (this.owner.panel.currentItems[i] == 16)
							break;
					}
					if (i < this.owner.panel.currentItems.length) {
						this.owner.panel.cursorIndex = i;
					}
				}
				// This runs whether or not a name was being edited.
				this.owner.panel.confirmItem();
				break;
			default:
				break;
		}
	}

	/**
	 * The image holds two 11-pixel arrows side by side. The clip shows one of them: colour 0
	 * shifts the image left so its right half shows. Afterwards the clip is reset to the whole
	 * canvas.
	 */
	public void drawArrow(Graphics g, byte color, int x, int y) {
		final int sx = x, sy = y;
		final int arrowWidth = 11, arrowHeight = 11;

		// setup clipping
		g.setClip(sx, sy, arrowWidth, arrowHeight);

		int dx = sx, dy = sy;
		// colour 0 shows the other half of the arrow image
		if (color == 0) {
			dx -= arrowWidth;
		}
		g.drawImage(GameResources.images[13], dx, dy, Graphics.TOP | Graphics.LEFT);

		// reset clip
		g.setClip(0, 0, this.owner.getWidth(), this.owner.getHeight());
	}

	public void drawTable(Graphics g) {
		this.owner.textRenderer.setAlignment((byte) 3);
		this.owner.textRenderer.drawText(g, "HIGHSCORE", owner.boardX, owner.boardY + 9, owner.overlayWidth, 10, -1);

		this.owner.textRenderer.drawText(g, GameResources.levelNames[table], owner.boardX, owner.boardY + 21, owner.overlayWidth, 10, -1);

		// draw highscore
		final int yStyle1 = 13;
		final int xOffStyle1 = -31;
		int x = owner.boardX + 7;
		int y = owner.boardY + 40;
		final int sx = x;

		int score = -1;
		int edit;
		String name = null;
		byte color = 0;

		int n = 0;
		int m = 0;
		// There is one extra row while editing, capped at maxScores, so a new entry can push the
		// last stored row off screen.
		n = GameResources.highscores[this.table].size();
		if (this.active) ++n;

		if (n > GameResources.maxScores) {
			n = GameResources.maxScores;
		}

		// The index m walks the stored list separately from i, so the edited row is inserted
		// without skipping entries. For example, with 3 stored entries and editRow 1, the rows are
		// stored 0, the edited row, stored 1 and stored 2.
		for (int i = 0; i < n; ++i) {
			if (this.active && i == this.editRow) {
				score = Math.abs(this.owner.score - this.owner.opponentScore);
				name = new String(this.name);
				color = this.owner.board.getColorA();
				if (this.owner.score < this.owner.opponentScore) {
					color = this.owner.board.getColorB();
				}
				// The cursor index reaches drawText only in blink phase 0. Otherwise -1 draws the
				// name without a cursor.
				edit = this.blinkPhase == 0 ? this.cursor : -1;
			}
			else {
				String item = (String) GameResources.highscores[this.table].elementAt(m);
				score = GameResources.parseScore(item);
				name = GameResources.parseName(item);
				color = GameResources.parseMode(item);
				edit = -1;
				++m;
			}

			x = sx;
			this.owner.textRenderer.setAlignment((byte) 2);
			this.owner.textRenderer.drawInt(g, score, x, y, 30, 10);

			// The name sits in the right 40 pixels of the panel, and the arrow is drawn 31 pixels
			// left of it.
			x = owner.boardX + 130 - 40;
			this.owner.textRenderer.setAlignment((byte) 1);
			this.owner.textRenderer.drawText(g, name, x, y, 40, 10, edit);

			// Table 4 shows no colour arrow.
			if (table != 4) {
				drawArrow(g, color, x + xOffStyle1, y + 1);
			}
			y += yStyle1;
		}
	}

}
