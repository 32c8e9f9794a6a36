import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the suite in MicroEmulator's headless host, with a fresh in-memory record
 * store, and acts on it as a player does, on the emulator's event thread.
 */
class Phone {

    /**
     * Tests read the MIDlet's screens through this, such as mainList and puzzlesList.
     */
    final Terminator midlet;
    final Display display;
    /**
     * Feeds key, pointer and command events the way the emulator's own UI does.
     */
    private final DisplayAccess access;

    private Phone(Terminator midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet as the host does, pausing one left running by an earlier test. */
    static Phone start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null) {
            MIDletBridge.getMIDletAccess(old).pauseApp();
        }
        // The path is relative, so the tests must run from the project root after a build.
        String descriptor = new File("target/classes/META-INF/MANIFEST.MF").getPath();
        // The system class loader loads Terminator, so the cast below and reflection on its fields
        // see the test's own classes.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", descriptor, "Terminator" });
        return new Phone((Terminator) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and skips the splash and the first-run help. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start();
        // The FIRE key code comes from the canvas, since codes differ from device to device.
        phone.key(((Canvas) phone.waitFor(SplashScreen.class)).getKeyCode(Canvas.FIRE));
        // Every start has a fresh record store, so the first-run help always shows here.
        phone.dismissAlert();
        phone.waitFor(phone.midlet.mainList);
        return phone;
    }

    /** Picks New game and the level with the given label, and returns the board it opens. */
    TerminatorBoard newGame(String level) {
        choose("menu.newGame");
        choose(level);
        return (TerminatorBoard) waitFor(TerminatorBoard.class);
    }

    Displayable current() {
        return display.getCurrent();
    }

    /** Runs the given code on the event thread and waits until it and all queued events are done. */
    void onEventThread(final Runnable r) {
        final Object done = new Object();
        // A one-element array, because the anonymous class can only capture final variables.
        final boolean[] finished = new boolean[1];
        display.callSerially(new Runnable() {
                public void run() {
                    try { r.run(); }
                    finally {
                        synchronized (done) { finished[0] = true; done.notifyAll(); }
                    }
                }
            });
        synchronized (done) {
            // A stuck event thread fails the test after 20 seconds instead of hanging it.
            long end = System.currentTimeMillis() + 20000;
            while (!finished[0] && System.currentTimeMillis() < end) {
                // The short wait rechecks the deadline, and the flag is read under the lock, so a
                // notify sent before the wait is not missed.
                try { done.wait(100); } catch (InterruptedException e) { ; }
            }
        }
        if (!finished[0]) throw new AssertionError("event thread did not finish");
    }

    void key(int keyCode) {
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        // The empty task returns only after the press and release have been handled.
        onEventThread(new Runnable() { public void run() { } });
    }

    void tap(int x, int y) {
        access.pointerPressed(x, y);
        access.pointerReleased(x, y);
        onEventThread(new Runnable() { public void run() { } });
    }

    /** Selects the entry that the bundle key names, once a list showing it is current. */
    void choose(String key) {
        String label = Terminator.rb.getString(key);
        // The list may become current a moment later, so this polls for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); ++i) {
                    // Labels are compared by their exact text, and the first match wins.
                    if (list.getString(i).equals(label)) {
                        list.setSelectedIndex(i, true);
                        // Selecting an entry alone does nothing, so the list's SELECT_COMMAND is
                        // fired as a key press on it would.
                        fire(List.SELECT_COMMAND, list);
                        return;
                    }
                }
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { ; }
        }
        throw new AssertionError("no entry " + label + " on " + current());
    }

    /** Labels of the soft-key commands the emulator shows for the current screen. */
    Vector commandLabels() {
        Vector labels = new Vector();
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            labels.addElement(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    /** Chooses the current screen's command whose label the bundle key names. */
    void command(String key) {
        String label = Terminator.rb.getString(key);
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Commands are found by label, so two commands with the same label cannot be told
            // apart.
            if (c.getLabel().equals(label)) {
                fire(c, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commandLabels());
    }

    void dismissAlert() {
        fire(Alert.DISMISS_COMMAND, waitFor(Alert.class));
    }

    private void fire(final Command c, final Displayable d) {
        onEventThread(new Runnable() { public void run() { access.commandAction(c, d); } });
    }

    /**
     * Waits up to five seconds for the given screen, or a screen of the given class, to be shown.
     * An alert that the board's thread sets current is shown a moment later, when it gets the
     * display that its dismiss command needs.
     */
    Displayable waitFor(Object screen) {
        long end = System.currentTimeMillis() + 5000;
        for (;;) {
            Displayable d = current();
            if ((d == screen || (screen instanceof Class && ((Class) screen).isInstance(d))) && d.isShown()) return d;
            // The screen is checked once more after the deadline has passed, before this fails.
            if (System.currentTimeMillis() > end) throw new AssertionError("showing " + d + ", not " + screen);
            try { Thread.sleep(20); } catch (InterruptedException e) { ; }
        }
    }

    /** Reads a private field of the board or the MIDlet. */
    static Object get(Object o, String name) {
        try {
            // Only fields declared in the object's own class are found, not inherited ones, and
            // any failure becomes an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch (Exception e) { throw new AssertionError(e); }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // For an int field, Field.set unwraps the Integer given, and Field.get boxes the value
            // back.
            f.set(o, value);
        }
        catch (Exception e) { throw new AssertionError(e); }
    }
}
