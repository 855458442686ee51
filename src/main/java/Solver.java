/*
 * Picks a colour move by searching the move tree to depthLimit with alpha-beta pruning, scoring
 * boards by the share of weighted frontier held by owner 32. chooseMove tries each legal colour
 * through search, which copies the board, applies the move with fillMatching and recurses over the
 * other side's legal colours, sharing depth and the per-level bound arrays. configure sets the
 * depth and the random-move chance before chooseMove runs.
 */
import java.util.Random;

public class Solver {

    public int scoreLimit = 100;
    public int depthLimit;
    public int randomPercent;
    public int depth;
    private int[] upperBounds;
    private int[] lowerBounds;
    /**
     * Only cleared by chooseMove; once set from outside, pending search calls return the static
     * score at once.
     */
    public boolean aborted;

    public void configure(int depth, int randomPercent) {
        this.randomPercent = randomPercent;
        depthLimit = depth;
        this.depth = 0;
    }

    /**
     * Per mille of the summed counters held by 32; count32 30 and count16 10 give 750. The sum
     * must be nonzero.
     */
    public int evaluate(Board board) {
        long c16 = board.count16;
        long c32 = board.count32;
        return (int)(c32 * 1000 / (c32 + c16));
    }

    public int chooseMove(Board board, boolean playerTurn) {
        int best = -100;
        int move = 0;
        aborted = false;
        depth = 0;
        // Slot 0 bounds the first search level; each deeper level resets its own slot on entry.
        upperBounds = new int[20];
        lowerBounds = new int[20];
        for (int i = 0; i < 10; i++) {
            upperBounds[i] = 1000;
            lowerBounds[i] = 0;
        }
        // Scores are maximised and the result is colour + 1, or 0 when no colour is legal; with >=
        // a tie goes to the higher colour.
        for (int i = 0; i < 7; i++) {
            if (board.hasCell(playerTurn, (byte)i)) {
                int score = search(board, i, playerTurn);
                if (score >= best) {
                    best = score;
                    move = i + 1;
                }
            }
        }
        Random rand = new Random();
        // The absolute remainder is 0..99, so randomPercent 30 swaps in a random legal colour
        // about 30 percent of the time.
        if (Math.abs(rand.nextInt() % 100) < randomPercent) {
            do {
                move = Math.abs(rand.nextInt()) % 7;
            } while (!board.hasCell(playerTurn, (byte)move));
            move++;
        }
        upperBounds = null;
        lowerBounds = null;
        return move;
    }

    public int search(Board parentBoard, int move, boolean playerTurn) {
        if (aborted) {
            depth--;
            return evaluate(parentBoard);
        }
        Board board = new Board();
        parentBoard.copyTo(board);
        depth++;
        board.fillMatching(move, playerTurn);
        int moveScore = evaluate(board);
        if (depth >= depthLimit) {
            depth--;
            return moveScore;
        }
        // depth is at most depthLimit - 1 here, so depthLimit must stay at or below the 20 slots.
        upperBounds[depth] = 1000;
        lowerBounds[depth] = 0;
        for (int i = 0; i < 7; i++) {
            if (board.hasCell(!playerTurn, (byte)i)) {
                int score = search(board, i, !playerTurn);
                // Replies by owner 16 lower the score, so the minimum is kept and the search stops
                // once it falls below the best found one level up, which that level would not
                // choose. The branch for 32 mirrors this with the maximum.
                if (!playerTurn) {
                    if (upperBounds[depth] > score) {
                        upperBounds[depth] = score;
                    }
                    if (score < lowerBounds[depth - 1]) {
                        depth--;
                        return score;
                    }
                } else {
                    if (lowerBounds[depth] < score) {
                        lowerBounds[depth] = score;
                    }
                    if (score > upperBounds[depth - 1]) {
                        depth--;
                        return score;
                    }
                }
            }
        }
        // If the other side has no legal colour, nothing updates the bounds and the reset value, 0
        // or 1000, is returned instead of moveScore.
        int result;
        if (playerTurn) {
            result = lowerBounds[depth];
        } else {
            result = upperBounds[depth];
        }
        depth--;
        return result;
    }
}
