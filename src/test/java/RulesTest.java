/*
 * Checks Board and Solver directly, without the emulator: the starting layout, which cells a cell
 * borders, how far fillMatching spreads in one call, and which value Solver.chooseMove returns. In
 * cells, 0 to 6 are free values and 16 and 32 are the two sides' cells. In flags, bit 16 or 32
 * marks a cell bordered by that side, while a side's own cells carry flag 1 or 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest {

    @Test
    public void shuffledBoardHoldsValuesZeroToSixAndTheFourStartingCells() {
        Board board = shuffled();
        for (int i = 0; i < 90; i++) {
            // After fillRandom the player starts on cells 80 and 81 and the computer on cells 8
            // and 9.
            if (i == 80 || i == 81) {
                assertEquals(16, board.cells[i]);
                assertEquals(1, board.flags[i]);
            } else if (i == 8 || i == 9) {
                assertEquals(32, board.cells[i]);
                assertEquals(2, board.flags[i]);
            } else {
                assertTrue(board.cells[i] >= 0 && board.cells[i] <= 6);
            }
        }
    }

    @Test
    public void evenAndOddColumnsBorderTheirOwnDiagonals() {
        // The indices fit rows of ten: cell 44 in column 4 borders 43 and 45 beside it, 34 and 54
        // above and below, and diagonals 33 and 35 in the row above, while cell 55 in column 5 has
        // its diagonals 64 and 66 in the row below.
        Board even = empty();
        even.place(44, (byte)16);
        assertArrayEquals(new int[] {33, 34, 35, 43, 45, 54}, marked(even, 16));
        assertEquals(1, even.flags[44]);
        Board odd = empty();
        odd.place(55, (byte)32);
        assertArrayEquals(new int[] {45, 54, 56, 64, 65, 66}, marked(odd, 32));
        assertEquals(2, odd.flags[55]);
    }

    @Test
    public void fillMatchingClaimsOnlyBorderingCellsOfThatValue() {
        Board board = empty();
        // Every cell holds 3 except cell 1; cell 0 in column 0 borders only 1 and 10, so one call
        // claims cell 10 alone.
        Arrays.fill(board.cells, (byte)3);
        board.place(0, (byte)16);
        board.cells[1] = 5;
        board.fillMatching(3, true);
        assertEquals(16, board.cells[10]);
        assertEquals(5, board.cells[1]);
        // reached in this pass, so left for the next
        assertEquals(3, board.cells[20]);
        assertEquals(16, board.flags[20] & 16);
        assertEquals(3, board.cells[55]);
        assertEquals(2, board.countCells(true));
    }

    @Test
    public void solverMovesOneAboveAValueTheComputerBorders() {
        Board board = shuffled();
        Board before = new Board();
        board.copyTo(before);
        Solver solver = new Solver();
        solver.configure(1, 0);
        // chooseMove must leave the board untouched, and it returns the chosen value plus one.
        int move = solver.chooseMove(board, false);
        assertArrayEquals(before.cells, board.cells);
        assertArrayEquals(before.flags, board.flags);
        // at depth 1 it takes the last of the values that raise its share most
        int best = -1;
        int bestScore = -1;
        for (int v = 0; v < 7; v++) {
            if (board.hasCell(false, (byte)v)) {
                int score = solver.evaluate(after(board, v, false));
                if (score >= bestScore) {
                    bestScore = score;
                    best = v;
                }
            }
        }
        assertEquals(best + 1, move);
        // At this setting only the rule that the move's value is one the computer borders is
        // checked.
        solver.configure(3, 100);
        move = solver.chooseMove(board, false);
        assertTrue(board.hasCell(false, (byte)(move - 1)));
        // at depth 2 it takes the last of the values whose worst reply leaves it the most
        solver.configure(2, 0);
        for (int n = 0; n < 60; n++) {
            Board position = shuffled();
            // Each position is played forward n % 20 rounds, both sides taking value k % 7, so
            // positions range from the start to well into a game.
            for (int k = 0; k < n % 20; k++) {
                position.fillMatching(k % 7, true);
                position.fillMatching(k % 7, false);
            }
            best = -1;
            bestScore = -1;
            for (int v = 0; v < 7; v++) {
                if (position.hasCell(false, (byte)v)) {
                    Board next = after(position, v, false);
                    // Starts the minimum over the player's replies; the evaluate score of each
                    // reply lowers it.
                    int worst = 1000;
                    for (int w = 0; w < 7; w++) {
                        if (next.hasCell(true, (byte)w)) {
                            worst = Math.min(worst, solver.evaluate(after(next, w, true)));
                        }
                    }
                    if (worst >= bestScore) {
                        bestScore = worst;
                        best = v;
                    }
                }
            }
            assertEquals(best + 1, solver.chooseMove(position, false));
        }
    }

    private static Board shuffled() {
        Board board = new Board();
        board.reset();
        board.fillRandom();
        return board;
    }

    private static Board after(Board board, int value, boolean playerTurn) {
        Board next = new Board();
        board.copyTo(next);
        next.fillMatching(value, playerTurn);
        return next;
    }

    private static Board empty() {
        Board board = new Board();
        board.reset();
        // Clearing every flag leaves place as the only source of bordering marks.
        Arrays.fill(board.flags, (byte)0);
        return board;
    }

    private static int[] marked(Board board, int side) {
        int[] found = new int[90];
        int n = 0;
        for (int i = 0; i < 90; i++) {
            // Collects, in ascending order, each cell whose flag holds every bit of side.
            if ((board.flags[i] & side) == side) {
                found[n++] = i;
            }
        }
        return Arrays.copyOf(found, n);
    }
}
