/*
 * Runs a 128x160 scrolling game as a state machine kept in the static field state. render
 * dispatches on it with the Graphics it is given, and keyPressed, keyReleased and commandAction
 * change it in response to input. Loading is spread over calls by runLoadStep, which frees the
 * previous screen and then builds either the main menu or a level from packed resources, advancing
 * loadStep and the progress bar one step per call. During play, render updates the actors, moves
 * the camera, tests the hero against level hitboxes for save points and the exit, and draws
 * through drawStatus. All fields are static and shared, and the scratch field selection means
 * different things in different states, so the order in which handlers set state and selection
 * matters.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends Screen implements CommandListener {
    /**
     * State codes stored in state. The main menu is the literal 1 throughout and has no named
     * constant.
     */
    static final int STATE_SPLASH   = 0;
    static final int STATE_PLAYING  = 2;
    static final int STATE_MENU     = 3;
    static final int STATE_SUMMARY  = 7;

    static final int STATE_LOAD     = 9;

    static final int STATE_LEAVING  = 11;

    /**
     * Current screen state. render, keyPressed, keyReleased and commandAction each switch on it.
     */
    static int state;

    /**
     * Compared against the result of Screen.mapKey, so number keys arrive in keyPressed alongside
     * the small codes 1 and 3 to 7.
     */
    static final int KEY_1         = 49;
    static final int KEY_2         = 50;
    static final int KEY_3         = 51;
    static final int KEY_4         = 52;
    static final int KEY_5         = 53;
    static final int KEY_6         = 54;
    static final int KEY_8         = 56;
    static final int KEY_HASH         = 35;
    static final int KEY_STAR         = 42;

    /**
     * Actor the camera follows in STATE_ANIM and in CAM_FOLLOW mode. Step 6 of the camera sequence
     * clears it.
     */
    static Actor cameraTarget;

    static final int CAM_FOLLOW        = 0;
    static final int CAM_FIXED        = 1;

    /**
     * CAM_FOLLOW centres the view on cameraTarget. CAM_FIXED eases toward targetScrollX and
     * targetScrollY by at most 16 pixels per axis per frame.
     */
    static byte cameraMode;

    static Layer layerBack;
    static Layer layerOver;

    static Actor hero;
    /**
     * The npcs, enemies, barriers, switches and items arrays are allocated at exactly the counts
     * read from the level. shots and particles start with room for 24 and a count of 0, and grow
     * through appendActor.
     */
    static Actor[] npcs;
    static Actor[] enemies;
    static Actor[] shots;
    static Actor[] particles;
    static Actor[] switches;
    static Actor[] items;
    static Actor[] barriers;
    static Layer layerParallax;
    static Layer layerMain;
    /**
     * Built by runLoadStep. The main-menu path makes six menus and the level path makes two (menu
     * 0 for pause, lose and result screens, menu 1 for name entry), so an index means a different
     * menu depending on the state.
     */
    static Menu[] menus;
    static int npcCount;
    static int enemyCount;
    static int itemCount;
    static int switchCount;
    static int barrierCount;
    static int shotCount;
    static int particleCount;
    static boolean hintsOn;
    static boolean sfxOn;
    static boolean canContinue;
    static boolean menuOpen;
    /**
     * Set when the key sequence in cheatCode is typed in the main menu. It enables the hash and
     * star keys during play.
     */
    static boolean cheatUnlocked;

    /**
     * Three shared animation slots whose use depends on the screen. In the menu they hold the
     * background, the unlock overlay and the menu icon. In a level they hold the digit strip, the
     * status bar and a third level sprite.
     */
    static AnimPlayer[] screenAnims = new AnimPlayer[3];

    /**
     * Width in pixels of the loading bar fill, from 0 to 120.
     */
    static int progress;
    /**
     * Top-left corner of the 128x144 world view in layer coordinates. screenX and screenY hold its
     * right and bottom edges, scroll plus 128 and plus 144.
     */
    static int scrollX;
    static int scrollY;
    static int screenX;
    static int screenY;
    static short currentLevel;
    static boolean toMenu;
    /**
     * True when the level's own sprites must be freed and reloaded from gr0.pak. False keeps the
     * sprites already in resources and skips the level's sprite list.
     */
    static boolean needReload = true;
    /**
     * Position in runLoadStep: 0 to 8 tear down, 100 and above build, and 1024 marks a finished
     * load.
     */
    static int loadStep;

    static String[] resultLabels;
    static int bgColor;

    /**
     * Lives left beyond the current one. drawStatus shows lives + 1.
     */
    static byte lives;
    /**
     * Play time in milliseconds from earlier segments. The running segment is Screen.currentTime -
     * startTime, which is added in when the level ends or is saved.
     */
    static long elapsedTime;
    static long startTime;
    static long lastHintTime;

    /**
     * Group number (i >> 2 after a matched box) of the hitbox last used for a save, or -1 right
     * after a level loads.
     */
    static int hintIndex;
    static String[] menuLabels;
    static boolean scrollLocked;

    /**
     * Start time for the splash delay, the camera sequence waits and the three-second wait after
     * the hero reaches state 3.
     */
    static long stateTimer;
    /**
     * Actor.rescued at level start, so the summary counts only this level's rescues.
     */
    static short rescuedAtStart;
    static byte stepIndex;
    /**
     * nextSplash is the number of the next /sp<n>.bin splash to show. lastSplash is the one shown
     * last and is reused as the menu background.
     */
    static byte lastSplash;
    static byte nextSplash;

    /**
     * Reads the string table from /mn.bin for loadConfig's fallback names, then loads every sprite
     * in gr.pak into resources. These base sprites fill indexes 0 to resourceCount - 1. Later load
     * steps keep them and append each level's sprites after them.
     */
    GameScreen() throws Exception {
        super(false);
        DataInputStream is = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
        String[] cfg = Game.readStrings(is);
        is.close();
        loadConfig(cfg);
        state = STATE_SPLASH;
        Game.openPak("gr.pak");
        // resourceCount stays fixed from here and marks the boundary between base sprites and
        // level sprites.
        resourceCount = Game.pakEntries.length;
        resourceIds = new short[resourceCount];
        resources = new Sprite[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            resources[i] = Screen.loadSprite(resourceIds[i] = Game.entryId, Game.entryStream());
        }
        Game.closePak();
    }

    /**
     * Stores a at index idx and returns the array, which is a new one 4 slots longer when idx
     * equals the length. Callers must keep the returned array and raise their own count. For
     * example, a full 24-slot shots array becomes 28 slots.
     */
    static Actor[] appendActor(Actor[] list, int idx, Actor a) {
        if (idx == list.length) {
            Actor[] newList = new Actor[idx + 4];
            System.arraycopy(list, 0, newList, 0, idx);
            list = newList;
        }
        list[idx] = a;
        return list;
    }

    /**
     * Removes the highest-index match of a among the first idx entries: it disposes it, shifts the
     * tail left, clears the freed slot and returns the new count. For example, [a, b, c] with idx
     * 3, removing b, becomes [a, c, null] and returns 2. Without a match, idx comes back
     * unchanged.
     */
    static int removeActor(Actor[] list, int idx, Actor a) {
        for (int i = idx; --i >= 0; ) {
            if (list[i] == a) {
                list[i].dispose();
                System.arraycopy(list, i + 1, list, i, idx - i - 1);
                idx--;
                list[idx] = null;
                break;
            }
        }
        return idx;
    }

    /**
     * Shared scratch value whose meaning depends on state. In the main menu it is a bit mask of
     * open sub-menus, with bit 6 marking the unlocked overlay. In STATE_LEAVING it is the next
     * state. During loading it is a resource index, and in STATE_LEADERBOARD it is the score being
     * entered.
     */
    static int selection;
    static final int STATE_FINAL    = 8;
    static final int STATE_ANIM     = 10;
    static final int STATE_LOADGAME = 4;

    static final int STATE_LEADERBOARD = 5;

    static short[] hitboxes;
    static Sprite[] resources;
    static short[] resourceIds;
    static int resourceCount;
    static String[] scoreNames = new String[4];
    static int[] scoreValues = new int[4];
    static short bestLevel;
    static DataInputStream levelResources;

    /**
     * Keeps the four entries in descending order. score goes in front of the first entry it strictly
     * beats, the rest shift down and the lowest drops off. A tie goes below the existing entry,
     * and a score that beats none is ignored.
     */
    static void addScore(String name, int score) {
        for (int j = 0; j < 4; j++) {
            if (score <= scoreValues[j]) {
                continue;
            }
            // Example: with [80, 68, 55, 32], score 60 passes 80 and 68 and lands at index 2. The
            // copy gives [80, 68, 55, 55], and the store gives [80, 68, 60, 55].
            System.arraycopy(scoreValues, j, scoreValues, j + 1, 3 - j);
            System.arraycopy(scoreNames, j, scoreNames, j + 1, 3 - j);
            scoreNames[j] = name;
            scoreValues[j] = score;
            break;
        }
    }

    /**
     * Refills menus[0] with four rows. The summary shows this level's rescues and the total time.
     * The other form shows resultLabels 5 to 8 as the final screen.
     */
    static void showResult(boolean summary) {
        Menu menu = menus[0];
        menu.reserve(4);
        menu.count = 0;
        menu.title = "";
        menu.alignment = 2;
        menu.posY = 90;
        if (summary) {
            // Time is shown without zero padding. For example, 3725000 ms gives t 3725 and prints
            // 1:2:5.
            int t = (int) (elapsedTime / 1000L);
            int hours = t / 3600;
            int minutes = (t % 3600) / 60;
            int seconds = (t % 3600) % 60;
            String timestamp = resultLabels[3] + hours + ":" + minutes + ":" + seconds;
            menu.add(resultLabels[0]);
            menu.add(resultLabels[1]);
            menu.add(resultLabels[2] + (Actor.rescued - rescuedAtStart) + "/" + npcCount);
            menu.add(timestamp);
        } else {
            menu.add(resultLabels[5]);
            menu.add(resultLabels[6]);
            menu.add(resultLabels[7]);
            menu.add(resultLabels[8]);
        }
        menu.pack();
    }

    static int[] cheatCode = { 49, 51, 48, 49, 51, 48 };

    /**
     * Flipped by the hash key during play once cheatUnlocked is set.
     */
    static boolean damageOn = true;
    /**
     * Number of cheatCode entries matched so far in the main menu.
     */
    static byte cheatIndex;

    /**
     * Draws screenAnims[0] before the bar. The outline spans x 2 to 125, and the fill starts at x
     * 4 and is progress pixels wide, so the maximum of 120 fits inside the outline.
     */
    static void drawProgressBar(Graphics graphics) {
        if (screenAnims != null && screenAnims[0] != null) {
            screenAnims[0].draw(graphics);
        }
        graphics.setColor(6316128);
        graphics.drawRect(2, 153, 123, 5);
        graphics.setColor(16736352);
        graphics.fillRect(4, 155, progress, 2);
    }

    /**
     * canContinue is true only when the save record exists and its stored lives byte is positive.
     * Any read failure clears it.
     */
    static void loadOptions() {
        try {
            DataInputStream is = Game.openRecord("fxcbsv");
            // Skips the saved level number. Only the lives byte decides canContinue.
            is.readShort();
            canContinue = is.readByte() > 0;
            is.close();
        } catch (Exception e) {
            canContinue = false;
        }
    }

    static boolean menuKeyHeld;

    /**
     * Searches from the end, so a level sprite appended after the base set is found before a base
     * sprite with the same id.
     */
    static Sprite findResource(int id) {
        int i = resourceIds.length;
        while (--i >= 0 && id != resourceIds[i]);
        return resources[i];
    }

    /**
     * Returns the top of the 144-pixel view: 0 while the target is within the top 72 pixels,
     * layerMain.height - 144 near the bottom, otherwise target - 72 so it sits mid-view. Holding
     * down looks 72 pixels further. Example: with height 400, playerY 200 gives 128 and playerY
     * 350 gives 256.
     */
    static int targetScrollY(int playerY) {
        int offset = 0;
        // The 72-pixel look-ahead is added before both comparisons, so holding down also reaches
        // the bottom clamp earlier.
        if (Actor.downHeld && playerY > 0) {
            playerY += 72;
        }
        if (playerY <= 72) {
            offset = 0;
        } else if (playerY > 0) {
            offset = -(playerY - 72);
        }

        int scrollLimit = layerMain.height - 72;
        if (scrollLimit <= playerY) {
            scrollLimit = layerMain.height - 144;
        } else {
            scrollLimit = -offset;
        }
        return scrollLimit;
    }

    /**
     * Returns the left edge of the 128-pixel view, clamped to 0 and layerMain.width - 128. margin
     * is where the hero sits from the view's left edge, and margin + threshold is always 128, so
     * both clamps agree. Example: facing right with posX 300 and width 1000 gives 295.
     */
    static int targetScrollX() {
        int margin;
        int threshold;
        // Holding down moves the hero to an edge of the view so more lies ahead of it. Facing
        // right puts it at the left edge (margin 0), and facing left puts it 100 pixels in.
        if (Actor.downHeld) {
            if (hero.facingLeft) {
                margin    = 100;
                threshold = 28;
            } else {
                margin    = 0;
                threshold = 128;
            }
        } else if (hero.facingLeft) {
            margin    = 95;
            threshold = 33;
        } else {
            margin    = 5;
            threshold = 123;
        }

        if (hero.posX <= margin) {
            return 0;
        }
        if (hero.posX >= layerMain.width - threshold) {
            return layerMain.width - 128;
        }
        return hero.posX - margin;
    }

    /**
     * Routes a mapped key by state. Any exception is swallowed, so a failing handler only loses
     * that key.
     */
    protected void keyPressed(int keyCode) {
        try {
            int key = Screen.mapKey(keyCode);
            switch (state) {
                case STATE_SPLASH:
                    // Backdating the timer by 1501 ms makes the next render see more than 1500 ms
                    // elapsed and show the next splash at once.
                    stateTimer = Screen.currentTime - 1500L - 1L;
                    break;

                case 1:
                    // The first key only opens the menu. Later keys go to the unlock sequence and
                    // then to the open menu.
                    menuKeyHeld = true;
                    if (!menuOpen) {
                        menuOpen = true;
                        break;
                    }
                    if (!cheatUnlocked) {
                        // A wrong key restarts the match at zero. The sequence is tracked only
                        // until it is first completed.
                        if (cheatCode[cheatIndex] == key) {
                            cheatIndex++;
                        } else {
                            cheatIndex = 0;
                        }
                        if (cheatIndex == cheatCode.length) {
                            selection |= 64;
                            cheatUnlocked = true;
                            break;
                        }
                    }
                    // The unlock overlay swallows the next key press and hides itself.
                    if ((selection & 64) != 0) {
                        selection &= ~64;
                        break;
                    }
                    // Passes the key to the open sub-menu, the highest set bit among 0 to 5. The
                    // menu code only ever sets one of these bits.
                    for (int idx = 6; --idx >= 0; ) {
                        if ((selection & 1 << idx) == 0) {
                            continue;
                        }
                        menus[idx].handleKey(key);
                        break;
                    }
                    break;

                case STATE_PLAYING:
                    // Input is ignored while hero.state is 3 or 8. State 3 is the one render waits
                    // out before continuing or opening the lose menu.
                    if (hero.state != 3 && hero.state != 8 && state != STATE_ANIM) {
                        switch (key) {
                            // The small codes come from Screen.mapKey. Each movement case also
                            // accepts the matching number key.
                            case 1:
                                setupMenu();
                                state = STATE_MENU;
                                break;

                            case 3:
                            case KEY_2:
                                Actor.jumpHeld = true;
                                hero.setAction(5);
                                break;

                            case 4:
                            case KEY_8:
                                Actor.downHeld = true;
                                break;

                            case 5:
                            case KEY_4:
                                Actor.leftHeld = true;
                                hero.setAction(10);
                                break;

                            case 6:
                            case KEY_6:
                                Actor.rightHeld = true;
                                hero.setAction(9);
                                break;

                            case 7:
                            case KEY_5:
                                Actor.fireHeld = true;
                                hero.setAction(4);
                                break;

                            // With cheatUnlocked set, hash toggles damageOn and star ends the
                            // level at once.
                            case KEY_HASH:
                                if (cheatUnlocked) {
                                    damageOn = !damageOn;
                                }
                                break;

                            case KEY_STAR:
                                if (cheatUnlocked) {
                                    // Closes the running time segment before showResult formats
                                    // it, as the exit hitbox does.
                                    elapsedTime += Screen.currentTime - startTime;
                                    showResult(true);
                                    state = STATE_SUMMARY;
                                }
                                break;

                            // KEY_1 and KEY_3 jump diagonally by holding a direction and jump
                            // together.
                            case KEY_1:
                                Actor.leftHeld  = true;
                                Actor.jumpHeld = true;
                                hero.setAction(5);
                                break;

                            case KEY_3:
                                Actor.rightHeld = true;
                                Actor.jumpHeld = true;
                                hero.setAction(5);
                                break;
                        }
                        break;
                    }
                    break;

                case STATE_MENU:
                case STATE_LOSE:
                    menus[0].handleKey(key);
                    break;

                case STATE_LEADERBOARD:
                    menus[1].handleKey(key);
                    break;

                case STATE_SUMMARY:
                    // Any key moves on. Levels run 0 to 11, and after level 11 the final result
                    // screen is shown instead of loading.
                    currentLevel++;
                    if (currentLevel < 12) {
                        state      = STATE_LOAD;
                        needReload = true;
                        // In play, screenAnims[0] draws digits. Moving it to y 160 keeps
                        // drawProgressBar's layer call off the 160-pixel screen during loading.
                        screenAnims[0].setPosition(0, 160);
                        Game.startLoading(false);
                        break;
                    }
                    showResult(false);
                    state = STATE_FINAL;
                    break;

                case STATE_FINAL:
                    // Any key leaves the final screen through the same startLoading(true) call
                    // that handleMenuAction's first row uses.
                    state = STATE_LOAD;
                    needReload = true;
                    Game.startLoading(true);
                    break;
            }
        } catch (Exception exception) {}
    }

    /**
     * During play, any release clears all five held flags together, so letting go of either of two
     * held keys stops both.
     */
    protected void keyReleased(int keyCode) {
        try {
            switch (state) {
                case 1:
                    menuKeyHeld = false;
                    break;
                case STATE_PLAYING:
                    if (hero.state != 3 && hero.state != 8 && state != STATE_ANIM) {
                        // A release while walking (hero.state 1) with a direction held sets action
                        // 8 before the flags clear.
                        if ((Actor.leftHeld || Actor.rightHeld) && hero.state == 1) {
                            hero.setAction(8);
                        }
                        Actor.rightHeld = Actor.leftHeld
                                         = Actor.downHeld
                                                   = Actor.jumpHeld
                                                                  = Actor.fireHeld = false;
                        break;
                    }
                    break;
            }
        } catch (Exception exception) {}
    }

    /**
     * Handles soft commands by state. Only OK and BACK are acted on in most states, and exceptions
     * are swallowed.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            switch (state) {
                case STATE_SPLASH:
                    // The same skip as a key press on the splash.
                    stateTimer = Screen.currentTime - 1500L - 1L;
                    return;
                case 1:
                    // main menu: the lowest set bit of selection picks the open sub-menu
                    if ((selection & 1) != 0) {
                        if (!menuOpen) {
                            menuOpen = true;
                            return;
                        }
                        if (command.getCommandType() == Command.BACK) {
                            menuOpen = false;
                            return;
                        }
                        if (command.getCommandType() == Command.OK) {
                            // When canContinue is false, menu 0 omits option 0, so adding 1 maps
                            // the visible index back onto the option list.
                            int choice = menus[0].selected + (canContinue ? 0 : 1);
                            switch (choice) {
                                // Continue reads the saved level and enters STATE_LOADGAME, so
                                // load step 111 calls loadGame after building the level.
                                case 0:
                                    state = STATE_LOADGAME;
                                    currentLevel = Game.openRecord("fxcbsv").readShort();
                                    needReload = true;
                                    Screen.stopSound(0);
                                    Game.startLoading(false);
                                    return;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Options 1 to 5 open sub-menus 1 to 5 by making their bit the
                                    // only one set.
                                    selection = 1 << choice;
                                    return;
                                case 6:
                                    Game.quit();
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // Menu 1 is level select: entries 0 to bestLevel, followed by one extra entry
                    // that is always last.
                    if ((selection & 2) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            selection = 1;
                            return;
                        }
                        if (command.getCommandType() == Command.OK) {
                            int level = menus[1].selected;
                            // Any entry but the last starts that level as a fresh run, with 3
                            // lives, energy 10, and no rescues or points.
                            if (level < menus[1].count - 1) {
                                currentLevel = (short) level;
                                lives = 3;
                                Actor.energy = 10;
                                Actor.rescued = 0;
                                Actor.points = 0;
                                Screen.stopSound(0);
                                state = STATE_LOAD;
                                needReload = true;
                                Game.startLoading(false);
                                return;
                            }
                            // The last entry collapses the list to two rows, copying itself into
                            // row 1 and selecting it.
                            menus[1].items[1] = menus[1].items[level];
                            menus[1].count = 2;
                            menus[1].selected = 1;
                            menus[1].firstVisible = 0;
                            return;
                        }
                    }
                    // Menus 3, 4 and 5 return to the main menu on any command.
                    if ((selection & 0x38) != 0) {
                        selection = 1;
                        return;
                    }
                    // BACK copies menu 2's check boxes into the settings, including the third only
                    // when the menu has one, then applies them.
                    if ((selection & 4) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            vibrationOn = menus[2].checked[0];
                            sfxOn = menus[2].checked[1];
                            if (menus[2].checked.length > 2) {
                                hintsOn = menus[2].checked[2];
                            }
                            selection = 1;
                            Screen.applyOptions();
                            return;
                        }
                        // OK passes key 1 to the options menu. menuKeyHeld is raised around the
                        // call and is tested first.
                        if (command.getCommandType() == Command.OK && !menuKeyHeld) {
                            menuKeyHeld = true;
                            menus[2].handleKey(1);
                            menuKeyHeld = false;
                            return;
                        }
                    }
                    return;
                // Any command during play opens the pause menu, like mapped key 1.
                case STATE_PLAYING:
                    setupMenu();
                    state = STATE_MENU;
                    return;
                case STATE_MENU:
                    // BACK resumes play. OK falls through to handleMenuAction below.
                    if (command.getCommandType() == Command.BACK) {
                        state = STATE_PLAYING;
                    }
                    break;
                case STATE_LEADERBOARD:
                    if (command.getCommandType() == Command.BACK) {
                        menus[1].handleKey(2);
                    }
                    if (command.getCommandType() == Command.OK) {
                        // selection still holds the score computed in handleMenuAction. Setting it
                        // to STATE_LOAD then sends the next frame there.
                        addScore(menus[1].items[0], selection);
                        state = STATE_LEAVING;
                        selection = STATE_LOAD;
                        Game.startLoading(true);
                    }
                    return;
                // The lose menu reacts only to OK.
                case STATE_LOSE:
                    break;
                default:
                    return;
            }
            if (command.getCommandType() == Command.OK) {
                handleMenuAction();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Acts on menus[0] as filled by setupMenu. Row 0 is menuLabels[2], row 1 is menuLabels[4], and
     * row 2 is menuLabels[3], which exists only outside STATE_LOSE.
     */
    void handleMenuAction() throws Exception {
        int selected = menus[0].selected;
        if (selected == 0) {
            // The score can go negative through low energy. For example, points 40, rescued 5 and
            // energy 7 give 40 + 15 - 6 = 49, which beats the default lowest entry of 32.
            selection = Actor.points + 3 * Actor.rescued + 2 * (Actor.energy - 10);
            if (selection > scoreValues[3]) {
                state = STATE_LEADERBOARD;
            } else {
                state = STATE_LEAVING;
                selection = STATE_LOAD;
                needReload = true;
                Game.startLoading(true);
            }
        } else if (selected == 1) {
            // Restarts the current level as a fresh run. needReload false makes load step 101 skip
            // the sprite list and reuse loaded sprites.
            state = STATE_LEAVING;
            selection = STATE_LOAD;
            needReload = false;
            lives = 3;
            Actor.energy = 10;
            Actor.rescued = 0;
            Actor.points = 0;
            Game.startLoading(false);
        } else if (state != STATE_LOSE) {
            state = STATE_PLAYING;
        }
    }

    static void setupMenu() {
        // Refreshes canContinue from the save record before the menu is shown.
        loadOptions();
        Menu menu = menus[0];
        menu.count = 0;
        menu.selected = 1;
        menu.add(menuLabels[2]);

        menu.add(menuLabels[4]);

        if (state != STATE_LOSE) {
            menu.add(menuLabels[3]);
        }
        menu.pack();
        // Caps the height at the 160-pixel screen.
        if (menu.height > 160) {
            menu.height = 160;
        }
    }

    static final int STATE_LOSE     = 6;

    // advances the loading state machine by one step per frame
    static void runLoadStep(Graphics graphics) throws Exception {
        // Steps 0 to 8 free the previous screen, then steps from 100 build either the menu
        // (toMenu) or a level. Each step sets progress, so the bar moves from 0 to 120.
        progress = 0;
        switch (loadStep) {
            case 0:
                // Draws the bar before Screen.reset and the releases that follow.
                drawProgressBar(graphics);
                Screen.reset();
                hitboxes = null;
                Game.releaseArray(menus, 3);
                menus = null;
                Game.releaseArray(screenAnims, 1);
                progress = 1;
                loadStep++;
                break;
            case 1:
                Game.releaseArray(resultLabels, 0);
                resultLabels = null;
                Game.releaseArray(menuLabels, 0);
                menuLabels = null;
                progress = 2;
                loadStep++;
                break;

            case 2:
                // A null hero means no level is loaded (first load, or coming from the menu path),
                // so the level teardown in steps 3 to 5 is skipped.
                if (hero == null) {
                    progress = 7;
                    loadStep = 6;
                    return;
                }
                hero.dispose();
                hero = null;
                layerMain.dispose();
                layerBack.dispose();
                layerParallax.dispose();
                if (layerOver != null) {
                    layerOver.dispose();
                }
                layerOver = null;
                layerParallax = null;
                layerBack = null;
                layerMain = null;
                progress = 3;
                loadStep++;
                break;

            case 3:
                Game.releaseArray(npcs, 2);
                npcs = null;
                Game.releaseArray(enemies, 2);
                enemies = null;
                progress = 4;
                loadStep++;
                break;
            case 4:
                Game.releaseArray(items, 2);
                items = null;
                Game.releaseArray(particles, 2);
                particles = null;
                Game.releaseArray(barriers, 2);
                barriers = null;
                progress = 6;
                loadStep++;
                break;
            case 5:
                Game.releaseArray(switches, 2);
                switches = null;
                Game.releaseArray(shots, 2);
                shots = null;
                if (Actor.shotPrototype != null) {
                    Actor.shotPrototype.dispose();
                }
                if (Actor.particlePrototype != null) {
                    Actor.particlePrototype.dispose();
                }
                if (Actor.effectPrototype != null) {
                    Actor.effectPrototype.dispose();
                }
                Actor.effectPrototype = null;
                Actor.particlePrototype = null;
                Actor.shotPrototype = null;
                progress = 7;
                loadStep++;
                break;
            case 6:
                // Actor graphics are dropped only when the level's sprites will be reloaded.
                if (needReload) {
                    Actor.unloadGraphics();
                }
                progress = 9;
                loadStep++;
                break;
            case 7:
                // Base sprites from gr.pak stay loaded. Only level sprites after resourceCount are
                // freed, one per call.
                if (!needReload || resources == null) {
                    progress = 24;
                    loadStep = 100;
                    break;
                }
                selection = resourceCount;
                loadStep++;
                break;
            case 8:
                if (selection < resourceIds.length) {
                    if (resources[selection] != null) {
                        resources[selection].dispose();
                    }
                    resources[selection] = null;
                    selection++;
                    // Maps freeing onto 8 to 20 percent of 120. For example, with resourceCount
                    // 40, length 60 and selection 50: 8 + 120 / 20 = 14, and 120 * 14 / 100 = 16.
                    progress = 120 * (8 + 12 * (selection - resourceCount) / (resourceIds.length - resourceCount)) / 100;
                } else {
                    progress = 24;
                    loadStep = 100;
                }
                // Returns early, skipping the collection and sleep at the end of the method.
                return;
        }

        if (toMenu) {
            switch (loadStep) {
                case 100:
                    loadOptions();
                    menuOpen = false;
                    // lastSplash is the last splash image shown. It becomes the menu background,
                    // centered on the 128x160 screen.
                    DataInputStream is0 = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + lastSplash + ".bin"));
                    Sprite splash = Screen.loadSprite((short) 0, is0);
                    is0.close();
                    screenAnims[0] = new AnimPlayer(splash, splash.width, splash.height);
                    screenAnims[0].setPosition((128 - splash.width) >> 1, (160 - splash.height) >> 1);
                    progress = 43;
                    loadStep++;
                    break;

                case 101:
                    // Entry 0 of menu.pak holds two sprites back to back: the centred unlock
                    // overlay, and the icon given to menu 0.
                    DataInputStream is = Game.openPakEntry("menu.pak", 0);
                    Sprite sprite = Screen.loadSprite((short) 0, is);
                    screenAnims[1] = new AnimPlayer(sprite, sprite.width, sprite.height);
                    screenAnims[1].setPosition((128 - sprite.width) >> 1, (160 - sprite.height) >> 1);
                    sprite = Screen.loadSprite((short) 1024, is);
                    screenAnims[2] = new AnimPlayer(sprite, sprite.width, sprite.height);
                    is.close();
                    progress = 62;
                    loadStep++;
                    break;
                case 102:
                    // Reads /mn.bin again, discarding the string table that the constructor used.
                    // Layout values and a font come next, then one block per menu: options, kind
                    // and one more int.
                    DataInputStream is2 = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                    Game.releaseArray(Game.readStrings(is2), 0);
                    int marginX = is2.readInt();
                    int marginY = is2.readInt();
                    int minWidth = is2.readInt();
                    int lineSpacing = is2.readInt();
                    Font font = Font.getFont(is2.readInt(), is2.readInt(), is2.readInt());
                    menus = new Menu[6];
                    for (int menuIndex = 0; menuIndex < 6; menuIndex++) {
                        String[] options = Game.readStrings(is2);
                        int kind = is2.readInt();
                        // Each sub-menu is titled by its main menu entry. With canContinue false,
                        // menu 0 lacks option 0, so the index drops by one.
                        menus[menuIndex] = new Menu(kind, options.length, menuIndex == 0 ? "" : menus[0].items[canContinue ? menuIndex : menuIndex - 1], is2.readInt(), font, marginX, lineSpacing, marginY, minWidth);
                        if (menuIndex == 1) {
                            int i = 0;
                            // Level select lists options up to bestLevel, then the last option.
                            // For example, bestLevel 2 with 13 options adds options 0, 1, 2 and
                            // 12.
                            while (i < options.length && i <= bestLevel) {
                                menus[menuIndex].add(options[i++]);
                            }
                            menus[menuIndex].add(options[options.length - 1]);
                        } else {
                            // Without a save, menu 0 starts at option 1, so continue is not
                            // offered.
                            int i = menuIndex == 0 && !canContinue ? 1 : 0;
                            while (i < options.length) {
                                menus[menuIndex].add(options[i++]);
                            }
                        }
                        if (menuIndex == 0) {
                            menus[0].iconX = 4;
                            menus[0].iconY = 140;
                            menus[0].icon = screenAnims[2];
                        }
                        menus[menuIndex].pack();
                        menus[menuIndex].context = Game.menuContext;
                        if (menus[menuIndex].height > 160) {
                            menus[menuIndex].height = 160;
                        }
                    }
                    is2.close();
                    menus[3].width = 128;
                    menus[1].width = 128;
                    menus[2].checked[0] = vibrationOn;
                    menus[2].checked[1] = sfxOn;
                    if (menus[2].checked.length > 2) {
                        menus[2].checked[2] = hintsOn;
                    }
                    progress = 81;
                    loadStep++;
                    break;
                case 103:
                    DataInputStream is3 = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    // Skips the seven ints (four layout values and three font values) and the menu
                    // labels that the level path reads, to reach the result labels.
                    is3.skip(28L);
                    Game.readStrings(is3);
                    resultLabels = Game.readStrings(is3);
                    is3.close();
                    menus[4].reserve(4);
                    for (int i = 0; i < 4; i++) {
                        // Menu 4 shows the score table as name - score rows.
                        menus[4].add(scoreNames[i] + " - " + scoreValues[i]);
                    }
                    menus[4].pack();
                    progress = 100;
                    loadStep++;
                    break;
                case 104:
                    // Activates the main menu with menu 0 open. A state that is still STATE_SPLASH
                    // is left unchanged.
                    selection = 1;
                    menuOpen = true;
                    if (state != STATE_SPLASH) {
                        state = 1;
                    }
                    loadStep = 1024;
                    progress = 120;

                    break;
            }
        } else {
            switch (loadStep) {
                case 100:
                    // Reaching a level raises bestLevel, which adds it to level select.
                    if (currentLevel > bestLevel) {
                        bestLevel = currentLevel;
                    }
                    DataInputStream is1 = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    int marginX = is1.readInt();
                    int marginY = is1.readInt();
                    int minWidth = is1.readInt();
                    int lineSpacing = is1.readInt();
                    Font menuFont = Font.getFont(is1.readInt(), is1.readInt(), is1.readInt());
                    menuLabels = Game.readStrings(is1);
                    resultLabels = Game.readStrings(is1);
                    is1.close();
                    menus = new Menu[2];
                    // Menu 0 has room for every label except the two used as titles. setupMenu and
                    // showResult refill it.
                    menus[0] = new Menu(0, menuLabels.length - 2, menuLabels[0], 90, menuFont, marginX, lineSpacing, marginY, minWidth);
                    menus[0].context = Game.menuContext;
                    Menu nameEntry = menus[1] = new Menu(3, 1, menuLabels[1], 410, menuFont, marginX, lineSpacing, marginY, minWidth);
                    nameEntry.add(menuLabels[1]);
                    // Multi-tap characters for name entry, indexed by digit key.
                    nameEntry.keyChars = new String[] { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
                    nameEntry.pack();
                    // The label is packed first for sizing, then the entry text starts empty.
                    nameEntry.items[0] = "";
                    nameEntry.width = 120;
                    nameEntry.context = Game.menuContext;
                    progress = 28;
                    loadStep++;
                    break;
                case 101:
                    levelResources = Game.openPakEntry("lev.pak", currentLevel);
                    if (!needReload) {
                        // Without a reload, the id list is skipped: each id is two bytes, hence
                        // the shift. Step 104 then uses the sprites already in resources.
                        levelResources.skip(levelResources.readShort() << 1);
                        progress = 88;
                        loadStep = 104;
                        break;
                    }
                    // The arrays grow to the base sprites plus this level's count, and the base
                    // entries move across.
                    int count = resourceCount + levelResources.readShort();
                    short[] ids = new short[count];
                    Sprite[] sprites = new Sprite[count];
                    for (int i = resourceCount; --i >= 0; ) {
                        ids[i] = resourceIds[i];
                        sprites[i] = resources[i];
                        resources[i] = null;
                    }
                    resourceIds = ids;
                    resources = sprites;
                    Game.openPak("gr0.pak");
                    selection = resourceCount;
                    progress = 30;
                    loadStep++;
                    break;
                case 102:
                    if (selection < resourceIds.length) {
                        short id = levelResources.readShort();
                        resourceIds[selection] = id;
                        // The pak is only scanned forward, so lev.pak must list ids in the order
                        // gr0.pak stores them.
                        while (id != Game.entryId) {
                            Game.nextEntry();
                        }
                        resources[selection] = Screen.loadSprite(id, Game.entryStream());
                        selection++;
                        // Maps loading onto 25 to 73 percent of 120. For example, with 40 base
                        // sprites and 20 level sprites, after 10 loaded: 25 + 48 * 10 / 20 = 49,
                        // and 120 * 49 / 100 = 58.
                        progress = 120 * (25 + 48 * (selection - resourceCount) / (resourceIds.length - resourceCount)) / 100;
                        break;
                    }
                    loadStep++;
                    break;
                case 103:
                    Game.closePak();
                    Screen.reset();
                    progress = 88;
                    loadStep++;
                    break;
                case 104:
                    Sprite sprite = findResource(802);
                    // screenAnims[0] becomes the 8x7 strip that drawNumber uses for digits.
                    // screenAnims[1] is the 128x16 status bar placed at y 144, below the world
                    // view.
                    screenAnims[0] = new AnimPlayer(sprite, 8, 7);
                    screenAnims[0].setPosition(128, 160);
                    sprite = findResource(803);
                    screenAnims[1] = new AnimPlayer(sprite, 128, 16);
                    screenAnims[1].setPosition(0, 144);
                    sprite = findResource(801);
                    screenAnims[2] = new AnimPlayer(sprite, 18, 19);
                    progress = 91;
                    loadStep++;
                    break;

                case 105:
                    Actor.readLevelData(levelResources);
                    progress = 93;
                    loadStep++;
                    break;
                case 106:
                    // Layer order in the data is fixed. With only three layers, layerOver stays
                    // null, and layers after the fourth are read but not kept.
                    int n = levelResources.readShort();
                    for (int i = 0; i < n; i++) {
                        Layer layer =
                                new Layer(levelResources.readShort(), levelResources.readShort(),
                                        findResource(levelResources.readShort()),
                                        levelResources.readShort(),
                                        levelResources.readShort());
                        Game.readArray(levelResources, layer.tiles, 0, layer.tiles.length);
                        layer.originX = levelResources.readShort();
                        layer.originY = levelResources.readShort();
                        switch (i) {
                        case 0:
                            layerParallax = layer;
                            break;
                        case 1:
                            layerBack = layer;
                            break;
                        case 2:
                            layerMain = layer;
                            break;
                        case 3:
                            layerOver = layer;
                            break;
                        }
                    }
                    progress = 102;
                    loadStep++;
                    break;
                case 107:
                    hero = Actor.read(levelResources);
                    npcCount = levelResources.readShort();
                    npcs = new Actor[npcCount];
                    for (int idx = 0; idx < npcCount; idx++) {
                        npcs[idx] = Actor.read(levelResources);
                    }
                    particleCount = 0;
                    shotCount = 0;
                    // Shots and particles start empty with room for 24 each, and appendActor grows
                    // them.
                    shots = new Actor[24];
                    particles = new Actor[24];
                    progress = 105;
                    loadStep++;
                    break;
                case 108:
                    barrierCount = levelResources.readShort();
                    barriers = new Actor[barrierCount];
                    for (int idx = 0; idx < barrierCount; idx++) {
                        barriers[idx] = Actor.read(levelResources);
                    }
                    progress = 109;
                    loadStep++;
                    break;
                case 109:
                    enemyCount = levelResources.readShort();
                    enemies = new Actor[enemyCount];
                    for (int idx = 0; idx < enemyCount; idx++) {
                        enemies[idx] = Actor.read(levelResources);
                    }
                    progress = 112;
                    loadStep++;
                    break;
                case 110:
                    switchCount = levelResources.readShort();
                    switches = new Actor[switchCount];
                    for (int idx = 0; idx < switchCount; idx++) {
                        switches[idx] = Actor.read(levelResources);
                    }
                    itemCount = levelResources.readShort();
                    items = new Actor[itemCount];
                    for (int idx = 0; idx < itemCount; idx++) {
                        items[idx] = Actor.read(levelResources);
                    }
                    progress = 116;
                    loadStep++;
                    break;
                case 111:
                    // Each box takes four shorts, hence the shift by two. Boxes are stored as x,
                    // y, width and height and converted to edges: x 100, y 40, size 16x32 becomes
                    // 100, 40, 116, 72.
                    int boxValues = levelResources.readShort() << 2;
                    hitboxes = new short[boxValues];
                    for (int i = 0; i < boxValues; i += 4) {
                        hitboxes[i] = levelResources.readShort();
                        hitboxes[i + 1] = levelResources.readShort();
                        hitboxes[i + 2] =
                                (short) (hitboxes[i] + levelResources.readShort());
                        hitboxes[i + 3] =
                                (short) (hitboxes[i + 1] + levelResources.readShort());
                    }
                    bgColor = levelResources.readInt();
                    levelResources.close();
                    levelResources = null;
                    elapsedTime = 0L;
                    // Continuing writes the save over the freshly read actors.
                    if (state == STATE_LOADGAME) {
                        loadGame();
                    }
                    hintIndex = -1;
                    startTime = Screen.currentTime;
                    scrollLocked = false;
                    // Saving at once makes the start of the level a continue point.
                    saveGame();

                    cameraMode    = CAM_FIXED;
                    // The camera snaps to its target here, without the 16-pixel easing that render
                    // applies.
                    scrollX       = targetScrollX();
                    scrollY       = targetScrollY(hero.posY);
                    screenX       = scrollX + 128;
                    screenY       = scrollY + 144;
                    rescuedAtStart = Actor.rescued;
                    state         = STATE_PLAYING;

                    loadStep      = 1024;
                    progress      = 120;
                    if (sfxOn) {
                        Screen.stopSound(0);
                        Screen.playSound(6);
                    }

                    break;
            }

        }
        // Runs garbage collection and yields after each step, so memory freed by the step can be
        // reclaimed before the next one allocates.
        System.gc();
        Thread.sleep(20L);
        Thread.yield();
    }

    /**
     * Reads the record in the order saveGame writes it: level, lives, NPCs, enemies, switches,
     * barriers, items, hero, elapsed time. The actor arrays must already hold the level's actors
     * in the same counts.
     */
    static void loadGame() throws Exception {
        DataInputStream is = Game.openRecord("fxcbsv");
        is.readShort();

        // Each continue costs a life. A save with lives 2 resumes with 1 (the HUD shows 2), and a
        // save with 0 makes canContinue false.
        lives = (byte) (is.readByte() - 1);
        for (int i = npcCount; --i >= 0; ) {
            npcs[i].load(is);
        }
        for (int i = enemyCount; --i >= 0; ) {
            enemies[i].load(is);
        }
        for (int i = switchCount; --i >= 0; ) {
            switches[i].load(is);
        }
        for (int i = barrierCount; --i >= 0; ) {
            barriers[i].load(is);
        }
        // Items are rebuilt with Actor.read rather than loaded in place, because the saved count
        // can differ from the level's. The array is reused when it is large enough.
        Game.releaseArray(items, 2);
        itemCount = is.readShort();
        if (itemCount > items.length) {
            items = new Actor[itemCount];
        }
        for (int i = itemCount; --i >= 0; ) {
            items[i] = Actor.read(is);
        }

        hero.load(is);
        elapsedTime = is.readLong();

        startTime  = Screen.currentTime;
        scrollY    = targetScrollY(hero.posY);
        is.close();
    }

    /**
     * Writes the record that loadGame reads and that loadOptions and restartLevel peek at. The
     * level comes first, then the lives byte, then the actors.
     */
    static void saveGame() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);
        dos.writeShort(currentLevel);

        dos.writeByte(lives);
        // Each loop runs from the last index down, matching loadGame, so records line up with the
        // same actors.
        for (int i = npcCount; --i >= 0; ) {
            npcs[i].save(dos);
        }
        for (int i = enemyCount; --i >= 0; ) {
            enemies[i].save(dos);
        }
        for (int i = switchCount; --i >= 0; ) {
            switches[i].save(dos);
        }
        for (int i = barrierCount; --i >= 0; ) {
            barriers[i].save(dos);
        }
        dos.writeShort(itemCount);
        for (int i = itemCount; --i >= 0; ) {
            items[i].save(dos);
        }
        hero.save(dos);
        // Stores total play time including the running segment. loadGame then restarts the segment
        // from the current time.
        dos.writeLong(elapsedTime + Screen.currentTime - startTime);
        Game.saveRecord("fxcbsv", buf);
    }

    static void drawStatus(Graphics graphics) {
        screenAnims[1].draw(graphics);
        // Ones digits sit at x 23, 76 and 119, and drawNumber draws further digits to their left.
        drawNumber(graphics, lives + 1, 23);

        drawNumber(graphics, Actor.points, 76);
        drawNumber(graphics, Actor.energy, 119);
        if (bgColor != 16777215) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, 128, 144);
        }
        // background layer scrolls in parallax with the main layer
        int ox = layerMain.width - 128 == 0 ? 0 : scrollX * (layerParallax.width - 128) / (layerMain.width - 128);
        int oy = layerMain.height - 144 == 0 ? 0 : scrollY * (layerParallax.height - 144) / (layerMain.height - 144);
        graphics.translate(-ox, -oy);
        // The clip keeps world drawing in the top 144 rows, leaving the status bar strip below it
        // as drawn.
        graphics.clipRect(ox, oy, 128, 144);
        layerParallax.draw(graphics);
        graphics.translate(ox, oy);
        graphics.translate(-scrollX, -scrollY);
        graphics.clipRect(scrollX, scrollY, 128, 144);
        layerBack.draw(graphics);

        // Enemies draw before the main layer, so it covers them. The hero and switches come after
        // all other actors.
        int i = enemyCount;
        while (--i >= 0) {
            Actor enemy = enemies[i];
            if (enemy.visible) {
                enemy.anim.draw(graphics);
            }
        }

        layerMain.draw(graphics);

        i = npcCount;
        while (--i >= 0) {
            Actor npc = npcs[i];
            if (npc.visible) {
                npc.draw(graphics);
            }
        }

        i = barrierCount;
        while (--i >= 0) {
            Actor barrier = barriers[i];
            if (barrier.visible) {
                barrier.anim.draw(graphics);
            }
        }

        i = itemCount;
        while (--i >= 0) {
            Actor pickup = items[i];
            if (pickup.visible) {
                pickup.anim.draw(graphics);
            }
        }

        // Shots and particles draw without a visibility test.
        i = shotCount;
        while (--i >= 0) {
            shots[i].anim.draw(graphics);
        }

        i = particleCount;
        while (--i >= 0) {
            particles[i].anim.draw(graphics);
        }

        hero.anim.draw(graphics);

        i = switchCount;
        while (--i >= 0) {
            Actor switchActor = switches[i];
            if (switchActor.visible) {
                switchActor.anim.draw(graphics);
            }
        }

        if (layerOver != null) {
            layerOver.draw(graphics);
        }
        graphics.translate(scrollX, scrollY);
    }

    /**
     * Reads bestLevel, the three settings and the score table in saveConfig's order. Any failure,
     * including a missing record, resets all of them to defaults, with names taken from config[2]
     * to config[5].
     */
    static void loadConfig(String[] config) {
        try {
            DataInputStream is = Game.openRecord("fxcbcfg");
            bestLevel = is.readShort();
            sfxOn = is.readBoolean();
            hintsOn = is.readBoolean();
            vibrationOn = is.readBoolean();
            // Entries are stored from index 3 down to 0, as saveConfig writes them.
            for (int i = 4; --i >= 0; ) {
                scoreNames[i] = is.readUTF();
                scoreValues[i] = is.readInt();
            }
        } catch (Exception e) {
            bestLevel = 0;
            sfxOn = true;
            hintsOn = true;
            vibrationOn = true;
            scoreNames[0] = config[2];
            scoreNames[1] = config[3];
            scoreNames[2] = config[4];
            scoreNames[3] = config[5];
            scoreValues[0] = 80;
            scoreValues[1] = 68;
            scoreValues[2] = 55;
            scoreValues[3] = 32;
        }
    }

    static boolean vibrationOn;

    /**
     * Stores bestLevel, the settings and the scores. loadConfig reads them back in the same order.
     */
    static void saveConfig() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buf);
        dos.writeShort(bestLevel);
        dos.writeBoolean(sfxOn);
        dos.writeBoolean(hintsOn);
        dos.writeBoolean(vibrationOn);
        for (int i = 4; --i >= 0; ) {
            dos.writeUTF(scoreNames[i]);
            dos.writeInt(scoreValues[i]);
        }
        Game.saveRecord("fxcbcfg", buf);
    }

    /**
     * Draws one frame for the current state. Menu, loading and result states draw and return.
     * Play, STATE_LEAVING and the camera sequence fall through to the shared update and then
     * drawStatus. Any Throwable ends the frame silently.
     */
    void render(Graphics graphics) {
        try {
            graphics.setClip(0, 0, 128, 160);
            switch (state) {
                case STATE_SPLASH:
                    // The first frame only stamps the timer.
                    if (stateTimer == 0L) {
                        stateTimer = Screen.currentTime;
                        return;
                    }
                    if (Screen.currentTime - stateTimer > 1500L) {
                        try {
                            // After 1500 ms the next /sp<n>.bin is shown. When the read fails, for
                            // example because no further splash exists, loading starts with
                            // startLoading(true).
                            DataInputStream is = new DataInputStream("L".getClass().getResourceAsStream("/sp" + nextSplash + ".bin"));
                            Sprite splash = Screen.loadSprite((short) 0, is);
                            is.close();
                            screenAnims[0] = new AnimPlayer(splash, splash.width, splash.height);
                            screenAnims[0].setPosition((128 - splash.width) >> 1, (160 - splash.height) >> 1);
                            lastSplash = nextSplash;
                            nextSplash++;

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            drawProgressBar(graphics);
                            stateTimer = System.currentTimeMillis();
                            return;
                        } catch (Exception exception) {
                            state = STATE_LOAD;
                            Game.startLoading(true);
                            return;
                        }
                    }
                    return;

                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    screenAnims[0].draw(graphics);
                    if (menuOpen) {
                        // Draws the same open sub-menu that keyPressed routes keys to.
                        for (int i = 6; --i >= 0; ) {
                            if ((selection & 1 << i) == 0) {
                                continue;
                            }
                            menus[i].draw(graphics);
                            break;
                        }
                    }
                    if ((selection & 64) != 0) {
                        screenAnims[1].draw(graphics);
                    }
                    return;

                case STATE_PLAYING:
                // STATE_LEAVING runs one more frame of play before the switch below.
                case STATE_LEAVING:
                    break;

                case STATE_MENU:
                case STATE_LOSE:
                case STATE_SUMMARY:
                case STATE_FINAL:
                    drawStatus(graphics);
                    menus[0].draw(graphics);
                    return;

                case STATE_LOADGAME:
                case STATE_LOAD:
                    runLoadStep(graphics);
                    drawProgressBar(graphics);
                    return;

                case STATE_LEADERBOARD:
                    menus[1].draw(graphics);
                    return;

                case STATE_ANIM:
                    // camera sequence: odd steps wait one second before advancing
                    if (Screen.currentTime - stateTimer > 1000L && (stepIndex & 1) == 1) {
                        stepIndex++;
                    }

                    // cameraTarget must be set before entering this state. Step 2 hands the camera
                    // to the enemy at cameraTarget.targetIndex, step 4 toggles its state between 0
                    // and 4, and step 6 returns to play.
                    switch (stepIndex) {
                        case 0:
                            cameraTarget.startSequence();

                            stepIndex++;
                            stateTimer = Screen.currentTime;
                            break;
                        case 2:
                            cameraTarget = enemies[cameraTarget.targetIndex];

                            cameraMode = CAM_FOLLOW;

                            stepIndex++;
                            stateTimer = Screen.currentTime;
                            break;
                        case 4:
                            cameraTarget.changeState(cameraTarget.state == 0 ? 4 : 0);

                            stepIndex++;
                            stateTimer = Screen.currentTime;
                            break;
                        case 5:
                            // While the target's animTimer >> 5 is 9 and its state is nonzero,
                            // each frame backdates the timer to 333 ms ago. Step 5 therefore
                            // cannot pass its one-second wait until that stops, and then needs
                            // about 667 ms more.
                            if (cameraTarget.animTimer >> 5 == 9 && cameraTarget.state != 0) {
                                stateTimer = Screen.currentTime - 333L;
                            }
                            break;
                        case 6:
                            state = STATE_PLAYING;

                            cameraTarget = null;

                            cameraMode = CAM_FIXED;

                            scrollX = targetScrollX();
                            break;
                    }
                    break;

                default:
                    return;
            }

            // Shared update. Enemies and the hero move first, so the camera follows their new
            // positions.
            int i = enemyCount;
            while (--i >= 0) {
                enemies[i].updateEnemy();
            }

            hero.updateHero();
            switch (cameraMode) {
                case CAM_FOLLOW:
                    int x = cameraTarget.posX;
                    // Centres the target and clamps to the layer. For example, width 1000 and posX
                    // 950 give 886, which is clamped to 872. posX 40 gives 0.
                    scrollX = (x -= 64) > 0 ? x : 0;
                    scrollX = (scrollX + 128 > layerMain.width ? layerMain.width - 128 : scrollX);
                    scrollY = targetScrollY(cameraTarget.posY);
                    break;

                case CAM_FIXED:
                    int xb = scrollX;
                    scrollX = targetScrollX();
                    // Eases by at most 16 pixels per frame. For example, old 100 and target 140
                    // give 116.
                    if (Math.abs(scrollX - xb) > 16) {
                        scrollX = xb + (xb < scrollX ? 16 : -16);
                    }
                    if (!scrollLocked) {
                        int yb = scrollY;
                        scrollY = targetScrollY(hero.posY);
                        if (Math.abs(scrollY - yb) > 16) {
                            scrollY = yb + (yb < scrollY ? 16 : -16);
                        }
                    }
                    break;
            }
            screenX = 128 + scrollX;
            screenY = 144 + scrollY;
            // The hero's collision box is 16x24 at offset 6, 6, the same box tested against
            // hitboxes below.
            hero.anim.setBox(6, 6, 16, 24);

            for (i = npcCount; --i >= 0; ) {
                npcs[i].updateNpc();
            }
            for (i = shotCount; --i >= 0; ) {
                shots[i].updateShot();
            }
            for (i = itemCount; --i >= 0; ) {
                items[i].updateItem();
            }
            for (i = switchCount; --i >= 0; ) {
                switches[i].updateSwitch();
            }
            for (i = barrierCount; --i >= 0; ) {
                barriers[i].updateBarrier();
            }
            for (i = particleCount; --i >= 0; ) {
                particles[i].updateParticle();
            }

            int phx = hero.posX + 6;
            int phy = hero.posY + 6;
            int phx2 = phx + 16;
            int phy2 = phy + 24;
            // the last box is the level exit, the others are save/hint points
            for (i = 0; i < hitboxes.length; ) {
                if (Game.intersects(phx, phy, phx2, phy2, hitboxes[i++], hitboxes[i++],
                                hitboxes[i++], hitboxes[i++])) {
                    if (i == hitboxes.length) {
                        elapsedTime += Screen.currentTime - startTime;
                        showResult(true);
                        state = STATE_SUMMARY;
                        if (sfxOn) {
                            Screen.stopSound(0);
                            Screen.playSound(7);
                        }
                    } else {
                        // After a match, i points past the box, so i >> 2 is its 1-based number.
                        // The first box gives 1, which differs from the -1 set at load, so the
                        // first touch always saves.
                        int hintGroup = i >> 2;
                        // Saves when entering a different box, or the same box after 60 s.
                        if (hintIndex != hintGroup ||
                                 Screen.currentTime - lastHintTime > 60000L) {
                            hintIndex    = hintGroup;
                            lastHintTime = Screen.currentTime;
                            saveGame();
                        }
                    }
                    break;
                }
            }

            drawStatus(graphics);
            if (state == STATE_LEAVING) {
                // selection holds the next state here: STATE_LOAD or STATE_LOADGAME.
                state = selection;
                return;
            }
            // Three seconds after the hero reaches state 3, play resumes from the save if it still
            // allows a continue. Otherwise the lose menu opens.
            if (hero.state == 3 && Screen.currentTime - stateTimer > 3000L) {
                loadOptions();
                if (canContinue) {
                    restartLevel();
                    return;
                }
                state = STATE_LOSE;
                setupMenu();
            }
        } catch (Throwable throwable) {}
    }

    /**
     * Draws value right to left, with the ones digit at x and 8 pixels per digit. 0 draws a single
     * digit.
     */
    static void drawNumber(Graphics graphics, int value, int x) {
        AnimPlayer anim = screenAnims[0];
        do {
            // For example, 305 at x 76 draws 5 at 76, 0 at 68 and 3 at 60.
            anim.frame = value % 10;
            anim.setPosition(x, 149);
            anim.draw(graphics);
            x -= 8;
        } while ((value /= 10) > 0);
    }

    /**
     * Resumes from the save record. Graphics reload only if the saved level differs, and selection
     * STATE_LOADGAME leads there so load step 111 restores the save.
     */
    static void restartLevel() throws Exception {
        state = STATE_LEAVING;
        selection = STATE_LOADGAME;
        // The level number is the first short of the save record.
        short level = Game.openRecord("fxcbsv").readShort();
        needReload  = level != currentLevel;
        currentLevel = level;
        Game.startLoading(false);
    }

}
