/*
 * Drives the MIDlet through the headless emulator as a player would: starting up, opening each
 * level, the help and about alerts, the sound toggle, mixing the board, leaving a game and
 * pausing. Most checks read the screen that Phone waits for, or private fields of the board and
 * MIDlet by reflection. Labels come from the same bundle the MIDlet uses, so the tests do not
 * depend on its wording.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's menus, screens and commands, driven in the headless emulator.
 */
public class TerminatorTest {

    private static String rb(String key) {
        return Terminator.rb.getString(key);
    }

    @Test
    public void startsThroughTheSplashToTheMainMenuWithHelpOnTheFirstRun() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor(SplashScreen.class);
        // the splash leaves by itself after its delay
        Alert help = (Alert) phone.waitFor(Alert.class);
        assertEquals(rb("help.title"), help.getTitle());
        phone.dismissAlert();
        phone.waitFor(phone.midlet.mainList);
    }

    @Test
    public void newGameAtEachLevelOpensTheBoardWithThatLevelsTime() throws Exception {
        Phone phone = Phone.atMainMenu();
        String[] levels = { "menu.startNovice", "menu.startIntermediate", "menu.startAdvanced" };
        int[] seconds = { 180, 120, 60 };
        for (int i = 0; i < levels.length; ++i) {
            TerminatorBoard board = phone.newGame(levels[i]);
            assertEquals(seconds[i], Phone.get(board, "startTime"));
            assertEquals(i + 1, Phone.get(board, "level"));
            // The clock may tick once before this check, so the remaining time may be up to one
            // second below the start.
            assertTrue(seconds[i] - ((Integer) Phone.get(board, "timeRemaining")).intValue() <= 1);
            // Quit returns to the main menu, so the next pass starts from there.
            phone.command("menu.quit");
            phone.waitFor(phone.midlet.mainList);
        }
    }

    @Test
    public void helpNamesTheFireKey() throws Exception {
        Phone phone = Phone.atMainMenu();
        Canvas board = (Canvas) Phone.get(phone.midlet, "board");
        phone.choose("menu.help");
        String text = ((Alert) phone.waitFor(Alert.class)).getString();
        // The key name is what the board canvas reports for its FIRE key code, and no unfilled {0}
        // placeholder may remain.
        assertTrue(text, text.indexOf(board.getKeyName(board.getKeyCode(Canvas.FIRE))) >= 0);
        assertTrue(text, text.indexOf("{0}") < 0);
    }

    @Test
    public void aboutShowsTheSuitesVersion() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("menu.about");
        String text = ((Alert) phone.waitFor(Alert.class)).getString();
        assertTrue(text, text.indexOf("version 1.0.0") >= 0);
    }

    @Test
    public void theSoundToggleSwapsTheMenuLabelAndTheBoardsCommand() throws Exception {
        Phone phone = Phone.atMainMenu();
        TerminatorBoard board = (TerminatorBoard) Phone.get(phone.midlet, "board");
        // The sound entry is the main list's third item and offers to turn sound on, so sound
        // starts off.
        assertEquals(rb("menu.soundOn"), phone.midlet.mainList.getString(2));
        phone.choose("menu.soundOn");
        assertTrue(board.isSoundEnabled());
        assertEquals(rb("menu.soundOff"), phone.midlet.mainList.getString(2));

        phone.newGame("menu.startNovice");
        assertTrue(phone.commandLabels().contains(rb("menu.soundOff")));
        assertFalse(phone.commandLabels().contains(rb("menu.soundOn")));
        // The board's command and the main menu's entry change together, so afterwards both offer
        // to turn sound on again.
        phone.command("menu.soundOff");
        assertFalse(board.isSoundEnabled());
        assertTrue(phone.commandLabels().contains(rb("menu.soundOn")));
        assertEquals(rb("menu.soundOn"), phone.midlet.mainList.getString(2));
    }

    @Test
    public void mixNeedsTenPointsAndCostsThem() throws Exception {
        Phone phone = Phone.atMainMenu();
        TerminatorBoard board = phone.newGame("menu.startNovice");
        Object cells = Phone.get(board, "cells");
        phone.command("menu.mix");
        // With a score of 0 the mix is refused with an alert, and the grid array stays the same
        // object.
        assertEquals(rb("error.pointsForMix"), ((Alert) phone.waitFor(Alert.class)).getString());
        // The alert is not dismissed here, so it must go back to the board by itself.
        phone.waitFor(board);
        assertSame(cells, Phone.get(board, "cells"));

        Phone.set(board, "score", new Integer(15));
        phone.command("menu.mix");
        // From 15, mixing takes 10 and leaves 5, and the board gets a new grid array.
        assertEquals(new Integer(5), Phone.get(board, "score"));
        assertNotSame(cells, Phone.get(board, "cells"));
    }

    @Test
    public void quitAndBackReturnToTheMainMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("menu.newGame");
        // Back on the level list returns to the main menu without starting a game.
        phone.waitFor(phone.midlet.puzzlesList);
        phone.command("menu.back");
        phone.waitFor(phone.midlet.mainList);
        phone.newGame("menu.startAdvanced");
        phone.command("menu.quit");
        phone.waitFor(phone.midlet.mainList);
    }

    @Test
    public void resumeBringsBackTheScreenShownAtPause() throws Exception {
        Phone phone = Phone.atMainMenu();
        TerminatorBoard board = phone.newGame("menu.startNovice");
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        // Pausing the MIDlet also pauses the board, as its paused flag shows.
        assertTrue(board.paused);
        // the phone shows something else meanwhile
        phone.display.setCurrent(new Form("call"));
        phone.waitFor(Form.class);
        // startApp is expected to show the board again, not the form that was current.
        access.startApp();
        phone.waitFor(board);
    }
}
