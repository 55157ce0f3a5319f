package engine.game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import engine.system.io.ImageLoader;
import engine.system.io.ResourceReader;

/**
 * Sprite slots. A slot holds an image strip of equal cells and the sprite's animations, read from
 * /spr/NAME.bin: cell width and height, the animation count, then for each animation its frame
 * count and eleven bytes a frame (see the field indices below). Entities name a slot and an
 * animation; moves and boxes are given for a sprite facing right and are mirrored when halted.
 */
public class SpriteLoader {
    static final int SLOTS = 8;
    static final int CELL = 0;
    static final int MOVE_X = 1;
    static final int MOVE_Y = 2;
    static final int BOX_X = 3;
    static final int BOX_Y = 4;
    static final int BOX_WIDTH = 5;
    static final int BOX_HEIGHT = 6;
    static final int HIT_X = 7;
    static final int HIT_Y = 8;
    static final int HIT_WIDTH = 9;
    static final int HIT_HEIGHT = 10;
    private static final int FRAME_SIZE = 11;

    static Image[] images = new Image[SLOTS];
    static byte[][][][] animations = new byte[SLOTS][][][];
    static int[] cellWidth = new int[SLOTS];
    static int[] cellHeight = new int[SLOTS];

    /**
     * The strip image is /spr/NAME + variant + .dat. A sprite that cannot be read leaves the slot
     * empty: its entities draw nothing and have no boxes or moves.
     */
    public static void load(int slot, String name, int variant) {
        images[slot] = null;
        animations[slot] = null;
        try {
            ResourceReader reader = new ResourceReader("/spr/" + name + ".bin");
            cellWidth[slot] = reader.readByte();
            cellHeight[slot] = reader.readByte();
            byte[][][] sprite = new byte[reader.readByte()][][];
            for (int a = 0; a < sprite.length; a++) {
                sprite[a] = new byte[reader.readByte()][FRAME_SIZE];
                for (int f = 0; f < sprite[a].length; f++) {
                    for (int k = 0; k < FRAME_SIZE; k++) {
                        sprite[a][f][k] = reader.readByte();
                    }
                }
            }
            reader.close();
            images[slot] = ImageLoader.load("/spr/" + name + variant + ".dat");
            animations[slot] = sprite;
        } catch (IOException ex) {
            images[slot] = null;
        }
    }

    /**
     * Returns null when the slot, animation or frame does not exist.
     */
    static byte[] frame(int slot, int animation, int frame) {
        byte[][][] sprite = animations[slot];
        if (sprite == null || animation < 0 || animation >= sprite.length || frame >= sprite[animation].length) {
            return null;
        }
        return sprite[animation][frame];
    }

    static int frameCount(int slot, int animation) {
        byte[][][] sprite = animations[slot];
        return sprite == null || animation < 0 || animation >= sprite.length ? 0 : sprite[animation].length;
    }
}
