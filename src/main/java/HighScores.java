/*
 * Keeps a top-five high-score table for each level in a record store named "scores" plus the level
 * number, with each record holding a UTF name followed by an int score. getScores reads a level's
 * records through an enumeration ordered by this class's compare method, which gives highest
 * first. getRanking uses that list to find where a new score would land, and saveScore drops the
 * lowest entry when the table is full before adding the new record. createNameEntryForm builds the
 * form that asks the player for the name passed to a HighScoresListener.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implemented only so that the shared instance below can order record enumerations.
 */
public class HighScores
    implements RecordComparator
{

    public static final int MAX_SIZE = 5;

    private static HighScores instance = new HighScores();

    /**
     * Returns the index of the first empty slot or the first entry strictly beaten, so a tie ranks
     * below the existing score; e.g. with [50, 40, empty], a score of 40 gives 2, and with five
     * filled slots none of which is beaten the result is -1.
     */
    public static int getRanking(int level, int score) throws Exception {
        ScoreEntry[] entries = getScores(level);
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] == null || score > entries[i].score)
                return i;
        }
        return -1;
    }

    public static void saveScore(int level, String name, int score) throws Exception {
        RecordStore store = null;
        // Read before opening: getScores closes the store it opens, which would shut this one too.
        ScoreEntry[] entries = getScores(level);
        try {
            store = RecordStore.openRecordStore("scores" + level, true);
            // When all MAX_SIZE slots are filled, the lowest-ranked record is removed before the
            // new one is added, keeping the table at five.
            if (entries[MAX_SIZE - 1] != null)
                store.deleteRecord(entries[MAX_SIZE - 1].recordId);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // getScores and compare read the fields back in this same order, name first and then
            // score.
            dos.writeUTF(name);
            dos.writeInt(score);
            dos.close();
            byte[] bytes = bos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
        }
        finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Throwable t) { ; }
            }
        }
    }

    public static ScoreEntry[] getScores(int level) throws Exception {
        RecordStore store = null;
        // Slots without a record stay null; callers stop at the first null.
        ScoreEntry[] entries = new ScoreEntry[MAX_SIZE];
        try {
            store = RecordStore.openRecordStore("scores" + level, true);
            RecordEnumeration e = null;
            // If the enumeration cannot be created, e stays null and the all-null array is
            // returned.
            try { e = store.enumerateRecords(null, instance, false); }
            catch (Throwable ignored) { ; }
            if (e == null)
                return entries;
            int i = 0;
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                byte[] bytes = store.getRecord(recordId);
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bis);
                String name = dis.readUTF();
                int score = dis.readInt();
                // Slots fill in comparator order, so entries[0] holds the highest score.
                entries[i++] = new ScoreEntry(recordId, name, score);
                dis.close();
            }
            e.destroy();
            return entries;
        }
        finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Throwable t) { ; }
            }
        }
    }

    public static Form createNameEntryForm(final HighScoresListener listener, String formTitle, String questionLabel, String okLabel, final String anonymousName) {
        Form form = new Form(formTitle);
        form.append(questionLabel);
        // Names are limited to 25 characters.
        final TextField tf = new TextField(null, null, 25, TextField.ANY);
        form.append(tf);
        form.addCommand(new Command(okLabel, Command.SCREEN, 1));
        form.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                    String name = tf.getString();
                    // Empty or whitespace-only input is replaced by anonymousName, so the listener
                    // never receives a blank name.
                    if (name.trim().length() == 0)
                        name = anonymousName;
                    listener.nameEntered(name);
                }
            });
        return form;
    }

    // sorts records by descending score
    public int compare(byte[] b1, byte[] b2) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(b1);
            DataInputStream dis = new DataInputStream(bis);
            dis.readUTF();
            int score1 = dis.readInt();
            dis.close();
            bis = new ByteArrayInputStream(b2);
            dis = new DataInputStream(bis);
            dis.readUTF();
            int score2 = dis.readInt();
            dis.close();
            // Higher scores precede, e.g. 90 against 70 gives -1; a record that cannot be read is
            // treated as equal.
            return score1 > score2 ? -1 : score1 < score2 ? 1 : 0;
        }
        catch (Throwable t) {
            return 0;
        }
    }

}
