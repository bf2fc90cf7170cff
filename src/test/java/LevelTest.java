/*
 * Plays levels of the running MIDlet through Phone and checks walking, jumping and collision, the
 * camera's scroll, the save and exit boxes, the pause menu, death with lives, and Actor.solid's
 * tile rules. Tests move the hero with put and change static counters with set, then press keys
 * and poll fields. They wait for a known value where there is one, and sleep only where the
 * outcome is a change of unknown size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a level through the real MIDlet: loading, moving, the camera, saving, the exit, the
 * pause menu and death.
 */
public class LevelTest {

    @Test
    public void levelOneLoadsAndTheCameraFollowsLooksAheadAndLooksDown() throws Exception {
        Phone phone = Phone.play(0);
        assertEquals(0, phone.getInt("GameScreen", "currentLevel"));
        // The hero starts at x 32, and the camera starts 5 left of it at 27.
        assertEquals(27, phone.getInt("GameScreen", "scrollX"));
        phone.put(600, 130);
        phone.waitFor("GameScreen", "scrollX", 595);
        // Facing right, the view starts 5 left of the hero, leaving room ahead. After walking left
        // it settles 95 left of the hero instead; for example, a hero at 560 gives scrollX 465.
        phone.hold(Phone.LEFT);
        Thread.sleep(400);
        phone.release(Phone.LEFT);
        Thread.sleep(100);
        int x = phone.intField(phone.hero(), "posX");
        assertTrue(x < 600);
        phone.waitFor("GameScreen", "scrollX", x - 95);
        // On the platform at y 82 the camera settles at scrollY 10, and holding DOWN looks further
        // down, to 48.
        phone.put(150, 82);
        phone.waitFor("GameScreen", "scrollY", 10);
        phone.hold(Phone.DOWN);
        phone.waitFor("GameScreen", "scrollY", 48);
        phone.release(Phone.DOWN);
    }

    @Test
    public void heroWalksJumpsLandsOnPlatformsAndStopsAtWalls() throws Exception {
        Phone phone = Phone.play(0);
        Object hero = phone.hero();
        phone.hold(Phone.RIGHT);
        Thread.sleep(300);
        // Hero states: 0 standing, 1 walking, 2 in the air.
        assertEquals("walking", 1, phone.intField(hero, "state"));
        phone.release(Phone.RIGHT);
        Thread.sleep(100);
        assertEquals(0, phone.intField(hero, "state"));
        int x = phone.intField(hero, "posX");
        assertTrue(x > 40);
        // UP alone jumps straight up, so posX is unchanged on landing.
        phone.press(Phone.UP);
        assertEquals("in the air", 2, phone.intField(hero, "state"));
        phone.waitFor(hero, "state", 0);
        assertEquals("straight up and down", x, phone.intField(hero, "posX"));
        // Holding '3' jumps up and to the right. State 1 comes back once the hero is on the ground
        // with the key still held.
        phone.hold('3');
        phone.waitFor(hero, "state", 1);
        phone.release('3');
        phone.waitFor(hero, "state", 0);
        assertTrue("jumped right", phone.intField(hero, "posX") > x + 20);
        // From (100, 130) the same jump ends on the platform, whose top is at y 82.
        phone.put(100, 130);
        phone.hold('3');
        phone.waitFor(hero, "state", 1);
        phone.release('3');
        assertEquals("landed on the platform", 82, phone.intField(hero, "posY"));
        // Walking left from 500 stops at 490, against the wall.
        phone.put(500, 130);
        phone.hold(Phone.LEFT);
        Thread.sleep(500);
        phone.release(Phone.LEFT);
        assertEquals("stopped by the wall", 490, phone.intField(hero, "posX"));
    }

    @Test
    public void saveBoxSavesAndContinueRestoresTheLevelAndTheHero() throws Exception {
        Phone phone = Phone.play(0);
        // These values must come back on restore, while points set to 20 after the save must not.
        phone.set("Actor", "points", 7);
        phone.set("Actor", "energy", 6);
        phone.set("Actor", "rescued", (short) 1);
        // The wait of over a second makes the saved elapsedTime at least 1000 ms.
        Thread.sleep(1100);
        phone.put(578, 130);
        phone.waitFor("GameScreen", "hintIndex", 1);
        phone.set("Actor", "points", 20);
        phone.put(100, 130);
        // Pause, UP and FIRE end the game into the main menu. Once a save exists, that menu's
        // first entry is Continue.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 1);
        String[] items = (String[]) phone.field(phone.menu(0), "items");
        assertEquals("Continue", items[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        assertEquals(578, phone.intField(phone.hero(), "posX"));
        assertEquals(7, phone.getInt("Actor", "points"));
        assertEquals(6, phone.getInt("Actor", "energy"));
        assertEquals(1, phone.getInt("Actor", "rescued"));
        assertEquals("a restore costs a life", 2, phone.getInt("GameScreen", "lives"));
        assertTrue(((Long) phone.get("GameScreen", "elapsedTime")) >= 1000);
    }

    @Test
    public void exitBoxShowsTheSummaryAndLeadsToTheNextLevelAndAfterTheLastToTheMenu() throws Exception {
        Phone phone = Phone.play(0);
        // x 980 is the exit box. State 7 shows the summary, whose third line gives the rescued
        // count out of the level's 2.
        phone.put(980, 130);
        phone.waitFor("GameScreen", "state", 7);
        String[] summary = (String[]) phone.field(phone.menu(0), "items");
        assertEquals("Rescued 0/2", summary[2]);
        assertTrue(summary[3].startsWith("Time 0:0:"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        assertEquals(1, phone.getInt("GameScreen", "currentLevel"));
        assertEquals(1, phone.getInt("GameScreen", "bestLevel"));
        // With currentLevel set to 11, the next exit is from the last level, so FIRE leads to the
        // final screen and then to the main menu.
        phone.set("GameScreen", "currentLevel", (short) 11);
        phone.put(980, 130);
        phone.waitFor("GameScreen", "state", 7);
        phone.press(Phone.FIRE);
        assertEquals("the final screen", 8, phone.getInt("GameScreen", "state"));
        assertEquals("Well done!", ((String[]) phone.field(phone.menu(0), "items"))[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 1);
        // Only one normal exit happened, so bestLevel is 1 and the level select lists two levels
        // plus its trailing entry.
        assertEquals("levels 1 and 2 and the trailing entry", 3, phone.field(phone.menu(1), "count"));
    }

    @Test
    public void pauseResumesRestartsAndEndsTheGameIntoTheHighScores() throws Exception {
        Phone phone = Phone.play(0);
        // LEFT_SOFT opens the pause menu in state 3. From its first entry, DOWN then FIRE resumes,
        // FIRE alone restarts the level, and UP then FIRE ends the game.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.getInt("GameScreen", "state"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("resumed", 2, phone.getInt("GameScreen", "state"));
        phone.put(200, 130);
        phone.set("Actor", "points", 9);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        assertEquals("restarted", 32, phone.intField(phone.hero(), "posX"));
        assertEquals(0, phone.getInt("Actor", "points"));
        phone.set("Actor", "points", 40);
        phone.set("Actor", "rescued", (short) 5);
        phone.set("Actor", "energy", 7);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // 40 points are enough for the high score table, so name entry (state 5) opens.
        assertEquals("name entry", 5, phone.getInt("GameScreen", "state"));
        Object entry = phone.menu(1);
        // With multi-tap, '2' twice gives b, '3' gives d, and the next '2' starts a new letter, a.
        phone.press("2232");
        assertEquals("multi-tap", "bda", ((String[]) phone.field(entry, "items"))[0]);
        // RIGHT_SOFT removes the last letter; then '3' twice gives e.
        phone.press(Phone.RIGHT_SOFT);
        phone.press("33");
        assertEquals("bde", ((String[]) phone.field(entry, "items"))[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 1);
        // Six DOWNs reach Exit, which stores the scores before the MIDlet stops, so the relaunch
        // that keeps records can read them.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone = Phone.start(false);
        assertEquals("40 + 15 - 6", "bde - 49", ((String[]) phone.field(phone.menu(4), "items"))[3]);
    }

    @Test
    public void deathRestartsFromTheSaveWithALifeLessUntilNoneAreLeft() throws Exception {
        // From the main menu, FIRE opens the level select, DOWN picks level 2 and FIRE plays it.
        Phone phone = Phone.reached(1);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        assertEquals("three layers", null, phone.get("GameScreen", "layerOver"));
        // x 262 drops the hero into a pit. Hero state 3 (dying) still holds after 2 s; then the
        // level restarts from the save at x 32 with one life fewer.
        phone.put(262, 130);
        phone.waitFor(phone.hero(), "state", 3);
        Thread.sleep(2000);
        assertEquals("waits 3 s", 3, phone.intField(phone.hero(), "state"));
        phone.waitFor("GameScreen", "lives", 2);
        phone.waitFor("GameScreen", "state", 2);
        assertEquals(32, phone.intField(phone.hero(), "posX"));
        // Saving with lives at 0 means the next death ends in state 6, a two-entry menu instead of
        // a restart.
        phone.set("GameScreen", "lives", (byte) 0);
        phone.call("GameScreen", "saveGame");
        phone.put(262, 130);
        phone.waitFor("GameScreen", "state", 6);
        assertEquals("End game and Restart level", 2, phone.field(phone.menu(0), "count"));
    }

    @Test
    public void layerTwoTilesAndTheSidesAreSolidButNotAboveOrBelowTheLevel() throws Exception {
        Phone phone = Phone.play(0);
        // Only layer-two tiles are solid: x 128 is the platform's first solid column and 127 is
        // not. Points left of x 0 and from x 1024 on count as walls, while points above y 0 or
        // from y 192 down are never solid.
        assertEquals("platform", true, phone.call("Actor", "solid", 128, 112));
        assertEquals(false, phone.call("Actor", "solid", 127, 112));
        assertEquals("pit", false, phone.call("Actor", "solid", 260, 170));
        assertEquals("left side", true, phone.call("Actor", "solid", -1, 100));
        assertEquals("right side", true, phone.call("Actor", "solid", 1024, 100));
        assertEquals("above", false, phone.call("Actor", "solid", 100, -1));
        assertEquals("below", false, phone.call("Actor", "solid", 100, 192));
    }
}
