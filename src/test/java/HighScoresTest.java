/*
 * Plays whole games in the emulator to check the high-score flow, and calls HighScores directly to
 * check its ranking rules. endGame forces a game over through the board's private fields.
 * enterName fills in the name form that a ranked score brings up. The alert that follows lists the
 * level's scores as lines of the form rank) name - score. Each test starts the MIDlet afresh
 * through Phone, so the record store starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * High scores per level: the name entry at game over, the ranking rules and the scores screen.
 */
public class HighScoresTest {

    private static String rb(String key) {
        return Terminator.rb.getString(key);
    }

    /** Plays a novice game that ends with the given score, and dismisses the game over alert. */
    private static void endGame(Phone phone, int score) {
        TerminatorBoard board = phone.newGame("menu.startNovice");
        // The private score is overwritten so the final score is exact, and one second left puts
        // the clock close to its end, so game over comes without any play.
        Phone.set(board, "score", new Integer(score));
        Phone.set(board, "timeRemaining", new Integer(1));
        Alert gameOver = (Alert) phone.waitFor(Alert.class);
        assertEquals(TerminatorBoard.replace(rb("gameover.youScored"), "{0}", "" + score), gameOver.getString());
        phone.dismissAlert();
    }

    private static String enterName(Phone phone, String name) {
        Form form = (Form) phone.waitFor(Form.class);
        ((TextField) form.get(1)).setString(name);
        phone.command("menu.done");
        return ((Alert) phone.waitFor(Alert.class)).getString();
    }

    @Test
    public void aRankedGameAsksForANameAndSavesIt() throws Exception {
        Phone phone = Phone.atMainMenu();
        endGame(phone, 25);
        assertTrue(enterName(phone, "ANN").indexOf("1) ANN - 25") >= 0);
        phone.dismissAlert();
        endGame(phone, 10);
        // A name of only spaces is saved under the bundle's anonymous label, and 10 ranks second,
        // below ANN's 25.
        String list = enterName(phone, "  ");
        assertTrue(list, list.indexOf("1) ANN - 25\n2) " + rb("scores.anonymous") + " - 10") >= 0);
    }

    @Test
    public void aScoreTakesItsPlaceAndTheLowestOfAFullListGoes() throws Exception {
        Phone.atMainMenu();
        for (int score = 10; score <= 50; score += 10) {
            HighScores.saveScore(1, "P" + score, score);
        }
        // a tie does not displace an entry
        assertEquals(-1, HighScores.getRanking(1, 10));
        // With 50, 40, 30, 20 and 10 saved, rankings count from 0 in falling order, so 15 lands at
        // index 4, between 20 and 10, and saving it pushes 10 off the list.
        assertEquals(4, HighScores.getRanking(1, 15));
        HighScores.saveScore(1, "NEW", 15);
        ScoreEntry[] entries = HighScores.getScores(1);
        assertEquals("NEW", entries[4].name);
        assertEquals(20, entries[3].score);
    }

    @Test
    public void anUnrankedGameGoesToTheMainMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        // A score of 0 does not rank even in an empty list, so no name form appears.
        endGame(phone, 0);
        phone.waitFor(phone.midlet.mainList);
        for (int i = 0; i < HighScores.MAX_SIZE; ++i) {
            HighScores.saveScore(1, "P", 30);
        }
        // Once the list is full of 30s, another 30 only ties, so it is not ranked either.
        endGame(phone, 30);
        phone.waitFor(phone.midlet.mainList);
    }

    @Test
    public void theScoresScreenListsTheLevelPicked() throws Exception {
        Phone phone = Phone.atMainMenu();
        HighScores.saveScore(1, "ANN", 25);
        phone.choose("menu.scores");
        ChoiceGroup level = (ChoiceGroup) ((Form) phone.waitFor(Form.class)).get(0);
        assertEquals(0, level.getSelectedIndex());
        // Index 1 is level 2, which has no saved scores, so an alert says so instead of showing a
        // list.
        level.setSelectedIndex(1, true);
        phone.command("menu.ok");
        assertEquals(rb("scores.noScores"), ((Alert) phone.waitFor(Alert.class)).getString());
        phone.dismissAlert();
        phone.choose("menu.scores");
        phone.waitFor(Form.class);
        // On a second visit the picker is back at the first level, so OK lists the score saved for
        // level 1.
        phone.command("menu.ok");
        assertEquals("1) ANN - 25\n", ((Alert) phone.waitFor(Alert.class)).getString());
    }
}
