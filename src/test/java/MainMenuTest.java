/*
 * Checks the MIDlet's start-up and menu code through Phone: the splash timing, menu movement, the
 * level select, options, the info pages, exit, the cheat overlay, the high score table, and the
 * pak and record stores that Game reads. GameScreen.selection marks the open page as a bit: 1 for
 * the main menu, 1 << page for the others, plus 64 while the cheat overlay shows. menu(i) gives
 * the menu object a page uses. Tests that need stored data relaunch with start(false) to read it
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The splash, the main menu and its pages, through the real MIDlet.
 */
public class MainMenuTest {

    @Test
    public void splashShowsEachImageForOneAndAHalfSecondsAndAKeySkips() throws Exception {
        Phone phone = Phone.launch(true);
        long start = System.currentTimeMillis();
        // The first image must stay at least about 1.5 s, with 1400 ms allowing for timer slack.
        phone.waitFor("GameScreen", "nextSplash", 1);
        assertTrue(System.currentTimeMillis() - start >= 1400);
        // A key then skips the second image well before its 1.5 s are up.
        phone.press('0');
        phone.waitFor("GameScreen", "nextSplash", 2);
        assertTrue("a key skips", System.currentTimeMillis() - start < 2800);
        phone.waitFor("GameScreen", "state", 1);
        // The menu shows only once loading is done, so progress has reached 120.
        assertEquals(120, phone.getInt("GameScreen", "progress"));
        assertEquals("the last image is the menu background", 1, phone.getInt("GameScreen", "lastSplash"));
    }

    @Test
    public void mainMenuMovesOpensClosesAndLeavesOutContinueWithNoSave() throws Exception {
        Phone phone = Phone.start(true);
        Object main = phone.menu(0);
        // With no save there is no Continue entry, leaving six entries that begin with New game.
        assertEquals(6, phone.field(main, "count"));
        assertEquals("New game", ((String[]) phone.field(main, "items"))[0]);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        // DOWN, DOWN, UP moves from entry 0 to entry 1.
        assertEquals(1, phone.field(main, "selected"));
        // RIGHT_SOFT closes the menu. The FIRE after it only reopens the menu, leaving entry 1
        // selected and not chosen.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, phone.get("GameScreen", "menuOpen"));
        phone.press(Phone.FIRE);
        assertEquals("the key only reopens", true, phone.get("GameScreen", "menuOpen"));
        assertEquals(1, phone.getInt("GameScreen", "selection"));
        // LEFT_SOFT chooses the selected entry, Options, which opens page bit 4.
        phone.press(Phone.LEFT_SOFT);
        assertEquals("Options opened", 4, phone.getInt("GameScreen", "selection"));
    }

    @Test
    public void levelSelectListsReachedLevelsAndTheTrailingEntry() throws Exception {
        // With bestLevel 3, FIRE on New game opens the level select (bit 2), which lists four
        // levels and the trailing entry.
        Phone phone = Phone.reached(3);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt("GameScreen", "selection"));
        Object levels = phone.menu(1);
        assertEquals(5, phone.field(levels, "count"));
        // Choosing the trailing entry at index 4 cuts the list to Level 1 plus itself, now
        // labelled First level only and still selected.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        String[] items = (String[]) phone.field(levels, "items");
        assertEquals(2, phone.field(levels, "count"));
        assertEquals("Level 1", items[0]);
        assertEquals("First level only", items[1]);
        assertEquals(1, phone.field(levels, "selected"));
        // RIGHT_SOFT goes back to the main menu.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.getInt("GameScreen", "selection"));
    }

    @Test
    public void optionsToggleOncePerPressAndComeBackAfterARestart() throws Exception {
        Phone phone = Phone.start(true);
        // FIRE toggles the first check box, and DOWN then LEFT_SOFT toggles the second. Each press
        // flips its box once, so both end false.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Object options = phone.menu(2);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertArrayEquals(new boolean[] { false, false }, (boolean[]) phone.field(options, "checked"));
        // RIGHT_SOFT leaves Options. After a relaunch that keeps records, the flags and the check
        // boxes both come back false.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.getInt("GameScreen", "selection"));
        phone = Phone.start(false);
        assertEquals(false, phone.get("GameScreen", "vibrationOn"));
        assertEquals(false, phone.get("GameScreen", "sfxOn"));
        assertArrayEquals(new boolean[] { false, false }, (boolean[]) phone.field(phone.menu(2), "checked"));
    }

    @Test
    public void helpHighScoresAndAboutCloseOnAnyCommand() throws Exception {
        Phone phone = Phone.start(true);
        // A fresh start fills the table with four built-in entries, highest first.
        String[] scores = (String[]) phone.field(phone.menu(4), "items");
        assertEquals("ANNA - 80", scores[0]);
        assertEquals("DORA - 32", scores[3]);
        // Pages 3 to 5 follow Options in the menu. Each opens with bit 1 << page and closes back
        // to the main menu with a different one of the three keys.
        int[] keys = { Phone.FIRE, Phone.RIGHT_SOFT, Phone.LEFT_SOFT };
        phone.press(Phone.DOWN);
        for (int page = 3; page <= 5; page++) {
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals(1 << page, phone.getInt("GameScreen", "selection"));
            phone.press(keys[page - 3]);
            assertEquals(1, phone.getInt("GameScreen", "selection"));
        }
    }

    @Test
    public void exitSavesTheConfigAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.start(true);
        // Five DOWNs reach Exit, the sixth entry when there is no save.
        phone.set("GameScreen", "bestLevel", (short) 2);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // Exit clears Screen.running and returns the emulator to its launcher.
        assertEquals(false, phone.get("Screen", "running"));
        assertEquals("org.microemu.app.launcher.Launcher",
                org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
        phone = Phone.start(false);
        // The bestLevel set just before Exit survives the relaunch, so Exit wrote the config.
        assertEquals((short) 2, phone.get("GameScreen", "bestLevel"));
    }

    @Test
    public void cheatCodeShowsTheOverlayUntilTheNextKey() throws Exception {
        Phone phone = Phone.start(true);
        // The code sets the overlay bit, giving selection 64 | 1.
        phone.press("130130");
        assertEquals(true, phone.get("GameScreen", "cheatUnlocked"));
        assertEquals(64 | 1, phone.getInt("GameScreen", "selection"));
        // The next key only hides the overlay, so selection is back to 1 and the menu's cursor has
        // not moved.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("GameScreen", "selection"));
        assertEquals("the key only hid the overlay", 0, phone.field(phone.menu(0), "selected"));
    }

    @Test
    public void addScoreKeepsDescendingOrderTiesBelowAndIgnoresLowScores() throws Exception {
        Phone phone = Phone.start(true);
        // The table keeps four entries. An equal score goes below those already there, so TIE
        // lands after BEN's 68. LOW is under every kept score and is dropped. TOP goes first, and
        // the lowest entries fall off the end.
        phone.call("GameScreen", "addScore", "TIE", 68);
        phone.call("GameScreen", "addScore", "LOW", 10);
        phone.call("GameScreen", "addScore", "TOP", 99);
        assertArrayEquals(new String[] { "TOP", "ANNA", "BEN", "TIE" }, (String[]) phone.get("GameScreen", "scoreNames"));
        assertArrayEquals(new int[] { 99, 80, 68, 68 }, (int[]) phone.get("GameScreen", "scoreValues"));
    }

    @Test
    public void paksGiveEntriesInOrderAndRecordsAreReadBackOrMissing() throws Exception {
        Phone phone = Phone.start(true);
        // openPak makes entry 801 of gr.pak's three current. After nextEntry, loading entry 802's
        // stream into a sprite, 80 wide, leaves 803 current.
        phone.call("Game", "openPak", "gr.pak");
        assertEquals(3, ((short[]) phone.get("Game", "pakEntries")).length);
        assertEquals((short) 801, phone.get("Game", "entryId"));
        phone.call("Game", "nextEntry");
        Object digits = phone.call("Screen", "loadSprite", (short) 802, phone.call("Game", "entryStream"));
        assertEquals(80, phone.field(digits, "width"));
        assertEquals((short) 803, phone.get("Game", "entryId"));
        phone.call("Game", "closePak");
        // openPakEntry returns one stream positioned at entry 0 of menu.pak. Sprites are read from
        // it in sequence, so the first must be read before the second, 18 wide.
        DataInputStream menu = (DataInputStream) phone.call("Game", "openPakEntry", "menu.pak", 0);
        phone.call("Screen", "loadSprite", (short) 0, menu);
        assertEquals(18, phone.field(phone.call("Screen", "loadSprite", (short) 1024, menu), "width"));

        // For a record that does not exist, openRecord throws, and the reflective call wraps the
        // exception.
        try {
            phone.call("Game", "openRecord", "fxcbsv");
            fail("no save yet");
        } catch (java.lang.reflect.InvocationTargetException expected) {
        }
        // Saving the same record twice leaves only the second value.
        for (int value = 1; value <= 2; value++) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(value);
            phone.call("Game", "saveRecord", "test", buf);
        }
        assertEquals("overwritten", 2, ((DataInputStream) phone.call("Game", "openRecord", "test")).read());
    }

    @Test
    public void menuScrollsItsSelectionWhenTheBoxIsCappedAtTheScreen() throws Exception {
        // With bestLevel 11 the level select holds twelve levels and the trailing entry, too many
        // to fit, so its box is capped at 160 pixels tall.
        Phone phone = Phone.reached(11);
        phone.press(Phone.FIRE);
        Object levels = phone.menu(1);
        assertEquals(160, phone.field(levels, "height"));
        // Twelve DOWNs select the last entry and scroll firstVisible past 0. One UP stays within
        // the view, so firstVisible does not change, and twelve more bring it back to the top.
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(12, phone.field(levels, "selected"));
        int first = (Integer) phone.field(levels, "firstVisible");
        assertTrue(first > 0);
        phone.press(Phone.UP);
        assertEquals(first, phone.field(levels, "firstVisible"));
        for (int i = 0; i < 12; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(0, phone.field(levels, "firstVisible"));
    }
}
