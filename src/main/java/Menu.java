import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu box drawn on the canvas. Its kind: 0 a list, 1 a list of checkboxes, 2 a text page, 3
 * a text entry typing into items[0]. OK and BACK go to context as Commands.
 */
class Menu {
    static final Command OK = new Command("OK", Command.OK, 1);
    static final Command BACK = new Command("Back", Command.BACK, 1);

    int kind;
    int count;
    String[] items;
    boolean[] checked;
    int selected;
    int firstVisible;
    /**
     * The title, drawn above the items when not empty.
     */
    String title;
    /**
     * 2 centres the items; any other value puts them at the left margin.
     */
    int alignment;
    /**
     * The box's centre line; the box is moved up or down to stay on the 160-pixel screen.
     */
    int posY;
    int width;
    int height;
    int iconX;
    int iconY;
    AnimPlayer icon;
    CommandListener context;
    String[] keyChars;

    Font font;
    int marginX;
    int lineSpacing;
    int marginY;
    int minWidth;
    int lastDigit = -1;
    long lastDigitTime;

    Menu(int kind, int capacity, String title, int posY, Font font, int marginX, int lineSpacing, int marginY, int minWidth) {
        this.kind = kind;
        items = new String[capacity];
        if (kind == 1) {
            checked = new boolean[capacity];
        }
        this.title = title;
        this.posY = posY;
        this.font = font;
        this.marginX = marginX;
        this.lineSpacing = lineSpacing;
        this.marginY = marginY;
        this.minWidth = minWidth;
    }

    /**
     * Makes room for n more items.
     */
    void reserve(int n) {
        if (count + n > items.length) {
            String[] grown = new String[count + n];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
    }

    void add(String item) {
        items[count++] = item;
    }

    int lineHeight() {
        return font.getHeight() + lineSpacing;
    }

    int titleHeight() {
        return title.length() > 0 ? lineHeight() : 0;
    }

    /**
     * Sizes the box to its title and items.
     */
    void pack() {
        int w = font.stringWidth(title);
        for (int i = 0; i < count; i++) {
            w = Math.max(w, font.stringWidth(items[i]) + (kind == 1 ? lineHeight() : 0));
        }
        width = Math.min(128, Math.max(minWidth, w + 2 * marginX));
        height = 2 * marginY + titleHeight() + Math.max(1, count) * lineHeight();
    }

    int visibleRows() {
        return Math.max(1, (height - 2 * marginY - titleHeight()) / lineHeight());
    }

    void draw(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setFont(font);
        int top = Math.max(0, Math.min(160 - height, posY - height / 2));
        int left = (128 - width) >> 1;
        graphics.setColor(0x203060);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(left, top, width - 1, height - 1);
        int y = top + marginY;
        if (title.length() > 0) {
            graphics.drawString(title, 64, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight();
        }
        int rows = visibleRows();
        for (int i = firstVisible; i < count && i < firstVisible + rows; i++, y += lineHeight()) {
            String text = kind == 3 ? items[i] + "_" : items[i];
            int x = left + marginX;
            if (kind < 2 && i == selected) {
                graphics.setColor(0x4060C0);
                graphics.fillRect(left + 1, y, width - 2, lineHeight());
            }
            graphics.setColor(0xFFFFFF);
            if (kind == 1) {
                int box = font.getHeight() - 4;
                graphics.drawRect(x, y + 2, box, box);
                if (checked[i]) {
                    graphics.fillRect(x + 2, y + 4, box - 3, box - 3);
                }
                x += lineHeight();
            }
            if (alignment == 2) {
                graphics.drawString(text, 64, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (icon != null) {
            icon.setPosition(iconX, iconY);
            icon.draw(graphics);
        }
    }

    /**
     * Takes a key from Screen.mapKey: 3 and 4 move, 1 and 7 send OK (a checkbox is toggled
     * first), 2 sends BACK or, in text entry, deletes the last letter; digits type in text entry.
     */
    void handleKey(int key) {
        int rows = visibleRows();
        switch (key) {
            case 3:
                if (kind == 2) {
                    firstVisible = Math.max(0, firstVisible - 1);
                } else if (selected > 0 && --selected < firstVisible) {
                    firstVisible = selected;
                }
                break;
            case 4:
                if (kind == 2) {
                    firstVisible = Math.max(0, Math.min(count - rows, firstVisible + 1));
                } else if (selected < count - 1 && ++selected >= firstVisible + rows) {
                    firstVisible = selected - rows + 1;
                }
                break;
            case 1:
            case 7:
                if (kind == 1) {
                    checked[selected] = !checked[selected];
                }
                context.commandAction(OK, null);
                break;
            case 2:
                if (kind == 3) {
                    if (items[0].length() > 0) {
                        items[0] = items[0].substring(0, items[0].length() - 1);
                    }
                    lastDigit = -1;
                } else {
                    context.commandAction(BACK, null);
                }
                break;
            default:
                if (kind == 3 && key >= 48 && key <= 57) {
                    type(key - 48);
                }
        }
    }

    /**
     * Multi-tap: the same digit again within a second replaces the last letter with the next one
     * of keyChars[digit]; otherwise the digit's first letter is added.
     */
    void type(int digit) {
        String chars = keyChars[digit];
        String text = items[0];
        if (digit == lastDigit && Screen.currentTime - lastDigitTime < 1000L && text.length() > 0) {
            int next = (chars.indexOf(text.charAt(text.length() - 1)) + 1) % chars.length();
            items[0] = text.substring(0, text.length() - 1) + chars.charAt(next);
        } else {
            items[0] = text + chars.charAt(0);
        }
        lastDigit = digit;
        lastDigitTime = Screen.currentTime;
    }
}
