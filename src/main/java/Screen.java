import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen 128x160 canvas with the frame loop, key mapping, sprite loading and sound.
 */
abstract class Screen extends GameCanvas implements Runnable {
    /**
     * Set at the start of every frame; the game's clock.
     */
    static long currentTime;
    static boolean running;

    static Player player;
    static int playingSound;

    Screen(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        setFullScreenMode(true);
    }

    abstract void render(Graphics graphics);

    void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * About 25 frames a second: each frame sets currentTime, renders and shows the buffer.
     */
    public void run() {
        Graphics graphics = getGraphics();
        while (running) {
            currentTime = System.currentTimeMillis();
            render(graphics);
            flushGraphics();
            long wait = 40L - (System.currentTimeMillis() - currentTime);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * 1 left soft key, 2 right soft key, 3 up, 4 down, 5 left, 6 right, 7 fire; any other code
     * is returned unchanged.
     */
    static int mapKey(int keyCode) {
        switch (keyCode) {
            case -6: return 1;
            case -7: return 2;
            case -1: return 3;
            case -2: return 4;
            case -3: return 5;
            case -4: return 6;
            case -5: return 7;
        }
        return keyCode;
    }

    /**
     * Reads one image: an int length, then that many bytes of PNG.
     */
    static Sprite loadSprite(short id, DataInputStream is) throws Exception {
        byte[] png = new byte[is.readInt()];
        is.readFully(png);
        return new Sprite(Image.createImage(png, 0, png.length));
    }

    /**
     * Plays /s<id>.wav once. A phone or emulator without audio stays silent.
     */
    static void playSound(int id) {
        try {
            stopSound(0);
            player = Manager.createPlayer(Game.instance.getClass().getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
            playingSound = id;
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Stops sound id, or whatever plays when id is 0.
     */
    static void stopSound(int id) {
        if (player != null && (id == 0 || id == playingSound)) {
            player.close();
            player = null;
        }
    }

    /**
     * Forgets the keys held across a load, so the next level starts with the hero at rest.
     */
    static void reset() {
        Actor.leftHeld = Actor.rightHeld = Actor.downHeld = Actor.jumpHeld = Actor.fireHeld = false;
    }

    static void applyOptions() throws Exception {
        GameScreen.saveConfig();
        if (!GameScreen.sfxOn) {
            stopSound(0);
        }
    }
}
