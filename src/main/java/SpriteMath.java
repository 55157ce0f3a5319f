/*
 * Integer helpers for overlap tests, ratios, random steps and image loading, plus the key code
 * constants that PlayerScreen's key handlers test. moveAndResolve is the tile collision step: it
 * probes the leading edge of a box against Camera tiles and moves the entity by whatever step is
 * left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

import engine.game.BaseSprite;
import engine.game.Camera;
import engine.game.Entity;
import engine.system.io.ImageLoader;

public class SpriteMath extends BaseSprite {
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_HASH = 35;
    public static final byte ALT_KEY_1 = 1;
    public static final byte ALT_KEY_6 = 6;
    public static final byte ALT_KEY_2 = 2;
    public static final byte ALT_KEY_5 = 5;
    public static final byte ALT_KEY_8 = 8;
    public static final byte ALT_KEY_3 = 3;
    public static final byte ALT_KEY_4 = 4;
    public static boolean enabled = true;
    public static final byte MINUS_SIX = -6;
    public static final byte MINUS_SEVEN = -7;
    public static final byte MINUS_SEVEN_ALT = -7;
    public static final byte MINUS_SIX_ALT = -6;

    public static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int dx = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
        int dy = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
        // A strict test on center distance: boxes at 0 and 10, both 10 wide, give a distance of
        // 10, which is not below 10, so touching edges do not intersect, unlike in inBounds. The
        // shift applies after the addition.
        if (dx < abs(w1 + w2 >> 1) && dy < abs(h1 + h2 >> 1)) {
            return true;
        }
        return false;
    }

    public static int scaleByRatio(int value, int total, int scale) {
        if (total == 0 || value == 0) {
            return 0;
        }
        // Fixed point with three decimals: value 3, total 4 and scale 200 give 3000 / 4 = 750,
        // then 150000 / 1000 = 150. The early return avoids dividing by zero.
        return value * 1000 / total * scale / 1000;
    }

    public static int approach(int current, int target) {
        if (current == target) {
            return current;
        }
        // The step is never negative and is taken toward target.
        return current + SpriteMath.abs(SpriteMath.randomBelow(Math.abs(target - current))) * (target > current ? 1 : -1);
    }

    public static int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        // Java's remainder keeps the sign of nextInt, so results range from -(bound - 1) to bound
        // - 1, which approach turns non-negative. A zero bound returns 0 instead of dividing by
        // zero.
        return Game.random.nextInt() % bound;
    }

    public static Image loadImage(String name) {
        try {
            // Names get a leading slash and a .dat suffix; a failed read returns null, which
            // callers must check.
            return ImageLoader.load("/" + name + ".dat");
        }
        catch (IOException ex) {
            return null;
        }
    }

    public static void moveAndResolve(Entity entity, int index, int x, int y, int newX, int newY, int dx, int dy, int mode) {
        int resultX = 0;
        int resultY = 0;
        // x, y is the box's top-left and newX, newY its bottom-right. Moving down probes both
        // bottom corners one step ahead: both on tile mode stops the move, one stops it and nudges
        // 2 pixels away from that corner, and none allows the full step. Example: dy 3 with only
        // the left corner blocked gives resultY 0 and resultX 2.
        if (dy > 0) {
            if (Camera.tileAt(x, newY + dy) == mode && Camera.tileAt(newX, newY + dy) == mode) {
                resultY = 0;
            } else if (Camera.tileAt(x, newY + dy) == mode) {
                resultY = 0;
                resultX = 2;
            } else if (Camera.tileAt(newX, newY + dy) == mode) {
                resultY = 0;
                resultX = -2;
            } else {
                resultY = dy;
            }
        } else if (dy < 0) {
            if (Camera.tileAt(x, y + dy) == mode && Camera.tileAt(newX, y + dy) == mode) {
                resultY = 0;
            } else if (Camera.tileAt(x, y + dy) == mode) {
                resultY = 0;
                resultX = 2;
            } else if (Camera.tileAt(newX, y + dy) == mode) {
                resultY = 0;
                resultX = -2;
            } else {
                resultY = dy;
            }
        }
        // The horizontal pass runs second: a nonzero dx overwrites resultX, and its corner nudge
        // overwrites resultY.
        if (dx > 0) {
            if (Camera.tileAt(newX + dx, y) == mode && Camera.tileAt(newX + dx, newY) == mode) {
                resultX = 0;
            } else if (Camera.tileAt(newX + dx, y) == mode) {
                resultX = 0;
                resultY = 2;
            } else if (Camera.tileAt(newX + dx, newY) == mode) {
                resultX = 0;
                resultY = -2;
            } else {
                resultX = dx;
            }
        } else if (dx < 0) {
            if (Camera.tileAt(x + dx, y) == mode && Camera.tileAt(x + dx, newY) == mode) {
                resultX = 0;
            } else if (Camera.tileAt(x + dx, y) == mode) {
                resultX = 0;
                resultY = 2;
            } else if (Camera.tileAt(x + dx, newY) == mode) {
                resultX = 0;
                resultY = -2;
            } else {
                resultX = dx;
            }
        }
        // Both results are cast to byte, so steps outside -128 to 127 wrap around.
        entity.move(index, (byte)resultX, (byte)resultY);
    }
}
