/*
 * Runs the front-end menu as a state machine held in the state byte. paint draws the screen for
 * the current state, and handleKey reacts to a key press for that same state; both move between
 * screens by changing state. The first instance starts at the sound prompt, which hands drawing
 * and keys to the Scene until it reports finished, then moves to the title. Later instances open
 * straight on the main menu. init must run before paint or handleKey, because it loads the images
 * and builds menuItems. Choosing play or continue reads saved records and passes control on
 * through Game.setState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameMenu {
    /**
     * Slot 0 is the menu background and slot 1 the title prompt. Slot 2 is drawn on both sides of
     * the selection, and slots 3 to 9 are item pictures; the values in menuItems index straight
     * into this array.
     */
    Image images[];
    Image logoImage;
    Image musicTopImage;
    Image musicBottomImage;
    Image footerImage;
    /**
     * Counts logo pages shown by drawLogo; any value past 0 ends the logo step.
     */
    private byte logoIndex;
    private final boolean inputLocked = false;
    /**
     * A position in menuItems, not an image index; handleMainMenuKey wraps it at both ends.
     */
    public byte selectedIndex;
    /**
     * Image indexes of the selectable items in display order; handleMainMenuKey switches on the
     * same value to pick the action.
     */
    private byte[] menuItems;
    private boolean bobRising;
    /**
     * Vertical offset of the title prompt, kept in the range -3 to 0 by updateBob.
     */
    public int bobOffset;
    /**
     * Answer built up at the sound prompt; it is copied into SoundManager.soundEnabled only when
     * the scene finishes.
     */
    boolean soundChoice = false;
    private byte state = 0;
    /**
     * Bumped at the end of every paint; drawLogo also increments it and resets it once it passes
     * 45.
     */
    private int frameCounter = 0;
    // Menu states
    private final byte STATE_SOUND_PROMPT = 0;
    private final byte STATE_DONE = 1;
    private final byte STATE_TITLE = 2;
    private final byte STATE_MAIN_MENU = 3;
    private final byte STATE_SETTINGS = 4;
    private final byte STATE_HELP = 5;
    private final byte STATE_ABOUT = 6;
    private final byte STATE_MORE_GAMES = 7;
    private final byte STATE_BLANK = 8;
    private final byte STATE_NO_SAVE = 9;
    private final byte STATE_CONFIRM_RESTART = 10;
    private final byte STATE_CONFIRM_EXIT = 11;
    private final byte STATE_EXITING = 12;
    private final byte STATE_EMPTY = 13;
    private final byte STATE_COPYRIGHT = 14;
    private Game game;
    private CMidlet midlet = null;
    private Scene scene;
    /**
     * Static, so it survives new GameMenu instances: only the first instance built in the process
     * gets the sound prompt.
     */
    private static boolean isStart = true;

    public GameMenu() {
        state = STATE_SOUND_PROMPT;
        if (isStart) {
            state = STATE_SOUND_PROMPT;
            isStart = false;
        } else {
            state = STATE_MAIN_MENU;
        }
    }
    
    /**
     * Loads all ten images plus the footer on every call. It then picks the item list by
     * Game.hasMoreGames: seven items including image 5 when true, six without it.
     */
    public void init(Game game, CMidlet cmidlet, Scene scene) {
        this.game = game;
        this.midlet = cmidlet;
        this.scene = scene;
        images = new Image[10];
        images[0] = SpriteMath.loadImage("img/menu");
        images[1] = SpriteMath.loadImage("img/main");
        images[2] = SpriteMath.loadImage("img/j");
        images[3] = SpriteMath.loadImage("img/0");
        images[4] = SpriteMath.loadImage("img/1");
        images[5] = SpriteMath.loadImage("img/more");
        images[6] = SpriteMath.loadImage("img/3");
        images[7] = SpriteMath.loadImage("img/4");
        images[8] = SpriteMath.loadImage("img/5");
        images[9] = SpriteMath.loadImage("img/6");
        footerImage = SpriteMath.loadImage("img/main2");
        if (this.game.hasMoreGames)
            menuItems = new byte[] {3, 4, 5, 6, 7, 8, 9};
        else
            menuItems = new byte[] {3, 4, 6, 7, 8, 9};
    }

    public void release() {
        game = null;
        midlet = null;
        scene = null;
        images = null;
        menuItems = null;
        footerImage = null;
    }
    
    /**
     * Draws the logo centred on black and loads it on first use. With frameCounter starting at 0,
     * the first 45 calls draw the logo. The 46th call pushes the counter past 45, drops the image,
     * resets the counter and raises logoIndex to 1, so that same call sets STATE_DONE instead of
     * drawing.
     */
    private void drawLogo(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if (++frameCounter > 45) {
            logoImage = null;
            frameCounter = 0;
            logoIndex++;
        }
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if (logoIndex == 0) {
            if (logoImage == null)
                logoImage = SpriteMath.loadImage("img/sphinx");
            graphics.drawImage(logoImage, Game.screenWidth / 2, Game.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            state = STATE_DONE;
        }
    }
    
    // Moves the title prompt up and down between -3 and 0
    public void updateBob() {
        // Trace starting at 0 while falling: -1, -2, then -3 turns it to rising; -2, -1, then 0
        // turns it to falling again, so one full cycle takes six calls.
        if (bobRising) {
            if (++bobOffset >= 0)
                bobRising = false;
        } else if (--bobOffset <= -3) {
            bobRising = true;
        }
    }

    /**
     * Both halves are loaded lazily and stay cached across frames. They meet at the screen centre,
     * the top one anchored by its bottom edge and the lower one by its top edge.
     */
    private void drawMusicPrompt(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if(musicTopImage == null){
        	musicTopImage = SpriteMath.loadImage("img/music0");
        }
    	if(musicBottomImage == null){
    		musicBottomImage = SpriteMath.loadImage("img/music1");
    	}
    	graphics.drawImage(musicTopImage, Game.screenWidth/2, Game.screenHeight/2, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawImage(musicBottomImage, Game.screenWidth/2, Game.screenHeight/2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        Game.drawFrame(graphics, (byte) 2, (byte) 3, 0xffffff);
    }
    
    /**
     * The prompt is drawn at the current offset before updateBob advances it, so the bobbing speed
     * follows the paint rate.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(images[0], Game.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(images[1], Game.screenWidth / 2, Game.screenHeight - 20 + bobOffset, Graphics.BOTTOM | Graphics.HCENTER);
        updateBob();
        graphics.drawImage(footerImage, Game.screenWidth / 2, Game.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Only the selected item's picture is shown, 40 pixels above the bottom edge. images[2] ends
     * 40 pixels left of centre, and a mirrored copy begins 40 pixels right of centre, drawn with
     * drawTransformed.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.drawImage(images[0], Game.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(images[menuItems[selectedIndex]], Game.screenWidth / 2, Game.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(images[2], Game.screenWidth / 2 - 40, Game.screenHeight - 40, Graphics.TOP | Graphics.RIGHT);
        drawTransformed(images[2], graphics, Sprite.TRANS_MIRROR, Game.screenWidth / 2 + 40, Game.screenHeight - 40);
        graphics.drawImage(footerImage, Game.screenWidth / 2, Game.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the whole image through a Sprite transform; anchor 0 places x,y at the top-left of the
     * transformed result.
     */
    public static void drawTransformed(Image image, Graphics graphics, int transform, int x, int y) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }

    /**
     * A heading at y 10, an 80-pixel-wide rule centred at y 40, and a line ending with
     * Game.infoTexts[1] starting at mid-screen.
     */
    private void drawMoreGames(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u66f4\u591a\u6e38\u620f", Game.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        graphics.fillRect((Game.screenWidth >> 1) - 40, 40, 80, 2);
        graphics.drawString("\u8bf7\u8bbf\u95ee\uff1a" + Game.infoTexts[1], Game.screenWidth >> 1, Game.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        Game.drawFrame(graphics, (byte) 2, (byte) 3, 0xffffff);
    }

    /**
     * Settings and help screens are drawn entirely by game.playScreen.
     */
    private void drawSettings(Graphics graphics) {
        game.playScreen.drawSoundMenu(graphics);
    }

    private void drawHelp(Graphics graphics) {
        game.playScreen.drawHelpScreen(graphics);
    }

    /**
     * The text is handed to game.menu only while isReady reports true; the current page is then
     * drawn every frame. The text box is screenWidth - 16 wide and screenHeight - 30 - font height
     * - 10 high, for example 208 - 30 - 16 - 10 = 152 pixels on a 208-pixel screen with a 16-pixel
     * font.
     */
    private void drawAbout(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u6e38\u620f\u5173\u4e8e", Game.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        // The list starts one font line below the heading drawn at y 10.
        final int y = 10 + Game.font.getHeight();
        if (game.menu.isReady()) {
            game.menu.drawText("\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u6e38\u620f\u6709\u9650\u516c\u53f8#r" + "\u793a\u4f8b\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c#r" + "\u5ba2\u670d\u8054\u7cfb\u4eba:\u5f20\u4e09#r" + "\u7535\u8bdd:4000000000 #r" + " email: sms@support.example", Game.screenWidth - 16, Game.screenHeight - 30 - Game.font.getHeight() - 10, false, 0, 0xffffff);
        }
        game.menu.drawList(graphics, 8, y);
        // Shows "page / count" only when the text needs more than one page.
        if (game.menu.getPageCount() > 1)
            graphics.drawString(game.menu.getPageIndex() + " / " + game.menu.getPageCount(), Game.screenWidth / 2, Game.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
            
        Game.drawFrame(graphics, (byte) -1, (byte) 1, 0xffffff);
    }

    private void drawBlankScreen(Graphics graphics) {
    }

    /**
     * Two text lines meet at the vertical centre, one anchored by its bottom and the other by its
     * top.
     */
    private void drawRestartConfirm(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5c06", Game.screenWidth / 2, Game.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("\u8986\u76d6\u5b58\u6863\u662f\u5426\u7ee7\u7eed", Game.screenWidth / 2, Game.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        Game.drawFrame(graphics, (byte) 2, (byte) 3, 0xffffff);
    }

    private void drawNothing(Graphics graphics) {
    }

    public void drawExitConfirm(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", Game.screenWidth / 2, Game.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        Game.drawFrame(graphics, (byte) 2, (byte) 3, 0xffffff);
    }

    private void drawNoSave(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u65e0\u5b58\u6863", Game.screenWidth / 2, Game.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        Game.drawFrame(graphics, (byte) -1, (byte) 1, 0xffffff);
    }
    
    /**
     * Left and right move the cursor with wraparound; for example, with six items, left from
     * position 0 goes to -1 and is reset to 5. Fire, key 5 or soft key -6 act on the selected
     * item.
     */
    private void handleMainMenuKey(int i) {
    	switch (i) {
        case Canvas.KEY_NUM4:
        case Canvas.LEFT:
            if (--selectedIndex < 0)
                selectedIndex = (byte) (menuItems.length - 1);
            break;
        case Canvas.KEY_NUM6:
        case Canvas.RIGHT:
            if (++selectedIndex >= menuItems.length)
                selectedIndex = 0;
            break;
        case Canvas.KEY_NUM5:
        case Canvas.FIRE:
        case -6:
            // Switches on the stored image index rather than the position, so the six-item list,
            // which leaves out image 5, keeps the same actions for the other items.
            switch (menuItems[selectedIndex]) {
            case 0:
                state = STATE_MORE_GAMES;
                break;
            case 3:
                // A first byte of -1 in both slots is treated as no save, so play starts with
                // newGameRequested false.
                byte[] resultLength = RecordStore.load((byte) 1, 1);
                byte[] level = RecordStore.load((byte) 2, 1);
                if (resultLength[0] == -1 && level[0] == -1) {
                    game.menu.release();
                    game.playScreen.newGameRequested = false;
                    Game.setState((byte) 3);
                }
                state = STATE_CONFIRM_RESTART;
                game.menu.release();
                game.playScreen.newGameRequested = false;
                break;
            // Continue: a first byte of -1 in record 1 means nothing is saved and opens the
            // no-save screen; otherwise play starts with newGameRequested true.
            case 4:
                byte[] b = RecordStore.load((byte) 1, 1);
                if (b[0] == -1) {
                    state = STATE_NO_SAVE;
                } else {
                    game.playScreen.newGameRequested = true;
                    game.menu.release();
                    Game.setState((byte) 3);
                }
                break;
            case 5:
                state = STATE_MORE_GAMES;
                break;
            case 6:
                state = STATE_SETTINGS;
                break;
            case 7:
                state = STATE_HELP;
                game.menu.release();
                break;
            case 8:
                state = STATE_ABOUT;
                game.menu.release();
                break;
            case 9:
                state = STATE_CONFIRM_EXIT;
                break;
            }
            break;
        }
    }
    
    /**
     * Dispatches on state; STATE_DONE, STATE_BLANK and STATE_EMPTY have no case and ignore keys.
     * Soft key -7 returns to the main menu from settings, help, about, more games, the no-save
     * screen and both confirmations.
     */
    public void handleKey(int i) {
        switch (state) {
        case STATE_SOUND_PROMPT:
            // The Scene reads the key and returns the updated choice; the choice takes effect only
            // when paint sees the scene finished.
            soundChoice = scene.handleSoundKey(i, -6, -7, Canvas.KEY_NUM5, -6, soundChoice);
            break;
        case STATE_TITLE:
            state = STATE_MAIN_MENU;
            // Any key leaves the title. With no save the cursor starts at position 0; otherwise it
            // starts at position 1, which in both menuItems lists holds image 4, the continue
            // item.
            if (RecordStore.load((byte) 1, 1)[0] == -1)
                selectedIndex = 0;
            else
                selectedIndex = 1;
            break;
        case STATE_MAIN_MENU:
            handleMainMenuKey(i);
            break;
        case STATE_SETTINGS:
            switch (i) {
            case -7:
                state = STATE_MAIN_MENU;
                break;
            case -6:
                // Toggles sound at once, with no confirmation step.
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
                break;
            }
            break;
        case STATE_HELP:
            switch (i) {
            case -7:
                state = STATE_MAIN_MENU;
                break;
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                game.menu.select();
                break;
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                game.menu.back();
                break;
            }
            break;
        case STATE_ABOUT:
            switch (i) {
            case -7:
                state = STATE_MAIN_MENU;
                break;
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                game.menu.select();
                break;
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                game.menu.back();
                break;
            }
            break;
        case STATE_MORE_GAMES:
            switch (i) {
            case -7:
                state = STATE_MAIN_MENU;
                break;
            case -6:
                // The Scene handles the key first, then the app exits whatever the result.
                Scene.handleMoreGamesKey(i, -6, -7, Canvas.KEY_NUM5, -6, midlet);
                midlet.exitApp();
                break;
            }
            break;
        case STATE_NO_SAVE:
            switch (i) {
            case -7:
                state = STATE_MAIN_MENU;
                break;
            }
            break;
        case STATE_CONFIRM_RESTART:
            switch (i) {
            // Confirming starts play with newGameRequested false, the same path as choosing play
            // when no save exists.
            case -6:
                game.menu.release();
                game.playScreen.newGameRequested = false;
                Game.setState((byte) 3);
                break;
            case -7:
                state = STATE_MAIN_MENU;
                game.menu.release();
                break;
            }
            break;
        case STATE_CONFIRM_EXIT:
            switch (i) {
            case -6:
                // Sets Scene.confirmStep to 1 before entering STATE_EXITING, where
                // Scene.handleExitKey decides. A return of 1 clears Game.running and exits the
                // app.
                Scene.confirmStep = 1;
                state = STATE_EXITING;
                break;
            case -7:
                state = STATE_MAIN_MENU;
                break;
            }
            break;
        case STATE_EXITING:
            if (Scene.handleExitKey(i, -6, -7, -6, Canvas.KEY_NUM5, midlet) == 1) {
                Game.running = false;
                midlet.exitApp();
            }
            break;
        case STATE_COPYRIGHT:
            handleCopyrightKey(i);
            break;
        }
    }

    /**
     * Draws one frame for the current state. The sound prompt is the only state that changes state
     * here, and only once scene.finished is set.
     */
    public void paint(Graphics graphics) {
        switch (state) {
        case STATE_SOUND_PROMPT:
            scene.draw(graphics);
            // soundEnabled is set before the scene is released, and state leaves the sound prompt
            // in the same step. This keeps handleKey from calling into the nulled scene.
            if (scene.finished) {
                SoundManager.soundEnabled = soundChoice;
                scene.release();
                scene = null;
                state = STATE_TITLE;
            }
            break;
        case STATE_TITLE:
            drawTitle(graphics);
            break;
        case STATE_MAIN_MENU:
            drawMainMenu(graphics);
            break;
        case STATE_SETTINGS:
            drawSettings(graphics);
            break;
        case STATE_HELP:
            drawHelp(graphics);
            break;
        case STATE_ABOUT:
            drawAbout(graphics);
            break;
        case STATE_MORE_GAMES:
            Scene.drawMoreGames(graphics);
            break;
        case STATE_BLANK:
            drawBlankScreen(graphics);
            break;
        case STATE_NO_SAVE:
            drawNoSave(graphics);
            break;
        case STATE_CONFIRM_RESTART:
            drawRestartConfirm(graphics);
            break;
        case STATE_CONFIRM_EXIT:
            Scene.drawExitConfirm(graphics);
            break;
        case STATE_EXITING:
            Scene.drawExitConfirm(graphics);
            break;
        case STATE_EMPTY:
            drawNothing(graphics);
            break;
        case STATE_COPYRIGHT:
            drawCopyright(graphics);
            break;
        }
        frameCounter++;
    }

    /**
     * The text height (screenHeight - 50) / 25 * 25 rounds down to a multiple of 25: on a
     * 208-pixel screen, 158 / 25 = 6, giving 150.
     */
    public void drawCopyright(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u7248\u6743\u58f0\u660e", Game.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        String s = "\u60a8\u6b63\u5728\u4f7f\u7528\u7684\u5e94\u7528\u7a0b\u5e8f\u7531\u793a\u4f8b\u6e38\u620f\u6709\u9650\u516c\u53f8\u5f00\u53d1\uff0c\u5e76\u62e5\u6709\u5176\u5168\u90e8\u77e5\u8bc6\u4ea7\u6743\u548c\u7248\u6743\u3002\u6b64\u5e94\u7528\u7a0b\u5e8f\u4e3a\u6f14\u793a\u7248\u672c\uff0c\u53ea\u63d0\u4f9b\u4e8e\u5408\u4f5c\u4f19\u4f34\u6f14\u793a\u4f7f\u7528\uff0c\u4efb\u4f55\u672a\u7ecf\u672c\u516c\u53f8\u6388\u6743\u7684\u4f20\u64ad\u548c\u4f7f\u7528\u884c\u4e3a\uff0c\u672c\u516c\u53f8\u90fd\u5c06\u8ffd\u7a76\u5176\u76f8\u5173\u7684\u6cd5\u5f8b\u8d23\u4efb\u3002";
        if (game.menu.isReady()) {
            game.menu.drawText(s, Game.screenWidth - 20, (Game.screenHeight - 50) / 25 * 25, false, 0, 0xffffff);
        }
        game.menu.drawList(graphics, 10, 30);
        if (game.menu.getPageCount() > 1)
            graphics.drawString(game.menu.getPageIndex() + " / " + game.menu.getPageCount(), Game.screenWidth / 2, Game.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
        Game.drawFrame(graphics, (byte) 2, (byte) 3, 0xffffff);
    }

    /**
     * Confirm keys finish with STATE_DONE and release game.menu; soft key -7 quits the app
     * instead.
     */
    public void handleCopyrightKey(int i) {
        switch (i) {
        case Canvas.KEY_NUM2:
        case Canvas.UP:
            game.menu.select();
            break;
        case Canvas.KEY_NUM8:
        case Canvas.DOWN:
            game.menu.back();
            break;
        case -6:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            state = STATE_DONE;
            game.menu.release();
            break;
        case -7:
            midlet.exitApp();
            break;
        }
    }

    /**
     * Empty hook: keys passed here are dropped.
     */
    public void onKeyIgnored(int i) {
    }
}
