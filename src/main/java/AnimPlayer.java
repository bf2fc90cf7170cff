import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of a Sprite whose frames are laid out across the image. The collision box is
 * relative to the position.
 */
class AnimPlayer {
    Sprite sprite;
    int frameWidth;
    int frameHeight;
    int frame;
    int x;
    int y;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;

    AnimPlayer(Sprite sprite, int frameWidth, int frameHeight) {
        this.sprite = sprite;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        setBox(0, 0, frameWidth, frameHeight);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setBox(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    void draw(Graphics graphics) {
        if (sprite.image == null) {
            return;
        }
        int columns = sprite.width / frameWidth;
        graphics.drawRegion(sprite.image, frame % columns * frameWidth, 0, frameWidth, frameHeight,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
