import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMidlet once in MicroEmulator's headless host (memory record stores, the JAD's
 * attributes), stops its loop, and gives each test a fresh Game, driven frame by frame as the
 * loop drives it: update, then paint into a 240×320 image.
 */
public abstract class GameTestCase {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static CMidlet midlet;
    Game game;
    Image screen;

    @Before
    public void startGame() throws Exception {
        if (midlet == null) {
            new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", "src/main/jad/game.jad", "CMidlet" })).start();
            while (midlet == null || midlet.game == null) {
                Thread.sleep(50);
                midlet = (CMidlet) MIDletBridge.getCurrentMIDlet();
            }
            Game.running = false;
            Thread.sleep(300);
        }
        for (int slot = 1; slot <= 2; slot++) {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(GameMenu2.SAVE_NAME + slot);
            } catch (Exception ex) {
                // not saved yet
            }
        }
        Game.random.setSeed(7);
        SoundManager.soundEnabled = false;
        GameMenu2.transitioning = false;
        GameMenu2.messageVisible = false;
        game = new Game(midlet);
        midlet.game = game;
        screen = Image.createImage(Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
            game.paint(screen.getGraphics());
        }
    }

    void press(int key) {
        game.keyPressed(key);
        frames(1);
    }

    void release(int key) {
        game.keyReleased(key);
        frames(1);
    }

    void tap(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        frames(1);
    }

    /**
     * The key code the device gives a game action (Canvas.UP, FIRE …).
     */
    int key(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Whether any pixel of the rectangle from (x0, y0) to (x1, y1), excluded, has the colour.
     */
    boolean drawn(int x0, int y0, int x1, int y1, int colour) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Whether text (near-white pixels, as its smoothed glyphs draw) shows in the rectangle.
     */
    boolean textIn(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = pixel(x, y);
                if ((c >> 16) > 0xd0 && (c >> 8 & 0xff) > 0xd0 && (c & 0xff) > 0xd0) {
                    return true;
                }
            }
        }
        return false;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    GameMenu mainMenu() throws Exception {
        return (GameMenu) field(game, "mainMenu");
    }

    byte menuState() throws Exception {
        return ((Byte) field(mainMenu(), "state")).byteValue();
    }

    /**
     * From the main menu with no save: a new game, through the loading bar and the story screen.
     */
    void playNewGame() {
        tap(Canvas.KEY_NUM5);
        frames(12);
        tap(SOFT_LEFT);
        frames(25);
    }

    int heroValue(int index) {
        return DataTableLoader.getStateValue(3, 0, index);
    }

    /**
     * Leaves only the given unit in play, held still (flag 2), 30 px right of the hero, who turns
     * to face it.
     */
    void faceHeldUnit(int unit, int x, int y) {
        keepOnlyUnit(unit);
        game.playScreen.setFlag((short) 2);
        game.turret.setTarget(unit, x + 30, y);
        game.player.setTarget(0, x, y);
        tap(Canvas.KEY_NUM6);
    }

    /**
     * Takes every unit but the given one out of play.
     */
    void keepOnlyUnit(int unit) {
        for (int i = 0; i < game.turret.getCount(); i++) {
            game.turret.setActive(i, i != unit);
        }
    }
}
