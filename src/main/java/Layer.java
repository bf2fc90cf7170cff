import javax.microedition.lcdui.Graphics;

/**
 * A tile map. Tile value 0 is empty; value t draws frame t - 1 of the tile set. The layer's
 * top-left corner is at originX, originY.
 */
class Layer {
    byte[] tiles;
    Sprite tileSet;
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    int originX;
    int originY;
    int width;
    int height;

    Layer(short columns, short rows, Sprite tileSet, short tileWidth, short tileHeight) {
        this.columns = columns;
        this.rows = rows;
        this.tileSet = tileSet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tiles = new byte[columns * rows];
        width = columns * tileWidth;
        height = rows * tileHeight;
    }

    /**
     * Draws only the tiles that fall inside the clip.
     */
    void draw(Graphics graphics) {
        int c0 = Math.max(0, (graphics.getClipX() - originX) / tileWidth);
        int r0 = Math.max(0, (graphics.getClipY() - originY) / tileHeight);
        int c1 = Math.min(columns, (graphics.getClipX() + graphics.getClipWidth() - originX) / tileWidth + 1);
        int r1 = Math.min(rows, (graphics.getClipY() + graphics.getClipHeight() - originY) / tileHeight + 1);
        int perRow = tileSet.width / tileWidth;
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int t = (tiles[r * columns + c] & 0xFF) - 1;
                if (t >= 0) {
                    graphics.drawRegion(tileSet.image, t % perRow * tileWidth, 0, tileWidth, tileHeight,
                            0, originX + c * tileWidth, originY + r * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * The tile set belongs to GameScreen.resources, which frees it.
     */
    void dispose() {
        tiles = null;
        tileSet = null;
    }
}
