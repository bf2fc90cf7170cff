import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level: the hero, people to rescue, barriers, enemies, switches,
 * items, shots, particles and effects. Positions are the top-left corner of the frame; the
 * anim's box is what touches and what the solid tiles of GameScreen.layerMain stop.
 *
 * An actor's record, in lev.pak and in the save: byte kind, short x, short y, byte state,
 * boolean visible, boolean facingLeft, short targetIndex, short value. The hero's record in
 * the save adds energy, points and rescued.
 */
class Actor {
    static final int HERO = 0, NPC = 1, BARRIER = 2, ENEMY = 3, SWITCH = 4, ITEM = 5, SHOT = 6, PARTICLE = 7, EFFECT = 8;
    static final int GRAVITY = 1, MAX_FALL = 8, JUMP = 11, WALK = 2;

    static boolean leftHeld;
    static boolean rightHeld;
    static boolean downHeld;
    static boolean jumpHeld;
    static boolean fireHeld;
    static short rescued;
    static int energy = 10;
    static int points;
    static Actor shotPrototype;
    static Actor particlePrototype;
    static Actor effectPrototype;

    /**
     * Per kind, the level's sprite sheet and its frame width and height.
     */
    static Sprite[] sheets = new Sprite[9];
    static short[] frameSizes = new short[18];

    int kind;
    /**
     * Hero: 0 standing, 1 walking, 2 in the air, 3 dead, 8 hurt. NPC: 0 waiting, 1 rescued.
     * Enemy: 0 patrolling, 4 switched off. Switch: 0 unused, 1 used. Item: 0 points, 1 energy.
     */
    int state;
    int posX;
    int posY;
    boolean facingLeft;
    boolean visible = true;
    AnimPlayer anim;
    /**
     * For a switch, the index of the enemy it toggles; -1 for none.
     */
    int targetIndex = -1;
    /**
     * The action in the bits above 5 and the frames spent in it in the low five bits.
     */
    int animTimer;
    /**
     * Points for an NPC, enemy or points item, energy for an energy item, hits left for a
     * barrier, speed for a shot, frames of life for a particle or effect.
     */
    int value;
    int vx;
    int vy;
    int timer;

    /**
     * The sheet table (a short count, then per kind a sprite id and the frame width and height),
     * then the shot, particle and effect prototypes.
     */
    static void readLevelData(DataInputStream is) throws IOException {
        for (int kind = 0, n = is.readShort(); kind < n; kind++) {
            sheets[kind] = GameScreen.findResource(is.readShort());
            frameSizes[kind * 2] = is.readShort();
            frameSizes[kind * 2 + 1] = is.readShort();
        }
        shotPrototype = read(is);
        particlePrototype = read(is);
        effectPrototype = read(is);
    }

    /**
     * Lets go of the level's sheets before GameScreen frees them.
     */
    static void unloadGraphics() {
        for (int kind = sheets.length; --kind >= 0; ) {
            sheets[kind] = null;
        }
    }

    static Actor read(DataInputStream is) throws IOException {
        Actor actor = new Actor();
        actor.readRecord(is);
        return actor;
    }

    void readRecord(DataInputStream is) throws IOException {
        kind = is.readByte();
        posX = is.readShort();
        posY = is.readShort();
        state = is.readByte();
        visible = is.readBoolean();
        facingLeft = is.readBoolean();
        targetIndex = is.readShort();
        value = is.readShort();
        anim = new AnimPlayer(sheets[kind], frameSizes[kind * 2], frameSizes[kind * 2 + 1]);
        if (kind == HERO) {
            anim.setBox(6, 6, 16, 24);
        }
        vy = 0;
        timer = 0;
        show();
    }

    void save(DataOutputStream dos) throws IOException {
        dos.writeByte(kind);
        dos.writeShort(posX);
        dos.writeShort(posY);
        dos.writeByte(state);
        dos.writeBoolean(visible);
        dos.writeBoolean(facingLeft);
        dos.writeShort(targetIndex);
        dos.writeShort(value);
        if (kind == HERO) {
            dos.writeByte(energy);
            dos.writeInt(points);
            dos.writeShort(rescued);
        }
    }

    void load(DataInputStream is) throws IOException {
        readRecord(is);
        if (kind == HERO) {
            energy = is.readByte();
            points = is.readInt();
            rescued = is.readShort();
        }
    }

    /**
     * A new actor of this prototype's kind and value at x, y.
     */
    Actor copy(int x, int y) {
        Actor actor = new Actor();
        actor.kind = kind;
        actor.value = value;
        actor.anim = new AnimPlayer(anim.sprite, anim.frameWidth, anim.frameHeight);
        actor.posX = x;
        actor.posY = y;
        actor.show();
        return actor;
    }

    void dispose() {
        anim = null;
    }

    void show() {
        anim.setPosition(posX, posY);
    }

    /**
     * Counts a frame of the current action; the low five bits wrap.
     */
    void tick() {
        animTimer = animTimer & ~31 | (animTimer + 1) & 31;
    }

    static boolean solid(int x, int y) {
        Layer layer = GameScreen.layerMain;
        x -= layer.originX;
        y -= layer.originY;
        if (x < 0 || x >= layer.width) {
            return true;
        }
        if (y < 0 || y >= layer.height) {
            return false;
        }
        return layer.tiles[y / layer.tileHeight * layer.columns + x / layer.tileWidth] != 0;
    }

    /**
     * Whether the box, with the actor at x, y, overlaps a solid tile; the box's edges are tested
     * at most 15 pixels apart, closer than a tile.
     */
    boolean hits(int x, int y) {
        int left = x + anim.boxX;
        int top = y + anim.boxY;
        int right = left + anim.boxWidth - 1;
        int bottom = top + anim.boxHeight - 1;
        for (int py = top; ; py = Math.min(py + 15, bottom)) {
            for (int px = left; ; px = Math.min(px + 15, right)) {
                if (solid(px, py)) {
                    return true;
                }
                if (px == right) {
                    break;
                }
            }
            if (py == bottom) {
                return false;
            }
        }
    }

    /**
     * Moves one pixel at a time; returns false when a solid tile stops the move.
     */
    boolean move(int dx, int dy) {
        for (int step = Math.abs(dx + dy); --step >= 0; ) {
            int nx = posX + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
            int ny = posY + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
            if (hits(nx, ny)) {
                return false;
            }
            posX = nx;
            posY = ny;
        }
        return true;
    }

    boolean touches(Actor other) {
        int x = posX + anim.boxX;
        int y = posY + anim.boxY;
        int ox = other.posX + other.anim.boxX;
        int oy = other.posY + other.anim.boxY;
        return Game.intersects(x, y, x + anim.boxWidth, y + anim.boxHeight,
                ox, oy, ox + other.anim.boxWidth, oy + other.anim.boxHeight);
    }

    boolean touchedByHero() {
        return touches(GameScreen.hero) && GameScreen.hero.state != 3;
    }

    /**
     * The hero's actions: 10 walk left, 9 walk right, 5 jump, 4 fire, 8 stop.
     */
    void setAction(int action) {
        switch (action) {
            case 10:
            case 9:
                facingLeft = action == 10;
                if (state == 0) {
                    state = 1;
                }
                break;
            case 5:
                if (state < 2) {
                    vy = -JUMP;
                    state = 2;
                }
                break;
            case 4:
                Actor shot = shotPrototype.copy(facingLeft ? posX : posX + 22, posY + 14);
                shot.facingLeft = facingLeft;
                shot.vx = facingLeft ? -shot.value : shot.value;
                GameScreen.shots = GameScreen.appendActor(GameScreen.shots, GameScreen.shotCount++, shot);
                break;
            case 8:
                if (state == 1) {
                    state = 0;
                }
                break;
        }
    }

    void die() {
        state = 3;
        vy = 0;
        GameScreen.stateTimer = Screen.currentTime;
    }

    void updateHero() {
        tick();
        if (state != 3) {
            int dx = leftHeld ? -WALK : rightHeld ? WALK : 0;
            if (state == 8) {
                dx = vx;
                if (--timer <= 0) {
                    state = 2;
                }
            } else if (dx != 0) {
                facingLeft = dx < 0;
            }
            move(dx, 0);
            vy = Math.min(vy + GRAVITY, MAX_FALL);
            if (!move(0, vy)) {
                vy = 0;
            }
            boolean onGround = hits(posX, posY + 1);
            if (state == 2 && onGround && vy >= 0) {
                state = dx != 0 ? 1 : 0;
            } else if (state < 2 && !onGround) {
                state = 2;
            } else if (state == 1 && dx == 0) {
                state = 0;
            }
            if (posY > GameScreen.layerMain.height) {
                die();
            }
        }
        int look = facingLeft ? 4 : 0;
        anim.frame = state == 3 ? 9 : state == 8 ? 8 : state == 2 ? look + 3
                : state == 1 ? look + 1 + (animTimer >> 2 & 1) : look;
        show();
    }

    /**
     * Hurts the hero: energy down, knocked away from x for a moment in state 8 with no input,
     * and a vibration while that option is on. No damage while the # cheat has turned damageOn off.
     */
    void hurt(int x) {
        if (state == 3 || state == 8 || !GameScreen.damageOn) {
            return;
        }
        if (GameScreen.vibrationOn) {
            Display.getDisplay(Game.instance).vibrate(200);
        }
        if (--energy <= 0) {
            energy = 0;
            die();
            return;
        }
        state = 8;
        timer = 10;
        vx = x > posX ? -WALK : WALK;
        vy = -4;
    }

    /**
     * An enemy's switch: 4 turns it off, which plays action 9 (switching off) for 31 frames; 0
     * turns it on again.
     */
    void changeState(int newState) {
        state = newState;
        animTimer = newState == 4 ? 9 << 5 : 0;
    }

    /**
     * The switch's part of the camera sequence: it shows as used, and the hero stops, since no
     * key is taken until play goes on.
     */
    void startSequence() {
        anim.frame = 1;
        Screen.reset();
        if (GameScreen.hero.state == 1) {
            GameScreen.hero.state = 0;
        }
    }

    /**
     * An NPC, with the marker over it while it waits.
     */
    void draw(Graphics graphics) {
        anim.draw(graphics);
        if (state == 0) {
            AnimPlayer marker = GameScreen.screenAnims[2];
            marker.setPosition(posX + (anim.frameWidth - marker.frameWidth) / 2, posY - marker.frameHeight - 2);
            marker.draw(graphics);
        }
    }

    /**
     * Patrols, turning at walls and ledges, and hurts the hero on touch; switched off (state 4)
     * it stands still and is harmless.
     */
    void updateEnemy() {
        tick();
        if (state == 4) {
            if (animTimer == (9 << 5 | 31)) {
                animTimer = 0;
            }
            anim.frame = 4;
        } else if (visible) {
            int dx = facingLeft ? -1 : 1;
            int front = posX + anim.boxX + (facingLeft ? -1 : anim.boxWidth);
            if (hits(posX + dx, posY) || !solid(front, posY + anim.boxY + anim.boxHeight)) {
                facingLeft = !facingLeft;
            } else {
                posX += dx;
            }
            if (touches(GameScreen.hero)) {
                GameScreen.hero.hurt(posX);
            }
            anim.frame = (facingLeft ? 2 : 0) + (animTimer >> 3 & 1);
        }
        show();
    }

    void updateNpc() {
        if (state == 0 && touchedByHero()) {
            state = 1;
            rescued++;
            points += value;
        }
        anim.frame = state;
        show();
    }

    /**
     * Flies the way it was fired; gone off screen, at a wall, or on hitting an enemy (killed,
     * with an effect) or a barrier (worn down by one, with particles).
     */
    void updateShot() {
        posX += vx;
        show();
        boolean gone = posX + anim.frameWidth < GameScreen.scrollX || posX > GameScreen.screenX || hits(posX, posY);
        for (int i = GameScreen.enemyCount; !gone && --i >= 0; ) {
            Actor enemy = GameScreen.enemies[i];
            if (enemy.visible && touches(enemy)) {
                enemy.visible = false;
                points += enemy.value;
                spawn(effectPrototype, enemy.posX, enemy.posY, 0, 0);
                gone = true;
            }
        }
        for (int i = GameScreen.barrierCount; !gone && --i >= 0; ) {
            Actor barrier = GameScreen.barriers[i];
            if (barrier.visible && touches(barrier)) {
                barrier.visible = --barrier.value > 0;
                spawn(particlePrototype, posX, posY, -vx / 3, -5);
                spawn(particlePrototype, posX, posY, -vx / 2, -3);
                gone = true;
            }
        }
        if (gone) {
            GameScreen.shotCount = GameScreen.removeActor(GameScreen.shots, GameScreen.shotCount, this);
        }
    }

    static void spawn(Actor prototype, int x, int y, int vx, int vy) {
        Actor actor = prototype.copy(x, y);
        actor.vx = vx;
        actor.vy = vy;
        GameScreen.particles = GameScreen.appendActor(GameScreen.particles, GameScreen.particleCount++, actor);
    }

    /**
     * Picked up on touch: points, or energy up to 10.
     */
    void updateItem() {
        anim.frame = state;
        if (touchedByHero()) {
            if (state == 0) {
                points += value;
            } else {
                energy = Math.min(10, energy + value);
            }
            GameScreen.itemCount = GameScreen.removeActor(GameScreen.items, GameScreen.itemCount, this);
        }
    }

    /**
     * A switch: touching an unused one starts GameScreen's camera sequence on enemy targetIndex.
     */
    void updateSwitch() {
        if (state == 0 && touchedByHero()) {
            state = 1;
            if (targetIndex >= 0) {
                GameScreen.cameraTarget = this;
                GameScreen.stepIndex = 0;
                GameScreen.state = GameScreen.STATE_ANIM;
            }
        }
        anim.frame = state;
        show();
    }

    /**
     * While visible, pushes the hero back out to the side he came from.
     */
    void updateBarrier() {
        Actor hero = GameScreen.hero;
        if (visible && touches(hero)) {
            int left = posX + anim.boxX;
            hero.posX = hero.posX + hero.anim.boxX + hero.anim.boxWidth / 2 < left + anim.boxWidth / 2
                    ? left - hero.anim.boxX - hero.anim.boxWidth
                    : left + anim.boxWidth - hero.anim.boxX;
            hero.show();
        }
        anim.frame = 3 - value;
        show();
    }

    /**
     * A particle flies and falls; an effect stays; either is removed after value frames.
     */
    void updateParticle() {
        posX += vx;
        posY += vy;
        if (kind == PARTICLE) {
            vy += GRAVITY;
        }
        anim.frame = timer / 3;
        show();
        if (++timer >= value) {
            GameScreen.particleCount = GameScreen.removeActor(GameScreen.particles, GameScreen.particleCount, this);
        }
    }
}
