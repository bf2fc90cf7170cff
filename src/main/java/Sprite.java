import javax.microedition.lcdui.Image;

/**
 * One image: a picture, a tile set, or frames laid out across for an AnimPlayer.
 */
class Sprite {
    Image image;
    int width;
    int height;

    Sprite(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    void dispose() {
        image = null;
    }
}
