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
