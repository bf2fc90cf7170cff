/*
 * Drives level 1 of the running MIDlet through Phone. Each test starts a game, moves the hero by
 * writing its posX and posY, presses keys, and polls GameScreen and Actor statics until shots,
 * particles, states and counters reach the expected values. Actors are taken from GameScreen's
 * static arrays by index, so after a restore reloads the level they must be fetched again.
 * shootEnemy is the shared step that lines up the camera before firing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The other actors of level 1 through the real MIDlet: shots, enemies, effects and particles,
 * people to rescue, items, barriers, switches and the cheats.
 */
public class ActorsTest {

    /**
     * Reads one element of the named static Object array on GameScreen; a reload fills the array
     * with new objects, so a reference taken earlier no longer points at the live actor.
     */
    Object actor(Phone phone, String array, int index) throws Exception {
        return ((Object[]) phone.get("GameScreen", array))[index];
    }

    /**
     * Fires from x 200 once the camera has caught up, with the enemy moved into view.
     */
    void shootEnemy(Phone phone, Object enemy) throws Exception {
        phone.put(200, 130);
        // The camera settles 5 left of the hero (200 gives 195); waiting for it means the shot
        // starts with the enemy already on screen.
        phone.waitFor("GameScreen", "scrollX", 195);
        // Setting the enemy's posX to 300 puts it right of the hero, in the line of fire.
        phone.set(enemy, "posX", 300);
        phone.hold(Phone.FIRE);
        // FIRE stays held until a shot exists, so the shot is not lost to a press shorter than a
        // game tick.
        phone.waitFor("GameScreen", "shotCount", 1);
        phone.release(Phone.FIRE);
    }

    @Test
    public void shotsKillEnemiesWearDownBarriersAndStopAtWallsAndOffScreen() throws Exception {
        Phone phone = Phone.play(0);
        Object enemy = actor(phone, "enemies", 0);
        Object barrier = actor(phone, "barriers", 0);
        shootEnemy(phone, enemy);
        // A kill spawns particles, so the first particle shows the hit was handled before the
        // kill, the 10 points and the removed shot are checked.
        phone.waitFor("GameScreen", "particleCount", 1);
        assertEquals("killed", false, phone.field(enemy, "visible"));
        assertEquals(10, phone.getInt("Actor", "points"));
        assertEquals(0, phone.getInt("GameScreen", "shotCount"));
        // Letting the particles die out keeps them from passing the barrier's particle check
        // below.
        phone.waitFor("GameScreen", "particleCount", 0);

        phone.put(620, 130);
        phone.hold(Phone.RIGHT);
        // RIGHT stays held for another 200 ms after x 650 is reached, and the hero must still be
        // at 650.
        phone.waitFor(phone.hero(), "posX", 650);
        Thread.sleep(200);
        phone.release(Phone.RIGHT);
        assertEquals("blocked by the barrier", 650, phone.intField(phone.hero(), "posX"));
        phone.waitFor("GameScreen", "scrollX", 645);
        // The barrier's value starts at 3 and each hit takes one off, so it reads 2, 1 and then 0,
        // at which point it is hidden.
        for (int hits = 1; hits <= 3; hits++) {
            phone.press(Phone.FIRE);
            // shotCount back at 0 means the shot has hit and been removed before value is read.
            phone.waitFor("GameScreen", "shotCount", 0);
            assertEquals(3 - hits, phone.intField(barrier, "value"));
            assertTrue("particles", phone.getInt("GameScreen", "particleCount") > 0);
        }
        assertEquals(false, phone.field(barrier, "visible"));
        phone.waitFor("GameScreen", "particleCount", 0);
        phone.hold(Phone.RIGHT);
        Thread.sleep(1000);
        phone.release(Phone.RIGHT);
        // With the barrier gone, one second of walking carries the hero past 690.
        assertTrue("walks on", phone.intField(phone.hero(), "posX") > 690);
        phone.press(Phone.FIRE);
        // A shot with nothing in its way must still be removed once it leaves the screen.
        phone.waitFor("GameScreen", "shotCount", 0);

        phone.put(500, 130);
        phone.hold(Phone.LEFT);
        // Walking left from 500 until the camera reads 395 leaves the hero against the wall, and a
        // shot fired there is gone within the press's own delays.
        phone.waitFor("GameScreen", "scrollX", 395);
        phone.release(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals("stopped by the wall", 0, phone.getInt("GameScreen", "shotCount"));
    }

    @Test
    public void enemiesPatrolAndHurtUnlessSwitchedOffOrDamageIsCheatedOff() throws Exception {
        // Typing the cheat code on the main menu unlocks the cheats. The first FIRE only hides the
        // overlay, as MainMenuTest checks. The next two open the level select and start level 1.
        Phone phone = Phone.start(true);
        phone.press("130130");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        Object enemy = actor(phone, "enemies", 0);
        Object hero = phone.hero();
        // Comparing posX before and after 300 ms shows the enemy moves by itself.
        int x = phone.intField(enemy, "posX");
        Thread.sleep(300);
        assertNotEquals("patrols", x, phone.intField(enemy, "posX"));

        // Ten pixels left of the enemy the two touch. Hero state 8 is the hurt state, and it
        // leaves energy at 9.
        phone.put(phone.intField(enemy, "posX") - 10, 130);
        phone.waitFor(hero, "state", 8);
        assertEquals(9, phone.getInt("Actor", "energy"));
        phone.press(Phone.UP);
        assertEquals("no input while hurt", 8, phone.intField(hero, "state"));
        // This pause gives the hurt state time to pass before the next contact.
        Thread.sleep(800);

        // '#' is pressed here and again after moving away, so only the touch in between runs with
        // damage off.
        phone.press('#');
        phone.put(phone.intField(enemy, "posX"), 130);
        Thread.sleep(200);
        assertEquals("no damage with the cheat", 9, phone.getInt("Actor", "energy"));
        phone.put(600, 130);
        phone.press('#');
        // State 4 is the switched-off state that a switch also sets in the last test, and touching
        // such an enemy costs nothing.
        phone.set(enemy, "state", 4);
        phone.put(phone.intField(enemy, "posX"), 130);
        Thread.sleep(200);
        assertEquals("switched off", 9, phone.getInt("Actor", "energy"));
        // With the enemy active again and energy at 1, the touch kills. Hero state 3 follows, then
        // one life is taken and play resumes.
        phone.set(enemy, "state", 0);
        phone.set("Actor", "energy", 1);
        phone.waitFor(hero, "state", 3);
        phone.waitFor("GameScreen", "lives", 2);
        phone.waitFor("GameScreen", "state", 2);
        // '*' ends the level on the spot, giving state 7, the exit summary.
        phone.press('*');
        assertEquals("the cheat ends the level", 7, phone.getInt("GameScreen", "state"));
    }

    @Test
    public void rescuesPickupsSwitchesKillsAndWearAreKeptBySaveAndContinue() throws Exception {
        Phone phone = Phone.play(0);
        // At (150, 82) the hero touches the first person to rescue, which sets that person's state
        // and the rescued count to 1.
        phone.put(150, 82);
        Thread.sleep(150);
        assertEquals(1, phone.getInt("Actor", "rescued"));
        assertEquals(1, phone.intField(actor(phone, "npcs", 0), "state"));
        // At (94, 130) the hero picks up an item, which counts it and gives 10 points.
        phone.put(94, 130);
        Thread.sleep(150);
        assertEquals(1, phone.getInt("GameScreen", "itemCount"));
        assertEquals(10, phone.getInt("Actor", "points"));
        Object enemy = actor(phone, "enemies", 0);
        shootEnemy(phone, enemy);
        phone.waitFor("GameScreen", "shotCount", 0);

        // Standing at 524 triggers the switch. State 10 runs while the camera follows the enemy;
        // then play resumes with the enemy switched off, the switch in state 1 and no camera
        // target.
        phone.put(524, 130);
        phone.waitFor("GameScreen", "state", 10);
        phone.waitFor("GameScreen", "cameraMode", 0);
        assertEquals("the camera follows the enemy", enemy, phone.get("GameScreen", "cameraTarget"));
        phone.waitFor("GameScreen", "state", 2);
        assertEquals("switched off", 4, phone.intField(enemy, "state"));
        assertEquals(1, phone.intField(actor(phone, "switches", 0), "state"));
        assertEquals(null, phone.get("GameScreen", "cameraTarget"));

        phone.put(620, 130);
        phone.waitFor("GameScreen", "scrollX", 615);
        // One shot wears the barrier down from 3 to 2 before the save.
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "shotCount", 0);
        // The save box at 578 saves once hintIndex is 1, so everything done so far is in the save.
        phone.put(578, 130);
        phone.waitFor("GameScreen", "hintIndex", 1);
        phone.put(740, 130);
        // Pause, UP and FIRE end the game. With this score there is no name entry, so the main
        // menu follows, where FIRE picks Continue.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 1);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "state", 2);
        // Each value matches the save: the rescue, the pickup, the kill, the switch and the
        // barrier's one hit.
        assertEquals(1, phone.getInt("Actor", "rescued"));
        assertEquals(1, phone.intField(actor(phone, "npcs", 0), "state"));
        assertEquals("the picked item stays picked", 1, phone.getInt("GameScreen", "itemCount"));
        enemy = actor(phone, "enemies", 0);
        assertEquals(false, phone.field(enemy, "visible"));
        assertEquals(4, phone.intField(enemy, "state"));
        assertEquals(1, phone.intField(actor(phone, "switches", 0), "state"));
        assertEquals(2, phone.intField(actor(phone, "barriers", 0), "value"));
    }
}
