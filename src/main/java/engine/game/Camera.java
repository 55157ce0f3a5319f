package engine.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engine.system.io.ResourceReader;

/**
 * The current map and the view on it. A map, /map/N.bin, holds its size in tiles and one byte a
 * tile (0 floor, 1 wall, 2 doorway); the sprites it uses (slot, name); its objects (set: 0 layers,
 * 1 units, 2 sprites; sprite slot, x, y, kind, group, id, level, link, name); and its slots,
 * the doorways (row, column, height, width, side; the map and slot they lead to).
 */
public class Camera {
    public static final int TILE_SIZE = 16;
    private static final int[] TILE_COLOURS = { 0x2e4a2a, 0x6e6a64, 0x8a5a2a };

    public static int viewWidth = 240;
    public static int viewHeight = 320;

    private static int columns;
    private static int rows;
    private static byte[] tiles = new byte[0];
    private static short[][] objects = new short[0][];
    private static String[] names = new String[0];
    private static short[][] slots = new short[0][];
    private static int scrollX;
    private static int scrollY;

    /**
     * Loads map number map and puts the view at (start, start). A map that cannot be read leaves
     * an empty map, all wall.
     */
    public static void setMode(short map, int start) {
        scrollX = start;
        scrollY = start;
        columns = 0;
        rows = 0;
        objects = new short[0][];
        slots = new short[0][];
        try {
            ResourceReader reader = new ResourceReader("/map/" + map + ".bin");
            columns = reader.readByte();
            rows = reader.readByte();
            tiles = new byte[columns * rows];
            for (int t = 0; t < tiles.length; t++) {
                tiles[t] = reader.readByte();
            }
            for (int s = reader.readByte(); s > 0; s--) {
                SpriteLoader.load(reader.readByte(), reader.readId(), 0);
            }
            objects = new short[reader.readByte()][9];
            names = new String[objects.length];
            for (int o = 0; o < objects.length; o++) {
                objects[o][0] = reader.readByte();
                objects[o][1] = reader.readByte();
                objects[o][2] = reader.readShort();
                objects[o][3] = reader.readShort();
                for (int k = 4; k < 8; k++) {
                    objects[o][k] = reader.readByte();
                }
                objects[o][8] = reader.readShort();
                names[o] = reader.readId();
            }
            slots = new short[reader.readByte()][7];
            for (int s = 0; s < slots.length; s++) {
                for (int k = 0; k < 7; k++) {
                    slots[s][k] = reader.readByte();
                }
            }
            reader.close();
        } catch (IOException ex) {
            columns = 0;
            rows = 0;
        }
    }

    /**
     * Spawns the map's objects into the three sets. A set keeps at least the room it had, so a
     * set made for a fixed number of entities keeps that number.
     */
    public static void follow(Entity layers, Entity units, Entity sprites) {
        Entity[] sets = { layers, units, sprites };
        int[] used = new int[sets.length];
        for (int o = 0; o < objects.length; o++) {
            used[objects[o][0]]++;
        }
        for (int s = 0; s < sets.length; s++) {
            sets[s].setup(Math.max(sets[s].getCount(), used[s]), sets[s].delay);
            used[s] = 0;
        }
        for (int o = 0; o < objects.length; o++) {
            short[] obj = objects[o];
            sets[obj[0]].spawnEntity(used[obj[0]]++, obj[2], obj[3], obj[1], obj[4], obj[5], false, names[o], obj[6], obj[7], obj[8], (short) 100);
        }
    }

    /**
     * The tile under map pixel (x, y); outside the map every tile is wall (1).
     */
    public static int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= columns * TILE_SIZE || y >= rows * TILE_SIZE) {
            return 1;
        }
        return tiles[y / TILE_SIZE * columns + x / TILE_SIZE];
    }

    /**
     * Row, column, height, width and side of a doorway of this map.
     */
    public static short[] getSlotInfo(byte slot) {
        short[] info = new short[5];
        System.arraycopy(slots[slot], 0, info, 0, 5);
        return info;
    }

    /**
     * For a map pixel inside a doorway: [0] the map it leads to and [1] the slot there. Elsewhere
     * [0] is -1.
     */
    public static short[] findCell(int x, int y) {
        int row = y / TILE_SIZE;
        int column = x / TILE_SIZE;
        for (int s = 0; s < slots.length; s++) {
            short[] slot = slots[s];
            if (y >= 0 && x >= 0 && row >= slot[0] && row < slot[0] + slot[2] && column >= slot[1] && column < slot[1] + slot[3]) {
                return new short[] { slot[5], slot[6] };
            }
        }
        return new short[] { -1, -1 };
    }

    public static int toPixelX(short column) {
        return column * TILE_SIZE;
    }

    public static int toPixelY(short row) {
        return row * TILE_SIZE;
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    private static int clamp(int value, int size, int view) {
        return Math.max(0, Math.min(value, size - view));
    }

    /**
     * Centres the view on x, stopping at the map's edges.
     */
    public static void focusX(int x) {
        scrollX = clamp(x - viewWidth / 2, columns * TILE_SIZE, viewWidth);
    }

    public static void focusY(int y) {
        scrollY = clamp(y - viewHeight / 2, rows * TILE_SIZE, viewHeight);
    }

    /**
     * Where map x falls on the screen; the view does not move.
     */
    public static int followX(int x) {
        return x - scrollX;
    }

    public static int followY(int y) {
        return y - scrollY;
    }

    public static void draw(Graphics g) {
        drawTiles(g, scrollX / TILE_SIZE, scrollY / TILE_SIZE, (scrollX + viewWidth) / TILE_SIZE, (scrollY + viewHeight) / TILE_SIZE);
    }

    /**
     * Draws the tiles of columns c0 to c1 and rows r0 to r1 that lie on the map, at the view.
     */
    public static void drawTiles(Graphics g, int c0, int r0, int c1, int r1) {
        for (int row = Math.max(r0, 0); row <= r1 && row < rows; row++) {
            for (int column = Math.max(c0, 0); column <= c1 && column < columns; column++) {
                g.setColor(TILE_COLOURS[tiles[row * columns + column]]);
                g.fillRect(column * TILE_SIZE - scrollX, row * TILE_SIZE - scrollY, TILE_SIZE, TILE_SIZE);
            }
        }
    }
}
