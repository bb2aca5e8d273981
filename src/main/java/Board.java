/*
 * Keeps a 7×7 byte grid in which 3 or more marks an empty cell, 2 a blocked cell, and 0 and 1
 * placed tiles (the effects search for those two values). A score is the sum of runBonus over
 * every maximal run in each row and column. scoreWith finds the gain of writing a value into one
 * cell by scoring only that cell's row and column before and after, and scoreIfPlaced, scoreAt,
 * neighborMask and bonusFor build on cellAt to rate candidate cells. tryTrigger picks an effect
 * and sets state and timer, then advance runs one frame per call until timer ends and state
 * returns to the idle value 3. drawHighlight, drawCursor, drawBackground and drawGrid paint only
 * while their canvas dirty flag is set, and clear it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Board – represents the 7×7 PahTum play field.
 *
 * Handles:
 *  • Tile placement (drawTile)
 *  • Board initialization (resetGrid)
 *  • Scoring consecutive runs:
 *        0 → 0 pts, 1 → 0 pts, 2 → 0 pts,
 *        3 → 3 pts, 4 → 10 pts, 5 → 25 pts, 6 → 56 pts, 7 → 119 pts.
 *  • Special effects (earthquake, blocking a tile, sliding tiles)
 */
public class Board {

    // ─────────────────────────────────────────────────────────────
    // Constants and fields
    // ─────────────────────────────────────────────────────────────
    public int cellSize = 17;
    /**
     * Clip width and height of one tile in drawTile, and also the stride between frames in the
     * tile sprite image.
     */
    public int tileSize = 11;

    /**
     * spawnBlocks sets this to 1, 3 or 5. tryTrigger and the block effect subtract it from 49 to
     * estimate how many cells hold tiles.
     */
    public int blockCount = 0;   // how many blocked squares
    /**
     * row and col are set by the block effect's search on its first frame and reused on every
     * later frame of that effect, so they must stay untouched while state is 5.
     */
    int row = -1;                // temp row pos for effects
    int col = -1;                // temp col pos for effects
    byte savedCell = -1;         // tile type held during the block effect

    // Effect timer + state
    public byte timer = 0;           // counts down animation frames
    /**
     * Indexed by state: frame counts for the earthquake (4), block (5) and slide (6) effects. The
     * lower entries are zero.
     */
    public byte[] durations = {0, 0, 0, 0, 20, 40, 6};
    /**
     * 3 means idle. 4, 5 and 6 select a case in advance.
     */
    public byte state = 3;           // state of animation
    /**
     * Set by tryTrigger and cleared only by resetGrid, so at most one effect starts between
     * resets.
     */
    public boolean triggered = false;// locks one trigger per board

    // Scoring table (consecutive tiles)
    private int runBonus[] = {0, 0, 0, 3, 10, 25, 56, 119};

    /**
     * Indexed grid[x][y] with both indexes 0..6. drawGrid and drawBackground place the first index
     * horizontally.
     */
    public byte grid[][];
    /**
     * Compared against 49 - blockCount by tryTrigger and the block effect, so it should be
     * recounted through hasFreeCells before they run.
     */
    protected int freeCount = 0;
    /**
     * scoreAt adds the gains for both colors, so both must be set before it is called.
     */
    private byte opponentColor, playerColor;
    /**
     * Written only by setCell and set to -1 by resetGrid. isLastPlaced reads them so that drawGrid
     * draws that one tile with depth.
     */
    private int lastRow, lastCol;

    // Positions of the two selected cells
    public int selection[][];

    // Animation offsets for the block effect
    public int animX, animY;
    public int highlightOffsetX = 20;
    public int highlightOffsetY = 49;
    /**
     * True only during the middle third of the block effect, while the chosen cell is shown empty.
     */
    public boolean revealed = false;
    /**
     * During the earthquake, the number of tiles still to remove. It is kept even so that tiles go
     * in pairs, one of each type.
     */
    public int bonusMoves = 0;

    private Random random;
    private PahTumCanvas game;

    // ─────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────
    public Board(PahTumCanvas game, byte playerColor, byte opponentColor) {
        this.game = game;
        // Cells start at 0 here and selection stays null, so reset must run before the board is
        // drawn or its selection is used.
        this.grid = new byte[7][7];
        // freeCount counts cells holding 3 or more, the value resetGrid writes everywhere, so 49
        // matches a fresh board before any count.
        this.freeCount = 49;
        setPlayerColor(playerColor);
        setOpponentColor(opponentColor);

        // Seeded from the clock, so spawnBlocks and the effects differ from run to run.
        random = new Random(System.currentTimeMillis());
    }

    // ─────────────────────────────────────────────────────────────
    // Core operations
    // ─────────────────────────────────────────────────────────────

    /** Clear the two selected cells */
    public void clearSelected() {
        // Both selection entries must hold indexes 0..6. Right after reset they are -1, and
        // indexing with them would throw.
        grid[selection[0][0]][selection[0][1]] = 3;
        grid[selection[1][0]][selection[1][1]] = 3;
    }

    /** Restore the two selected cells as tile 0 and tile 1 */
    public void restoreSelected() {
        // The first selected cell always gets 0 and the second gets 1, so the order of the
        // selection entries matters.
        grid[selection[0][0]][selection[0][1]] = 0;
        grid[selection[1][0]][selection[1][1]] = 1;
    }

    /** Reset the board to initial 7×7 layout */
    public void reset() {
        resetGrid(grid);
    }

    /** Combined score gain for both tile types at (row,col); -1 if the cell is not empty */
    public byte scoreAt(int typ_row, int typ_col) {
        // A return of -1 marks a cell that is not empty. The sum is cast to byte, so a total above
        // 127 wraps.
        byte score = -1;
        if (this.cellAt(typ_row, typ_col) >= 3) {
            score = (byte) (this.scoreWith(typ_row, typ_col, playerColor) + this.scoreWith(typ_row, typ_col, opponentColor));
        }
        return score;
    }

    /** Simulate scoring placing a tile */
    public byte scoreIfPlaced(int row, int col, byte tile) {
        byte score = 0;
        byte old = this.cellAt(row, col);
        // setCell moves lastRow and lastCol, and the restore at the end does not put them back, so
        // afterwards isLastPlaced reports this cell.
        this.setCell(row, col, tile);

        // vertical hypothetical run
        int row_min = row - 1, row_max = row + 1;
        while (row_min > 0 && this.cellAt(row_min, col) == tile) row_min--;
        // Measures the threat one more placement would make. It walks upward over matching tiles,
        // requires an empty cell at the top and the bottom end of the run, and scores placing tile
        // at the bottom end. Example: tile at row 2 with rows 1 and 4 empty, placing at row 3:
        // row_min=1, row_max=4, span 3 > 2, so scoreWith(4,col,tile) gives 3 for the run of 3. At
        // row 0, row_min is -1 and the vertical check is skipped.
        if (row_min >= 0 && this.cellAt(row_min, col) >= 3) {
            while (row_max < 6 && this.cellAt(row_max, col) == tile) row_max++;
            // At row 6, row_max starts at 7 and fails row_max <= 6, so nothing below the edge is
            // read.
            if (row_max <= 6 && this.cellAt(row_max, col) >= 3 && (row_max - row_min) > 2)
                score += this.scoreWith(row_max, col, tile);
        }

        // horizontal hypothetical run
        int col_min = col - 1, col_max = col + 1;
        while (col_min > 0 && this.cellAt(row, col_min) == tile) col_min--;
        // Same run check as the vertical one, applied along the row.
        if (col_min >= 0 && this.cellAt(row, col_min) >= 3) {
            while (col_max < 6 && this.cellAt(row, col_max) == tile) col_max++;
            if (col_max <= 6 && this.cellAt(row, col_max) >= 3 && (col_max - col_min) > 2)
                score += this.scoreWith(row, col_max, tile);
        }

        this.setCell(row, col, old);
        return score;
    }

    /** Rate the empty cells around (row,col) */
    public char neighborMask(int row, int col) {
        // Each empty orthogonal neighbour adds 3, plus 1 for each empty cell beyond it or
        // diagonally beside it. That caps each side at 6 and the total at 24. Example: the centre
        // of an empty board gives 24, and corner (0,0) gives 5 + 5 = 10.
        char best = 0;
        if (col > 0 && this.cellAt(row, col - 1) >= 3) {
            best += 3;
            if (col > 1 && this.cellAt(row, col - 2) >= 3) best++;
            if (row > 0 && this.cellAt(row - 1, col - 1) >= 3) best++;
            if (row < 6 && this.cellAt(row + 1, col - 1) >= 3) best++;
        }
        if (col < 6 && this.cellAt(row, col + 1) >= 3) {
            best += 3;
            if (col < 5 && this.cellAt(row, col + 2) >= 3) best++;
            if (row > 0 && this.cellAt(row - 1, col + 1) >= 3) best++;
            if (row < 6 && this.cellAt(row + 1, col + 1) >= 3) best++;
        }
        if (row > 0 && this.cellAt(row - 1, col) >= 3) {
            best += 3;
            if (row > 1 && this.cellAt(row - 2, col) >= 3) best++;
            if (col > 0 && this.cellAt(row - 1, col - 1) >= 3) best++;
            if (col < 6 && this.cellAt(row - 1, col + 1) >= 3) best++;
        }
        if (row < 6 && this.cellAt(row + 1, col) >= 3) {
            best += 3;
            if (row < 5 && this.cellAt(row + 2, col) >= 3) best++;
            if (col > 0 && this.cellAt(row + 1, col - 1) >= 3) best++;
            if (col < 6 && this.cellAt(row + 1, col + 1) >= 3) best++;
        }
        return best;
    }

    /** Bonus check for doubles etc. */
    public byte bonusFor(int row, int col, byte typ) {
        // Adds 1 for each direction where the next cell is empty and the one past it holds typ.
        // Adds 2 for each axis where one neighbour holds typ and the opposite one is empty.
        // Example: typ at (3,1) with (3,2) empty gives (3,3) a bonus of 1 from the leftward check.
        // In the paired tests && binds tighter than ||, so each side of the || is one pattern.
        byte bonus = 0;
        if (col > 1 && this.cellAt(row, col - 1) >= 3 && this.cellAt(row, col - 2) == typ) bonus += 1;
        if (col < 5 && this.cellAt(row, col + 1) >= 3 && this.cellAt(row, col + 2) == typ) bonus += 1;
        if (row > 1 && this.cellAt(row - 1, col) >= 3 && this.cellAt(row - 2, col) == typ) bonus += 1;
        if (row < 5 && this.cellAt(row + 1, col) >= 3 && this.cellAt(row + 2, col) == typ) bonus += 1;
        if (row > 0 && row < 6 && (this.cellAt(row - 1, col) == typ && this.cellAt(row + 1, col) >= 3
                || this.cellAt(row - 1, col) >= 3 && this.cellAt(row + 1, col) == typ)) bonus += 2;
        if (col > 0 && col < 6 && (this.cellAt(row, col - 1) == typ && this.cellAt(row, col + 1) >= 3
                || this.cellAt(row, col - 1) >= 3 && this.cellAt(row, col + 1) == typ)) bonus += 2;
        return bonus;
    }

    /** Randomly place blocked tiles on empty cells */
    public void spawnBlocks() {
        // abs of nextInt()%6 is 0..5, and even values are bumped by one, so the count is 1, 3 or
        // 5.
        blockCount = Math.abs(random.nextInt() % 6);
        if (blockCount % 2 == 0) blockCount++;
        int typ_row = 0, typ_col = 0;
        for (int i = 0; i < blockCount; i++) {
            // Redraws until the pick lands on a cell holding exactly 3, so two blocks never share
            // a cell.
            do {
                typ_row = Math.abs(random.nextInt() % 7);
                typ_col = Math.abs(random.nextInt() % 7);
            } while (cellAt(typ_row, typ_col) != 3);
            grid[typ_row][typ_col] = 2;
        }
    }

    private void resetGrid(byte[][] grid) {
        // Puts the cursor back at the centre before the grid is wiped. freeCount and blockCount
        // are not changed here.
        game.cursorCol = 3;
        game.cursorRow = 3;
        game.updateCursor();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                grid[x][y] = 3;
            }
        }
        lastRow = -1;
        lastCol = -1;
        // A new array in which -1 marks that no cell is selected.
        selection = new int[2][2];
        selection[0][0] = -1;
        selection[0][1] = -1;
        selection[1][0] = -1;
        selection[1][1] = -1;
        // Allows tryTrigger to fire again on the fresh board.
        triggered = false;
    }

    // ─────────────────────────────────────────────────────────────
    // Scoring functions
    // ─────────────────────────────────────────────────────────────
    public int scoreForValue(byte val) {
        // Sums every row and every column, so a cell in a horizontal run also counts in its
        // column. A single cell in a column adds runBonus[1], which is 0.
        int score = 0;
        for (int i = 0; i < 7; i++) {
            score += this.rowScore(i, val);
        }
        for (int i = 0; i < 7; i++) {
            score += this.columnScore(i, val);
        }
        return score;
    }

    /**
     * Writes val, scores only row x and column y, restores the old value, and subtracts the old
     * scores. Only those two lines change, so the difference is the gain. Example: tiles at y-1
     * and y-2 with y empty gives a run of 3 (3) minus a run of 2 (0), so 3. grid is written
     * directly, so lastRow and lastCol stay as they were.
     */
    public int scoreWith(int x, int y, byte val) {
        int score = 0;
        byte old_val = this.cellAt(x, y);
        grid[x][y] = val;
        score += this.columnScore(y, val);
        score += this.rowScore(x, val);
        grid[x][y] = old_val;
        score -= this.columnScore(y, val);
        score -= this.rowScore(x, val);
        return score;
    }

    /**
     * k counts the current run and is banked through runBonus when a different value ends it. The
     * add after the loop banks a run that reaches the edge. k never exceeds 7, so runBonus stays
     * in range. Example: 1,1,1,0,1,1,1 scores 3 + 3 = 6 for tile 1.
     */
    public int rowScore(int x, byte tile) {
        int score = 0, k = 0;
        for (int i = 0; i < 7; i++) {
            if (grid[x][i] == tile) {
                k++;
            } else {
                score += runBonus[k];
                k = 0;
            }
        }
        score += runBonus[k];
        k = 0;
        return score;
    }

    /**
     * Mirrors rowScore with the first index varying, so runs here lie along a fixed second index.
     */
    public int columnScore(int y, byte tile) {
        int score = 0, k = 0;
        for (int i = 0; i < 7; i++) {
            if (grid[i][y] == tile) {
                k++;
            } else {
                score += runBonus[k];
                k = 0;
            }
        }
        score += runBonus[k];
        k = 0;
        return score;
    }

    public boolean hasFreeCells() {
        // Recounts first, since freeCount is only refreshed here and by nothing else shown.
        countFree();
        return freeCount > 0;
    }

    // ─────────────────────────────────────────────────────────────
    // Getter/Setter
    // ─────────────────────────────────────────────────────────────
    public byte cellAt(int x, int y) {
        // Only upper bounds are checked, and indexes above 6 read as empty. Callers keep indexes
        // at 0 or above themselves, as the neighbour scans do.
        return (x <= 6 && y <= 6) ? grid[x][y] : 3;
    }

    public byte getPlayerColor() {
        return this.playerColor;
    }

    public void setPlayerColor(byte color) {
        this.playerColor = color;
    }

    public byte getOpponentColor() {
        return this.opponentColor;
    }

    public void setOpponentColor(byte color) {
        this.opponentColor = color;
    }

    // ─────────────────────────────────────────────────────────────
    // Animation / effects
    // ─────────────────────────────────────────────────────────────

    /** May start a random special effect once per board */
    public void tryTrigger() {
        // Fires only when the board is idle, a tournament game is on and no effect has run on this
        // board yet.
        if (this.getState() == 3 && game.getState() == game.STATE_TOURNAMENT && !this.triggered) {
            // Needs more than 10 spare cells beyond freeCount and the blocks. With freeCount
            // at 10 or less it always fires. At 20, nextInt % 10 == 0 gives about a 1 in 10 chance
            // per call.
            if (freeCount < 49 - blockCount - 10 &&
                    (freeCount > 10 && random.nextInt() % (freeCount - 10) == 0 || freeCount <= 10)) {
                // Set before the effect starts, so the same board cannot trigger twice.
                triggered = true;
                // The effect type comes from column 5 of the session's selected row. It is used
                // both as the new state and as an index into durations, so it must be 0..6.
                byte type = (byte) game.session.grid[game.session.selected][5];
                state = type;
                timer = durations[state];
            }
        }
    }

    public void setCell(int x, int y, byte val) {
        grid[x][y] = val;
        // These positions are what isLastPlaced checks, which is why temporary writes in scoreWith
        // bypass setCell.
        lastRow = x;
        lastCol = y;
    }

    public boolean isLastPlaced(int x, int y) {
        return x == lastRow && y == lastCol;
    }

    public byte getState() {
        return state;
    }

    private void countFree() {
        int free = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Counts every value of 3 or more as free. Blocked cells (2) and tiles (0, 1) are
                // not counted.
                if (grid[x][y] >= 3) free++;
            }
        }
        this.freeCount = free;
    }

    public void drawTile(Graphics g, byte tile, int x, int y, int depth, int sx, int sy) {
        // Empty cells draw nothing.
        if (tile == 3) return;
        int imgX = x + 3;
        int imgY = y + 3;
        // The clip exposes one tileSize square, so shifting the sprite image left picks its frame.
        // Tile 1 uses frame 0, tile 0 frame 1, tile 2 frame 2, and any other value frame 16 (16×11
        // = 176 pixels).
        g.setClip(imgX, imgY, tileSize, tileSize);
        int ax = imgX;
        int ay = imgY;
        switch (tile) {
            case 0: ax -= tileSize; break;
            case 1: break;
            case 2: ax -= tileSize << 1; break;
            default: ax -= tileSize << 4; break;
        }
        g.drawImage(GameData.images[0], ax, ay, Graphics.TOP | Graphics.LEFT);
        if (depth != 0) {
            // With depth set, a second copy is drawn one tile higher and (depth-1) tiles further
            // left, showing frame depth-1 from the sprite's second row.
            int fakeX = imgX - tileSize * (depth - 1);
            int fakeY = imgY - tileSize;
            g.drawImage(GameData.images[0], fakeX, fakeY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores a full-screen clip so later drawing is not cut to this tile.
        g.setClip(0, 0, sx, sy);
    }

    public void drawHighlight(Graphics g, int x, int y, int sx, int sy) {
        // Draws image 8 once, then clears the flag so the next call does nothing until advance
        // sets the flag again.
        if (game.dirtyFlags[game.FLAG_SPARE]) {
            game.clearFlag(game.FLAG_SPARE);
            g.drawImage(GameData.images[8], x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, sx, sy);
        }
    }

    public void drawCursor(Graphics g, int x, int y, int sx, int sy) {
        if (game.dirtyFlags[game.FLAG_FRAME]) {
            game.clearFlag(game.FLAG_FRAME);
            // Seven one-pixel white vertical bars. The outer pairs are shorter, which rounds the
            // frame.
            g.setColor(0xFFFFFF);
            g.fillRect(x + 5, y, 1, 16);
            g.fillRect(x + 7, y, 1, 17);
            g.fillRect(x + 9, y, 1, 17);
            g.fillRect(x + 11, y, 1, 17);
            g.fillRect(x + 13, y, 1, 16);
            g.fillRect(x + 3, y, 1, 15);
            g.fillRect(x + 15, y, 1, 15);
            g.setClip(0, 0, sx, sy);
        }
    }

    public void drawTileAt(Graphics g, byte tile, int x, int y, int sx, int sy) {
        drawTile(g, tile, x, y, 0, sx, sy);
    }

    public void drawBackground(Graphics g, int x, int y, int width, int height) {
        if (game.dirtyFlags[game.FLAG_KEYS]) {
            game.clearFlag(game.FLAG_KEYS);
            // Fills the background, then draws each cell through its own clip from image 1,
            // treated as a 3×3 sheet. srcX and srcY are 0 on the first row or column, 34 on the
            // last and 17 elsewhere, so edges and corners get their own pieces.
            g.setColor(0xB4AD9B);
            g.fillRect(0, 0, width, height);
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    g.setClip(game.gridX + i * cellSize, game.gridY + j * cellSize, cellSize, cellSize);
                    int srcX = 17, srcY = 17;
                    if (i == 0) srcX = 0;
                    if (j == 0) srcY = 0;
                    if (i == 6) srcX = 34;
                    if (j == 6) srcY = 34;
                    g.drawImage(GameData.images[1], game.gridX + i * cellSize - srcX, game.gridY + j * cellSize - srcY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, width, height);
                }
            }
        }
    }

    public void drawGrid(Graphics g, int gridVal, int offX, int offY, int depth, int sx, int sy) {
        if (game.dirtyFlags[game.FLAG_SCORE]) {
            game.clearFlag(game.FLAG_SCORE);
            // Draws the tiles only for gridVal 1, 7 or 8, or for 2 while the menu shows its option
            // items.
            if (gridVal == 1 || gridVal == 8 || gridVal == 7 || (gridVal == 2 && game.menuController.currentItems == game.menuController.optionItems)) {
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        // The grid's first index is drawn horizontally. Only the last-placed cell,
                        // and only if it holds 0..2, gets the depth copy.
                        if (isLastPlaced(j, i) && cellAt(j, i) <= 2) {
                            drawTile(g, cellAt(j, i), offX + cellSize * j, offY + cellSize * i, depth, sx, sy);
                        } else {
                            drawTileAt(g, cellAt(j, i), offX + cellSize * j, offY + cellSize * i, sx, sy);
                        }
                    }
                }
            }
        }
    }

    public int nextRandom() {
        // Creates the generator on first use if none exists.
        if (random == null)
            random = new Random(System.currentTimeMillis());
        return random.nextInt();
    }

    // ───────────────────────────── Main animation logic ──────────────────────────────
    public void advance() {
        switch (this.state) {

            // Earthquake: shakes the board and removes tiles of both types
            case 4: {
                // Runs on the first frame only, while timer still equals the duration. Plans to
                // remove 30% of the tiles, rounded down and then up to an even number. Example: 17
                // tiles gives 510/100 = 5, bumped to 6.
                if (timer == durations[state]) {
                    GameData.playSound(9, 1);
                    int stones = 0;
                    for (int x = 0; x < 7; x++) {
                        for (int y = 0; y < 7; y++) {
                            if (cellAt(x, y) >= 0 && cellAt(x, y) <= 1) stones++;
                        }
                    }
                    bonusMoves = stones * 30 / 100;
                    if (bonusMoves % 2 == 1) bonusMoves++;
                }
                timer--;

                // Java's % keeps the sign, so each offset is -3..3 and the board shakes in both
                // directions.
                int offX = nextRandom() % 4;
                int offY = nextRandom() % 4;
                game.setOrigin(-offX, -offY);

                // Pairs are removed only while timer exceeds bonusMoves: on even frames while
                // timer is at least twice bonusMoves, and on every frame below that. Example with
                // duration 20 and 6 moves: timer 19 skips, 18 removes (4 left), 17 skips, 16
                // removes (2 left), 15 skips, 14 removes (0 left).
                if (bonusMoves > 0 && timer > bonusMoves &&
                        (timer >= bonusMoves * 2 && timer % 2 == 0 || timer < bonusMoves * 2)) {

                    int x = 0, y = 0;
                    // Removes one tile of value 0, then one of value 1, so both types lose the
                    // same number.
                    do {
                        x = Math.abs(random.nextInt() % 7);
                        y = Math.abs(random.nextInt() % 7);
                    } while (cellAt(x, y) != 0);
                    this.setCell(x, y, (byte) 3);
                    bonusMoves--;

                    do {
                        x = Math.abs(random.nextInt() % 7);
                        y = Math.abs(random.nextInt() % 7);
                    } while (cellAt(x, y) != 1);
                    this.setCell(x, y, (byte) 3);
                    bonusMoves--;
                }

                // On the final frame the scores are refreshed, the shake offset is undone and the
                // board goes idle.
                if (timer == 0) {
                    game.refreshScores();
                    game.setOrigin(0, 0);
                    game.updateCursor();
                    state = 3;
                }
                break;
            }

            // Turns a random placed tile into a blocked cell
            case 5: {
                if (timer == durations[5]) {
                    GameData.playSound(10, 1);
                    int index = 0;
                    // The range is the number of cells that are neither free nor blocked. Example:
                    // freeCount 30 and blockCount 3 give 16, so target is 0..15. The scan below
                    // walks the grid and stops with row and col on the target-th cell holding 0 or
                    // 1.
                    int target = Math.abs(random.nextInt()) % (49 - (freeCount + blockCount));
                    this.row = 0;
                    while (row < 7) {
                        this.col = 0;
                        while (col < 7) {
                            if (cellAt(row, col) == 1 || cellAt(row, col) == 0) {
                                if (index == target) break;
                                index++;
                            }
                            if (index == target && (cellAt(row, col) == 1 || cellAt(row, col) == 0)) break;
                            col++;
                        }
                        if (index == target && (cellAt(row, col) == 1 || cellAt(row, col) == 0)) break;
                        row++;
                    }
                }
                timer--;
                // With duration 40 the segment is 13. Timer 39..26 is phase one, 25..13 phase two,
                // and 12..0 phase three.
                int segment = durations[5] / 3;
                if (timer >= segment * 2) {
                    // Captured on each first-phase frame, while the cell still holds its tile.
                    savedCell = grid[row][col];
                    // prog runs from 100 at timer 39 to 0 at timer 26, and scale = 100 - prog²/100
                    // rises from 0 to 100. The animation offset therefore eases out from 0 to the
                    // cell's pixel position row×17, col×17.
                    int prog = (timer - segment * 2) * 100 / segment;
                    int scale = 100 - prog * prog / 100;
                    this.animX = scale * this.cellSize * row / 100;
                    this.animY = scale * this.cellSize * col / 100;
                    if (timer == segment * 2) GameData.playSound(11, 1);
                } else if (timer >= segment) {
                    // The cell is shown empty, and revealed tells the drawing code this phase is
                    // active.
                    grid[row][col] = 3;
                    revealed = true;
                    if (timer == segment) GameData.playSound(12, 1);
                } else {
                    revealed = false;
                    // The cell becomes blocked. prog now climbs from about 8 at timer 12 to 100 at
                    // timer 0, so scale falls and the offset eases back to 0.
                    grid[row][col] = 2;
                    int prog = 100 - timer * 100 / segment;
                    int scale = 100 - prog * prog / 100;
                    this.animX = scale * this.cellSize * row / 100;
                    this.animY = scale * this.cellSize * col / 100;
                }
                if (timer == 0) {
                    game.refreshScores();
                    state = 3;
                }
                break;
            }

            // Tiles slide into the empty cells below them
            case 6: {
                // The timer starts at 6 and is used as the target second index, so each frame
                // settles one line, from index 6 down to 1.
                if (timer == durations[this.state]) GameData.playSound(13, 1);
                for (int i = 0; i < 7; i++) {
                    // For each first index i, if the target cell is empty, the nearest non-empty
                    // cell at a lower second index is moved into it. Blocked cells (2) move too,
                    // since they are below 3. Example: a tile at 4 with 5 and 6 empty moves to 6
                    // on the first frame.
                    if (timer > 0 && cellAt(i, timer) >= 3) {
                        int t = timer - 1;
                        while (t > 0 && cellAt(i, t) >= 3) t--;
                        // If the search reaches index 0 and that cell is also empty, nothing
                        // moves.
                        if (cellAt(i, t) < 3) {
                            setCell(i, timer, cellAt(i, t));
                            setCell(i, t, (byte) 3);
                        }
                    }
                }
                timer--;
                if (timer <= 0) {
                    game.refreshScores();
                    state = 3;
                }
                break;
            }
        }

        // Marks every dirty flag, so each draw method repaints its part after every effect frame.
        for (int i = 0; i < game.FLAG_COUNT; ++i) {
            game.dirtyFlags[i] = true;
        }
    }
}
