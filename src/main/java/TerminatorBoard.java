/*
 * Runs a timed word game on a MIDP canvas. A square grid of cells is filled from six-sided letter
 * dice, and the player moves a cursor with keys or taps to build a chain of touching cells. The
 * chain is submitted as a word and checked against sorted dictionary resources, one per first
 * letter and length. A correct word scores points, adds time, flashes and removes its cells, and
 * lets the cells above fall into the gaps. A background thread counts the clock down once a second
 * and, at zero, leads to high-score ranking and name entry. The event thread and that clock thread
 * share the grid, score and remaining time, and input is ignored until start clears the game-over
 * flag.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Vibrator;

import java.io.InputStream;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.kvm.MathFP;

/**
 * TerminatorBoard is the display of the letter board and the user
 * interface for the game.
 */

public class TerminatorBoard extends Canvas implements Runnable, HighScoresListener {
    private Display display;
    private Font font;
    /**
     * Starts true, so key and pointer input is ignored until start runs; the clock thread sets it
     * again when time reaches zero.
     */
    private boolean gameOver = true;
    private boolean soundEnabled = false;
    private Sound nokiaSound;
    /**
     * Only whether this is null matters: it is set when the Siemens melody class loads, and
     * playSound and showGameOver then use the Siemens tone and vibrator calls.
     */
    private Object siemensSound;

    /**
     * Set by hideNotify and cleared by showNotify; the clock loop skips its tick while it is true.
     */
    protected boolean paused = false;

    private int cellWidth = -1;
    private int cellHeight;
    private int xOffset;
    private int yOffset;
    private Cell[][] cells;
    /**
     * activeCell is the cursor; lastSelectedCell is the end of the current chain, and the next
     * selected cell must touch it. Both must point into the current grid.
     */
    private Cell activeCell, lastSelectedCell;
    private int cellRows, cellCols;
    /**
     * Selected cells in selection order; their texts joined in this order form the submitted word.
     */
    private Vector selectedCells = new Vector(4);
    /**
     * Created on the first start call only and reused by later games, since run never returns.
     */
    private Thread timer;
    /**
     * Full game length in seconds: the cap for time bonuses and the denominator of the timer bar.
     */
    private int startTime;
    /**
     * High-score table key: 1 for 180 seconds, 2 for 120, 3 for any other length.
     */
    private int level;
    private int timeRemaining;

    private int score;
    private int bottomMargin = 0;
    private boolean isColor;
    private int boardWidth, boardHeight, charWidth, charHeight;
    private Image offscreen, bgImg;
    private boolean isMotorola = false;
    private String boardMessage;
    private Terminator terminator;
    private boolean saved = false;

    /**
     * timeCounter values of the last three correct words, newest first; 0 marks an empty slot, so
     * the cascade bonus needs three entries since the last reset.
     */
    private long[] lastScoreTimes = new long[3];
    /**
     * Seconds counted by the clock while a game runs unpaused; the time base for the cascade
     * bonus.
     */
    private int timeCounter;

    private static final Random RAND = new Random();
    /**
     * Static, so one draw history is shared by every board and by the refills after words. Once
     * all 16 dice are used it empties, so each run of 16 draws uses each die once; a 25-cell board
     * takes one full cycle plus 9 dice.
     */
    private static Vector usedDice = new Vector(16);
    /**
     * Sixteen dice of six faces each; the QU face puts two letters in one cell.
     */
    private static final String[][] DICE = new String[][] {
        { "A", "A", "E", "E", "N", "G" }, { "E", "L", "D", "R", "X", "I" },
        { "E", "E", "U", "S", "I", "N" }, { "S", "E", "I", "T", "S", "O" },
        { "A", "C", "S", "O", "P", "H" }, { "H", "T", "U", "R", "W", "E" },
        { "W", "O", "O", "T", "A", "T" }, { "N", "E", "E", "H", "W", "G" },
        { "N", "H", "N", "L", "R", "Z" }, { "C", "O", "U", "M", "T", "I" },
        { "T", "R", "E", "T", "Y", "L" }, { "Y", "E", "D", "L", "R", "V" },
        { "B", "B", "A", "O", "J", "O" }, { "S", "Y", "I", "D", "T", "T" },
        { "F", "A", "K", "P", "F", "S" }, { "QU", "U", "M", "H", "N", "I" }
    };
    
    public TerminatorBoard(Display display, Terminator terminator) {
        this.display = display;
        this.terminator = terminator;
        isColor = display.isColor();
        
        try {
            // Motorola handsets are detected by the name of key code -14; getKeyName may throw for
            // codes the device lacks, so any Throwable just leaves the flag false.
            isMotorola = "Send".equals(getKeyName(-14));
        } catch (Throwable t) {/*ignored*/}

        // The reserved bottom strip is subtracted from the height by computeDimensions and the
        // drawing code.
        bottomMargin = isMotorola ?  11 : 1;
        // Without platform double buffering, paint draws into this full-screen image and copies it
        // to the screen in one step.
        if (!isDoubleBuffered()) {
            offscreen = Image.createImage(getWidth(), getHeight());
        }

        // Each vendor probe loads a class by name first, so a missing API throws inside the try
        // and leaves its sound field null; the Nokia tone is re-initialised by playSound for each
        // sound.
        try {
            // If this doesn't throw, then Sound API is available
            Class.forName("com.nokia.mid.sound.SoundListener");
            
            nokiaSound = new Sound(0, 1L);
        } catch (Throwable ignored) {/*ignored*/}
        
        try {
            Class.forName("com.siemens.mp.game.Melody");
            siemensSound = "";
        } catch (Throwable ignored) {/*ignored*/}

        try {
            // The background is optional: without the resource bgImg stays null and clear skips
            // the tiling.
            bgImg = Image.createImage("/bg.png");
        } catch (Throwable ignored) {/*ignored*/}

        font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must follow the font assignment, since cell sizes are derived from that font's character
        // metrics.
        computeDimensions();
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * Plays a tone through the first available API: Nokia, then Siemens, otherwise the
     * confirmation alert sound, which ignores frequency and duration. Does nothing while sound is
     * off, and any failure is printed and dropped.
     */
    private void playSound(int frequency, int duration) {
        if (!soundEnabled) return;
        try {
            if (nokiaSound != null) {
                nokiaSound.init(frequency, duration);
                nokiaSound.play(1);
            } else if (siemensSound != null) {
                com.siemens.mp.game.Sound.playTone(frequency, duration);
            } else {
                AlertType.CONFIRMATION.playSound(display);
            }
        } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Resets score, clock, pause and cascade state for a game of the given length in seconds and
     * draws a fresh board at no cost. Example: start(120) gives level 2 and a 120-second clock,
     * and start(90) gives level 3.
     */
    public void start(int time) {
        startTime = time;

        level = 3;
        if (time == 120) level = 2;
        else if (time == 180) level = 1;

        rescramble(false);
        timeRemaining = time;
        score = 0;
        gameOver = false;
        paused = false;
        this.boardMessage = null;
        saved = false;
        timeCounter = 0;

        for (int i = 0; i < lastScoreTimes.length; i++) {
            lastScoreTimes[i] = 0L;
        }
        if (timer == null) {
            timer = new Thread(this);
            timer.start();
        }

        repaint();
    }

    /**
     * With costsPoints true a remix costs 10 points. Below 10 points the board is left unchanged
     * and a warning is shown instead.
     */
    public void rescramble(boolean costsPoints) {
        if (costsPoints) {
            if (score < 10) {
                Alert noPoints = new Alert(
                    Terminator.rb.getString("error.title"),
                    Terminator.rb.getString("error.pointsForMix"),
                    Terminator.jayImg, AlertType.WARNING
                );
                noPoints.setTimeout(1000);
                display.setCurrent(noPoints);
                return;
            }
            score -= 10;
            // The message blocks the caller for about a second before the new board is built.
            showBoardMessage(Terminator.rb.getString("mix.message"));
        }

        // The old grid is replaced entirely, so the cursor returns to the top-left cell and the
        // selection is dropped, since its cells belong to the discarded grid.
        cells = create(cellRows, cellCols, isColor);
        activeCell = cells[0][0];
        activeCell.active = true;
        selectedCells.removeAllElements();
        lastSelectedCell = null;

        repaint();
    }

    /**
     * Fits a square grid into the screen. It estimates how many character-sized cells fit each
     * way, clamps and squares that count, makes each cell the largest square that fits with the
     * gaps, and centres the board above the bottom margin. Example on 128x160, non-Motorola, with
     * M 8 wide and a 12-pixel font: charWidth 9, sideMargin 17, 94/15 = 6 columns, 158/20 = 7
     * rows, squared to 6; gaps 5; cells 89/6 = 14 wide and 153/6 = 25 high, so 14x14; board 89x89
     * at offset (20, 35).
     */
    private void computeDimensions() {
        charWidth = font.charWidth('M') + font.charWidth('M') / 5;
        charHeight = font.getHeight();

        int sideMargin = charWidth + charWidth / 2 + 4;
        cellCols = (getWidth() - sideMargin * 2) / (charWidth * 5 / 3);
        cellRows = (getHeight() - bottomMargin - 1) / (charHeight * 5 / 3);

        // If either count is below 4 both become 4; otherwise if either exceeds 7 both become 7.
        // The min below then keeps the side between 4 and 7.
        if (cellCols < 4 || cellRows < 4) {
            cellCols = 4;
            cellRows = 4;
        } else if (cellCols > 7 || cellRows > 7) {
            cellCols = 7;
            cellRows = 7;
        }

        // force square
        cellRows = Math.min(cellRows, cellCols);
        cellCols = cellRows;
        
        // "gaps" is the total width of the gaps between cells: one pixel per gap, or two on
        // Motorola. A 5x5 grid has 4 gaps, so 4 or 8 pixels.
        int gaps = isMotorola ? (cellRows - 1) * 2 : (cellRows - 1);
        cellWidth = (getWidth() - sideMargin * 2 - gaps) / cellCols;
        cellHeight = (getHeight() - bottomMargin - gaps - 1) / cellRows;

        // set square, maximizing edge length
        cellWidth = Math.min(cellWidth, cellHeight);
        cellHeight = cellWidth;

        boardWidth = cellWidth * cellCols + gaps;
        boardHeight = cellHeight * cellRows + gaps;
        xOffset = getWidth() / 2 - boardWidth / 2;
        yOffset = ((getHeight() - bottomMargin) / 2) - boardHeight / 2;
    }

    /**
     * Redraws the whole screen on every call; when offscreen exists the frame is built there and
     * copied to the screen once.
     */
    public void paint(Graphics screen) {
        Graphics g = offscreen != null ? offscreen.getGraphics() : screen;
        g.setFont(font);

        clear(g);
        drawBoard(g);

        if (offscreen != null) {
            screen.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Colour screens get a black fill, the tiled background image if it loaded, and a black frame;
     * monochrome screens get only a white fill.
     */
    private void clear(Graphics g) {
        if (isColor) {
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if (isColor) {
            if (bgImg != null) {
                // Tile the background image
                for (int x = 0; x < getWidth(); x += bgImg.getWidth()) {
                    for (int y = 0; y < getHeight(); y += bgImg.getHeight()) {
                        g.drawImage(bgImg, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Frame outer edge
            g.setColor(0);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - bottomMargin);
        }
    }

    /**
     * Draws the clock digits stacked vertically left of the board, a vertical bar filled in
     * proportion to the remaining time, the cells, and an optional centred message box.
     */
    private void drawBoard(Graphics g) {
        if (isColor) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }

        // Draw remaining time
        int timerTextX = xOffset - (charWidth / 2) - 4;
        String text = Integer.toString(timeRemaining);
        // The digits are centred vertically: for 120, three character rows are drawn starting one
        // and a half rows above the middle.
        int timerTextY = (getHeight() - bottomMargin) / 2 - charHeight * text.length() / 2;
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), timerTextX - charWidth + 1, timerTextY + i * charHeight, Graphics.TOP | Graphics.LEFT);
        }

        // color timer
        if (isColor) {
            // The integer ratio of full to remaining time picks the colour: with 180 seconds, 36
            // left gives 5 (red), 60 left gives 3 (orange) and 90 left gives 2 (green). The
            // timeRemaining > 0 test avoids dividing by zero.
            if (timeRemaining > 0 && startTime / timeRemaining >= 5) {
                g.setColor(255, 0, 0);
            } else if (timeRemaining > 0 && startTime / timeRemaining >= 3) {
                g.setColor(255, 128, 0);
            } else {
                g.setColor(0, 255, 50);
            }
        }

        // MathFP fixed point keeps the fraction: with boardHeight 89 and 90 of 180 seconds left
        // the bar is about 44 pixels, filled upward from the board's bottom edge.
        int timerBarHeight = MathFP.toInt(MathFP.mul(
            MathFP.toFP(boardHeight), MathFP.div(MathFP.toFP(timeRemaining), MathFP.toFP(startTime))));
        g.fillRect(timerTextX, yOffset + boardHeight - timerBarHeight, charWidth / 2, timerBarHeight);
        if (isColor) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(0);
        }
        g.drawRect(timerTextX, yOffset, charWidth / 2, boardHeight);

        // Draw board
        for (int j = 0; j < cellRows; j++) {
            for (int i = 0; i < cellCols; i++) {
                Cell c = cells[j][i];
                int xGaps, yGaps;
                // Gap offsets match computeDimensions: one pixel per preceding cell, two on
                // Motorola.
                xGaps = isMotorola ?  (i * 2) : i;
                yGaps = isMotorola ?  (j * 2) : j;
                c.paint(g, xOffset + cellWidth * i + xGaps, yOffset + cellHeight * j + yGaps, cellWidth, cellHeight);
            }
        }

        // Board message
        if (boardMessage != null) {
            int msgWidth = font.stringWidth(boardMessage);
            g.setColor(32, 32, 32);
            // The dark box is offset down and right as a shadow under the white box drawn over it,
            // and both are sized to the text plus padding.
            g.fillRect(getWidth() / 2 - msgWidth / 2 - 1, getHeight() / 2 - charHeight / 2 - 1, msgWidth + 6, charHeight + 6);
            g.setColor(255, 255, 255);
            g.fillRect(getWidth() / 2 - msgWidth / 2 - 3, getHeight() / 2 - charHeight / 2 - 3, msgWidth + 6, charHeight + 6);
            g.setColor(0);
            g.drawString(boardMessage, getWidth() / 2, getHeight() / 2 - charHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Moves the cursor to the tapped cell and treats the tap as a fire press. The break leaves
     * only the inner loop, so later rows are still scanned and the last matching cell wins; a tap
     * outside every cell only repaints.
     */
    protected void pointerPressed(int x, int y) {
        if (gameOver) { return; }
        
        Cell c = null;
        for (int j = 0; j < cellRows; j++) {
            for (int i = 0; i < cellCols; i++) {
                Cell _c = cells[j][i];
                if (_c.contains(x, y)) {
                    c = _c;
                    break;
                }
            }
        }
        if (c != null) {
            activeCell.active = false;
            activeCell = c;
            activeCell.active = true;
            handleFire();
        }
        repaint();
    }

    /**
     * The fire action selects or submits; every other key goes to handleMove with both the raw
     * code and its game action, so numeric keypad codes work too.
     */
    protected void keyPressed(int keyCode) {
        if (gameOver) { return; }

        int keyAction = getGameAction(keyCode);
        if (keyAction == FIRE) {
            handleFire();
        } else {
            handleMove(keyCode, keyAction);
        }
        repaint();
    }

    /**
     * Firing on an unselected cell extends the chain and auto-submits once the chain spells
     * exactly five characters. Firing on a cell already in the chain submits the chain as it
     * stands. A submission needs at least three cells, otherwise it buzzes and keeps the
     * selection; a submission that passes this check clears the selection whatever the dictionary
     * says.
     */
    private void handleFire() {
        // Select the active tile, or submit the word if it is already selected
        if (!activeCell.selected) {

            // New cell is not contiguous to the last selected tile
            if (selectedCells.size() > 0 && !isCellContiguous(activeCell, lastSelectedCell)) {
                // A cell that does not touch the chain cancels the whole chain with a buzz and is
                // not selected itself.
                for (int i = 0; i < selectedCells.size(); i++) {
                    ((Cell) selectedCells.elementAt(i)).selected = false;
                }
                selectedCells.removeAllElements();
                lastSelectedCell = null;
                playSound(440, 500);
                return;
            }
            activeCell.selected = true;
            lastSelectedCell = activeCell;
            selectedCells.addElement(activeCell);

            // The new selection is painted at once, before any submission and its animation hold
            // up the thread.
            repaint();
            serviceRepaints();

            // Submit automatically once five letters are selected ("QU" counts as two)
            int numChars = 0;
            for (int i = 0; i < selectedCells.size(); i++) {
                numChars += ((Cell) selectedCells.elementAt(i)).text.length();
            }
            // The test is for exactly five, so a chain that goes from four characters to six
            // through a QU cell does not auto-submit. Example: QU, I, T, E make five characters
            // from four cells and submit.
            if (numChars != 5) {
                return;
            }
        }

        if (selectedCells.size() < 3) {
            playSound(440, 500);
            return;
        }

        // Check word validity
        StringBuffer buf = new StringBuffer(6);
        for (int i = 0; i < selectedCells.size(); i++) {
            Cell c = (Cell) selectedCells.elementAt(i);
            buf.append(c.text);
            c.selected = false;
        }
        // The cells are copied before the selection is cleared, because correctWordSelected needs
        // them for the animation and the fall.
        Cell[] cells = new Cell[selectedCells.size()];
        selectedCells.copyInto(cells);
        
        selectedCells.removeAllElements();
        lastSelectedCell = null;

        String word = buf.toString();
        // Example: QUITE is looked up in the resource /Q5.
        if (checkPotentialWord(word)) {
            correctWordSelected(word, cells);
        } else {
            playSound(440, 500);
        }
    }    

    /**
     * Scores a valid word, flashes its cells, lets the column above each removed cell fall, shows
     * the points and checks the cascade bonus. Every animation sleep runs on the calling thread,
     * which for key and pointer input is the event thread, so input waits until it finishes.
     */
    private void correctWordSelected(String word, final Cell[] cells) {
        if (gameOver) return;
        
        // Five points per letter beyond two: 3 letters give 5 and 5 letters give 15. Half the
        // points, rounded down, come back as seconds, never above startTime, so 15 points add 7
        // seconds.
        int points = (word.length() - 2) * 5;
        // Locked against the clock's decrement; at zero the clock's thread is ending the game.
        synchronized (this) {
            if (timeRemaining == 0) return;
            score += points;
            timeRemaining = Math.min(startTime, timeRemaining + points / 2);
        }

        // Sound & explosion
        new Thread(new Runnable() {
            public void run() {
                // The tones play on their own thread, so their pauses do not hold up the flashing
                // below.
                playSound(523, 300);
                try { Thread.currentThread().sleep(50L); } catch (Throwable t) {}
                playSound(659, 300);
                try { Thread.currentThread().sleep(50L); } catch (Throwable t) {}
                playSound(784, 1000);
            }
        }).start();

        // Cell states 1 to 4 are shown 50 ms apart, then reset to 0 with empty text.
        for (int color = 1; color < 5; color++) {
            for (int k = 0; k < cells.length; k++) {
                cells[k].state = color;
            }
            repaint();
            serviceRepaints();
            try { Thread.currentThread().sleep(50L); } catch (Throwable t) {}
        }

        for (int k = 0; k < cells.length; k++) {
            cells[k].state = 0;
            cells[k].text = "";
        }

        repaint();
        serviceRepaints();
        
        // Fall
        for (int k = 0; k < cells.length; k++) {
            try { Thread.currentThread().sleep(150L); } catch (Throwable t) {}

            // Cells are removed in selection order. Each shift moves the cells above down one row
            // and rewrites their row fields, so a removed cell that was itself moved down is taken
            // from its updated row. Example: with selected cells at rows 2 and 1 of one column,
            // removing row 2 first moves the other cell to row 2, and its own removal then starts
            // there.
            Cell c = cells[k];
            for (int row = c.row; row > 0; row--) {
                this.cells[row][c.col] = this.cells[row - 1][c.col];
                this.cells[row][c.col].row = row;
            }
            // The new top cell draws its die from the shared usedDice history.
            this.cells[0][c.col] = createCell(0, c.col, isColor);

            repaint();
            serviceRepaints();
        }

        // The cursor is re-read at the old cursor cell's current row and col, so it lands on
        // whichever cell now fills that slot.
        activeCell = this.cells[activeCell.row][activeCell.col];
        activeCell.active = true;

        // Display score
        showBoardMessage(replace(points > 1 ? 
                Terminator.rb.getString("correct.textPlural") :
                Terminator.rb.getString("correct.text"), "{0}", Integer.toString(points)));

        // cascading score bonus
        lastScoreTimes[2] = lastScoreTimes[1];
        lastScoreTimes[1] = lastScoreTimes[0];
        lastScoreTimes[0] = timeCounter;
        // Three correct words whose oldest and newest times differ by at most 12 seconds earn 10
        // extra points and clear the history. Example: words at seconds 30, 35 and 41 give 41 - 30
        // = 11, so the bonus applies, and two more words are then needed before the next check can
        // succeed.
        if (lastScoreTimes[2] > 0) {
            if (lastScoreTimes[0] - lastScoreTimes[2] <= 12) {
                score += 10;
                showBoardMessage(Terminator.rb.getString("scores.bonus"));
                for (int i = 0; i < lastScoreTimes.length; i++) {
                    lastScoreTimes[i] = 0L;
                }
            }
        }
    }

    /**
     * Shows a message for about one second by painting it, sleeping on the calling thread, then
     * painting without it, so the caller is held up for that second.
     */
    private void showBoardMessage(String s) {
        boardMessage = s;
        repaint();
        serviceRepaints();
        try { Thread.currentThread().sleep(1000L); } catch (Throwable t) {}
        boardMessage = null;
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the cursor one cell for the arrow actions or keys 2, 4, 6 and 8, or diagonally for
     * keys 1, 3, 7 and 9 through two recursive single moves. It buzzes and returns false when
     * activeCell rejects keyAction. The local copy keeps the starting cell, so its active flag is
     * cleared at the end, after any recursive moves have settled this.activeCell.
     */
    private boolean handleMove(int keyCode, int keyAction) {
        boolean acted = false;
        
        if (!activeCell.isValidMove(keyAction, cellRows, cellCols)) {
            playSound(440, 500);
            return acted; // return quickly on bad cases
        }
        
        Cell activeCell = this.activeCell;

        if (keyAction == UP || keyCode == KEY_NUM2) { acted = true; this.activeCell = cells[activeCell.row - 1][activeCell.col]; }
        else if (keyAction == DOWN || keyCode == KEY_NUM8) { acted = true; this.activeCell = cells[activeCell.row + 1][activeCell.col]; }
        else if (keyAction == RIGHT || keyCode == KEY_NUM6) { acted = true; this.activeCell = cells[activeCell.row][activeCell.col + 1]; }
        else if (keyAction == LEFT || keyCode == KEY_NUM4) { acted = true; this.activeCell = cells[activeCell.row][activeCell.col - 1]; }

        else if (keyCode == KEY_NUM1) {
            // up to left
            if (this.activeCell.isValidMove(Canvas.UP, cellRows, cellCols) && this.activeCell.isValidMove(Canvas.LEFT, cellRows, cellCols)) {
                // Both component moves were checked first; the code -1 passed down matches no
                // numeric key, so only the action decides each step.
                acted = true;
                handleMove(-1, Canvas.UP);
                handleMove(-1, Canvas.LEFT);
            }
        } else if (keyCode == KEY_NUM3) {
            // up to right
            if (this.activeCell.isValidMove(Canvas.UP, cellRows, cellCols) && this.activeCell.isValidMove(Canvas.RIGHT, cellRows, cellCols)) {
                acted = true;
                handleMove(-1, Canvas.UP);
                handleMove(-1, Canvas.RIGHT);
            }
        } else if (keyCode == KEY_NUM7) {
            // down to left
            if (this.activeCell.isValidMove(Canvas.DOWN, cellRows, cellCols) && this.activeCell.isValidMove(Canvas.LEFT, cellRows, cellCols)) {
                acted = true;
                handleMove(-1, Canvas.DOWN);
                handleMove(-1, Canvas.LEFT);
            }
        } else if (keyCode == KEY_NUM9) {
            // down to right
            if (this.activeCell.isValidMove(Canvas.DOWN, cellRows, cellCols) && this.activeCell.isValidMove(Canvas.RIGHT, cellRows, cellCols)) {
                acted = true;
                handleMove(-1, Canvas.DOWN);
                handleMove(-1, Canvas.RIGHT);
            }
        }

        activeCell.active = false;
        this.activeCell.active = true;
        return acted;
    }

    /**
     * @param a the cell to test
     * @param b the cell it should touch
     * @return true if cells touch on board
     */
    private boolean isCellContiguous(Cell a, Cell b) {
        // Compares by identity against the eight neighbours of a, and neighbours off the board
        // become null. So b must not be null; handleFire calls this only with a non-empty
        // selection, when lastSelectedCell is set.
        return
            // left
                (a.col > 0 ? cells[a.row][a.col - 1] : null) == b
            // up-left
                || (a.col > 0 && a.row > 0 ? cells[a.row - 1][a.col - 1] : null) == b
            // down-left
                || (a.col > 0 && a.row < cellRows - 1 ? cells[a.row + 1][a.col - 1] : null) == b
            // right
                || (a.col < cellCols - 1 ? cells[a.row][a.col + 1] : null) == b
            // up-right
                || (a.col < cellCols - 1 && a.row > 0 ? cells[a.row - 1][a.col + 1] : null) == b
            // down-right
                || (a.col < cellCols - 1 && a.row < cellRows - 1 ? cells[a.row + 1][a.col + 1] : null) == b
            // up
                || (a.row > 0 ? cells[a.row - 1][a.col] : null) == b
            // down
                || (a.row < cellRows - 1 ? cells[a.row + 1][a.col] : null) == b;
    }

    /**
     * Runs on the clock thread once time reaches zero. With sound on it vibrates or flashes the
     * device, then flashes the whole board through states 1 to 4, clears the selection and cursor
     * flags, and shows the final score. A positive score is ranked against the level's table: a
     * rank of 0 or more sends the alert on to a name entry form that reports back to this board,
     * and otherwise to the main list.
     */
    private void showGameOver() {
        gameOver = true;

        if (soundEnabled) {
            try {
                if (nokiaSound != null) {
                    DeviceControl.startVibra(75, 250L);
                    DeviceControl.flashLights(200L);
                } else if (siemensSound != null) {
                    Vibrator.triggerVibrator(250);
                }
            } catch (Throwable t) { t.printStackTrace(); }
        }

        for (int color = 1; color < 5; color++) {
            for (int j = 0; j < cellRows; j++) {
                for (int i = 0; i < cellCols; i++) {
                    cells[j][i].selected = false;
                    cells[j][i].active = false;
                    cells[j][i].state = color;
                }
            }

            repaint();
            serviceRepaints();
            try { Thread.currentThread().sleep(50L); } catch (Throwable t) {}
        }

        for (int j = 0; j < cellRows; j++) {
            for (int i = 0; i < cellCols; i++) {
                cells[j][i].state = 0;
            }
        }

        repaint();
        serviceRepaints();

        Alert gameOverAlert = new Alert(Terminator.rb.getString("gameover.title"), 
            replace(Terminator.rb.getString("gameover.youScored"), "{0}", Integer.toString(score)), 
            Terminator.jayImg, AlertType.INFO
        );
        gameOverAlert.setTimeout(Alert.FOREVER);
        // -1 means not ranked; a zero score is never ranked.
        int rank = -1;

        if (score > 0) {
            try {
                rank = HighScores.getRanking(level, score);
            } catch (Throwable t) {
                t.printStackTrace();
                // A ranking failure shows the error instead of the score alert and then returns to
                // the main list.
                Alert rankingError = new Alert(Terminator.rb.getString("error.title"), t.toString(), null, AlertType.ERROR);
                rankingError.setTimeout(Alert.FOREVER);
                display.setCurrent(rankingError, terminator.mainList);
                return;
            }
        }

        if (rank > -1) {
            // The rank is shown counting from 1.
            Form f = HighScores.createNameEntryForm(this, Terminator.rb.getString("scores.title"),
                replace(Terminator.rb.getString("gameover.ranked"), "{0}", Integer.toString(rank+1)),
                Terminator.rb.getString("menu.done"), Terminator.rb.getString("scores.anonymous")
            );
            display.setCurrent(gameOverAlert, f);
        } else {
            display.setCurrent(gameOverAlert, terminator.mainList);
        }
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Clock loop: it sleeps first, so the first tick lands a second after start. Paused ticks are
     * skipped entirely; otherwise each tick decrements the clock under the lock shared with
     * correctWordSelected and advances timeCounter.
     */
    public void run() {
        for (;;) {
            try { Thread.currentThread().sleep(1000L); } catch (Throwable t) {}

            if (paused) continue;

            if (!gameOver) {
                synchronized (this) { timeRemaining--; }
                timeCounter++;

                // At zero the flag is set and the empty timer painted, then showGameOver runs its
                // animation on this thread, holding up the clock loop until it returns.
                if (timeRemaining == 0) {
                    gameOver = true;

                    repaint();
                    serviceRepaints();
                    showGameOver();
                }
            }

            repaint();
        }
    }

    /**
     * Called from the name entry form. saved lets only the first call per game store the score,
     * after which the level's table is shown; a failure shows an error alert instead.
     */
    public void nameEntered(String name) {
        if (saved) { return; }
        saved = true;
        try {
            HighScores.saveScore(level, name, score);
            terminator.showScoresAlert(level);
        } catch (Throwable t) {
            t.printStackTrace();
            Alert saveError = new Alert(Terminator.rb.getString("error.title"), t.toString(), null, AlertType.ERROR);
            saveError.setTimeout(Alert.FOREVER);
            display.setCurrent(saveError);
        }
    }

    /**
     * Builds a rows by cols grid whose cells carry their own row and col; every cell draws from
     * the shared usedDice history, so a die repeats only after all 16 have been used in the
     * current cycle.
     */
    public static Cell[][] create(int rows, int cols, boolean isColor) {
        Cell[][] cells = new Cell[rows][cols];

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                cells[row][col] = createCell(row, col, isColor);
            }
        }
        return cells;
    }

    /**
     * Picks a random die index not yet in set by redrawing until a free one comes up, then records
     * it. The reset when set holds every die ensures a free index exists.
     */
    private static int getUnusedDieIndex(Vector set) {
        if (set.size() >= DICE.length) {
            set.removeAllElements();
        }
        Integer i = new Integer(Math.abs(RAND.nextInt()) % DICE.length);
        while (set.contains(i)) {
            i = new Integer(Math.abs(RAND.nextInt()) % DICE.length);
        }
        set.addElement(i);
        return i.intValue();
    }

    /**
     * Rolls the chosen die: one of its six faces at random becomes the cell text.
     */
    private static Cell createCell(int row, int col, boolean isColor) {
        String[] die = DICE[getUnusedDieIndex(usedDice)];
        int r = Math.abs(RAND.nextInt()) % die.length;
        return new Cell(row, col, die[r], isColor);
    }

    /**
     * Search a pre-sorted file for the given word.
     * 
     * @param potentialWord word to search for in the dictionary
     * @return true (found) or false (missing)
     */
    public boolean checkPotentialWord(final String potentialWord) {
        if (potentialWord == null) { return false; }
        boolean valid = false;

        StringBuffer buf = new StringBuffer(5);

        // The file is read in chunks of up to 25 lines and each chunk is binary-searched, so only
        // one chunk is held in memory; a sorted file gives sorted chunks. An empty line is taken
        // as end of file.
        String[] pool = new String[25];
        int pos = 0;

        InputStream is = null;
OUTER:
        try {
            // dictionary files are named by first letter and word length, e.g. /C5 for CYCLE
            is = getClass().getResourceAsStream("/" + potentialWord.charAt(0) + potentialWord.length());

            for (;;) {
                // grab next line
                buf.setLength(0);
                // If the resource is missing, is is null; readLine swallows the resulting
                // exception and leaves buf empty, so the search ends as at end of file and returns
                // false without an alert, and the close in finally fails quietly.
                readLine(is, buf);
                final int len = buf.length();

                // stack each line until pool exhausted or eof reached
                if (len > 0) { pool[pos++] = buf.toString(); }

                // The last, partial chunk is searched with pos entries when the empty read comes;
                // a pos of 0 makes checkDictionary return false.
                if (pos == pool.length || len == 0) {
                    // binary search the pool
                    if (checkDictionary(pos, potentialWord, pool)) {
                        // Breaking to the label skips the valid = false after the loop.
                        valid = true;
                        break OUTER;
                    }
                    pos = 0;
                }

                // check looper for eof
                if (len == 0) break;
            }

            valid = false;
        } catch (Throwable t) {
            t.printStackTrace();
            Alert readError = new Alert(Terminator.rb.getString("error.title"), t.toString(), null, AlertType.ERROR);
            readError.setTimeout(Alert.FOREVER);
            display.setCurrent(readError);
        } finally {
            try {
                is.close();
                is = null;
            } catch (Throwable ignored) {
            }
        }

        if (!valid) {
            // release the buffers before collecting
            pool = null;
            buf = null;

            System.gc();
        }

        return valid;
    }

    /**
     * The search is a plain binary search over words[0..count-1], using String.compareTo,
     * which is case-sensitive. A count of 0 returns false.
     */
    private boolean checkDictionary(final int count, final String potentialWord, final String[] words)
    {
        // binary search over the first count entries
        int mid;
        int comp;
        int low = 0;
        int high = count - 1;

        while (low <= high)
        {
            // Example: in ACE, AND, ANT, APE, ARC with count 5, searching ANT matches at index 2
            // at once; searching ARE checks 2, 3 and 4 and ends with low 5 above high 4. With at
            // most 25 entries low + high cannot overflow.
            mid = ((low + high) / 2);
            comp = words[mid].compareTo(potentialWord);

            if (comp < 0)
            {
                low = (mid + 1);
            } else
            {
                if (comp > 0)
                {
                    high = mid - 1;
                } else
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads one line, dropping every carriage return. It returns null at end of input, on a read
     * error before any character, and also for an empty line, so callers cannot tell those cases
     * apart.
     */
    public static String readLine(Reader r) {
        StringBuffer sb = null;
        
        try {
            for (;;) {
                int cc = r.read();
                if (cc == -1) {
                    break; // EOF
                }
                char c = (char) cc;
                if (c == '\r') {
                    continue; // eat
                } else if (c == '\n') {
                    break; // EOL
                }
                if (sb == null) {
                    sb = new StringBuffer(6);
                }
                sb.append(c);
            }
        } catch (Throwable t) {
            // treat read errors as end of input
        }
        return sb == null ?  null : sb.toString();
    }

    /**
     * Appends one line's bytes to sb, each byte cast straight to a char, and drops carriage
     * returns. It does not clear sb, so callers reset it first; an unchanged sb means end of
     * input, an empty line or a failed read.
     */
    public static void readLine(InputStream is, StringBuffer sb) {
        try {
            for (;;) {
                int cc = is.read();
                if (cc == -1) {
                    break; // EOF
                }
                char c = (char) cc;
                if (c == '\r') {
                    continue; // eat
                } else if (c == '\n') {
                    break; // EOL
                }
                sb.append(c);
            }
        } catch (Throwable t) {
            // treat read errors as end of input
        }
    }

    /**
     * Replaces every non-overlapping occurrence of oldSub from left to right, and returns s
     * unchanged if any argument is null or no occurrence exists. Example: replacing {0} with 25 in
     * "You scored {0}" gives "You scored 25".
     */
    public static String replace(String s, String oldSub, String newSub) {
        if ((s == null) || (oldSub == null) || (newSub == null)) {
            return s;
        }
        int i = s.indexOf(oldSub);
        if (i == -1) {
            return s;
        }
        StringBuffer newString = new StringBuffer(s.length());
        while (true) {
            i = s.indexOf(oldSub);
            if (i == -1) {
                break;
            }
            newString.append(s.substring(0, i)).append(newSub);
            s = s.substring(i + oldSub.length());
        }
        newString.append(s);
        return newString.toString();
    }
}
