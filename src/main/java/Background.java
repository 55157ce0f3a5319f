import javax.microedition.lcdui.Graphics;

import engine.game.Camera;

/**
 * Draws the current map's tiles around the centre of the view. setCenter centres the view on a
 * tile; the viewport's half sizes, times its scale, set how far the tiles reach either side.
 * pan shifts the drawing in pixels; zoom widens the reach by whole tiles.
 */
public class Background {
    public int panX;
    public int panY;
    public int zoomX;
    public int zoomY;
    private int tileSize = Camera.TILE_SIZE;
    private int viewX;
    private int viewY;
    private int halfWidth;
    private int halfHeight;
    private int scaleX = 1;
    private int scaleY = 1;

    public void setCenter(int column, int row, int tileSize) {
        this.tileSize = tileSize;
        Camera.focusX(column * tileSize + tileSize / 2);
        Camera.focusY(row * tileSize + tileSize / 2);
    }

    public void setViewport(int x, int y, int halfWidth, int halfHeight, int scaleX, int scaleY) {
        viewX = x;
        viewY = y;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void draw(Graphics g) {
        int column = (Camera.getScrollX() + halfWidth) / tileSize;
        int row = (Camera.getScrollY() + halfHeight) / tileSize;
        int reachX = halfWidth * scaleX / tileSize + 1 + zoomX;
        int reachY = halfHeight * scaleY / tileSize + 1 + zoomY;
        g.translate(viewX + panX, viewY + panY);
        Camera.drawTiles(g, column - reachX, row - reachY, column + reachX, row + reachY);
        g.translate(-viewX - panX, -viewY - panY);
    }
}
