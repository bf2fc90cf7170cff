import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a level. Declared for the build; the level issues give it its behaviour.
 */
class Actor {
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

    int state;
    int posX;
    int posY;
    boolean facingLeft;
    boolean visible = true;
    AnimPlayer anim;
    int targetIndex = -1;
    int animTimer;

    static Actor read(DataInputStream is) throws Exception {
        throw new Exception("no levels yet");
    }

    static void readLevelData(DataInputStream is) throws Exception {
        throw new Exception("no levels yet");
    }

    static void unloadGraphics() {
    }

    void dispose() {
        anim = null;
    }

    void setAction(int action) {
    }

    void changeState(int newState) {
    }

    void startSequence() {
    }

    void draw(Graphics graphics) {
    }

    void save(DataOutputStream dos) throws Exception {
    }

    void load(DataInputStream is) throws Exception {
    }

    void updateHero() {
    }

    void updateEnemy() {
    }

    void updateNpc() {
    }

    void updateShot() {
    }

    void updateItem() {
    }

    void updateDoor() {
    }

    void updateBarrier() {
    }

    void updateParticle() {
    }
}
