/*
 * Runs the game's screens as a state machine: a static screenId selects what paint draws and where
 * handleKeyEvent or handleCommand sends a key, covering play, a five-row main menu, help, sound,
 * exit, story, game-over, ending and score-upload screens. Wiped screen changes go through
 * SCREEN_DIALOG, where drawTransitionFrame grows a cover of squares or columns and then hands
 * nextScreen to Game.setScreen; startTransition later shrinks a cover away over the play view.
 * startNewGame prepares the player and data tables, and updateLogic places the player for the
 * current mode and slot and resets turrets. updateOverlay runs while the play screen is painted
 * and picks the next mode from the cell under the player. A separate menuPhase drives paged text
 * and game.flow dialogs, and screenId, flags, transitioning and the message fields are static and
 * shared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.game.Camera;
import engine.game.SpriteLoader;

public class GameMenu2 {

    public static final String SAVE_NAME_PREFIX = "N73";
    public static final String SAVE_NAME = "zszc2";
    
    // ==================== UI 常量 ====================
    static final int MENU_COLORS[] = { 0xffffff, 0xff0000 };
    static final boolean DEBUG_A = false;
    static final boolean FLAG_A = false;
    static final boolean FLAG_B = false;
    static final boolean FLAG_C = false;
    static final boolean FLAG_D = true;
    static final boolean FLAG_E = false;
    public static final boolean FLAG_F = false;

    static final byte ROW_SIZE_A = 30;
    static final byte ROW_SIZE_B = 15;
    static final byte ROW_SIZE_C = 30;
    static final byte ROW_SIZE_D = 30;
    static final byte ROW_SIZE_E = 30;
    static final byte ROW_SIZE_F = 30;

    static final byte BASE_OFFSET_X = 0;
    static final byte BASE_OFFSET_Y = 0;

    static final byte TEXT_ROWS = 12;
    static final byte TEXT_COLS = 12;
    static final byte MAX_PAGES_A = 3;
    /**
     * Values of screenId. paint and handleKeyEvent switch on them, and nextScreen carries one of
     * them to Game.setScreen when a wipe-in ends.
     */
    static final byte SCREEN_PLAY = 0;
    static final byte SCREEN_MENU = 1;
    static final byte SCREEN_PAUSE = 2;
    static final byte SCREEN_DIALOG = 3;
    private static final byte SCREEN_SOUND = 4; 
    private static final byte SCREEN_EXIT = 5;   
    private static final byte SCREEN_STORY = 6;  
    private static final byte SCREEN_HELP = 7;      
    static final byte SCREEN_GAME_OVER = 8;     
    static final byte SCREEN_ENDING = 9;    

    /**
     * The score-upload sub-menu's screenId, so it must differ from every other SCREEN_
     * value.
     */
    static final byte SCREEN_UPLOAD = 28;

    static final String SAVE_KEY_A = "jmd";
    static final String SAVE_PATH = "/zszc2.dat";
    static final String EMPTY_SLOT_NAME = "000";
    static final String TITLE_TEXT = "战神之锤2";

    // ==================== 状态字段 ====================
    private int selectedSlot;
    /**
     * Passed to Camera.setMode in updateLogic and tested by updateOverlay through getSelectedItem.
     * setSelection overwrites it with the value of the cell the player enters.
     */
    public int mode;
    private int cursorPos;
    /**
     * When true, startNewGame reloads the player's stored state with mode 1. When false, it puts
     * the player at a fixed start and queues the story screen.
     */
    public boolean newGameRequested;
    /**
     * Picks the wipe: 0 is the square grid and 1 is the sliding columns. Any other value makes
     * drawTransition and drawTransitionFrame draw nothing, so no Game.setScreen call comes from
     * them.
     */
    private byte screenStyle;

    // 游戏常量
    static final short FLAG_MASK_NONE = 0;

    static short startFlag = 201;

    /**
     * Set by beginFade and cleared only when drawFadeOut or drawSlideOut finishes. While it is
     * true, play-screen keys are ignored and the status bar is hidden.
     */
    public static boolean transitioning = false;

    private final byte maxFrames = 5;

    static final short ENEMY_TILE = 104;   
    static final short SLOT_LIMIT = 3;      
    /**
     * Counts frames painted while the turret reports phase 1. drawGameScreen reads it with a
     * post-increment, so the timers are zeroed on every such frame from the 42nd onward.
     */
    static int idleFrames = 0;      
    static int tick = 0;         
    static final short BIT_ONE = 1;          
    static final short BIT_TWO = 2;          
    static final short BIT_FOUR = 4;          
    static final short BIT_EIGHT = 8;
    
    /**
     * Current screen. Static, so every instance and the static helpers see the same value.
     */
    static byte screenId = SCREEN_PLAY;
    private static int lastState = 0;             
    
    /**
     * Holds 100 when startNewGame has placed a fresh player. The next updateLogic consumes it and
     * switches to the story screen.
     */
    public byte pendingCommand;
    public boolean busy;
    /**
     * Bit set shared by all instances through setFlag, clearFlag and hasFlag. startNewGame zeroes
     * it.
     */
    static short flags;
    /**
     * Turret's phase and its step: phase 1 is the grace in which units do not strike.
     */
    static int phase;
    static int phaseStep;
    
    /**
     * Makes drawProgressBar release game.menu only on the first frame of a load. It is cleared
     * again when progress reaches its maximum.
     */
    boolean menuDrawn;
    
    private final int panelWidth = 170;
    private final int panelHeight = 200;
    /**
     * Shift binds looser than minus, so this is (SCREEN_WIDTH - 170) / 2. With a width of 240 it
     * is 35.
     */
    private final int panelX = Game.SCREEN_WIDTH - panelWidth >> 1;
    /**
     * Same centring as panelX. drawMainMenu positions its rows and highlight bar from this value.
     */
    private final int panelY = Game.SCREEN_HEIGHT - panelHeight >> 1;

    
    public static boolean messageVisible = false;
    public static boolean messageShown = false;
    public static int messageIndex = 0;
    /**
     * Counts message-bar frames. drawMessageBar hides the message once this reaches 20.
     */
    public static byte messageTimer = 0;
    public final byte fontGap = 20;
    private final byte fontLineHeight = 30;
    
    /**
     * Indexed by messageIndex. showMessage must be given 0 to 5, or drawMessageBar indexes past
     * the array.
     */
    public static String messages[] = { "升级", "请按5键", "", "等级已满", "保存成功", "怪物全清" };
    
    /**
     * Main-menu row from 0 to itemCount - 1. handleMenuKey's select branch maps it to a screen in
     * the same order drawMainMenu draws the rows.
     */
    int cursorIndex;
    int itemCount;
    /**
     * 0 shows paged text, 1 hands drawing to game.flow and 2 shows only the frame. menuSubPhase
     * chooses the text and the flow entry.
     */
    int menuPhase;                                 
    int menuSubPhase;                    
    public boolean overlayVisible;   
    
    Game game;                           

    // ==================== 构造 ====================
    public GameMenu2(Game game) {
        // Five matches the five rows drawn by drawMainMenu. Up/down wrapping in handleMenuKey
        // depends on this count.
        itemCount = 5;
        frameCount = 0;
        transitionStep = 0;
        transitionActive = false;
        transitionTick = 0;
        nextScreen = 0;
        newGameRequested = false;
        this.game = game;
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void startNewGame() {
        // Loads the hero sprite, spawns player entity 0 at (200, 399) and sizes data tables 3 and
        // 1 before refreshing the player's states. The later branches move or reload that entity.
        SpriteLoader.load(0, "hero", 0);
        game.player.spawnEntity(0, 200, 399, 0, 0, 0, false, "", 0, 0, 0, (short)100);
        DataTableLoader.init(5);
        DataTableLoader.setStateSize(3, 1);
        DataTableLoader.setStateSize(1, 30);
        DataTableLoader.refreshStates(game.player, 3);
        game.player.handleAction(PlayerScreen.ACTION_RESET, 0);
        // Clears any slot choice so updateLogic skips slot-based placement, and forces the play
        // screen at difficulty 0.
        selectedSlot = -1;
        mode = 0;
        flags = 0;
        screenId = SCREEN_PLAY;
        game.turret.setDifficulty((byte)0);
        // Saved-game path: mode 1 and the player's stored state. The else path gives a fixed start
        // at (164, 765) with no ammo.
        if(newGameRequested){
            selectedSlot = -1;
            mode = 1;
            game.player.readState();
            game.player.loadState();
        }
        else{
            game.player.setX(0, 164);
            game.player.setY(0, 765);
            // Deferred to updateLogic, which reloads the state in mode 0 and opens the story
            // screen instead of play.
            this.pendingCommand = 100;
            game.player.ammo = 0;
        }
    }

    /**
     * Drops the image references and resets the data tables. selectedSlot and mode return to their
     * no-slot, mode-0 values.
     */
    public void releaseResources() {
         images = null;
         imageSet = null;
        DataTableLoader.reset();
        selectedSlot = -1;
        mode = 0;
    }

    public void updateLogic() {
        // Consumes the fresh-start request from startNewGame. It runs before Camera.setMode so the
        // camera sees mode 0.
        if (pendingCommand == 100) {
            mode = 0;
            game.player.loadState();
            screenId = SCREEN_STORY;
            pendingCommand = 0;
        }
        Camera.setMode((short)mode, 0);
        Camera.follow(game.layers, game.turret, game.sprites);
        DataTableLoader.refreshStates(game.turret, 1);
        // slotInfo holds top row [0], left column [1], height [2], width [3] and side [4]. The
        // side chooses where, around that cell rectangle, the player is placed.
        if (selectedSlot != -1) {
            short slotInfo[] = Camera.getSlotInfo((byte)selectedSlot);
            if (slotInfo[4] == 2) {
                // Side 2 puts the player one column left of the rectangle and one row below it.
                // Side 3 is the mirror on the right, and sides 0 and 1 centre horizontally two
                // rows above or below the bottom edge. For {10,4,3,6,0} the target is toPixelX(7),
                // toPixelY(11) - 1.
                game.player.setTarget(0, Camera.toPixelX((short)(slotInfo[1] - 1)), Camera.toPixelY((short)(slotInfo[0] + slotInfo[2] + 1)) - 1);
            } else if (slotInfo[4] == 3) {
                game.player.setTarget(0, Camera.toPixelX((short)(slotInfo[1] + slotInfo[3] + 1)), Camera.toPixelY((short)(slotInfo[0] + slotInfo[2] + 1)) - 1);
            } else if (slotInfo[4] == 0) {
                game.player.setTarget(0, Camera.toPixelX((short)(slotInfo[1] + (slotInfo[3] >> 1))), Camera.toPixelY((short)(slotInfo[0] + slotInfo[2] - 2)) - 1);
            } else if (slotInfo[4] == 1) {
                game.player.setTarget(0, Camera.toPixelX((short)(slotInfo[1] + (slotInfo[3] >> 1))), Camera.toPixelY((short)(slotInfo[0] + slotInfo[2] + 2)) - 1);
            }
            // The side value is passed on, so the player's state also depends on which edge it
            // entered from.
            DataTableLoader.applyStateTo(game.player, 3, 0, (byte)0, (byte)slotInfo[4]);
        }
        // Centres the background on the tile under player 0, using integer division by TILE_SIZE.
        game.background.setCenter(game.player.getX(0) / Game.TILE_SIZE, game.player.getY(0) / Game.TILE_SIZE, Game.TILE_SIZE);
        int i = 0;
        // Walks turret slots 0 to 29 and resets each one. Only live slots of kind ENEMY_TILE (104)
        // are re-ticked in Turret.resetMode, and the player's link target is cleared on every
        // pass.
        while (i < 30) {
            game.turret.resetState(i);
            if (game.turret.isDead(i)) {
            } else {
                game.turret.getKind(i);
                if (ENEMY_TILE == game.turret.getKind(i)) {
                    game.turret.tick(Turret.resetMode, 0, i);
                }
            }
            game.player.clearLinkTarget();
            i++;
        }
        // Any pending message is dropped and the kill count restarts before the reveal begins.
        messageVisible = false;
        messageShown = false;
        Turret.killCount = 0;
        // Begins the wipe-out that uncovers the newly set-up play view.
        startTransition();
    }

    public void onPause() {
    }

    public void onResume() {
        // Returns player entity 0 to its default state in table 3 after a pause.
        DataTableLoader.applyStateDefault(game.player, 3, 0, (byte)0);
    }

    public void setFlag(short flag) {
        // OR adds the bits. With flags 0b0101, setFlag(2) gives 0b0111.
        flags = (short)(flags | flag);
    }

    public void clearFlag(short flag) {
        flags = (short)(flags & (~flag));
    }

    public int hasFlag(short flag) {
        // Returns the masked bits rather than a boolean, so nonzero means set. With flags 0b0101,
        // hasFlag(4) gives 4 and hasFlag(2) gives 0.
        return flags & flag;
    }

    public void drawProgressBar(Graphics g, int progress, int maxProgress) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        if (!menuDrawn) {
            menuDrawn = true;
            game.menu.release();
            if (game.menu.isReady()) {
                String rows[] = new String[0];
            }
        }
        game.menu.drawList(g, 20, 20);
        g.setColor(154, 127, 80);
        // Light lines at offsets 0 and 7 and dark lines at 1 and 6 frame a dark 4-pixel track at
        // offsets 2 to 5.
        g.drawLine(0, Game.SCREEN_HEIGHT - 28, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT - 28);
        g.drawLine(0, (Game.SCREEN_HEIGHT - 28) + 7, Game.SCREEN_WIDTH, (Game.SCREEN_HEIGHT - 28) + 7);
        g.setColor(33, 25, 15);
        g.drawLine(0, (Game.SCREEN_HEIGHT - 28) + 1, Game.SCREEN_WIDTH, (Game.SCREEN_HEIGHT - 28) + 1);
        g.drawLine(0, (Game.SCREEN_HEIGHT - 28) + 6, Game.SCREEN_WIDTH, (Game.SCREEN_HEIGHT - 28) + 6);
        g.setColor(44, 35, 24);
        g.fillRect(0, (Game.SCREEN_HEIGHT - 28) + 2, Game.SCREEN_WIDTH, 4);
        g.setColor(227, 220, 202);
        // The filled width scales progress into SCREEN_WIDTH. At progress 30 of 60 on a 240-pixel
        // screen it would be 120.
        g.fillRect(0, (Game.SCREEN_HEIGHT - 28) + 2, SpriteMath.scaleByRatio(progress, maxProgress, Game.SCREEN_WIDTH), 4);
        // On completion the guard is cleared and the menu released, so the next load starts again
        // from the first-frame branch.
        if (progress == maxProgress) {
            menuDrawn = false;
            game.menu.release();
        }
    }

    /**
     * menuPhase selects the content. Phases 0 and 2 paint over the whole screen first.
     */
    public void drawPhaseScreen(Graphics g) {
        switch (menuPhase) {
        case 0: 
            g.setColor(0);
            g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            Game.drawFrame(g, (byte)2, (byte)3, 0xffffff);
            int textX = 20;
            int textY = 20;
            int textWidth = Game.SCREEN_WIDTH - 40;
            int textHeight = Game.SCREEN_HEIGHT - 50;
            if (game.menu.isReady()) {
                // The text height is cut down to whole rows. For example 270 / 20 * 20 gives 260,
                // so no partial row is laid out.
                game.menu.drawText(game.flow.getImage(menuSubPhase), textWidth, textHeight / game.menu.getRowHeight() * game.menu.getRowHeight(), false, 0, 0xffffff);
            }
            game.menu.drawList(g, textX, textY);
            if (game.menu.getPageCount() > 1) {
                g.drawString(new StringBuffer().append(game.menu.getPageIndex()).append(" / ").append(game.menu.getPageCount()).toString(), Game.SCREEN_WIDTH / 2, textY + textHeight, 17);
            }
            break;

        case 1: 
            g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            game.flow.draw(g);
            if (game.flow.state == game.flow.STATE_END) {
                // The pending action is read and the flow returned to STATE_START before it runs.
                // This makes it run once per finished flow, not on every frame.
                int savedItem = game.flow.pendingAction;
                game.flow.state = game.flow.STATE_START;
                handleMenuAction(savedItem);
            }
            break;

        case 2: 
            g.setColor(0);
            g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            Game.drawFrame(g, (byte)-1, (byte)1, 0xffffff);
            break;
        }
    }

    /**
     * Records the cell's mode and target slot, then starts a wipe through SCREEN_DIALOG.
     * updateLogic later uses both values to place the player.
     */
    private void setSelection(int itemType, int targetIndex) {
        mode = itemType;
        selectedSlot = targetIndex;
        beginFade();
    }

    private void drawGameScreen(Graphics g) {
        // Later draws cover earlier ones: background, layers, turrets, player, turret health bars,
        // then sprites.
        game.background.setViewport(0, 0, Game.SCREEN_WIDTH / 2, Game.SCREEN_HEIGHT / 2, 1, 1);
        game.background.draw(g);
        game.layers.draw(g);
        game.turret.draw(g);
        game.player.draw(g);
        game.turret.paintHealthBar(g);
        game.sprites.draw(g);
        // The status bar is hidden during a wipe. The message bar is still drawn.
        if (!transitioning) {
            drawStatusBar(g);
        }
        drawMessageBar(g);
        if (game.turret.getPhase() == 1) {
            if (idleFrames++ > 40) {
                game.turret.setTimers(0, 0);
            }
        }
        // Cell checks run here, so they only happen on frames where the play screen is painted.
        updateOverlay();
    }

    /**
     * Draws the camera layer, then the live and visible members of each collection in a fixed
     * order: layers, turrets, players, sprites.
     */
    private void drawSprites(Graphics g) {
        Camera.draw(g);
        for (int layerIndex = 0; layerIndex < game.layers.getCount(); layerIndex++) {
            if (game.layers.isDead(layerIndex) || !game.layers.isVisible(layerIndex)) {
            } else {
                game.layers.drawSprite(g, layerIndex);
            }
        }
        for (int enemyIndex = 0; enemyIndex < game.turret.getCount(); enemyIndex++) {
            if (game.turret.isDead(enemyIndex) || !game.turret.isVisible(enemyIndex)) {
            } else {
                game.turret.drawSprite(g, enemyIndex);
            }
        }
        for (int playerIndex = 0; playerIndex < game.player.getCount(); playerIndex++) {
            if (game.player.isDead(playerIndex) || !game.player.isVisible(playerIndex)) {
            } else {
                game.player.drawSprite(g, playerIndex);
            }
        }
        for (int spriteIndex = 0; spriteIndex < game.sprites.getCount(); spriteIndex++) {
            if (game.sprites.isDead(spriteIndex) || !game.sprites.isVisible(spriteIndex)) {
            } else {
                game.sprites.drawSprite(g, spriteIndex);
            }
        }
    }

    private void drawMainMenu(Graphics g) {
        // Row i's highlight starts at panelY + 44 + i * lineHeight and its text at firstRowY + i *
        // lineHeight, so both move by the same step. With a 16-pixel font, lineHeight is 17 and
        // row 0's text sits at panelY + 49.
        int lineHeight = Game.font.getHeight() + 1;
        int firstRowY = (panelY + 50) + 7 - Game.font.getHeight() / 2;
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(138, 95, 208);
        g.fillRect(0, panelY + 44 + cursorIndex * lineHeight, Game.SCREEN_WIDTH, lineHeight + 1);
        g.setColor(0xffffff);
        g.drawString("上传积分", Game.SCREEN_WIDTH / 2, firstRowY, 17);
        g.drawString("继续游戏", Game.SCREEN_WIDTH / 2, firstRowY + lineHeight, 17);
        g.drawString("游戏帮助", Game.SCREEN_WIDTH / 2, firstRowY + lineHeight * 2, 17);
        g.drawString("音乐设置", Game.SCREEN_WIDTH / 2, firstRowY + lineHeight * 3, 17);
        g.drawString("游戏退出", Game.SCREEN_WIDTH / 2, firstRowY + lineHeight * 4, 17);
        Game.drawFrame(g, (byte)0, (byte)1, 0xffffff);
    }

    private void drawTitle(Graphics g) {
        drawSprites(g);
    }

    // ==================== 消息栏 ====================

    public static void showMessage(int index) {
        // Restarts the timer, so a new message replaces any current one and gets the full 20
        // frames.
        messageVisible = true;
        messageIndex = index;
        messageTimer = 0;
    }

    private void drawMessageBar(Graphics g) {
        if (messageVisible) {
            g.setColor(0);
            g.fillRect(0, 0, Game.SCREEN_WIDTH, 30);
            g.setColor(255, 255, 255);
            g.drawString(messages[messageIndex], Game.SCREEN_WIDTH >> 1, 15 - (Game.font.getHeight() >> 1), 17);
            // Counts painted frames, not time. At 20 the bar closes and messageShown is cleared
            // too.
            if (++messageTimer >= 20) {
                messageTimer = 0;
                messageVisible = false;
                messageShown = false;
            }
        }
    }

    // ==================== 按键处理 ====================

    public void handleKeyEvent(int keyCode) {
        // SCREEN_DIALOG, SCREEN_PAUSE and SCREEN_STORY have no case here, so their keys are
        // ignored. SCREEN_STORY keys arrive through handleCommand.
        switch (screenId) {
        case SCREEN_PLAY: 
            if (transitioning) {
                return;
            }
            // Key -7 opens the main menu. If cell (3,0,0) of table 3 is 1, the player is first
            // returned to its default state.
            if (keyCode == -7) {
                if (DataTableLoader.getCellValue(3, 0, 0) == 1) {
                    DataTableLoader.applyStateDefault(game.player, 3, 0, (byte)0);
                }
                screenId = SCREEN_MENU;
            } else {
                game.player.handleNumericKey(keyCode);
            }
            break;

        case SCREEN_MENU: 
            handleMenuKey(keyCode);
            break;

        case SCREEN_EXIT: 
            handleEndKey(keyCode);
            break;

        case SCREEN_HELP: 
            handleHelpKey(keyCode);
            break;

        case SCREEN_GAME_OVER: 
            handleFinishKey(keyCode);
            break;

        case SCREEN_ENDING: 
            handleResultKey(keyCode);
            break;

        case SCREEN_UPLOAD: 
            game.subMenu.handleKey(keyCode);
            break;

        case SCREEN_SOUND: 
            handleSoundKey(keyCode);
            break;
        }
    }

    /**
     * Game-over screen: key -6 wipes to SCREEN_PAUSE through enterMenu.
     */
    private void handleFinishKey(int keyCode) {
        if (keyCode == -6) {
            enterMenu();
        }
    }

    /**
     * Reached from handleCommand on the play screen. It forwards key releases to the player unless
     * a wipe is running.
     */
    private void handleGameKey(int keyCode) {
        if (transitioning) {
            return;
        }
        game.player.handleKeyRelease(keyCode);
    }

    private void handleMenuKey(int keyCode) {
        // 50 and 56 are the codes for the '2' and '8' keys, and 1 and 6 are the MIDP UP and DOWN
        // game actions. Moves wrap, so up from row 0 goes to row 4 and down from row 4 goes to row
        // 0.
        if (keyCode == 50 || keyCode == 1) {
            if (cursorIndex == 0) {
                cursorIndex = itemCount - 1;
            } else {
                cursorIndex--;
            }
        } else if (keyCode == 56 || keyCode == 6) {
            if (cursorIndex == itemCount - 1) {
                cursorIndex = 0;
            } else {
                cursorIndex++;
            }
        } else if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
            if (cursorIndex == 0) {
                // The sub-menu's mode is set before screenId changes, so its first key and paint
                // after the switch see mode 5.
                game.subMenu.nextMode = 5;
                screenId = SCREEN_UPLOAD;
            } else if (cursorIndex == 1) {
                screenId = SCREEN_PLAY;
            } else if (cursorIndex == 2) {
                // The menu is released before the switch. drawHelpScreen only lays out its text
                // when game.menu.isReady() is true.
                game.menu.release();
                screenId = SCREEN_HELP;
            } else if (cursorIndex == 3) {
                screenId = SCREEN_SOUND;
            } else if (cursorIndex == 4) {
                screenId = SCREEN_EXIT;
            }
        } else if (keyCode == -7) {
            screenId = SCREEN_PLAY;
        }
    }

    private void handleHelpKey(int keyCode) {
        if (keyCode == -7) {
            screenId = SCREEN_MENU;
        } else if (keyCode == 50 || keyCode == 1) {
            game.menu.select();
        } else if (keyCode == 56 || keyCode == 6) {
        game.menu.back();
        }
    }

    /**
     * Story screen: key -6 advances while the menu can still select. Once it cannot, the key
     * returns to play.
     */
    private void handleConfirmKey(int keyCode) {
        if (keyCode == -6) {
            if (game.menu.canSelect()) {
                game.menu.back();
            } else {
                screenId = SCREEN_PLAY;
            }
        }
    }

    /**
     * Ending screen: key -6 steps back once if it can, then always wipes to SCREEN_PAUSE.
     */
    private void handleResultKey(int keyCode) {
        if (keyCode == -6) {
            if (game.menu.canSelect()) {
                game.menu.back();
            }
            enterMenu();
        }
    }

    private void handleSoundKey(int keyCode) {
        if (keyCode == -7) {
            screenId = SCREEN_MENU;
        } else if (keyCode == -6) {
            // Toggles the static flag that drawSoundMenu reads to show on or off.
            SoundManager.soundEnabled = !SoundManager.soundEnabled;
        }
    }

    /**
     * Exit screen: key -7 cancels back to the menu and key -6 wipes to SCREEN_PAUSE.
     */
    private void handleEndKey(int keyCode) {
        if (keyCode == -7) {
            screenId = SCREEN_MENU;
        } else if (keyCode == -6) {
            enterMenu();
        }
    }

    private void handleBackKey(int keyCode) {
        if (keyCode == -7) {
            screenId = SCREEN_PLAY;
        }
    }

    /**
     * Second input path, separate from handleKeyEvent. Only the play and story screens react to
     * it.
     */
    public void handleCommand(int keyCode) {
        switch (screenId) {
        case SCREEN_PLAY: 
            handleGameKey(keyCode);
            break;

        case SCREEN_STORY: 
            handleConfirmKey(keyCode);
            break;
        }
    }

    public void onCommand(int commandId) {
    }

    /**
     * Returns the phase machine to text phase 0 and sets Game.nextState to SCREEN_DIALOG's value
     * (3).
     */
    private void resetMenu() {
        menuPhase = 0;
        menuSubPhase = 0;
        Game.nextState = SCREEN_DIALOG;
        game.menu.release();
    }

    /**
     * Handles the flow's states 1, 3 and 5. It returns true only when the key should end the
     * dialog, and every other state or key returns false.
     */
    private boolean handleDialogKey(int keyCode) {
        switch (game.flow.state) {
        case 1: 
            if (keyCode == -6) {
                // In state 1, -6 on OK hides the flow and restores its previous state. Otherwise
                // it dismisses, and -7 hides and reports an exit.
                if (game.flow.selection == game.flow.OK) {
                    game.flow.hide();
                    game.flow.state = game.flow.previousState;
                } else {
                    game.flow.dismiss();
                }
            } else if (keyCode == -7) {
                game.flow.hide();
                return true;
            } else if (keyCode == 50 || keyCode == 1) {
                game.flow.confirm();
            } else if (keyCode == 56 || keyCode == 6) {
                game.flow.dismiss();
            }
            break;

        case 3: 
            // In state 3, the fire keys accept. Key -7 resets the flow and reports an exit.
            if (keyCode == -6 || keyCode == 53 || keyCode == 8) {
                game.flow.accept();
            } else if (keyCode == -7) {
                game.flow.reset();
                return true;
            }
            break;

        case 5: 
            if (keyCode == -6 || keyCode == 53 || keyCode == 8) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Sub-phase 0 drops the player at (222, 272) on the play screen facing side 1. Sub-phase 1
     * wipes to SCREEN_PAUSE.
     */
    private void showIntro() {
        if (menuSubPhase == 0) {
            game.player.setTarget(0, 222, 272);
            screenId = SCREEN_PLAY;
            DataTableLoader.applyStateTo(game.player, 3, 0, (byte)0, (byte)1);
        } else if (menuSubPhase == 1) {
            enterMenu();
        }
    }

    // ==================== 阶段处理 ====================

    public void handleStateKey(int keyCode) {
        switch (menuPhase) {
        case 0: 
            if (keyCode == 50 || keyCode == 1) {
                game.menu.select();
            } else if (keyCode == 56 || keyCode == 6) {
                game.menu.back();
            } else if (keyCode == -7) {
                // showIntro must come before resetMenu, because resetMenu zeroes menuSubPhase,
                // which showIntro reads.
                game.menu.release();
                showIntro();
                resetMenu();
            } else if (keyCode == -6 || keyCode == 53 || keyCode == 8) {
                // The fire keys page through the text. When no page is left, they open the flow
                // for the current sub-phase and switch to phase 1.
                if (game.menu.canSelect()) {
                    game.menu.back();
                } else {
                    menuPhase = 1;
                    game.flow.open(menuSubPhase, 0);
                }
            }
            break;

        case 1: 
            // After an exit, a flow left in state 1 or 3 drops back to text phase 0. Any other
            // state resets the whole phase machine.
            if (handleDialogKey(keyCode)) {
                if (game.flow.state != 3 && game.flow.state != 1) {
                    resetMenu();
                } else {
                    game.menu.release();
                    menuPhase = 0;
                }
            }
            break;

        case 2: 
            if (keyCode == -7) {
                resetMenu();
            }
            break;
        }
    }

    public void onPointerDown(int x, int y) {
    }

    public void onPointerMove(int x, int y) {
    }

    public void onPointerUp(int x, int y) {
    }

    public void onPointerDrag(int x, int y) {
    }

    public void resetScroll(byte item, int targetIndex) {
        // Only item 1 resets the background's pan and zoom. targetIndex is not read.
        if (item == 1) {
            game.background.panX = 0;
            game.background.panY = 0;
            game.background.zoomX = 0;
            game.background.zoomY = 0;
        }
    }

    public void drawSoundMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.drawString("音乐设置", Game.SCREEN_WIDTH >> 1, 20, 17);
        if (!SoundManager.soundEnabled) {
            g.drawString("声音：关", Game.SCREEN_WIDTH >> 1, Game.SCREEN_HEIGHT >> 1, 17);
        } else {
            g.drawString("声音：开", Game.SCREEN_WIDTH >> 1, Game.SCREEN_HEIGHT >> 1, 17);
        }
        Game.drawFrame(g, (byte)6, (byte)1, 0xffffff);
    }

    public void drawHelpScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.drawString("游戏帮助", Game.SCREEN_WIDTH >> 1, 10, 17);
        if (game.menu.isReady()) {
            // The two help texts differ only in which soft key confirms and which goes back,
            // chosen by SpriteMath.enabled.
            if (SpriteMath.enabled) {
                game.menu.drawText("确定：左软键。返回/系统菜单：右软键。走路：上方向键/2键、下方向键/8键、左方向键/4键、右方向键/6键。#r攻击：OK键/5键", Game.SCREEN_WIDTH - 40, Game.SCREEN_HEIGHT - 30 - Game.font.getHeight() - 10, false, 0, 0xffffff);
            } else {
                game.menu.drawText("确定/系统菜单：右软键。返回：左软键。走路：上方向键/2键、下方向键/8键、左方向键/4键、右方向键/6键。#r攻击：OK键/5键", Game.SCREEN_WIDTH - 40, Game.SCREEN_HEIGHT - 30 - Game.font.getHeight() - 10, false, 0, 0xffffff);
            }
        }
        game.menu.drawList(g, 20, 10 + Game.font.getHeight());
        if (game.menu.getPageCount() > 1) {
            g.setColor(0xffffff);
            g.drawString(new StringBuffer().append(game.menu.getPageIndex()).append(" / ").append(game.menu.getPageCount()).toString(), Game.SCREEN_WIDTH / 2, Game.SCREEN_HEIGHT - 25, 17);
        }
        Game.drawFrame(g, (byte)-1, (byte)1, 0xffffff);
    }

    private void drawExitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        // Anchor 33 is BOTTOM|HCENTER, so the text's bottom edge sits on the vertical centre.
        g.drawString("是否退出游戏", Game.SCREEN_WIDTH / 2, Game.SCREEN_HEIGHT / 2, 33);
        Game.drawFrame(g, (byte)2, (byte)3, 0xffffff);
    }

    private void drawCreditsScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        if (game.menu.isReady()) {
            game.menu.drawText("克鲁泽挥舞着战锤拯救了人类，游戏结束，感谢您的参与", Game.SCREEN_WIDTH - 40, Game.SCREEN_HEIGHT - 30 - Game.font.getHeight() - 10, false, 0, 0xffffff);
        }
        game.menu.drawList(g, 20, 5);
        Game.drawFrame(g, (byte)0, (byte)-1, 0xffffff);
    }

    private void drawStoryScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        if (game.menu.isReady()) {
            game.menu.drawText("在很久很久以前，这块大陆被恶魔所支配。人们只能在恶魔的蹂躏下发出痛苦的呻吟", Game.SCREEN_WIDTH - 40, Game.SCREEN_HEIGHT - 30 - Game.font.getHeight() - 10, false, 0, 0xffffff);
        }
        game.menu.drawList(g, 20, 5);
        Game.drawFrame(g, (byte)0, (byte)-1, 0xffffff);
    }

    public void paint(Graphics g) {
        // The game is drawn first and the screen's content over it. drawTransition comes last so a
        // wipe covers everything.
        game.draw(g);
        switch (screenId) {
        case SCREEN_PLAY: 
            drawGameScreen(g);
            break;

        case SCREEN_MENU: 
            drawMainMenu(g);
            break;

        case SCREEN_PAUSE: 
            drawTitle(g);
            break;

        case SCREEN_DIALOG: 
            drawTransitionFrame(g);
            break;

        case SCREEN_EXIT: 
            drawExitConfirm(g);
            break;

        case SCREEN_STORY: 
            drawStoryScreen(g);
            break;

        case SCREEN_HELP: 
            drawHelpScreen(g);
            break;

        case SCREEN_GAME_OVER: 
            drawEndScreen(g);
            break;

        case SCREEN_ENDING: 
            drawCreditsScreen(g);
            break;

        case SCREEN_UPLOAD: 
            game.subMenu.draw(g);
            break;

        case SCREEN_SOUND: 
            drawSoundMenu(g);
            break;
        }
        drawTransition(g);
        frameCount++;
    }

    // ==================== Transition ====================
    private int frameCount;          
    public Image[] images;                   
    public DataTableLoader imageSet;        

    private final byte padding = 16;

    /**
     * Square side in pixels for the grid wipe, or the column count for the slide wipe. It is 0
     * when no cover is drawn.
     */
    private byte transitionStep = 0;    
    private boolean transitionActive = false;
    private int transitionTick = 0;     
    private int nextScreen = 0;         

    /**
     * 16 fills each 16-pixel grid cell and 32 covers the slide columns. transitionTick restarts so
     * the hold delay counts from here.
     */
    public void startTransition() {
        transitionActive = true;
        transitionStep = 16;
        transitionTick = 0;
        if (screenStyle == 1) {
            transitionStep = 32;
        }
    }

    /**
     * Does not set transitionActive. The wipe-in runs because paint draws SCREEN_DIALOG through
     * drawTransitionFrame, and Game.setScreen then receives SCREEN_PAUSE.
     */
    public void enterMenu() {
        transitionStep = 0;
        screenId = SCREEN_DIALOG;
        nextScreen = SCREEN_PAUSE;
    }

    /**
     * Sets transitioning before the wipe-in. Only the later wipe-out clears it, so play keys stay
     * blocked across both.
     */
    public void beginFade() {
        transitioning = true;
        transitionStep = 0;
        screenId = SCREEN_DIALOG;
        nextScreen = SCREEN_DIALOG;
    }

    private void drawFadeOut(Graphics g) {
        // The <= bounds add one more cell in each direction, so a screen size that is not a
        // multiple of 16 is still covered.
        for (int col = 0; col <= Game.SCREEN_WIDTH / padding; col++) {
            for (int row = 0; row <= Game.SCREEN_HEIGHT / padding; row++) {
                int cx = padding * col + padding / 2;
                int cy = padding * row + padding / 2;
                int hw = transitionStep / 2;
                g.fillRect(cx - hw, cy - hw, transitionStep, transitionStep);
            }
        }
        // Holds full size for 12 frames, then shrinks by 2 per frame. Drawing 16 twelve times,
        // then 14 down to 0, ends the wipe on the 20th frame.
        if (transitionTick > 10) {
            transitionStep -= 2;
        }
        if (transitionStep < 0) {
            transitionStep = 0;
            transitioning = false;
            transitionActive = false;
        }
        transitionTick++;
    }

    private void drawSlideOut(Graphics g) {
        for (int col = 0; col < Game.SCREEN_WIDTH / padding; col++) {
            // Column col is filled only while transitionStep - 8 > col, with width transitionStep
            // - col. As the step drops, columns stop being drawn from the highest col toward col 0
            // at the right edge.
            if (transitionStep - 8 > col) {
                g.fillRect(Game.SCREEN_WIDTH - padding * col - padding, 0, transitionStep - col, Game.SCREEN_HEIGHT);
            }
        }
        if (transitionTick > 10) {
            transitionStep--;
        }
        // Ends at <= 0 with no clamp, unlike drawFadeOut, which ends below 0 and clamps to 0.
        if (transitionStep <= 0) {
            transitioning = false;
            transitionActive = false;
        }
        transitionTick++;
    }

    private void drawTransition(Graphics g) {
        // Only a wipe-out started by startTransition draws here. Wipe-ins are drawn by
        // drawTransitionFrame.
        if (transitionActive) {
            g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            g.setColor(0);
            switch (screenStyle) {
            case 0: 
                drawFadeOut(g);
                break;

            case 1: 
                drawSlideOut(g);
                break;
            }
        }
    }

    private void drawStatusBar(Graphics g) {
        g.setColor(0xffffff);
        // The 102x8 outline encloses the fill drawn at (6, H - 34), which is at most 100 wide and
        // 6 tall.
        g.drawRect(5, Game.SCREEN_HEIGHT - 35, 102, 8);
        g.drawString("系统", ((Game.SCREEN_WIDTH - game.menu.getTextWidth()) - 15), Game.SCREEN_HEIGHT - 5 - game.menu.getRowHeight(), 0);
        g.drawString(new StringBuffer().append("等级:").append(PlayerScreen.levelIndex).toString(), 2, 2, 0);
        g.setColor(173, 35, 7);
        // Value 0 is scaled against value 1 of table 3, so 45 of 90 gives 50 pixels. Value 1 must
        // be nonzero.
        int healthBarWidth = DataTableLoader.getStateValue(3, 0, 0) * 100 / DataTableLoader.getStateValue(3, 0, 1);
        g.fillRect(6, Game.SCREEN_HEIGHT - 34, healthBarWidth, 6);
    }

    private void drawFadeIn(Graphics g) {
        for (int col = 0; col <= Game.SCREEN_WIDTH / padding; col++) {
            for (int row = 0; row <= Game.SCREEN_HEIGHT / padding; row++) {
                g.fillRect(padding * col + padding / 2 - transitionStep / 2, padding * row + padding / 2 - transitionStep / 2, transitionStep, transitionStep);
            }
        }
        // Draws sizes 0, 2, ..., 16 and switches screens after the ninth frame, when the step
        // passes 16.
        transitionStep += 2;
        if (transitionStep > 16) {
            transitionStep = 0;
            transitionActive = false;
            Game.setScreen((byte)nextScreen);
        }
    }

    private void drawSlideIn(Graphics g) {
        for (int col = 0; col < Game.SCREEN_WIDTH / padding; col++) {
            if (transitionStep - 8 > col) {
                g.fillRect(Game.SCREEN_WIDTH - padding * col - padding, 0, transitionStep - col, Game.SCREEN_HEIGHT);
            }
        }
        // Draws steps 0 to 31 and switches screens when the step reaches 32, after 32 frames.
        transitionStep++;
        if (transitionStep >= 32) {
            transitionStep = 0;
            transitionActive = false;
            Game.setScreen((byte)nextScreen);
        }
    }

    private void drawTransitionFrame(Graphics g) {
        g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0);
        switch (screenStyle) {
        case 0: 
            drawFadeIn(g);
            break;

        case 1: 
            drawSlideIn(g);
            break;
        }
    }

    public void drawEndScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.drawString("游戏结束", Game.SCREEN_WIDTH >> 1, Game.SCREEN_HEIGHT >> 1, 17);
        Game.drawFrame(g, (byte)0, (byte)-1, 0xffffff);
    }

    public void setSelectedItem(short itemId) {
        mode = itemId;
    }

    public int getSelectedItem() {
        return mode;
    }

    /**
     * Action 0 saves the player with currentState 1. Action 1 zeroes the turret timers, resets the
     * player and returns to play.
     */
    public void handleMenuAction(int itemIndex) {
        switch (itemIndex) {
        case 0: 
            game.player.currentState = 1;
            game.player.saveState();
            break;

        case 1: 
            game.turret.setTimers(1, 0);
            DataTableLoader.applyStateDefault(game.player, 3, 0, (byte)0);
            // Copies value 1 of table 3 into value 0, which fills the status bar's health to its
            // maximum.
            DataTableLoader.setStateValue(3, 0, 0, DataTableLoader.getStateValue(3, 0, 1));
            screenId = SCREEN_PLAY;
            break;
        }
    }

    public void setPhase(int phase, int param) {
        // The casts keep only the low byte, so 300 becomes 44.
        menuPhase = (byte)phase;
        menuSubPhase = (byte)param;
        game.menu.release();
        Game.nextState = 4;
    }

    /**
     * Runs every frame on the play screen. A non-negative tileInfo[0] means the player stands in a
     * cell. It then decides from the current mode whether entering that cell switches screens:
     * modes 2, 5, 8, 11, 14, 17 and 20 always switch, mode 15 never does, and every other mode
     * needs Turret.killCount of at least 10.
     */
    private void updateOverlay() {
        short tileInfo[] = Camera.findCell(game.player.getX(0), game.player.getY(0));
        // Cleared on every frame, so it is only true on a frame whose checks pass.
        overlayVisible = false;
        if (tileInfo[0] >= 0) {
            if (getSelectedItem() == 0) {
                if (Turret.killCount >= 10) {
                    overlayVisible = true;
                }
            }
            else if (getSelectedItem() == 2 || getSelectedItem() == 5 || getSelectedItem() == 8 || getSelectedItem() == 11 || getSelectedItem() == 14 || getSelectedItem() == 17 || getSelectedItem() == 20) {
                overlayVisible = true;
            }
            else if (getSelectedItem() == 15) {
                overlayVisible = false;
            }
            else if (Turret.killCount >= 10) {
                overlayVisible = true;
            }
            // setSelection moves screenId to SCREEN_DIALOG, so drawGameScreen and this check stop
            // running until the play screen returns.
            if (overlayVisible) {
                setSelection(tileInfo[0], tileInfo[1]);
            }
        }
    }
    public void release() {
        // Drops the Game reference. Any later call that uses game will then throw a
        // NullPointerException, so this must be the last call.
        game = null;
    }
}
