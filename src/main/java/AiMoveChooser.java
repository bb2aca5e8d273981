import java.util.Random;
import java.util.Vector;

/**
 * Represents the A.I. for the game.
 */
public class AiMoveChooser {

    /**
     * AI level; levels 1 and 2 add random noise, levels above 1 add positional terms.
     */
    public byte strength;

    /**
     * Read by chooseMove and used by the canvas to pick the opponent's face.
     */
    public void setStrength(byte value) {
        strength = value;
    }

    /**
     * A.I. chooses a spot to put a stone.
     * Every free spot (cell value of at least 3) is rated by its score times 7.
     * Strength 1 adds a random value in (-20, 20), strength 2 one in (-10, 10).
     * Above strength 1 the neighbourhood and the placement values for both
     * colours are added as well.
     * One of the best rated spots is picked at random.
     */
    public byte[] chooseMove(Board board, byte computerColor) {

        // Seeded from the clock, so two calls in the same millisecond draw the same noise.
        Random rnd = new Random(System.currentTimeMillis());
        // Colours are 0 and 1, so the other colour is (c + 1) % 2; 1 gives 0.
        byte playerColor = (byte) ((computerColor + 1) % 2);

        Vector bestPositions = new Vector();
        byte[] nextBestMove = null;
        // Starts below any possible rating, so the first free cell always qualifies.
        int highestValue = -Integer.MAX_VALUE;

        // do for each tile on board
        for (byte py = 0; py < 7; py++) {
            for (byte px = 0; px < 7; px++) {
                if (board.cellAt(px, py) >= 3) {
                    int value = 0;

                    value += board.scoreAt(px, py) * 7;

                    if (strength == 1) {
                        value = value + rnd.nextInt() % 20;
                    }
                    if (strength == 2) {
                        value = value + rnd.nextInt() % 10;
                    }
                    if (strength > 1) {
                        value = value + board.neighborMask(px, py) +
                                board.scoreIfPlaced(px, py, computerColor) * 5 +
                                board.scoreIfPlaced(px, py, playerColor) * 5 +
                                board.bonusFor(px, py, computerColor) * 2 +
                                board.bonusFor(px, py, playerColor) * 2;
                    }
                    // check if new spot is better than older spots
                    if (value >= highestValue) {

                        // A new array is made for each entry because the Vector keeps references.
                        nextBestMove = new byte[2];
                        nextBestMove[0] = px;
                        nextBestMove[1] = py;

                        // A strictly better value clears earlier ties; an equal value is added
                        // beside them.
                        if (value > highestValue) {
                            bestPositions.removeAllElements();
                        }
                        bestPositions.addElement(nextBestMove);

                        highestValue = value;
                    }
                }
            }
        }
        // Call only while at least one free cell exists; with none, the Vector is empty and
        // elementAt(0) throws.
        int idx = 0;
        if (bestPositions.size() > 1) {
            idx = Math.abs(rnd.nextInt()) % bestPositions.size();
        }
        nextBestMove = (byte[]) bestPositions.elementAt(idx);
        System.gc();
        return nextBestMove;
    }
}
