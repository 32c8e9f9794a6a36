/*
 * Checks the game board as the MIDlet builds it. play opens a novice game and reads the private
 * cell grid. The tests then write letters straight into cells, move the cursor with game-action
 * keys, number keys or taps, and read the score and selection back by reflection. The first index
 * of cells is the row, growing downwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The board as the MIDlet creates it: the dictionary check, words played with the keys, and moving
 * and picking letters.
 */
public class TerminatorBoardTest {

    private Phone phone;
    private TerminatorBoard board;
    private Cell[][] cells;

    private void play() throws Exception {
        phone = Phone.atMainMenu();
        board = phone.newGame("menu.startNovice");
        cells = (Cell[][]) Phone.get(board, "cells");
        // taps hit cells by where they were last painted, the last cell last
        for (int i = 0; i < 250 && cells[cells.length - 1][cells.length - 1].w == 0; ++i) {
            // Waits up to 250 times 20 ms, five seconds in all, for the first paint to reach the
            // last cell.
            Thread.sleep(20);
        }
    }

    private void press(int gameAction) {
        phone.key(board.getKeyCode(gameAction));
    }

    private Cell cursor() {
        return (Cell) Phone.get(board, "activeCell");
    }

    /** Writes the letters along the top row and picks them from the left with FIRE and RIGHT. */
    private void pickTopRow(String[] letters) {
        for (int i = 0; i < letters.length; ++i) {
            // The text is written over whatever letters the board dealt, so the word does not
            // depend on the deal.
            cells[0][i].text = letters[i];
        }
        for (int i = 0; i < letters.length; ++i) {
            // The cursor starts at the top-left cell, so RIGHT before each later letter steps
            // along the row.
            if (i > 0) press(Canvas.RIGHT);
            press(Canvas.FIRE);
        }
    }

    private int score() {
        return ((Integer) Phone.get(board, "score")).intValue();
    }

    @Test
    public void theDictionaryHoldsTheWordsOfItsFilesOnly() throws Exception {
        board = (TerminatorBoard) Phone.get(Phone.atMainMenu().midlet, "board");
        assertTrue(board.checkPotentialWord("CART"));
        // the last word of /C4, in its last, partly filled chunk of 25
        assertTrue(board.checkPotentialWord("CZAR"));
        assertTrue(board.checkPotentialWord("QUIT"));
        assertFalse(board.checkPotentialWord("CXRT"));
        // there is no /C6
        assertFalse(board.checkPotentialWord("CARTON"));
    }

    @Test
    public void aWordPickedWithTheKeysScoresAndClearsTheSelection() throws Exception {
        play();
        pickTopRow(new String[] { "C", "A", "R", "T" });
        assertEquals(0, score());
        // FIRE again on the last letter sends the word
        press(Canvas.FIRE);
        // CART scores 10, and sending it also unpicks every tile.
        assertEquals(10, score());
        assertEquals(0, ((Vector) Phone.get(board, "selectedCells")).size());
        for (int i = 0; i < 4; ++i) {
            assertFalse(cells[0][i].selected);
        }
    }

    @Test
    public void fiveLettersAreSentAtOnceWithQuCountingTwo() throws Exception {
        play();
        pickTopRow(new String[] { "QU", "I", "T", "E" });
        // QU fills one cell but counts as two letters, so four cells make five letters. The word
        // goes out on the fourth FIRE with no extra press and scores 15, against 10 for a
        // four-letter word.
        assertEquals(15, score());
    }

    @Test
    public void aNonWordOrTooFewTilesScoreNothing() throws Exception {
        play();
        pickTopRow(new String[] { "Q", "X" });
        press(Canvas.FIRE);
        // two tiles are too few to send, and stay picked
        assertEquals(2, ((Vector) Phone.get(board, "selectedCells")).size());
        cells[0][2].text = "Z";
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        // The first FIRE picks the third tile. The second sends QXZ, which is not a word, so it
        // scores nothing but still clears the picked tiles.
        press(Canvas.FIRE);
        assertEquals(0, score());
        assertEquals(0, ((Vector) Phone.get(board, "selectedCells")).size());
        assertFalse(cells[0][0].selected);
    }

    @Test
    public void theCursorMovesWithTheKeysAndStopsAtTheEdge() throws Exception {
        play();
        int last = cells.length - 1;
        assertSame(cells[0][0], cursor());
        // At the top-left corner, up, left, up-left with 1 and down-left with 7 are all refused,
        // because each would leave the board; the cursor does not slide along the edge.
        press(Canvas.UP);
        press(Canvas.LEFT);
        phone.key(Canvas.KEY_NUM1);
        phone.key(Canvas.KEY_NUM7);
        assertSame(cells[0][0], cursor());
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        assertSame(cells[1][1], cursor());
        phone.key(Canvas.KEY_NUM9);
        phone.key(Canvas.KEY_NUM7);
        // From [1][1], 9 moves down-right to [2][2] and 7 moves down-left to [3][1].
        assertSame(cells[3][1], cursor());
        phone.key(Canvas.KEY_NUM3);
        phone.key(Canvas.KEY_NUM1);
        assertSame(cells[1][1], cursor());
        assertTrue(cursor().active);
        assertFalse(cells[0][0].active);
        // From [1][1], last - 1 presses of 9 reach the corner, and the loop's one extra press
        // checks that the cursor stops there.
        for (int i = 0; i < last; ++i) {
            phone.key(Canvas.KEY_NUM9);
        }
        assertSame(cells[last][last], cursor());
        phone.key(Canvas.KEY_NUM9);
        phone.key(Canvas.KEY_NUM3);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        assertSame(cells[last][last], cursor());
    }

    @Test
    public void aTapPicksACellAndATileNotTouchingTheLastClearsTheSelection() throws Exception {
        play();
        Cell c = cells[2][3];
        phone.tap(c.x + c.w / 2, c.y + c.h / 2);
        assertSame(c, cursor());
        assertTrue(c.selected);
        Cell next = cells[3][4];
        // [3][4] touches [2][3] diagonally, so it joins the selection.
        phone.tap(next.x + 1, next.y + 1);
        assertTrue(next.selected);
        Cell far = cells[0][0];
        // [0][0] touches neither picked cell, so the tap drops the whole selection and does not
        // pick [0][0] either.
        phone.tap(far.x + 1, far.y + 1);
        assertFalse(far.selected);
        assertFalse(c.selected);
        assertFalse(next.selected);
        assertEquals(0, ((Vector) Phone.get(board, "selectedCells")).size());
    }
}
