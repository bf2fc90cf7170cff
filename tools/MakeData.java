import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources. Run from the project root:
 * java tools/MakeData.java
 *
 * The art is placeholder: every image is one flat colour at the size the game needs.
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        writeMenus();
        writeGame();
        write("gr.pak", pak(new int[] { 801, 802, 803 },
                new byte[][] { image(18, 19, 0xFFE040), image(80, 7, 0xFFFFFF), image(128, 16, 0x404040) }));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(image(100, 24, 0xE04040));
        both.write(image(18, 19, 0x40C0FF));
        write("menu.pak", pak(new int[] { 0 }, new byte[][] { both.toByteArray() }));
        write("sp0.bin", image(128, 160, 0x102040));
        write("sp1.bin", image(128, 160, 0x204010));
        write("gr0.pak", pak(SPRITE_IDS, new byte[][] {
                image(48, 16, 0x806040), image(16, 16, 0x507090), image(16, 16, 0x40A040),
                image(280, 30, 0xFFFFFF), image(32, 24, 0xFFA0C0), image(48, 64, 0xA0A0A0),
                image(80, 20, 0xE03030), image(32, 16, 0xE0E000), image(24, 12, 0x30E0E0),
                image(6, 4, 0xFFFF80), image(4, 4, 0xC0C0C0), image(48, 16, 0xFF8000) }));
        byte[][] levels = new byte[12][];
        for (int n = 0; n < 12; n++) {
            levels[n] = level(n);
        }
        write("lev.pak", pak(new int[12], levels));
        write("s6.wav", silence());
        write("s7.wav", silence());
    }

    /**
     * gr0.pak ids, ascending: ground, background and decor tiles, then the sheets of hero, NPC,
     * barrier, enemy, switch, item, shot, particle and effect.
     */
    static final int[] SPRITE_IDS = { 1, 2, 3, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    /**
     * Per actor kind (Actor.HERO to Actor.EFFECT): sheet id, frame width, frame height.
     */
    static final int[] SHEETS = { 10, 28, 30, 11, 16, 24, 12, 16, 64, 13, 16, 20, 14, 16, 16, 15, 12, 12,
            16, 6, 4, 17, 4, 4, 18, 16, 16 };
    static final int COLUMNS = 64, ROWS = 12;

    /**
     * One level. All twelve share a layout of 64x12 tiles of 16 pixels: ground at rows 10 and
     * 11 with a two-tile pit, a platform, a low wall, a save box past the wall and the exit at
     * the right end. The level's number changes its enemy count, its background colour and
     * whether it has the fourth layer (even numbers do).
     */
    static byte[] level(int n) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(SPRITE_IDS.length);
        for (int id : SPRITE_IDS) {
            out.writeShort(id);
        }
        out.writeShort(9);
        for (int v : SHEETS) {
            out.writeShort(v);
        }
        actor(out, 6, 0, 0, 0, -1, 6);
        actor(out, 7, 0, 0, 0, -1, 10);
        actor(out, 8, 0, 0, 0, -1, 9);

        out.writeShort(n % 2 == 0 ? 4 : 3);
        byte[] hills = new byte[40 * 9];
        fill(hills, 40, 0, 5, 40, 9);
        layer(out, 40, 9, 2, hills);
        byte[] decor = new byte[COLUMNS * ROWS];
        fill(decor, COLUMNS, 4, 9, 6, 10);
        fill(decor, COLUMNS, 38, 9, 40, 10);
        layer(out, COLUMNS, ROWS, 3, decor);
        byte[] ground = new byte[COLUMNS * ROWS];
        fill(ground, COLUMNS, 0, 10, 16, 12);
        fill(ground, COLUMNS, 18, 10, COLUMNS, 12);
        fill(ground, COLUMNS, 8, 7, 13, 8);
        fill(ground, COLUMNS, 30, 8, 31, 10);
        layer(out, COLUMNS, ROWS, 1, ground);
        if (n % 2 == 0) {
            byte[] front = new byte[COLUMNS * ROWS];
            fill(front, COLUMNS, 56, 9, 58, 10);
            layer(out, COLUMNS, ROWS, 3, front);
        }

        actor(out, 0, 32, 130, 0, -1, 0);
        out.writeShort(2);
        actor(out, 1, 160, 88, 0, -1, 5);
        actor(out, 1, 800, 136, 0, -1, 5);
        out.writeShort(1);
        actor(out, 2, 672, 96, 0, -1, 3);
        int enemies = 1 + n % 3;
        out.writeShort(enemies);
        for (int i = 0; i < enemies; i++) {
            actor(out, 3, 352 + 32 * i, 140, 0, -1, 10);
        }
        out.writeShort(1);
        actor(out, 4, 528, 144, 0, 0, 0);
        out.writeShort(2);
        actor(out, 5, 96, 148, 0, -1, 5);
        actor(out, 5, 736, 148, 1, -1, 3);
        out.writeShort(2);
        box(out, 576, 96, 16, 64);
        box(out, 976, 96, 32, 64);
        out.writeInt(0x6080C0 + 0x080808 * n);
        return buf.toByteArray();
    }

    static void actor(DataOutputStream out, int kind, int x, int y, int state, int target, int value) throws IOException {
        out.writeByte(kind);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(state);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(target);
        out.writeShort(value);
    }

    /**
     * Columns, rows, tile set id, tile width and height, the tiles, then the origin.
     */
    static void layer(DataOutputStream out, int columns, int rows, int tileSet, byte[] tiles) throws IOException {
        out.writeShort(columns);
        out.writeShort(rows);
        out.writeShort(tileSet);
        out.writeShort(16);
        out.writeShort(16);
        out.write(tiles);
        out.writeShort(0);
        out.writeShort(0);
    }

    /**
     * Sets tile 1 in columns c0 to c1 - 1 of rows r0 to r1 - 1.
     */
    static void fill(byte[] tiles, int columns, int c0, int r0, int c1, int r1) {
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                tiles[r * columns + c] = 1;
            }
        }
    }

    static void box(DataOutputStream out, int x, int y, int w, int h) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
    }

    /**
     * A tenth of a second of silence: 8-bit mono PCM at 8000 Hz.
     */
    static byte[] silence() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        for (int i = 0; i < 800; i++) {
            out.write(128);
        }
        return buf.toByteArray();
    }

    /**
     * mn.bin: the config strings (2 to 5 are the default high-score names), the menu layout
     * (text inset x, inset y, minimum width, line spacing), the font, then the six main-menu pages.
     */
    static void writeMenus() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        strings(out, "Rescue Run", "1.0", "ANNA", "BEN", "CARL", "DORA");
        ints(out, 4, 3, 80, 2, 0, 0, 8);
        strings(out, "Continue", "New game", "Options", "Help", "High scores", "About", "Exit");
        ints(out, 0, 80);
        String[] levels = new String[13];
        for (int i = 0; i < 12; i++) {
            levels[i] = "Level " + (i + 1);
        }
        levels[12] = "First level only";
        strings(out, levels);
        ints(out, 0, 80);
        strings(out, "Vibration", "Sound");
        ints(out, 1, 80);
        strings(out, "Left, right: walk", "Up or 2: jump", "1, 3: jump left, right", "Fire or 5: shoot",
                "Down or 8: look down", "Left soft key: pause", "Rescue everyone,", "reach the exit.",
                "Save boxes keep", "your progress.");
        ints(out, 2, 80);
        strings(out);
        ints(out, 2, 80);
        strings(out, "Rescue Run 1.0", "A MIDP 2.0", "platformer.", "Placeholder art.");
        ints(out, 2, 80);
        write("mn.bin", buf.toByteArray());
    }

    /**
     * gm.bin: the menu layout and font, the pause and name-entry labels, then the level summary
     * and final-screen labels.
     */
    static void writeGame() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        ints(out, 4, 3, 80, 2, 0, 0, 8);
        strings(out, "Paused", "Your name", "End game", "Resume", "Restart level");
        strings(out, "Level complete", "Press a key", "Rescued ", "Time ", "Game over",
                "Well done!", "All 12 levels", "are complete.", "Press a key");
        write("gm.bin", buf.toByteArray());
    }

    static void strings(DataOutputStream out, String... strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    /**
     * One image as the game reads it: an int length, then the PNG.
     */
    static byte[] image(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(png.size());
        png.writeTo(buf);
        return buf.toByteArray();
    }

    /**
     * A short count, a short id and an int size per entry, then the entries.
     */
    static byte[] pak(int[] ids, byte[][] entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            out.writeInt(entries[i].length);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return buf.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }
}
