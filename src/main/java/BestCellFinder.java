/*
 * Picks the computer's move by scoring every cell on a 7 by 7 board whose cellAt value is at least
 * 3, then returning the column and row of one top-scoring cell. Levels 1 and 2 add random noise,
 * and levels above 1 add neighbour, placement and bonus terms for both colours.
 */
import java.util.Random;
import java.util.Vector;

public class BestCellFinder {

	public byte level;

	public void setLevel(byte level) {
		this.level = level;
	}

	public byte[] pickBestCell(Board board, byte color) {
		Random random = new Random(System.currentTimeMillis());

		// With colours 0 and 1, this flips 0 to 1 and 1 to 0.
		byte oColor = (byte) ((color + 1) % 2);
		Vector bestCells = new Vector();
		int max = Integer.MIN_VALUE + 1;

		for (byte j = 0; j < 7; ++j) {
			for (byte i = 0; i < 7; ++i) {
				if (board.cellAt(i, j) >= 3) {
					int score = 0;
					score += board.scoreAt(i, j) * 7;
					if (this.level == 1) {
						// Java's % keeps the sign, so this noise ranges from -19 to 19.
						score += random.nextInt() % 20;
					}
					if (this.level == 2) {
						score += random.nextInt() % 10;
					}
					if (this.level > 1) {
						score += board.neighborMask(i, j) +
								board.scoreIfPlaced(i, j, color) * 5 + board.scoreIfPlaced(i, j, oColor) * 5 +
								board.bonusFor(i, j, color) * 2 + board.bonusFor(i, j, oColor) * 2;
					}

					// A strictly higher score clears the list, so it ends up holding every cell
					// tied at the maximum.
					if (score >= max) {
						byte[] cell = new byte[2];
						cell[0] = i;
						cell[1] = j;
						if (score > max) {
							bestCells.removeAllElements();
						}
						bestCells.addElement(cell);
						max = score;
					}
				}
			}
		}

		// pick one of the equally rated cells at random
		int r = 0;
		if (bestCells.size() > 1) {
			r = Math.abs(random.nextInt()) % bestCells.size();
		}

		System.gc();
		return (byte[]) bestCells.elementAt(r);
	}

}
