package engine.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A set of entities indexed 0 to getCount() - 1. An entity stands at its anchor, the bottom
 * centre of its sprite, in map pixels. Its box (where it stands), its hit rectangle (where it
 * strikes) and its move each step come from the current frame of its animation. A halted entity
 * shows the mirrored side of its animation, so its boxes and moves are mirrored too.
 */
public class Entity {
    private static final byte[] NO_FRAME = new byte[SpriteLoader.HIT_HEIGHT + 1];

    /**
     * When false, animate leaves every entity of the set on its first frame.
     */
    private final boolean animated;
    private int count;
    /**
     * Steps each frame is shown for.
     */
    byte delay;
    private int[] x;
    private int[] y;
    private byte[] sprite;
    private short[] kind;
    private short[] group;
    private int[] id;
    private int[] level;
    private int[] link;
    private short[] speed;
    private String[] name;
    private int[] animation;
    private int[] frame;
    private int[] stage;
    private byte[] direction;
    private boolean[] halted;
    private boolean[] dead;

    public Entity(boolean animated) {
        this.animated = animated;
        setup(0, (byte) 1);
    }

    /**
     * Makes room for count entities, all out of play until spawned.
     */
    public void setup(int count, byte delay) {
        this.count = count;
        this.delay = delay;
        x = new int[count];
        y = new int[count];
        sprite = new byte[count];
        kind = new short[count];
        group = new short[count];
        id = new int[count];
        level = new int[count];
        link = new int[count];
        speed = new short[count];
        name = new String[count];
        animation = new int[count];
        frame = new int[count];
        stage = new int[count];
        direction = new byte[count];
        halted = new boolean[count];
        dead = new boolean[count];
        for (int i = 0; i < count; i++) {
            dead[i] = true;
        }
    }

    /**
     * speed scales the frame moves in percent. A non-empty name is drawn over the sprite.
     */
    public void spawnEntity(int i, int x, int y, int sprite, int kind, int group, boolean dead, String name, int id, int level, int link, short speed) {
        this.x[i] = x;
        this.y[i] = y;
        this.sprite[i] = (byte) sprite;
        this.kind[i] = (short) kind;
        this.group[i] = (short) group;
        this.dead[i] = dead;
        this.name[i] = name;
        this.id[i] = id;
        this.level[i] = level;
        this.link[i] = link;
        this.speed[i] = speed;
        animation[i] = 0;
        frame[i] = 0;
        stage[i] = 0;
        direction[i] = 1;
        halted[i] = false;
    }

    public int getCount() {
        return count;
    }

    public int getX(int i) {
        return x[i];
    }

    public int getY(int i) {
        return y[i];
    }

    public void setX(int i, int value) {
        x[i] = value;
    }

    public void setY(int i, int value) {
        y[i] = value;
    }

    public void setTarget(int i, int x, int y) {
        this.x[i] = x;
        this.y[i] = y;
    }

    public void move(int i, byte dx, byte dy) {
        x[i] += dx;
        y[i] += dy;
    }

    private byte[] currentFrame(int i) {
        byte[] f = SpriteLoader.frame(sprite[i], animation[i], frame[i]);
        return f == null ? NO_FRAME : f;
    }

    public int getDeltaX(int i) {
        int dx = currentFrame(i)[SpriteLoader.MOVE_X] * speed[i] / 100;
        return halted[i] ? -dx : dx;
    }

    public int getDeltaY(int i) {
        return currentFrame(i)[SpriteLoader.MOVE_Y] * speed[i] / 100;
    }

    private short mirrorX(int i, int left, int width) {
        return (short) (halted[i] ? -left - width : left);
    }

    public short getBoxX(int i) {
        byte[] f = currentFrame(i);
        return mirrorX(i, f[SpriteLoader.BOX_X], f[SpriteLoader.BOX_WIDTH]);
    }

    public short getBoxY(int i) {
        return currentFrame(i)[SpriteLoader.BOX_Y];
    }

    public short getBoxWidth(int i) {
        return currentFrame(i)[SpriteLoader.BOX_WIDTH];
    }

    public short getBoxHeight(int i) {
        return currentFrame(i)[SpriteLoader.BOX_HEIGHT];
    }

    public short getHitX(int i) {
        byte[] f = currentFrame(i);
        return mirrorX(i, f[SpriteLoader.HIT_X], f[SpriteLoader.HIT_WIDTH]);
    }

    public short getHitY(int i) {
        return currentFrame(i)[SpriteLoader.HIT_Y];
    }

    public short getHitWidth(int i) {
        return currentFrame(i)[SpriteLoader.HIT_WIDTH];
    }

    public short getHitHeight(int i) {
        return currentFrame(i)[SpriteLoader.HIT_HEIGHT];
    }

    public short getKind(int i) {
        return kind[i];
    }

    public int getGroup(int i) {
        return group[i];
    }

    public int getId(int i) {
        return id[i];
    }

    public int getLevel(int i) {
        return level[i];
    }

    public int getLink(int i) {
        return link[i];
    }

    /**
     * The way the entity last moved: 0 up, 1 down, 2 left, 3 right.
     */
    public byte getDirection(int i) {
        return direction[i];
    }

    /**
     * The frame of the animation being shown, from 0.
     */
    public int getStatus(int i) {
        return frame[i];
    }

    /**
     * Steps the current frame has been shown for, from 0 to delay - 1.
     */
    public int getStage(int i) {
        return stage[i];
    }

    public int getAnimation(int i) {
        return animation[i];
    }

    public void setAnimation(int i, int number, int startFrame) {
        animation[i] = number;
        frame[i] = startFrame;
        stage[i] = 0;
    }

    public boolean isHalted(int i) {
        return halted[i];
    }

    public void setHalted(int i, boolean value) {
        halted[i] = value;
    }

    /**
     * One step of the animation, after the move. The animation starts over after its last frame,
     * so frame 0 at stage 0 means it has just ended.
     */
    public void animate(int i) {
        int dx = getDeltaX(i);
        int dy = getDeltaY(i);
        if (dy != 0) {
            direction[i] = (byte) (dy < 0 ? 0 : 1);
        } else if (dx != 0) {
            direction[i] = (byte) (dx < 0 ? 2 : 3);
        }
        if (animated && ++stage[i] >= delay) {
            stage[i] = 0;
            if (++frame[i] >= SpriteLoader.frameCount(sprite[i], animation[i])) {
                frame[i] = 0;
            }
        }
    }

    /**
     * setActive(i, true) takes the entity out of play, as on a kill.
     */
    public void setActive(int i, boolean removed) {
        dead[i] = removed;
    }

    public boolean isDead(int i) {
        return dead[i];
    }

    /**
     * True while any part of the sprite lies in the camera's view.
     */
    public boolean isVisible(int i) {
        int sx = x[i] - Camera.getScrollX();
        int sy = y[i] - Camera.getScrollY();
        int half = SpriteLoader.cellWidth[sprite[i]] >> 1;
        return sx + half >= 0 && sx - half < Camera.viewWidth && sy >= 0 && sy - SpriteLoader.cellHeight[sprite[i]] < Camera.viewHeight;
    }

    public void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (!dead[i] && isVisible(i)) {
                drawSprite(g, i);
            }
        }
    }

    public void drawSprite(Graphics g, int i) {
        Image image = SpriteLoader.images[sprite[i]];
        if (image == null) {
            return;
        }
        int width = SpriteLoader.cellWidth[sprite[i]];
        int height = SpriteLoader.cellHeight[sprite[i]];
        int sx = x[i] - Camera.getScrollX();
        int sy = y[i] - Camera.getScrollY();
        g.drawRegion(image, currentFrame(i)[SpriteLoader.CELL] * width, 0, width, height, halted[i] ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
        if (name[i].length() > 0) {
            g.setColor(0xffffff);
            g.drawString(name[i], sx, sy - height, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
