import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game screen, and holds the record, string and pak readers.
 *
 * A pak is a resource of numbered entries: a short count, then per entry a short id and an int
 * size, then the entries' bytes in the same order.
 */
public class Game extends MIDlet {
    static Game instance;
    static CommandListener menuContext;

    static DataInputStream pak;
    static short[] pakEntries;
    static int[] pakSizes;
    static int pakIndex;
    static short entryId;

    public Game() {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (instance != null) {
            return;
        }
        instance = this;
        try {
            GameScreen screen = new GameScreen();
            menuContext = screen;
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Screen.running = false;
    }

    static void quit() throws Exception {
        GameScreen.saveConfig();
        Screen.running = false;
        instance.notifyDestroyed();
    }

    static void startLoading(boolean toMenu) {
        GameScreen.toMenu = toMenu;
        GameScreen.loadStep = 0;
    }

    /**
     * Throws when the record store is missing or holds no record.
     */
    static DataInputStream openRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    static void saveRecord(String name, ByteArrayOutputStream buf) throws Exception {
        byte[] data = buf.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * A short count, then that many UTF strings.
     */
    static String[] readStrings(DataInputStream is) throws IOException {
        String[] strings = new String[is.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = is.readUTF();
        }
        return strings;
    }

    /**
     * Opens a pak and stands on its first entry.
     */
    static void openPak(String name) throws IOException {
        pak = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
        int n = pak.readShort();
        pakEntries = new short[n];
        pakSizes = new int[n];
        for (int i = 0; i < n; i++) {
            pakEntries[i] = pak.readShort();
            pakSizes[i] = pak.readInt();
        }
        pakIndex = -1;
        moveOn();
    }

    static void moveOn() {
        pakIndex++;
        entryId = pakIndex < pakEntries.length ? pakEntries[pakIndex] : -1;
    }

    /**
     * Gives the entry stood on and moves on to the next.
     */
    static DataInputStream entryStream() throws IOException {
        byte[] data = new byte[pakSizes[pakIndex]];
        pak.readFully(data);
        moveOn();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static void nextEntry() throws IOException {
        pak.readFully(new byte[pakSizes[pakIndex]]);
        moveOn();
    }

    static void closePak() throws IOException {
        pak.close();
        pak = null;
    }

    /**
     * Entry index of pak name, read whole on its own, beside any pak that is open.
     */
    static DataInputStream openPakEntry(String name, int index) throws IOException {
        DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
        int before = 0;
        int size = 0;
        int n = is.readShort();
        for (int i = 0; i < n; i++) {
            is.readShort();
            int entrySize = is.readInt();
            if (i < index) {
                before += entrySize;
            } else if (i == index) {
                size = entrySize;
            }
        }
        is.readFully(new byte[before]);
        byte[] data = new byte[size];
        is.readFully(data);
        is.close();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static void readArray(DataInputStream is, byte[] array, int off, int len) throws IOException {
        is.readFully(array, off, len);
    }

    /**
     * Empties the array for reuse: kind 0 strings, 1 AnimPlayers, 2 Actors (each disposed), 3
     * Menus.
     */
    static void releaseArray(Object[] array, int kind) {
        if (array == null) {
            return;
        }
        for (int i = array.length; --i >= 0; ) {
            if (kind == 2 && array[i] != null) {
                ((Actor) array[i]).dispose();
            }
            array[i] = null;
        }
    }

    /**
     * Two boxes given by left, top, right and bottom.
     */
    static boolean intersects(int x1, int y1, int x2, int y2, int bx1, int by1, int bx2, int by2) {
        return x1 < bx2 && bx1 < x2 && y1 < by2 && by1 < y2;
    }
}
