import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.game.Camera;
import engine.game.Entity;

/**
 * The game's canvas and loop. States: 2 the main menu (GameMenu), 3 play (GameMenu2, after a
 * loading bar), 4 GameMenu2's purchase screen. Each frame the loop runs the state's logic, then
 * paints it; keys go to the state's handler.
 */
public class Game extends Canvas implements Runnable {
    /**
     * The screens are laid out for 240×320.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static int screenWidth = SCREEN_WIDTH;
    public static int screenHeight = SCREEN_HEIGHT;
    public static final int TILE_SIZE = Camera.TILE_SIZE;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Random random = new Random();
    /**
     * [0] the game's name, [1] the more-games address (MIDlet-Info-URL), null when there is none.
     */
    public static String[] infoTexts;
    public static boolean running;
    /**
     * The state the loop switches to at its next frame.
     */
    public static int nextState;
    /**
     * Soft-key labels, by the indices drawFrame takes.
     */
    private static final String[] SOFT_KEYS = { "\u786e\u5b9a", "\u8fd4\u56de", "\u662f", "\u5426", "", "", "\u5207\u6362" };
    private static final int LOAD_STEPS = 10;
    private static final int FRAME_MILLIS = 60;

    static byte state = 2;
    /**
     * The loading step of state 3; past LOAD_STEPS once the map is loaded.
     */
    private static int progress = LOAD_STEPS + 1;
    private static boolean newGame;

    public PlayerScreen player;
    public Turret turret;
    public GameMenu2 playScreen;
    public TextBox menu;
    public Entity layers;
    public Entity sprites;
    public Background background;
    public ScoreUpload subMenu;
    public Billing flow;
    public boolean hasMoreGames;
    private GameMenu mainMenu;
    private final CMidlet midlet;

    public Game(CMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        infoTexts = new String[] { midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Info-URL") };
        hasMoreGames = infoTexts[1] != null;
        Camera.viewWidth = SCREEN_WIDTH;
        Camera.viewHeight = SCREEN_HEIGHT;
        menu = new TextBox();
        background = new Background();
        layers = new Entity(false);
        sprites = new Entity(true);
        player = new PlayerScreen(this);
        turret = new Turret(true, this);
        turret.setup(30, (byte) 3);
        playScreen = new GameMenu2(this);
        subMenu = new ScoreUpload();
        flow = new Billing();
        SoundManager.init(1, new String[] { "bg.mid" }, new String[] { SoundManager.MIDI_TYPE });
        SoundManager.queueMidi(0);
        state = 2;
        nextState = 2;
        mainMenu = new GameMenu();
        mainMenu.init(this, midlet, new Scene());
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * From the main menu: play starts with GameMenu2.startNewGame (a fresh game or the save, as
     * GameMenu2.newGameRequested says).
     */
    public static void setState(byte s) {
        newGame = true;
        setScreen(s);
    }

    /**
     * 2 opens a new main menu; 3 loads the map GameMenu2.mode names and returns to the play
     * screen.
     */
    public static void setScreen(byte s) {
        if (s == 3) {
            progress = 0;
            GameMenu2.screenId = GameMenu2.SCREEN_PLAY;
        }
        nextState = s;
    }

    static boolean isPlaying() {
        return state == 3 && progress > LOAD_STEPS;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(left, 1));
            } catch (InterruptedException ex) {
                running = false;
            }
        }
    }

    void update() {
        if (state != nextState) {
            if (nextState == 2 && mainMenu == null) {
                playScreen.releaseResources();
                mainMenu = new GameMenu();
                mainMenu.init(this, midlet, null);
            }
            state = (byte) nextState;
        }
        if (state == 3) {
            if (progress < LOAD_STEPS) {
                load(progress++);
            } else {
                progress = LOAD_STEPS + 1;
                playFrame();
            }
        }
        if (!SoundManager.soundEnabled && SoundManager.currentMidiIndex != -1) {
            SoundManager.stopAll();
            SoundManager.currentMidiIndex = -1;
            SoundManager.queueMidi(0);
        }
        SoundManager.playPending();
    }

    private void load(int step) {
        if (step == 0 && mainMenu != null) {
            mainMenu.release();
            mainMenu = null;
        } else if (step == 1 && newGame) {
            newGame = false;
            playScreen.startNewGame();
        } else if (step == LOAD_STEPS - 1) {
            playScreen.updateLogic();
        }
    }

    /**
     * One step of the world while the play screen shows: the hero walks and animates, then each
     * unit in play. An entity whose animation has just ended takes its next one.
     */
    private void playFrame() {
        if (GameMenu2.screenId != GameMenu2.SCREEN_PLAY || GameMenu2.transitioning) {
            return;
        }
        player.clearLinkTarget();
        player.moveBy(0);
        if (animationEnded(player, 0)) {
            player.handleStateKey(0);
        }
        for (int i = 0; i < turret.getCount(); i++) {
            if (!turret.isDead(i)) {
                turret.updateUnit(i);
                if (animationEnded(turret, i)) {
                    turret.refresh(i);
                }
            }
        }
        for (int i = 0; i < sprites.getCount(); i++) {
            sprites.animate(i);
        }
    }

    private static boolean animationEnded(Entity set, int i) {
        return set.getStatus(i) == 0 && set.getStage(i) == 0;
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
        case 2:
            mainMenu.paint(g);
            break;
        case 3:
            if (progress <= LOAD_STEPS) {
                playScreen.drawProgressBar(g, progress, LOAD_STEPS);
            } else {
                playScreen.paint(g);
            }
            break;
        case 4:
            playScreen.drawPhaseScreen(g);
            break;
        }
    }

    /**
     * Clears the screen under the play screen's layers.
     */
    public void draw(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Soft-key labels by index, left and right at the bottom; -1 draws none.
     */
    public static void drawFrame(Graphics g, byte left, byte right, int colour) {
        g.setColor(colour);
        if (left >= 0) {
            g.drawString(SOFT_KEYS[left], 2, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            g.drawString(SOFT_KEYS[right], SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Number keys, * and # and the soft keys pass as their codes; arrows and fire as game actions.
     */
    private int toKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = toKey(keyCode);
        switch (state) {
        case 2:
            mainMenu.handleKey(key);
            break;
        case 3:
            if (isPlaying()) {
                playScreen.handleKeyEvent(key);
            }
            break;
        case 4:
            playScreen.handleStateKey(key);
            break;
        }
    }

    protected void keyReleased(int keyCode) {
        if (isPlaying()) {
            playScreen.handleCommand(toKey(keyCode));
        }
    }
}
