/*
 * Plays NM inside MicroEmulator through its canvas key handler and checks the game's fields after
 * each step. Every read or write of the game goes through onDisplay, which queues a lambda with
 * callSerially and blocks until it has run, so the test thread sees the game only between paints.
 * await repeats such a read every 20 ms. The tests share the one static nm and depend on
 * NAME_ASCENDING order: the save-record test sorts before the job tests and roundEnd sorts after
 * them. Each of jobs 01 to 12 starts from a card that the job before it left or that options()
 * forces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Plays NM in MicroEmulator as a phone would: every key goes through the display's event thread,
 * and each check waits for the paint that acts on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * The MIDlet under test; awaitMIDlet sets it, and job06 replaces it with a fresh instance
     * after ending the first.
     */
    private static NM nm;

    @BeforeClass
    public static void startEmulator() {
        // Starts the emulator with NM as the MIDlet and a record store kept in memory; the cast in
        // awaitMIDlet needs NM loaded by the same class loader as the test.
        Main.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NM"});
        awaitMIDlet(null);
    }

    // Runs first, while NM loads, on a record of its own.
    @Test
    public void continueRecordKeepsStageSoundAndSpareBit() {
        // Runs wholly on the display thread because SaveStore reads and writes the live NM's
        // fields.
        onDisplay(() -> {
            SaveStore store = new SaveStore(nm);
            store.overwrite("rules");
            assertFalse(store.exists("rules"));
            setSaved(13, 1, 0);
            // No record exists yet, so loadOrCreate must create one from the values 13, 1, 0 just
            // set, which assertLoads then reads back.
            store.loadOrCreate("rules");
            assertLoads(store, 13, 1, 0);
            setSaved(2, 0, 1);
            // Overwriting replaces the record, so the next load gives 2, 0, 1 instead of the first
            // values.
            store.overwrite("rules");
            assertLoads(store, 2, 0, 1);
            // Zeroes the fields again so the job tests begin at stage 0 with soundOn 0.
            setSaved(0, 0, 0);
        });
    }

    private static void assertLoads(SaveStore store, int stage, int sound, int spare) {
        // Moves every field away from the expected value before loading, so a load that left the
        // fields alone would fail: for 13, 1, 0 it first writes 14, 0, 1.
        setSaved(stage + 1, 1 - sound, 1 - spare);
        store.loadOrCreate("rules");
        assertEquals(stage, nm.stageIndex);
        assertEquals(sound, nm.soundOn);
        assertEquals(spare, nm.spareCounterL);
    }

    @Test
    public void job01StartUpLoadsAndOpensTheOptionsCard() {
        // Loading is over once started is set and the ok command reads menu; the game is then in
        // state 0.
        await("loading to end", () -> nm.started && "menu".equals(nm.okCommand.getLabel()));
        assertEquals(0, nm.state);
        enter(-6, 1);
        assertEquals("Select", nm.okCommand.getLabel());
    }

    @Test
    public void job02OptionsCardHighlightWrapsAroundSixItems() {
        options();
        // Key -2 moves the highlight down: from item 0, presses 1 to 5 reach items 1 to 5, and the
        // sixth wraps to 0.
        for (int i = 1; i <= 6; i++) {
            press(-2);
            assertEquals(i % 6, nm.menuIndex);
        }
        // Key -1 moves up and wraps from item 0 to item 5.
        press(-1);
        assertEquals(5, nm.menuIndex);
    }

    @Test
    public void job03NewGameShowsStageOneThenTheBoardAndTheComputerAnswers() {
        newGame();
        assertEquals(0, nm.stageIndex);
        enter(-5, 3);
        // Each side starts on two cells of the board in state 3.
        assertEquals(2, count(true));
        assertEquals(2, count(false));
        // Phase 0 comes back only after the computer's answer, so both sides have grown by then.
        play(pick(true, 1), 0);
        assertEquals(3, nm.state);
        assertTrue(count(true) > 2);
        assertTrue(count(false) > 2);
    }

    @Test
    public void job04ValueThePlayerDoesNotBorderIsRefused() {
        newGame();
        enter(-5, 3);
        int value = -1;
        // Keeps the last value from 0 to 6 that no player cell borders; the assertion covers a
        // board where the player borders all seven.
        for (int v = 0; v < 7; v++) {
            if (!nm.board.hasCell(true, (byte)v)) {
                value = v;
            }
        }
        assertTrue(value >= 0);
        byte[] cells = nm.board.cells.clone();
        // A refused digit leaves every cell as it was and the game on the board.
        play(value, 0);
        assertArrayEquals(cells, nm.board.cells);
        assertEquals(3, nm.state);
    }

    @Test
    public void job05CampaignRoundEndsOnTheWinOrDefeatCard() {
        boolean won = false;
        boolean lost = false;
        newGame();
        // Up to six rounds, stopping once both a win and a defeat have been seen; after a win the
        // next pass plays the following stage.
        for (int round = 0; round < 6 && !(won && lost); round++) {
            enter(-5, 3);
            // Greedy moves until a win, then the poorest moves until a defeat.
            for (int move = 0; move < 90 && nm.state == 3; move++) {
                // Direction -1 makes pick choose the value that claims the fewest cells.
                play(pick(true, won ? -1 : 1), 0);
            }
            // At round end all 90 cells are shared, so more than 45 is a player win.
            assertEquals(90, nm.playerScore + nm.enemyScore);
            if (nm.playerScore > 45) {
                assertEquals(5, nm.state);
                int stage = nm.stageIndex;
                // From the win card, key -5 passes through state 18 and raises stageIndex by one.
                enter(-5, 18);
                assertEquals(stage + 1, nm.stageIndex);
                won = true;
            } else {
                assertEquals(6, nm.state);
                // After a defeat the test goes back to options and starts a fresh game.
                enter(-5, 1);
                lost = true;
                newGame();
            }
        }
        assertTrue(won && lost);
    }

    @Test
    public void job06LastStageShowsTheEndingCard() {
        winLastStage();
        enter(-6, 1);
        winLastStage();
        // On the second ending card, key -7 ends NM; awaitMIDlet then starts a new instance for
        // the later jobs.
        press(-7);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof NM);
        awaitMIDlet(nm);
    }

    @Test
    public void job07VsPlayTwoPlayersMoveInTurnOnOneKeypad() {
        options();
        // Two presses of -2 highlight item 2, which starts a game with vsMode 1.
        press(-2);
        press(-2);
        enter(-5, 2);
        assertEquals(1, nm.vsMode);
        enter(-5, 3);
        for (int move = 0; move < 90 && nm.state == 3; move++) {
            // After the first player's move the game waits in phase 2, and the second player
            // answers with a digit for the other side on the same keypad.
            play(pick(true, 1), 2);
            if (nm.state == 3) {
                assertEquals(2, nm.turnPhase);
                play(pick(false, 1), 0);
            }
        }
        assertEquals(5, nm.state);
        assertEquals(90, nm.playerScore + nm.enemyScore);
        await("the result card", () -> "menu".equals(nm.okCommand.getLabel()));
        String card = textOf(g -> {
            nm.canvas.frame = -1;
            nm.canvas.drawState(g);
        });
        // The card compares the first score with the second plus 7: at 50 to 40 it reads Player1
        // won, 50to47, and at 44 to 46 it reads Player2 won, 53to44.
        if (nm.playerScore > nm.enemyScore + 7) {
            assertTrue(card, card.contains("Player1 won, " + nm.playerScore + "to" + (nm.enemyScore + 7)));
        } else {
            assertTrue(card, card.contains("Player2 won, " + (nm.enemyScore + 7) + "to" + nm.playerScore));
        }
        enter(-5, 1);
    }

    @Test
    public void job08ContinueReturnsToTheBoardOrReloadsTheSavedStage() {
        newGame();
        enter(-5, 3);
        byte[] cells = nm.board.cells.clone();
        // Leaving the board with key -6 opens options with item 1 highlighted.
        enter(-6, 1);
        assertEquals(1, nm.menuIndex);
        enter(-5, 3);
        // Choosing item 1 while a game is suspended returns to that board with resumeGame cleared
        // and no cell changed.
        await("the board again", () -> !nm.resumeGame);
        assertArrayEquals(cells, nm.board.cells);

        options();
        // options() has cleared resumeGame, so item 1 now loads the saved record; stageIndex is
        // reset after saving so only a load can bring 4 back.
        onDisplay(() -> {
            // a save of stage 5, left by an earlier game
            nm.stageIndex = 4;
            nm.saveStore.overwrite("NM");
            nm.stageIndex = 0;
        });
        press(-2);
        enter(-5, 18);
        assertEquals(4, nm.stageIndex);
        assertEquals(0, nm.vsMode);
    }

    @Test
    public void job09SoundTurnsOffAndOnAndIsSaved() {
        options();
        for (int i = 0; i < 3; i++) {
            // Item 3 holds the sound setting; key -5 toggles soundOn from 0 to 1, listed as Sound
            // - Off.
            press(-2);
        }
        press(-5);
        assertEquals(1, nm.soundOn);
        assertTrue(menuText().contains("Sound - Off"));
        newGame();
        enter(-5, 3);
        enter(-6, 1);
        // Options opened from the board highlight item 1, so two presses reach the sound item
        // again.
        press(-2);
        press(-2);
        press(-5);
        assertEquals(0, nm.soundOn);
        assertTrue(menuText().contains("Sound - On"));
        // Back up to item 1, whose choice here leaves soundOn at 1 rather than the 0 just set.
        press(-1);
        press(-1);
        enter(-5, 3);
        assertEquals(1, nm.soundOn);
    }

    @Test
    public void job10HelpScrollsWithinItsLinesAndGoesBack() {
        options();
        // From item 0, two presses up wrap to item 5 and then item 4, which opens help in state
        // 20.
        press(-1);
        press(-1);
        enter(-5, 20);
        press(-2);
        assertEquals(1, nm.helpScroll);
        // helpScroll stops at 17 going down and at 0 going up, however many presses follow.
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        assertEquals(17, nm.helpScroll);
        for (int i = 0; i < 20; i++) {
            press(-1);
        }
        assertEquals(0, nm.helpScroll);
        enter(-7, 1);
    }

    @Test
    public void job11ClearKeyPausesAndResumes() {
        newGame();
        enter(-5, 3);
        press(-8);
        assertTrue(nm.paused);
        byte[] cells = nm.board.cells.clone();
        // A digit sent while paused starts no move, queues none and changes no cell.
        press('1' + pick(true, 1));
        assertEquals(0, nm.turnPhase);
        assertEquals(0, nm.pendingMoves);
        assertArrayEquals(cells, nm.board.cells);
        press(-8);
        assertFalse(nm.paused);
        play(pick(true, 1), 0);
        assertTrue(count(true) > 2);
    }

    @Test
    public void job12ExitEndsTheMIDlet() {
        options();
        // One press up wraps to item 5, whose choice ends the MIDlet; nothing restarts it, so the
        // last test works on this instance off the display thread.
        press(-1);
        press(-5);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof NM);
    }

    // Runs last, on the NM that job 12 ended: only its board and its state are used.
    @Test
    public void roundEndGivesTheCellsLeftToTheSideThatCanStillMove() {
        nm.vsMode = 0;
        nm.board.reset();
        nm.board.fillRandom();
        // On a fresh random board both sides border cells, so no round end is reported.
        assertFalse(nm.updateTurnState());
        for (int i = 0; i < 90; i++) {
            // Clearing bit 16 on every flag leaves no cell bordered by the player, so the player
            // cannot move.
            nm.board.flags[i] &= ~16;
        }
        assertTrue(nm.updateTurnState());
        // The player keeps its two starting cells, the other 88 go to the computer, and the game
        // enters state 6.
        assertEquals(2, nm.playerScore);
        assertEquals(88, nm.enemyScore);
        assertEquals(6, nm.state);
    }

    private static void setSaved(int stage, int sound, int spare) {
        nm.stageIndex = stage;
        nm.soundOn = sound;
        nm.spareCounterL = spare;
    }

    // Plays the 15th stage of a save and wins it, which shows the ending card.
    private static void winLastStage() {
        options();
        onDisplay(() -> {
            // Saves stage index 14 in single-player mode, which the continue item then loads
            // through state 18.
            nm.vsMode = 0;
            nm.stageIndex = 14;
            nm.saveStore.overwrite("NM");
        });
        press(-2);
        enter(-5, 18);
        enter(-5, 3);
        // From stage 9 on the computer moves first.
        await("the computer's first move", () -> nm.turnPhase == 0 && !nm.needsBoardRedraw);
        onDisplay(() -> {
            // The computer borders nothing more, so the player's move ends the round.
            for (int i = 0; i < 90; i++) {
                nm.board.flags[i] &= ~32;
            }
        });
        // With the computer bordering nothing, one player move ends the round: the computer keeps
        // this count and the player takes the rest of the 90.
        int enemy = count(false);
        play(pick(true, 1), 0);
        assertEquals(enemy, nm.enemyScore);
        assertEquals(90 - enemy, nm.playerScore);
        assertEquals(5, nm.state);
        await("the win card", () -> "next".equals(nm.okCommand.getLabel()));
        // From the win card, key -5 opens state 4, the ending card, which sets stageIndex back to
        // 0.
        enter(-5, 4);
        assertEquals(0, nm.stageIndex);
        assertEquals("exit", nm.cancelCommand.getLabel());
    }

    // The options card with the first item highlighted and no game suspended.
    private static void options() {
        // Forces state 1 directly instead of navigating, clearing pause and any suspended game,
        // then waits for the repaint to finish.
        onDisplay(() -> {
            nm.paused = false;
            nm.resumeGame = false;
            nm.menuIndex = 0;
            nm.state = 1;
        });
        await("the options card", () -> !nm.needsMenuRedraw && "Select".equals(nm.okCommand.getLabel()));
    }

    private static void newGame() {
        options();
        enter(-5, 2);
        assertEquals(0, nm.vsMode);
    }

    // Sends a key and waits for the paint that enters the state it leads to.
    private static void enter(int key, int state) {
        // The state alone might match before the key is handled; also requiring a new okCommand
        // object makes the wait pass only after the card is set up afresh.
        Command shown = nm.okCommand;
        press(key);
        await("state " + state, () -> nm.state == state && nm.okCommand != shown);
    }

    // Plays a digit and waits until the move, and the computer's answer, are made.
    private static void play(int value, int phase) {
        // Values 0 to 6 are sent as the keys '1' to '7'.
        press('1' + value);
        // Passes once the round has left the board for any state but 3 or 19, or once the board is
        // back in the given phase with no fail message and no redraw pending.
        await("phase " + phase, () -> nm.state != 3 && nm.state != 19
              || nm.state == 3 && nm.turnPhase == phase && !nm.showFailMessage && !nm.needsBoardRedraw);
    }

    // The value the side borders that claims the most cells, or with direction -1 the fewest.
    private static int pick(boolean side, int direction) {
        // Holds the value and its gain in an array the lambda can write; -1 means no value found
        // yet.
        int[] best = {-1, 0};
        onDisplay(() -> {
            for (int v = 0; v < 7; v++) {
                if (nm.board.hasCell(side, (byte)v)) {
                    Board copy = new Board();
                    // Tries each value on a copy so the live board is untouched.
                    nm.board.copyTo(copy);
                    copy.fillMatching(v, side);
                    // With direction -1 the count is negated, so the largest gain is the fewest
                    // cells; ties keep the lowest value because only a greater gain replaces it.
                    int gain = direction * copy.countCells(side);
                    if (best[0] < 0 || gain > best[1]) {
                        best[0] = v;
                        best[1] = gain;
                    }
                }
            }
        });
        assertTrue("a value the side borders", best[0] >= 0);
        return best[0];
    }

    private static int count(boolean side) {
        int[] n = new int[1];
        onDisplay(() -> n[0] = nm.board.countCells(side));
        return n[0];
    }

    private static void press(int key) {
        // Calls the canvas handler on the display thread instead of going through the emulator's
        // input.
        onDisplay(() -> nm.canvas.keyPressed(key));
    }

    private static void onDisplay(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // callSerially runs the action after paints already queued; a throwable is caught there
        // and rethrown on the test thread, so a failed assertion inside still fails the test.
        Display.getDisplay(nm).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            assertTrue("the display thread", done.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    // Waits for a condition on the game, read between paints.
    private static void await(String what, BooleanSupplier condition) {
        AtomicBoolean met = new AtomicBoolean();
        // Each poll evaluates the condition on the display thread, and the AtomicBoolean carries
        // the answer back.
        waitFor(what, () -> {
            onDisplay(() -> met.set(condition.getAsBoolean()));
            return met.get();
        });
    }

    // Waits for the emulator to run NM; after the given NM has ended, starts it again from the launcher.
    private static void awaitMIDlet(NM ended) {
        if (ended != null) {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits for an instance other than the ended one, then for its loading to end.
        waitFor("NM to start", () -> MIDletBridge.getCurrentMIDlet() instanceof NM
                && MIDletBridge.getCurrentMIDlet() != ended);
        nm = (NM)MIDletBridge.getCurrentMIDlet();
        if (ended != null) {
            await("loading to end", () -> nm.started);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Up to 1000 polls 20 ms apart, so a wait gives up after about 20 seconds plus the time
        // the checks take.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    // The text that a drawing writes on a graphics that keeps only text.
    private static String textOf(Consumer<Graphics> drawing) {
        StringBuilder text = new StringBuilder();
        // A 128 by 160 image gives the recorder a target and clip; drawString keeps each string on
        // its own line and drawImage draws nothing.
        J2SEMutableImage image = new J2SEMutableImage(128, 160);
        Graphics2D screen = ((BufferedImage)image.getImage()).createGraphics();
        screen.setClip(0, 0, 128, 160);
        Graphics recorder = new J2SEDisplayGraphics(screen, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }
        };
        onDisplay(() -> drawing.accept(recorder));
        return text.toString();
    }

    private static String menuText() {
        return textOf(g -> {
            // Raises needsMenuRedraw, the flag options() waits to see cleared after a paint,
            // before drawing the menu.
            nm.needsMenuRedraw = true;
            nm.canvas.drawOptionsMenu(g);
        });
    }
}
