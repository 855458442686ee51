/*
 * Runs a two-sided board game on a fixed 128 by 160 canvas, where each turn picks a digit from 1
 * to 7 and passes that digit minus one to Board.fillMatching for the side that moves. A single int
 * state selects the screen. keyPressed and commandAction change state and flags, and
 * GameCanvas.drawState reads them on the next paint, running one-time entry work when its frame
 * counter is 0. On the board screen, turnPhase passes the move between the human and the opponent,
 * who is the Solver in campaign mode or a second human in VS mode. Board, ImageCache, SaveStore,
 * MediaPlayer and Solver are shared fields that both input handling and drawing use.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mmpp.media.MediaPlayer;

// Main MIDlet: owns the whole game state, drawing, input and sound.
public class NM extends MIDlet implements CommandListener {

    /**
     * One row per campaign stage, indexed by stageIndex 0 to 14. Column 0 builds the opponent
     * image path "/images/c<n>.png", and columns 1 and 2 are passed unchanged to ai.configure
     * before each solver move.
     */
    public static final int[][] levelTable = {
        {1, 1, 30}, {2, 1, 25}, {3, 1, 20}, {4, 1, 15}, {5, 1, 10},
        {6, 2, 20}, {7, 2, 15}, {8, 2, 10}, {9, 2, 5}, {10, 2, 0},
        {11, 3, 15}, {12, 3, 10}, {13, 3, 10}, {14, 3, 0}, {15, 3, 0}
    };

    /**
     * The help screen shows 9 consecutive entries starting at helpScroll, and keyPressed caps
     * helpScroll at 17, so the last row drawn is index 25 of these 29 entries.
     */
    public String[] helpText = {
        "You start the", "game with 2", "territories", "down in the",
        "left hand", "corner.", "By picking", "the number of",
        "one of the", "bordering ones", "and pressing", "that button,",
        "your move", "forward and", "expand your", "territory.",
        "The aim is to", "take as many", "as possible", "before the",
        "Evil General", "attempts the", "same to try", "to win.",
        "", "", "", "", ""
    };

    /**
     * The stage intro reads characterNames[stageIndex + 1], so stage 0 shows SOLDIER and stage 14
     * shows THE CLERGY, while PLAYER 1 at index 0 is not used by that lookup.
     */
    public static final String[] characterNames = {
        "PLAYER 1", "SOLDIER", "PILOT", "KNIGHT", "MINER", "THIEF",
        "WIZARD", "REPAIRMAN", "DUSTMAN 1", "DUSTMAN 2", "WRESTLER",
        "DANCER", "PROFESSOR", "MONK", "SORCERERESS", "THE CLERGY"
    };

    /**
     * Screen selector: 0 loading, 1 options menu, 2 new campaign, 18 stage intro, 3 board, 19
     * solver turn, 5 win or VS result, 6 defeat, 4 campaign complete, 20 help.
     */
    public int state = 0;
    /**
     * Campaign stage from 0 to 14; VS mode overwrites it with a random 0 to 13 so that it can pick
     * an opponent image from levelTable.
     */
    public int stageIndex = 0;
    /**
     * Set on every stage intro and consumed by the first board frame, which resets and refills the
     * board and picks the opening turnPhase.
     */
    public boolean needsSetup = true;
    /**
     * Becomes true only after drawLoadStep reports the last asset loaded; until then, state 0
     * ignores the ok command and the select keys.
     */
    public boolean started = false;

    /**
     * Set when a chosen digit is refused; the next board frame redraws the warning and schedules a
     * full board redraw to remove it.
     */
    public boolean showFailMessage = false;
    /**
     * True when the board screen was left for the menu or the pause was lifted. The menu then
     * keeps the cursor, Continue returns to the live board instead of a new intro, and the board
     * repaints fully once.
     */
    public boolean resumeGame;
    public boolean paused = false;
    /**
     * Digit picked this turn, from 1 to 7, with 0 meaning none; the human's keypress or the
     * solver's chooseMove sets it, and the board frame uses pendingMoves - 1 as the cell value to
     * claim.
     */
    public int pendingMoves = 0;

    public int spareCounterL;
    /**
     * Cell counts for each side, taken by updateTurnState when a round ends and shown on the
     * result and defeat cards.
     */
    public int playerScore;
    public int enemyScore;
    public int spareCounterO;

    public int spareCounterP = 0;

    /**
     * Only the most recently added pair is held here, so every screen calls clearCommands before
     * adding its own commands.
     */
    public Command okCommand = null;
    public Command cancelCommand = null;

    public Board board = new Board();
    public ImageCache sprites = new ImageCache();
    public SaveStore saveStore = new SaveStore(this);
    public MediaPlayer player = new MediaPlayer();
    public Solver ai = new Solver();

    private Display display;

    /**
     * needsMenuRedraw makes the menu and help screens repaint once; needsBoardRedraw makes the
     * board screen repaint all tiles, the score bar and the soft keys once.
     */
    public boolean needsMenuRedraw;
    public boolean needsBoardRedraw;
    public int menuIndex;
    public int helpScroll;

    /**
     * Cleared when a board is set up and set again whenever the options menu is drawn; leaving
     * help goes to the menu when true and back to the board when false.
     */
    public boolean canContinue = true;
    public int spareVolume = 1;
    /**
     * 0 lets music play and the menu shows "On"; 1 makes playMusic return at once.
     */
    public int soundOn = 0;
    /**
     * 0 is the campaign against the solver; 1 is two players on one device, with a 7-cell handicap
     * taken off the first player's lead.
     */
    public int vsMode = 0;

    /**
     * Board turn phases: 0 human to choose, 1 human chose, 2 opponent to choose, 3 opponent chose;
     * phases 1 and 3 are applied by the next board frame.
     */
    public int turnPhase = 0;

    public GameCanvas canvas;

    // Add a softkey command for the left (ok) or right (cancel) side
    public void setCommand(String name, boolean leftSide) {
        // The ok command gets priority 1 and the cancel command priority 2; the new Command
        // replaces the stored field, so only this newest one can be removed later.
        if (leftSide) {
            okCommand = new Command(name, Command.SCREEN, 1);
            canvas.addCommand(okCommand);
        } else {
            cancelCommand = new Command(name, Command.SCREEN, 2);
            canvas.addCommand(cancelCommand);
        }
    }

    // Drop both softkey commands
    public void clearCommands() {
        // Removes only the two commands currently stored in the fields, which is why screens pair
        // this call with fresh setCommand calls.
        canvas.removeCommand(okCommand);
        canvas.removeCommand(cancelCommand);
    }

    /**
     * Mirrors keyPressed for the softkey commands: the ok command acts like key -6 or -5 and the
     * cancel command acts like -7, with each branch keyed on the current state.
     */
    public void commandAction(Command c, Displayable d) {
        switch (state) {
        case 20:
            if (c == cancelCommand) {
                // Help can be left for the menu or for the board; returning to the board also asks
                // for a full redraw, because help painted over it.
                state = canContinue ? 1 : 3;
                if (!canContinue) needsBoardRedraw = true;
                needsMenuRedraw = true;
            }
            break;
        case 0:
            if (started && c == okCommand) {
                state = 1;
                needsMenuRedraw = true;
            }
            break;
        case 1:
            if (c == okCommand) {
                switch (menuIndex) {
                case 0:
                    vsMode = 0;
                    state = 2;
                    break;
                case 1:
                    // Continue goes back to the live board when a game was left for the menu,
                    // otherwise to a stage intro. loadOrCreate runs before the next paint, so the
                    // intro's frame-0 work sees whatever it restores.
                    state = resumeGame ? 3 : 18;
                    saveStore.loadOrCreate("NM");
                    break;
                case 2:
                    vsMode = 1;
                    state = 2;
                    break;
                case 3:
                    // Flipping between 0 and 1 means 0 restarts the intro music, and 1 stops
                    // playback so that later playMusic calls do nothing.
                    soundOn = 1 - soundOn;
                    if (soundOn == 0) {
                        playMusic("intro", 2, true);
                    } else {
                        stopMusic();
                    }
                    break;
                case 4:
                    state = 20;
                    break;
                case 5:
                    destroyApp(false);
                    notifyDestroyed();
                }
                needsMenuRedraw = true;
            }
            break;
        case 2:
        case 18:
            if (c == okCommand) {
                stopMusic();
                state = 3;
            }
            break;
        case 3:
            // Commands are accepted only while a human may choose: phase 0, or phase 2 in VS mode.
            // Any pending pick is dropped, so leaving cannot half-apply a move.
            if ((turnPhase == 0) || (turnPhase == 2 && vsMode == 1)) {
                pendingMoves = 0;
                if (c == okCommand) {
                    state = 1;
                    resumeGame = true;
                    menuIndex = 1;
                }
            }
            break;
        case 5:
            // Any command on the win card advances the campaign: leaving the last stage (index 14)
            // turns stageIndex into 15, which shows the completion screen and resets to stage 0;
            // VS results return to the menu.
            if (vsMode == 0) {
                stageIndex++;
                if (stageIndex == 15) {
                    state = 4;
                    stageIndex = 0;
                } else {
                    state = 18;
                }
            } else {
                state = 1;
            }
            break;
        case 6:
            state = 1;
            break;
        case 4:
            if (c == cancelCommand) {
                destroyApp(false);
                notifyDestroyed();
            } else {
                state = 1;
            }
            break;
        }
    }

    // Start a MIDI track unless muted
    public void playMusic(String name, int volume, boolean loop) {
        // soundOn of 1 means muted, so no player calls happen at all.
        if (soundOn == 1) return;
        // Stopping first keeps only one track playing; a stop or start that throws is swallowed,
        // which leaves the game silent but running.
        stopMusic();
        try {
            player.setMediaLocation("/sound/" + name + ".mid");
            player.setPlayBackLoop(loop);
            // setVolumeLevel takes a String, so the int is turned into text by concatenation.
            player.setVolumeLevel("" + volume);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    // Cheap vertical gradient fill between two packed colors
    public void fillGradientRect(Graphics g, int x, int y, int height, int width,
                                 int startColor, int endColor) {
        // Colors are packed 0xRRGGBB, and each channel is unpacked so that it can be interpolated
        // on its own.
        int startR = (startColor & 0xFF0000) >> 16;
        int startG = (startColor & 0xFF00) >> 8;
        int startB = startColor & 0xFF;
        int endR = (endColor & 0xFF0000) >> 16;
        int endG = (endColor & 0xFF00) >> 8;
        int endB = endColor & 0xFF;

        // This paints height/2 lines both above and below y, so the band is height tall and
        // centered on y. For example, height 18 gives 9 steps of about 1/9 of the color distance
        // each. A height below 2 would divide by zero.
        for (int i = 0; i < height / 2; i++) {
            // Integer steps run from i = 0 to height/2 - 1, so the end color is never fully
            // reached. With height 18 the last line is 8/9 of the way, for example red from 0xFF
            // to 0x00 stops at 0x1D.
            int r = startR + ((endR - startR) * i) / (height / 2);
            int gr = startG + ((endG - startG) * i) / (height / 2);
            int b = startB + ((endB - startB) * i) / (height / 2);
            g.setColor((r << 16) + (gr << 8) + b);
            g.drawLine(x, y + i, x + width, y + i);
            g.drawLine(x, y - i, x + width, y - i);
        }
    }

    /**
     * The canvas must exist and be current before loadOrCreate, because later drawing and commands
     * all go through canvas.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
        display.setCurrent(canvas);
        canvas.setCommandListener(this);
        canvas.onShow();
        saveStore.loadOrCreate("NM");
    }

    public void pauseApp() {
        canvas.onPause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.onDestroy();
    }

    public void drawCenteredText(Graphics g, String text, int cx, int y) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(text, cx - g.getFont().stringWidth(text) / 2, y,
                     Graphics.TOP | Graphics.LEFT);
    }

    // The striped bar along the bottom that holds the soft-key labels
    public void drawBottomBar(Graphics g) {
        // A black band from y 150 to 157 is overlaid with 4 colored lines at 150, 152, 154 and
        // 156, which gives alternating stripes.
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 150, 128, 8);
        g.setColor(0xB0B750);
        for (int i = 0; i < 4; i++) {
            g.drawLine(0, 150 + i * 2, 128, 150 + i * 2);
        }
        g.setClip(0, 0, 128, 160);
    }

    public void drawSoftKeyLabel(Graphics g, String text, boolean leftSide) {
        g.setClip(0, 0, 128, 160);
        // Label width is estimated at 5 pixels per character for the sprite font. A right-side
        // "BACK" is 20 wide, so its box starts at x 108 and its text at 106.
        int textWidth = text.length() * 5;
        g.setColor(0xB0B750);
        if (leftSide) {
            g.fillRect(0, 150, textWidth + 4, 8);
            sprites.drawText(g, 2, 151, text);
        } else {
            g.fillRect(128 - textWidth, 150, textWidth + 4, 8);
            sprites.drawText(g, 126 - textWidth, 151, text);
        }
        g.setClip(0, 0, 128, 160);
    }

    // Loads one asset per call and advances the loading bar.
    // Returns true once the last asset is in.
    public boolean drawLoadStep(Graphics g, int step) {
        // The 27 names are loaded one per frame. Step 0 also draws the front page and starts
        // music, and steps 1 to 26 load their name and advance the bar out of 26. Step 27 is the
        // first step to return true, after 28 frames in all.
        String[] assets = {
            "ascii", "0toz", "option", "c0", "ca", "ha",
            "line0", "line1", "line2",
            "vs", "1", "2", "3", "4", "5", "6", "7",
            "ca0", "ca1", "ca2", "ca3",
            "ha0", "ha1", "ha2", "ha3",
            "on", "off"
        };
        if (step == 0) {
            sprites.load(assets[0]);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            ImageCache.drawFile(this, "frontpage", g, 0, 0);
            drawBottomBar(g);
            drawSoftKeyLabel(g, "LOADING", true);
            playMusic("intro", 2, true);
            return false;
        }
        if (step > 26) return true;
        sprites.load(assets[step]);
        sprites.drawLevelBar(g, step, 26);
        return false;
    }

    // Returns true if the round just ended (state changed too)
    public boolean updateTurnState() {
        // A round ends as soon as either side's countFlags is zero. switchSide gets false when the
        // human count is zero and true otherwise, and then both sides' cells are counted.
        if (board.countFlags(true) == 0 || board.countFlags(false) == 0) {
            if (board.countFlags(true) == 0) {
                board.switchSide(false);
            } else {
                board.switchSide(true);
            }
            playerScore = board.countCells(true);
            enemyScore = board.countCells(false);
            // VS rounds always go to the result card, which picks the winner with the handicap. A
            // campaign round is won only with 46 or more human cells, otherwise it shows the
            // defeat card.
            if (vsMode == 1) {
                state = 5;
            } else if (playerScore > 45) {
                state = 5;
            } else {
                state = 6;
            }
            return true;
        }
        return false;
    }

    // One board cell: a plain value becomes a digit, claimed cells show the owner's sprite
    public void drawCellLabel(Graphics g, int x, int y, int value) {
        // A cell holds a plain value or an owner flag: 16 draws the human sprite "ha", 32 draws
        // the opponent sprite "ca", and any other value v draws the digit sprite v + 1, so value 0
        // shows "1".
        switch (value) {
        default:
            sprites.draw("" + (value + 1), g, x, y + 1);
            break;
        case 16:
            sprites.draw("ha", g, x, y + 1);
            break;
        case 32:
            sprites.draw("ca", g, x, y + 1);
            break;
        }
    }

    // Self-contained board redraw with the score bar included
    public void drawBoard(Graphics g) {
        // The board is 10 columns of 9 cells, 11 pixels apart across and 10 down. Odd columns sit
        // 5 pixels lower than even ones, and x != (x/2)*2 is true only for odd x.
        boolean offset;
        ImageCache.drawFile(this, "ui", g, -4, -21);
        for (int x = 0; x < 10; x++) {
            offset = x != (x / 2) * 2;
            for (int y = 0; y < 9; y++) {
                if (offset) {
                    drawCellLabel(g, 2 + (x * 11), 10 + (y * 10), board.cellAt(x, y));
                } else {
                    drawCellLabel(g, 2 + (x * 11), 5 + (y * 10), board.cellAt(x, y));
                }
            }
        }
        // In VS mode 7 is taken off the human lead to match the result card, so a 40 to 33 board
        // shows 0.
        if (vsMode == 0) {
            drawScoreDelta(g, board.countCells(true) - board.countCells(false), 6, 115);
        } else {
            drawScoreDelta(g, (board.countCells(true) - board.countCells(false)) - 7, 6, 115);
        }
    }

    public void drawScoreBar(Graphics g) {
        // The clip limits the "ui" image to the score strip from y 101 to 128 before the full clip
        // is restored, so only the number area is refreshed and not the board.
        g.setClip(-4, 101, 128, 28);
        ImageCache.drawFile(this, "ui", g, -4, -21);
        g.setClip(-4, -21, 128, 160);
        if (vsMode == 0) {
            drawScoreDelta(g, board.countCells(true) - board.countCells(false), 6, 115);
        } else {
            drawScoreDelta(g, (board.countCells(true) - board.countCells(false)) - 7, 6, 115);
        }
    }

    // Draw every cell owned by one side, using the animation frame selected by frame
    public void drawOwnedTiles(Graphics g, boolean humanSide, int frame) {
        // Flags 16 and 32 match drawCellLabel. The asset name gets the frame digit appended, so
        // frame 2 of the human side draws "ha2", one of the four loaded animation frames.
        int flag;
        String asset;
        if (humanSide) {
            flag = 16;
            asset = "ha";
        } else {
            flag = 32;
            asset = "ca";
        }
        boolean offset;
        for (int x = 0; x < 10; x++) {
            offset = x != (x / 2) * 2;
            for (int y = 0; y < 9; y++) {
                if (board.cellAt(x, y) == flag) {
                    if (offset) {
                        // These offsets put the sprite at drawCellLabel's position: 10 or 5 rows
                        // down plus its extra 1.
                        sprites.draw(asset + frame, g, x * 11 + 2, y * 10 + 11);
                    } else {
                        sprites.draw(asset + frame, g, x * 11 + 2, y * 10 + 6);
                    }
                }
            }
        }
    }

    // Small "+N" or "-N" readout next to the board
    public void drawScoreDelta(Graphics g, int delta, int x, int y) {
        // Text is nudged so that readouts of different widths line up: two-digit values (10 and
        // up, or -10 and below) start 3 pixels left, and zero starts 2 pixels right. For example
        // 12 draws "+12" at x - 3.
        g.setColor(0);
        if (delta > 0 && delta < 10) {
            sprites.drawText(g, x, y, "+" + delta);
        } else if (delta > 9) {
            sprites.drawText(g, x - 3, y, "+" + delta);
        } else if (delta == 0) {
            sprites.drawText(g, x + 2, y, "" + delta);
        } else if (delta < 0 && delta > -10) {
            sprites.drawText(g, x, y, "" + delta);
        } else {
            sprites.drawText(g, x - 3, y, "" + delta);
        }
    }

    /**
     * Paint-driven loop for every screen: each paint runs drawState once, and while repaintPending
     * is true it queues run, which repaints, so the frame counter keeps advancing.
     */
    class GameCanvas extends Canvas implements Runnable {

        public NM game;
        private Display display;
        private Image opponentImage;

        private int lastState;
        public int frame;
        public boolean repaintPending;
        private final NM owner;

        public GameCanvas(NM g, Display d) {
            // owner is the enclosing NM, and every member of this class reads and writes game
            // state through it.
            owner = NM.this;
            lastState = -1;
            frame = 0;
            repaintPending = false;
            game = g;
            display = d;
        }

        public void onShow() {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }

        public void run() {
            repaint();
        }

        public void reset() {
            // Called on every state change. The frame counter is zeroed after drawState has
            // already incremented it, so the entry paint of a new state sees frame 0.
            repaintPending = true;
            frame = 0;
        }

        public void onFrameDone() {
        }

        // First screen: loading then the menu card
        public void drawMenu(Graphics g) {
            // The frame counter doubles as the loading step. Once the last asset reports done, the
            // menu command and label are installed and started lets input leave this screen.
            if (!owner.started && owner.drawLoadStep(g, frame)) {
                owner.started = true;
                owner.clearCommands();
                owner.setCommand("menu", true);
                owner.setCommand(".", false);
                owner.drawBottomBar(g);
                owner.drawSoftKeyLabel(g, "MENU", true);
                onFrameDone();
            }
        }

        public void drawOptionsMenu(Graphics g) {
            if (owner.needsMenuRedraw) {
                String[] soundLabels = {"On", "Off"};
                // Drawing the menu re-enables returning to it from help, whatever the board set
                // earlier.
                owner.canContinue = true;
                g.setColor(0);
                g.fillRect(0, 0, 128, 150);
                owner.sprites.draw("option", g, 0, 0);
                // The highlight band is centered on 43 + 15 * menuIndex with height 18, so it sits
                // behind the selected row of text drawn 15 pixels apart from y 37.
                owner.fillGradientRect(g, 7, 43 + (owner.menuIndex * 15), 18, 113,
                                       0xF7CEB5, 0x6B3108);
                g.setColor(0);
                owner.drawCenteredText(g, "New game", 60, 37);
                owner.drawCenteredText(g, "Continue", 60, 52);
                owner.drawCenteredText(g, "VS play", 60, 67);
                owner.drawCenteredText(g, "Sound - " + soundLabels[owner.soundOn], 60, 82);
                owner.drawCenteredText(g, "Help", 60, 97);
                owner.drawCenteredText(g, "Exit", 60, 112);
                owner.needsMenuRedraw = false;
            }
        }

        public void drawHelpText(Graphics g) {
            if (owner.needsMenuRedraw) {
                owner.sprites.draw("option", g, 0, 0);
                g.setClip(0, 0, 128, 145);
                // Draws 9 entries starting at helpScroll, 15 pixels apart; the clip at 145 keeps
                // them above the bottom bar.
                for (int i = owner.helpScroll; i < owner.helpScroll + 9; i++) {
                    g.setColor(0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(owner.helpText[i], 12, 23 + ((i - owner.helpScroll) * 15),
                                 Graphics.TOP | Graphics.LEFT);
                }
                owner.clearCommands();
                owner.setCommand("back", false);
                owner.setCommand(".", true);
                owner.drawBottomBar(g);
                owner.drawSoftKeyLabel(g, "BACK", false);
                owner.needsMenuRedraw = false;
            }
            g.setClip(0, 0, 128, 160);
        }

        // Small red warning box used for invalid moves
        public void drawBlockedMessage(Graphics g) {
            // Drawn when hasCell says the picked value has no matching cell for the side that
            // moved.
            g.setColor(0xFF2000);
            g.fillRect(0, 3, 119, 40);
            g.setColor(0);
            g.drawRect(0, 3, 119, 40);
            owner.drawCenteredText(g, "This is not", 60, 10);
            owner.drawCenteredText(g, "Closed Color.", 60, 25);
        }

        /**
         * Any time the canvas is hidden, the MIDlet tears itself down instead of pausing.
         */
        public void hideNotify() {
            owner.destroyApp(false);
            owner.notifyDestroyed();
        }

        public void paint(Graphics g) {
            drawState(g);
            if (repaintPending) {
                display.callSerially(this);
            }
        }

        // Per-state paint. Runs every frame; state entry code runs when frame==0.
        public void drawState(Graphics g) {
            // The increment comes first, so a state change caught below is reset to frame 0, while
            // an unchanged state counts 1, 2, 3 and so on on later paints.
            frame++;
            if (owner.state != lastState) {
                reset();
                lastState = owner.state;
            }
            switch (owner.state) {

            case 0: // loading + main menu background
                // Frame 0 clears the screen once; the following frames only draw the next loading
                // step on top.
                if (frame == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                drawMenu(g);
                break;

            case 20: // help text screen
                if (frame == 0) {
                    // Entry resets the menu cursor and forces one help redraw; after that, only
                    // keyPressed sets needsMenuRedraw again.
                    owner.menuIndex = 0;
                    owner.needsMenuRedraw = true;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                drawHelpText(g);
                break;

            case 1: // options card
                if (frame == 0) {
                    // When coming back from a game, menuIndex was set to 1, so the cursor stays on
                    // Continue.
                    if (!owner.resumeGame) {
                        owner.menuIndex = 0;
                    }
                    owner.needsMenuRedraw = true;
                    owner.clearCommands();
                    owner.setCommand("Select", true);
                    owner.setCommand(".", false);
                    owner.drawBottomBar(g);
                    owner.drawSoftKeyLabel(g, "SELECT", true);
                }
                drawOptionsMenu(g);
                break;

            case 2:
                // Start a brand new campaign run
                if (frame == 0) {
                    // No break follows: a new campaign resets to stage 0 and then runs the stage
                    // intro code below.
                    owner.stageIndex = 0;
                }

            case 18: // new stage intro with VS title card
                if (frame == 0) {
                    owner.saveStore.overwrite("NM");
                    owner.playMusic("game", 2, true);
                    Random rng = new Random();
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    if (owner.vsMode == 0) {
                        owner.drawCenteredText(g, "STAGE " + (owner.stageIndex + 1), 64, 7);
                        owner.drawCenteredText(g, "STAGE " + (owner.stageIndex + 1), 65, 7);
                    } else {
                        // In VS mode the stage is only a random pick of the opponent portrait and
                        // solver row; % 14 with Math.abs gives 0 to 13.
                        owner.stageIndex = Math.abs(rng.nextInt() % 14);
                        owner.drawCenteredText(g, "VS PLAY", 64, 7);
                        owner.drawCenteredText(g, "VS PLAY", 65, 7);
                    }
                    try {
                        opponentImage = Image.createImage(
                            "/images/c" + NM.levelTable[owner.stageIndex][0] + ".png");
                    } catch (Exception ex) {
                    }
                    owner.sprites.draw("c0", g, 0, 30);
                    g.drawImage(opponentImage, 88, 75, Graphics.TOP | Graphics.LEFT);
                    // Marks the next board frame to build a fresh board, and clears any game still
                    // in progress.
                    owner.needsSetup = true;
                    owner.clearCommands();
                    owner.setCommand("Start", true);
                    owner.setCommand(".", false);
                    owner.drawBottomBar(g);
                    owner.drawSoftKeyLabel(g, "START", true);
                }
                g.setColor(0xA0A050);
                // Frames 0 to 3 cycle the line sprites at the upper slot, frame 4 replaces them
                // with the player name band, frames 5 to 7 animate the lower slot and frame 8
                // draws the opponent name and "vs".
                if (frame < 4) {
                    owner.sprites.drawCentered("line" + (frame % 3), g, 80, 58);
                }
                if (frame == 4) {
                    owner.fillGradientRect(g, 40, 58, 28, 88, 0xFFFFFF, 0x7F);
                    g.setColor(0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString("PLAYER 1", 80, 53, Graphics.HCENTER | Graphics.TOP);
                }
                if (frame > 4 && frame < 8) {
                    owner.sprites.drawCentered("line" + (frame % 3), g, 40, 104);
                }
                if (frame == 8) {
                    owner.fillGradientRect(g, 0, 104, 28, 87, 0xFFFFFF, 0x7F0000);
                    g.setColor(0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (owner.vsMode == 0) {
                        g.drawString(characterNames[owner.stageIndex + 1], 40, 99,
                                     Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString("PLAYER 2", 40, 99, Graphics.HCENTER | Graphics.TOP);
                    }
                    owner.sprites.drawCentered("vs", g, 60, 81);
                    onFrameDone();
                }
                break;

            case 3:
                // While paused only the outlined PAUSE text is drawn: four white copies offset by
                // one pixel, then a black copy on top, and the return skips all board logic.
                if (owner.paused) {
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString("PAUSE", 63, 55, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("PAUSE", 65, 55, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("PAUSE", 64, 54, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("PAUSE", 64, 56, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0);
                    g.drawString("PAUSE", 64, 55, Graphics.HCENTER | Graphics.TOP);
                    return;
                } else {
                    // Board drawing uses coordinates shifted by (4, 21); blocks that draw the
                    // bottom bar undo the shift first and reapply it afterwards.
                    g.translate(4, 21);
                    if (owner.resumeGame) {
                        owner.needsBoardRedraw = true;
                        owner.resumeGame = false;
                    }
                    // Fresh board: pending picks are dropped and the board is reset and refilled.
                    // From stageIndex 8, which is displayed stage 9, the campaign opponent moves
                    // first.
                    if (owner.needsSetup) {
                        owner.canContinue = false;
                        ImageCache.drawFile(this, "ui", g, -4, -21);
                        owner.pendingMoves = 0;
                        owner.board.reset();
                        owner.board.fillRandom();
                        owner.turnPhase = 0;
                        if (owner.stageIndex > 7 && owner.vsMode == 0) {
                            owner.turnPhase = 2;
                        }
                        owner.needsSetup = false;
                        owner.drawBoard(g);
                        g.translate(-4, -21);
                        g.setColor(0);
                        g.fillRect(0, 150, 128, 10);
                        owner.clearCommands();
                        owner.setCommand("menu", true);
                        owner.setCommand(".", false);
                        owner.drawBottomBar(g);
                        owner.drawSoftKeyLabel(g, "MENU", true);
                        g.translate(4, 21);
                    }
                    if (owner.needsBoardRedraw) {
                        owner.drawOwnedTiles(g, true, 0);
                        owner.drawOwnedTiles(g, false, 0);
                        owner.drawBoard(g);
                        owner.drawScoreBar(g);
                        g.translate(-4, -21);
                        owner.clearCommands();
                        owner.setCommand("menu", true);
                        owner.setCommand(".", false);
                        owner.drawBottomBar(g);
                        owner.drawSoftKeyLabel(g, "MENU", true);
                        g.translate(4, 21);
                        owner.needsBoardRedraw = false;
                    }
                    // Phase 0 animates the human tiles with frames 0 to 3 while waiting for a
                    // digit; phases 1 and 3 apply a pick that is waiting.
                    switch (owner.turnPhase) {
                    case 0:
                        owner.drawOwnedTiles(g, true, frame & 3);
                        break;
                    case 3:
                    case 1:
                        // Only a positive count is treated as a chosen move, and zero means
                        // nothing was picked this frame.
                        if (owner.pendingMoves > 0) {
                            if (owner.turnPhase == 1) {
                                // pendingMoves - 1 turns the digit into a cell value, so pressing
                                // '3' checks and fills value 2. A refused pick returns the turn to
                                // the same side to choose again.
                                if (!owner.board.hasCell(true, (byte) (owner.pendingMoves - 1))) {
                                    drawBlockedMessage(g);
                                    owner.showFailMessage = true;
                                    owner.pendingMoves = 0;
                                    owner.turnPhase = 0;
                                    return;
                                }
                                owner.board.fillMatching(owner.pendingMoves - 1, true);
                                owner.turnPhase = 2;
                            } else {
                                if (!owner.board.hasCell(false, (byte) (owner.pendingMoves - 1))) {
                                    drawBlockedMessage(g);
                                    owner.showFailMessage = true;
                                    owner.pendingMoves = 0;
                                    owner.turnPhase = 2;
                                    return;
                                }
                                owner.board.fillMatching(owner.pendingMoves - 1, false);
                                // After a move the turn flips (1 to 2, 3 to 0). Only the mover's
                                // tiles are redrawn, then the score, and updateTurnState may end
                                // the round and change state.
                                owner.turnPhase = 0;
                            }
                            owner.pendingMoves = 0;
                            if (owner.turnPhase == 2) {
                                owner.drawOwnedTiles(g, true, 0);
                            } else {
                                owner.drawOwnedTiles(g, false, 0);
                            }
                            owner.drawScoreBar(g);
                            if (owner.updateTurnState()) return;
                        }
                        break;
                    case 2:
                        if (owner.vsMode == 1) {
                            owner.drawOwnedTiles(g, false, frame & 3);
                        }
                        break;
                    }
                    // In the campaign an opponent turn shows the portrait with "Think" and
                    // switches to state 19, whose entry paint runs the solver.
                    if (owner.vsMode == 0 && owner.turnPhase == 2) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(75, 7, 40, 77);
                        g.drawImage(opponentImage, 75, 7, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0);
                        g.drawRect(75, 7, 40, 77);
                        owner.drawCenteredText(g, "Think", 96, 68);
                        owner.state = 19;
                    }
                    // The warning is drawn after any redraw in this frame, so it stays visible
                    // until the redraw it schedules replaces it on the next frame.
                    if (owner.showFailMessage) {
                        owner.needsBoardRedraw = true;
                        owner.showFailMessage = false;
                        drawBlockedMessage(g);
                    }
                    g.translate(-4, -21);
                }
                break;

            case 5: // win / VS result card
                if (frame == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    if (owner.vsMode == 1) {
                        // The second player gets 7 added, and a tie goes to player 2: 40 against
                        // 33 compares 40 > 40, which is false, so player 2 wins 40 to 40.
                        if (owner.playerScore > owner.enemyScore + 7) {
                            owner.fillGradientRect(g, 0, 63, 170, 128, 0xFFFFFF, 0x7F);
                            owner.sprites.draw("c0", g, 40, 30);
                            g.setColor(0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                   Font.SIZE_SMALL));
                            g.drawString("Player1 won, " + owner.playerScore + "to"
                                         + (owner.enemyScore + 7),
                                         64, 120, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            owner.fillGradientRect(g, 0, 63, 170, 128, 0xFFFFFF, 0x7F0000);
                            g.drawImage(opponentImage, 60, 30, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                   Font.SIZE_SMALL));
                            g.drawString("Player2 won, " + (owner.enemyScore + 7) + "to"
                                         + owner.playerScore,
                                         64, 120, Graphics.HCENTER | Graphics.TOP);
                        }
                        owner.clearCommands();
                        owner.setCommand("menu", true);
                        owner.setCommand(".", false);
                        owner.drawBottomBar(g);
                        owner.drawSoftKeyLabel(g, "MENU", true);
                    } else {
                        owner.fillGradientRect(g, 0, 63, 170, 128, 0xFFFFFF, 0x7F);
                        owner.sprites.draw("c0", g, 40, 30);
                        g.setColor(0);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                               Font.SIZE_SMALL));
                        g.drawString("I won, " + owner.playerScore + " to " + owner.enemyScore,
                                     64, 120, Graphics.HCENTER | Graphics.TOP);
                        owner.clearCommands();
                        owner.setCommand("next", true);
                        owner.setCommand(".", false);
                        owner.drawBottomBar(g);
                        owner.drawSoftKeyLabel(g, "NEXT", true);
                    }
                    // The portrait is dropped once drawn, and System.gc asks the runtime to
                    // reclaim its memory; the next stage intro loads it again.
                    opponentImage = null;
                    System.gc();
                    onFrameDone();
                }
                break;

            case 4: // game complete
                if (frame == 0) {
                    g.setColor(0xFFB76E);
                    g.fillRect(0, 0, 128, 150);
                    owner.clearCommands();
                    owner.setCommand("menu", true);
                    owner.setCommand("exit", false);
                    owner.drawBottomBar(g);
                    owner.drawSoftKeyLabel(g, "EXIT", false);
                    owner.drawSoftKeyLabel(g, "MENU", true);
                    ImageCache.drawFile(this, "end", g, 4, 31);
                    g.setColor(0);
                    owner.sprites.drawText(g, 47, 50, "THANKS");
                    owner.sprites.drawText(g, 39, 70, "MANASTONE");
                    owner.sprites.drawText(g, 21, 90, "..TO BE CONTINUED");
                    onFrameDone();
                }
                break;

            case 6: // defeat card
                if (frame == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    owner.fillGradientRect(g, 0, 63, 170, 150, 0xFFFFFF, 0x7F0000);
                    owner.clearCommands();
                    owner.setCommand("retry", true);
                    owner.setCommand(".", false);
                    owner.drawBottomBar(g);
                    owner.drawSoftKeyLabel(g, "RETRY", true);
                    g.drawImage(opponentImage, 60, 30, Graphics.HCENTER | Graphics.TOP);
                    opponentImage = null;
                    System.gc();
                    g.setColor(0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString("You lost, " + owner.enemyScore + " to " + owner.playerScore,
                                 64, 120, Graphics.HCENTER | Graphics.TOP);
                    onFrameDone();
                }
                break;

            case 19: // let the solver AI pick its move and hand the turn back
                // The solver is configured from this stage's levelTable row, and its pick becomes
                // the phase-3 move that the board frame applies to the opponent side.
                owner.ai.configure(NM.levelTable[owner.stageIndex][1],
                                   NM.levelTable[owner.stageIndex][2]);
                owner.pendingMoves = owner.ai.chooseMove(owner.board, false);
                owner.turnPhase = 3;
                owner.state = 3;
                owner.needsBoardRedraw = true;
                owner.playMusic("enemy", 2, false);
                break;
            }
        }

        // Game-level key handler; dispatches to the same logic as commandAction
        public void keyPressed(int key) {
            switch (owner.state) {
            case 20:
                switch (key) {
                // Key -7 leaves help, -2 scrolls down and -1 scrolls up; the scroll stays within 0
                // to 17, so the 9-line window never passes the array end.
                case -7:
                    if (owner.canContinue) {
                        owner.state = 1;
                    } else {
                        owner.state = 3;
                        owner.needsBoardRedraw = true;
                    }
                    break;
                case -2:
                    owner.helpScroll++;
                    if (owner.helpScroll > 17) owner.helpScroll = 17;
                    break;
                case -1:
                    owner.helpScroll--;
                    if (owner.helpScroll < 0) owner.helpScroll = 0;
                    break;
                }
                owner.needsMenuRedraw = true;
                break;
            case 0:
                if (owner.started) {
                    switch (key) {
                    case -6:
                    case -5:
                        owner.state = 1;
                        owner.needsMenuRedraw = true;
                        return;
                    }
                }
                break;
            case 1:
                switch (key) {
                case -2:
                    owner.menuIndex = (owner.menuIndex + 1) % 6;
                    break;
                case -1:
                    // Adding 6 before the modulo keeps the result positive, so moving up from row
                    // 0 wraps to row 5.
                    owner.menuIndex = (owner.menuIndex + 6 - 1) % 6;
                    break;
                case -6:
                case -5:
                    switch (owner.menuIndex) {
                    case 0:
                        owner.vsMode = 0;
                        owner.state = 2;
                        break;
                    case 1:
                        owner.state = owner.resumeGame ? 3 : 18;
                        owner.saveStore.loadOrCreate("NM");
                        break;
                    case 2:
                        owner.vsMode = 1;
                        owner.state = 2;
                        break;
                    case 3:
                        owner.soundOn = 1 - owner.soundOn;
                        if (owner.soundOn == 0) {
                            owner.playMusic("intro", 2, true);
                        } else {
                            owner.stopMusic();
                        }
                        break;
                    case 4:
                        owner.state = 20;
                        break;
                    case 5:
                        owner.destroyApp(false);
                        owner.notifyDestroyed();
                    }
                    break;
                }
                owner.needsMenuRedraw = true;
                break;
            case 4:
                switch (key) {
                case -6:
                case -5:
                    owner.state = 1;
                    break;
                case -7:
                    owner.destroyApp(false);
                    owner.notifyDestroyed();
                    break;
                }
                break;
            case 6:
                owner.state = 1;
                break;
            case 5:
                // Any key on the win card moves on: the next stage intro, or the completion screen
                // after stage index 14, or the menu in VS mode.
                if (owner.vsMode == 0) {
                    owner.stageIndex++;
                    if (owner.stageIndex == 15) {
                        owner.state = 4;
                        owner.stageIndex = 0;
                    } else {
                        owner.state = 18;
                    }
                } else {
                    owner.state = 1;
                }
                break;
            case 2:
            case 18:
                switch (key) {
                case -6:
                case -5:
                    owner.stopMusic();
                    owner.state = 3;
                    break;
                }
                break;
            case 3:
                // Board keys count only while a human is to choose, and any earlier pick is
                // cleared before this key is read.
                if (owner.turnPhase == 0
                    || (owner.turnPhase == 2 && owner.vsMode == 1)) {
                    owner.pendingMoves = 0;
                    switch (key) {
                    case -8:
                        // Key -8 toggles pause; unpausing sets resumeGame so that the next board
                        // frame repaints everything the PAUSE text covered.
                        if (owner.paused) {
                            owner.paused = false;
                            owner.resumeGame = true;
                        } else {
                            owner.paused = true;
                        }
                        break;
                    case -6:
                        owner.state = 1;
                        owner.resumeGame = true;
                        owner.menuIndex = 1;
                        owner.paused = false;
                        break;
                    }
                    // While paused, digit keys are ignored.
                    if (owner.paused) return;
                    switch (key) {
                    // The cases fall through, so '7' adds 1 seven times and '1' adds it once,
                    // leaving pendingMoves equal to the digit pressed. Any other key leaves it at
                    // 0.
                    case '7':
                        owner.pendingMoves++;
                    case '6':
                        owner.pendingMoves++;
                    case '5':
                        owner.pendingMoves++;
                    case '4':
                        owner.pendingMoves++;
                    case '3':
                        owner.pendingMoves++;
                    case '2':
                        owner.pendingMoves++;
                    case '1':
                        owner.pendingMoves++;
                        // A digit hands the pick to the board frame: phase 0 becomes 1 for the
                        // human, phase 2 becomes 3 for the second VS player, each with its own
                        // sound.
                        if (owner.turnPhase == 0) {
                            owner.turnPhase = 1;
                            owner.playMusic("my", 2, false);
                        }
                        if (owner.turnPhase == 2) {
                            owner.turnPhase = 3;
                            owner.playMusic("enemy", 2, false);
                        }
                    }
                }
            }
        }
    }
}
