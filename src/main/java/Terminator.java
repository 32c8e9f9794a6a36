/*
 * Runs the game as a MIDlet: the constructor loads localised strings and builds the main menu, the
 * level menu and the board's commands, and startApp shows the splash chain once and afterwards
 * restores the screen saved by pauseApp. commandAction is the single listener for the lists, the
 * board and the scores form; it dispatches on the displayable and command, and matches menu items
 * by comparing their labels with bundle strings. High scores are viewed by choosing a level on a
 * form and then reading HighScores into an alert. splashScreenShown is called back when the last
 * splash screen is dismissed, and on a first run it shows help.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class.
 **/

public class Terminator
    extends MIDlet
    implements CommandListener
{

    /**
     * Static and filled in the constructor; every rb.getString call in this class relies on it
     * having loaded first.
     */
    static PropertyResourceBundle rb;

    protected List mainList;
    protected List puzzlesList;
    private TerminatorBoard board;

    private Command soundOnCmd;
    private Command soundOffCmd;
    private Command helpCmd;
    private Command aboutCmd;
    private Command exitCmd;

    private Command quitCmd;

    private Command backCmd;

    private Command selectCmd;
    private Command mixCmd;

    private Command scoresCmd;
    private Command scoresOkCmd;

    /**
     * startApp runs again after every resume, so this flag limits the splash chain to the first
     * start.
     */
    private boolean showedSplash = false;

    /**
     * Saved by pauseApp and cleared in startApp once it has been shown again; when it is null, the
     * main list is shown instead.
     */
    private Displayable pausedDisplayable;

    /**
     * Stays null if the image cannot be loaded, and the scores alert is then built without an
     * image.
     */
    static Image jayImg;

    private ChoiceGroup scoresLevelChoice;

    public Terminator() {
        rb = PropertyResourceBundle.getBundle("TerminatorStrings");

        // image shown in the scores alert
        try { jayImg = Image.createImage("/jay.png"); }
        catch (Throwable ignored) { ; } // forget it

        board = new TerminatorBoard(Display.getDisplay(this), this);
        board.setCommandListener(this);

        mainList = new List(rb.getString("title"), List.IMPLICIT);
        mainList.setCommandListener(this);
        mainList.append(rb.getString("menu.newGame"), null);
        mainList.append(rb.getString("menu.scores"), null);
        // The sound item must stay at index 2, because setSound rewrites that index; its label
        // names the action that flips the current setting.
        mainList.append(board.isSoundEnabled() ? rb.getString("menu.soundOff") : rb.getString("menu.soundOn"), null);
        mainList.append(rb.getString("menu.help"), null);
        mainList.append(rb.getString("menu.about"), null);

        puzzlesList = new List(rb.getString("title"), List.IMPLICIT);
        puzzlesList.setCommandListener(this);
        puzzlesList.append(rb.getString("menu.startNovice"), null);
        puzzlesList.append(rb.getString("menu.startIntermediate"), null);
        puzzlesList.append(rb.getString("menu.startAdvanced"), null);

        // Lower numbers mark higher priority, so mix at 2 ranks above exit at 99 when the device
        // arranges commands.
        soundOnCmd = new Command(rb.getString("menu.soundOn"), Command.SCREEN, 20);
        soundOffCmd = new Command(rb.getString("menu.soundOff"), Command.SCREEN, 21);
        helpCmd = new Command(rb.getString("menu.help"), Command.HELP, 29);
        aboutCmd = new Command(rb.getString("menu.about"), Command.HELP, 30);
        quitCmd = new Command(rb.getString("menu.quit"), Command.BACK, 4);
        backCmd = new Command(rb.getString("menu.back"), Command.BACK, 5);
        exitCmd = new Command(rb.getString("menu.exit"), Command.EXIT, 99);
        selectCmd = new Command(rb.getString("menu.select"), Command.SCREEN, 3);
        mixCmd = new Command(rb.getString("menu.mix"), Command.SCREEN, 2);
        scoresCmd = new Command(rb.getString("menu.scores"), Command.SCREEN, 15);
        scoresOkCmd = new Command(rb.getString("menu.ok"), Command.OK, 1);

        mainList.addCommand(selectCmd);
        mainList.addCommand(exitCmd);

        puzzlesList.addCommand(selectCmd);
        puzzlesList.addCommand(backCmd);

        board.addCommand(helpCmd);
        board.addCommand(aboutCmd);
        board.addCommand(quitCmd);
        // Only one of the two sound commands is on the board at a time, and setSound swaps them.
        board.addCommand(board.isSoundEnabled() ? soundOffCmd : soundOnCmd);
        board.addCommand(mixCmd);
    }


    ///////////////////////////////////////////////////////////////////////
    // MIDlet methods
    ///////////////////////////////////////////////////////////////////////

    public void startApp() {
        if (!showedSplash) {
            showedSplash = true;

            Image hp3SplashImage = null;
            Image jpSplashImage = null;
            try { 
                // A colour or black-and-white image is chosen to match the display.
                String imgName = (Display.getDisplay(this).isColor() ? "/splash_color.png" : "/splash_bw.png");
                hp3SplashImage = Image.createImage(imgName);
            }
            catch (Throwable ignored) { ; } // forget it

            try { 
                jpSplashImage = Image.createImage("/splash2.png");
            }
            catch (Throwable ignored) { ; } // forget it

            String[] splash1Text = null;
            Vector splashTextVec = new Vector(4);
            // Splash text starts with the MIDlet name, followed by splash1.text1, splash1.text2
            // and so on until a key is missing; e.g. two such keys give three lines.
            splashTextVec.addElement(getAppProperty("MIDlet-Name"));
            int i = 1;
            while (rb.getString("splash1.text" + i) != null) {
                splashTextVec.addElement(rb.getString("splash1.text" + i));
                ++i;
            }
            // Lines are passed only when at least one localised line exists; otherwise the first
            // splash shows the image alone.
            if (splashTextVec.size() > 1) {
                splash1Text = new String[splashTextVec.size()];
                splashTextVec.copyInto(splash1Text);
            }

            SplashScreen hp3Splash;
            // With no second image, a single splash leads to mainList and carries the callback;
            // otherwise the first splash leads to the second, and only the second, which opens
            // mainList, carries the callback, so splashScreenShown runs once at the end of the
            // chain.
            if (jpSplashImage == null) {
                hp3Splash = new SplashScreen(Display.getDisplay(this), mainList, hp3SplashImage, splash1Text, 2500, this);
            }
            else {
                int dismissDelay = 2500;
                SplashScreen jpSplash = new SplashScreen(Display.getDisplay(this), mainList, jpSplashImage, null, dismissDelay, this);
                hp3Splash = new SplashScreen(Display.getDisplay(this), jpSplash, hp3SplashImage, splash1Text, dismissDelay, null);
            }

            Display.getDisplay(this).setCurrent(hp3Splash);
        }
        else {
            // Resume path: the screen current at pause time is restored.
            if (pausedDisplayable != null) {
                Display.getDisplay(this).setCurrent(pausedDisplayable);
            }
            else {
                Display.getDisplay(this).setCurrent(mainList);
            }
            pausedDisplayable = null;
        }
    }

    public void pauseApp() {
        // The board is marked paused and the current screen is saved so that startApp can bring it
        // back.
        board.paused = true;
        pausedDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
    }


    ///////////////////////////////////////////////////////////////////////
    // CommandListener methods and helpers
    ///////////////////////////////////////////////////////////////////////

    public void commandAction(Command c, Displayable d) {
        // Menu items are identified by label text, so the labels appended in the constructor and
        // setSound must equal these bundle values exactly.
        if (d == mainList && (c == List.SELECT_COMMAND || c == selectCmd)) {
            String label = mainList.getString(mainList.getSelectedIndex());
            if (label.equals(rb.getString("menu.newGame"))) {
                Display.getDisplay(this).setCurrent(puzzlesList);
            }
            else if (label.equals(rb.getString("menu.scores"))) {
                showScoresChoice();
            }
            else if (label.equals(rb.getString("menu.soundOff"))) {
                setSound(false);
            }
            else if (label.equals(rb.getString("menu.soundOn"))) {
                setSound(true);
            }
            else if (label.equals(rb.getString("menu.help"))) {
                Display.getDisplay(this).setCurrent(createHelpAlert());
            }
            else if (label.equals(rb.getString("menu.about"))) {
                Display.getDisplay(this).setCurrent(createAboutAlert());
            }
        }
        else if (d == puzzlesList && (c == List.SELECT_COMMAND || c == selectCmd)) {
            // The board is shown even when no label matches, and it is then not started again.
            String label = puzzlesList.getString(puzzlesList.getSelectedIndex());
            if (label.equals(rb.getString("menu.startNovice"))) {
                board.start(180);
            }
            else if (label.equals(rb.getString("menu.startIntermediate"))) {
                board.start(120);
            }
            else if (label.equals(rb.getString("menu.startAdvanced"))) {
                board.start(60);
            }
            Display.getDisplay(this).setCurrent(board);
        }
        else if (c == soundOnCmd) {
            setSound(true);
        }
        else if (c == soundOffCmd) {
            setSound(false);
        }
        else if (c == helpCmd) {
            Display.getDisplay(this).setCurrent(createHelpAlert());
        }
        else if (c == exitCmd) {
            // destroyApp does nothing here, and notifyDestroyed ends the MIDlet.
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == aboutCmd) {
            Display.getDisplay(this).setCurrent(createAboutAlert());
        }
        else if (c == quitCmd || c == backCmd) {
            // Quit on the board and back on the level list both return to the main menu.
            Display.getDisplay(this).setCurrent(mainList);
        }
        else if (c == mixCmd) {
            board.rescramble(true);
        }
        else if (c == scoresCmd) {
            showScoresChoice();
        }
        else if (c == scoresOkCmd) {
            // Choice indexes 0 to 2 map to levels 1 to 3, e.g. selecting Advanced (index 2) reads
            // the "scores3" store. scoresLevelChoice is set by showScoresChoice, which puts up the
            // only form carrying this command.
            showScoresAlert(scoresLevelChoice.getSelectedIndex() + 1);
        }
    }

    /**
     * Keeps three things in step: the board's sound flag, the main-menu label at index 2, which
     * shows the opposite action, and the single sound command on the board.
     */
    private void setSound(boolean enabled) {
        board.setSoundEnabled(enabled);
        if (enabled) {
            mainList.set(2, rb.getString("menu.soundOff"), null);
            board.removeCommand(soundOnCmd);
            board.addCommand(soundOffCmd);
        }
        else {
            mainList.set(2, rb.getString("menu.soundOn"), null);
            board.removeCommand(soundOffCmd);
            board.addCommand(soundOnCmd);
        }
    }

    private Alert createHelpAlert() {
        Alert alert = new Alert(rb.getString("help.title"));
        alert.setTimeout(Alert.FOREVER);
        // The "{0}" placeholder in the help text becomes the name of the key the device maps to
        // FIRE.
        alert.setString(board.replace(rb.getString("help.text"), "{0}", board.getKeyName(board.getKeyCode(Canvas.FIRE))));
        return alert;
    }

    private Alert createAboutAlert() {
        Alert aboutAlert;
        aboutAlert = new Alert(rb.getString("about.title"));
        aboutAlert.setTimeout(Alert.FOREVER);
        StringBuffer buf = new StringBuffer(50);
        buf.append(rb.getString("title"));
        buf.append("\nCopyright Sample Games Ltd. 2003");
        buf.append("\nwww.samplegames.example");
        buf.append("\ninfo@samplegames.example");
        buf.append("\nversion ").append(getAppProperty("MIDlet-Version"));
        // If the locale property is missing, StringBuffer appends the text "null".
        buf.append("\nlocale ").append(System.getProperty("microedition.locale"));
        aboutAlert.setString(buf.toString());
        return aboutAlert;
    }

    /**
     * A new form and choice group are built on each call, with Novice preselected, and their OK
     * command comes back to commandAction.
     */
    public void showScoresChoice() {
        Form form = new Form(rb.getString("scores.title"));
        scoresLevelChoice = new 
            ChoiceGroup(null, Choice.EXCLUSIVE);
        scoresLevelChoice.append(rb.getString("menu.startNovice"),
                                 null);
        scoresLevelChoice.append(rb.getString("menu.startIntermediate"),
                                 null);
        scoresLevelChoice.append(rb.getString("menu.startAdvanced"),
                                 null);
        scoresLevelChoice.setSelectedIndex(0, true);
        form.append(scoresLevelChoice);
        form.addCommand(scoresOkCmd);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public void showScoresAlert(int level) {
        try {
            ScoreEntry[] entries = HighScores.getScores(level);
            StringBuffer buf = new StringBuffer();
            // Lists entries until the first empty slot, numbered from 1, e.g. "1) name - 120".
            for (int i = 0; i < entries.length && entries[i] != null; ++i) {
                buf.append(i + 1).append(") ").append(entries[i].name).append(" - ").append(entries[i].score).append('\n');
            }
            // An empty table shows the no-scores message instead of a blank alert.
            if (buf.length() == 0)
                buf.append(rb.getString("scores.noScores"));
            Alert alert = new Alert(rb.getString("scores.title"), buf.toString(), jayImg, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // The two-argument setCurrent returns to mainList when the alert is dismissed.
            Display.getDisplay(this).setCurrent(alert, mainList);
        }
        catch (Throwable t) {
            // Any failure while reading scores is shown as an error alert that also returns to the
            // main menu.
            t.printStackTrace();
            Alert alert = new Alert(rb.getString("error.title"), t.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, mainList);
        }
    }


    ///////////////////////////////////////////////////////////////////////
    // Splash screen callback
    ///////////////////////////////////////////////////////////////////////

    // shows the help on the first run, when no record store exists yet
    public void splashScreenShown() {
        // listRecordStores returns null when this suite has no record stores yet. Creating the
        // "firstrun" store means later launches skip the help, and so does any saved score,
        // because saving a score creates a store.
        if (RecordStore.listRecordStores() == null) {
            try { RecordStore.openRecordStore("firstrun", true).closeRecordStore(); }
            catch (Throwable ignored) { ; } // non-fatal
            Display.getDisplay(this).setCurrent(createHelpAlert());
        }
    }

}
