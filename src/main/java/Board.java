/*
 * Holds a 10-column by 9-row grid of 90 cells. Each cell stores a colour 0 to 6 or an owner mark
 * 16 or 32, and a parallel flags array holds 1 or 2 for owned cells and the 16 and 32 bits for
 * unowned cells bordering that owner. reset must run before fillRandom, which needs every flag
 * nonzero to shuffle and then seeds both owners through place. place and markNeighbor keep flags,
 * count16 and count32 in step, while hasCell and fillMatching find and play the colour moves open
 * to a side.
 */
import java.util.Random;

public class Board {

    /**
     * Indexed as x + y * 10 with x in 0..9 and y in 0..8, as cellAt and markNeighbor compute it.
     */
    public byte[] cells = new byte[90];
    public byte[] flags = new byte[90];
    /**
     * Sum of limitFor weights added each time markNeighbor sets the 16 bit on a cell; count32 does
     * the same for the 32 bit.
     */
    public int count16;
    public int count32;
    /**
     * Indexed by column x, while shortRowLengths is indexed by row y; limitFor takes the smaller
     * of the two.
     */
    public static final int[] rowLengths = {10, 11, 13, 14, 15, 15, 14, 13, 11, 10};
    public static final int[] shortRowLengths = {10, 11, 13, 14, 15, 14, 13, 11, 10};
    public boolean filled;

    public void reset() {
        filled = false;
        for (int i = 0; i < 90; i++) {
            cells[i] = (byte)i;
            flags[i] = 64;
        }
        count16 = count32 = 0;
    }

    public void copyTo(Board destination) {
        System.arraycopy(cells, 0, destination.cells, 0, 90);
        System.arraycopy(flags, 0, destination.flags, 0, 90);
        destination.count32 = count32;
        destination.count16 = count16;
    }

    public void fillRandom() {
        Random rand = new Random();
        for (int i = 0; i < 90; i++) {
            // Dropping the sign bit keeps r nonnegative, so the modulo gives 0 to 89 - i, one
            // value per position still free.
            int r = rand.nextInt() >>> 1;
            r %= 90 - i;

            // pick the r-th position whose flag is still set
            boolean searching = true;
            int pos = -1;
            int availableCount = 0;
            // Walks free positions in order up to the r-th; with all 90 free and r = 5 it stops at
            // position 5.
            do {
                pos++;
                if (flags[pos] == 0) {
                    continue;
                }
                if (r == availableCount) {
                    searching = false;
                }
                availableCount++;
            } while (searching);

            flags[pos] = 0;
            cells[pos] = (byte)i;
        }
        // The shuffled numbers 0..89 become colours, so colours 0 to 5 appear 13 times and colour
        // 6 twelve times.
        for (int i = 0; i < 90; i++) {
            cells[i] = (byte)(cells[i] % 7);
        }
        filled = true;
        // Each side starts with two adjacent cells; place then overwrites these flags with the
        // owner value.
        flags[80] = 16;
        flags[81] = 16;
        flags[8] = 32;
        flags[9] = 32;
        place(80, (byte)16);
        place(81, (byte)16);
        place(8, (byte)32);
        place(9, (byte)32);
    }

    public void switchSide(boolean playerTurn) {
        int myMark;
        int opponentMark;
        if (playerTurn) {
            myMark = 16;
            opponentMark = 32;
        } else {
            myMark = 32;
            opponentMark = 16;
        }
        for (int i = 0; i < 90; i++) {
            if (cells[i] != opponentMark) {
                cells[i] = (byte)myMark;
            }
        }
    }

    public int countCells(boolean playerTurn) {
        int count = 0;
        int mark;
        if (playerTurn) {
            mark = 16;
        } else {
            mark = 32;
        }
        for (int i = 0; i < 90; i++) {
            if (cells[i] == mark) {
                count++;
            }
        }
        return count;
    }

    public int cellAt(int x, int y) {
        return cells[x + y * 10];
    }

    public int countFlags(boolean playerTurn) {
        int count = 0;
        int mark;
        if (playerTurn) {
            mark = 16;
        } else {
            mark = 32;
        }
        for (int i = 0; i < 90; i++) {
            if ((flags[i] & mark) == mark) {
                count++;
            }
        }
        return count;
    }

    public boolean hasCell(boolean playerTurn, byte target) {
        int mark;
        if (playerTurn) {
            mark = 16;
        } else {
            mark = 32;
        }
        for (int i = 0; i < 90; i++) {
            if ((flags[i] & mark) == mark && cells[i] == target) {
                return true;
            }
        }
        return false;
    }

    public boolean fillMatching(int target, boolean playerTurn) {
        // Working on a snapshot means only cells bordering the side before this move are captured;
        // cells newly bordered by a capture wait for a later move.
        byte[] tempCells = new byte[90];
        byte[] tempFlags = new byte[90];
        System.arraycopy(cells, 0, tempCells, 0, 90);
        System.arraycopy(flags, 0, tempFlags, 0, 90);
        int mark;
        if (playerTurn) {
            mark = 16;
        } else {
            mark = 32;
        }
        for (int i = 0; i < 90; i++) {
            if ((tempFlags[i] & mark) == mark && tempCells[i] == target) {
                place(i, (byte)mark);
            }
        }
        return true;
    }

    /**
     * Off-grid or owned neighbours are ignored; any other gains the owner's bit and adds its
     * limitFor weight to that owner's counter, even if the bit was already set.
     */
    public void markNeighbor(byte id, int pos, int dx, int dy) {
        int x = pos % 10;
        int y = pos / 10;
        x += dx;
        y += dy;
        if (x < 0 || x >= 10 || y < 0 || y >= 9) {
            return;
        }
        int np = x + y * 10;
        if (flags[np] == 1 || flags[np] == 2) {
            return;
        }
        flags[np] |= id;
        if (id == 16) {
            count16 += limitFor(x, y);
        } else {
            count32 += limitFor(x, y);
        }
    }

    /**
     * At x = 0, y = 4 this gives min(10, 15) = 10; at x = 4, y = 4 it gives 15.
     */
    public int limitFor(int x, int y) {
        if (rowLengths[x] > shortRowLengths[y]) {
            return shortRowLengths[y];
        }
        return rowLengths[x];
    }

    public void place(int pos, byte id) {
        cells[pos] = id;
        if (id == 16) {
            flags[pos] = 1;
        } else {
            flags[pos] = 2;
        }
        int x = pos % 10;
        markNeighbor(id, pos, 1, 0);
        markNeighbor(id, pos, -1, 0);
        markNeighbor(id, pos, 0, -1);
        markNeighbor(id, pos, 0, 1);
        // diagonal neighbours depend on whether the column is even or odd
        if (x == x / 2 * 2) {
            markNeighbor(id, pos, 1, -1);
            markNeighbor(id, pos, -1, -1);
        } else {
            markNeighbor(id, pos, 1, 1);
            markNeighbor(id, pos, -1, 1);
        }
    }
}
